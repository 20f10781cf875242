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
