// Stand-in server (the host's part): a block's data; chests get StandInChestData.
package stubs.server;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {
    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** The default data of a material. */
    public static StandInBlockData of(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST
                ? new StandInChestData(material) : new StandInBlockData(material);
    }

    /** The data from its string form, e.g. "minecraft:chest[facing=east,type=left]" (a world save's). */
    static StandInBlockData parse(String text) {
        int at = text.indexOf('[');
        StandInBlockData data = of(Material.matchMaterial(at < 0 ? text : text.substring(0, at)));
        if (at >= 0) {
            for (String state : text.substring(at + 1, text.length() - 1).split(",")) {
                String[] pair = state.split("=", 2);
                data.state(pair[0], pair[1].toUpperCase(Locale.ROOT));
            }
        }
        return data;
    }

    /** Sets one state read by parse (upper-cased value); the plain data has none. */
    protected void state(String name, String value) {
        throw new IllegalArgumentException("No state " + name + " for " + material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /** "minecraft:stone", with the states in brackets where the data has some. */
    @Override
    public String getAsString() {
        return material.getKey().toString() + states();
    }

    protected String states() {
        return "";
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString().toLowerCase(Locale.ROOT);
    }
}
