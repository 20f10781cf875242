// Stand-in server (the host's part): the binary form of an item stack (ItemStack.serializeAsBytes).
package stubs.server;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.UnsafeValues;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public final class StandInUnsafeValues implements UnsafeValues {
    private static final int MAGIC = 0x53494931; // "SII1"

    /**
     * Paper writes a stack as compressed NBT tagged with its data version, but this stub writes
     * its own flat layout: magic number, material name, amount, then the meta fields in
     * writeMeta's order. Bytes from this stub and from a real server cannot be read by the other.
     */
    @Override
    public byte[] serializeItem(ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            StandInItemMeta meta = item.hasItemMeta() ? (StandInItemMeta) item.getItemMeta() : null;
            out.writeBoolean(meta != null);
            if (meta != null) writeMeta(out, meta);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Any read or format error comes back as IllegalArgumentException. Unlike Paper, no
     * data-version upgrade is applied.
     */
    @Override
    public ItemStack deserializeItem(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not a serialized item stack");
            Material type = Material.getMaterial(in.readUTF());
            if (type == null) throw new IllegalArgumentException("Unknown material in serialized item stack");
            ItemStack item = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = (StandInItemMeta) Bukkit.getItemFactory().getItemMeta(type);
                readMeta(in, meta);
                item.setItemMeta(meta);
            }
            return item;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Malformed serialized item stack", e);
        }
    }

    private static void writeNullable(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(text);
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Only the fields written here survive a round trip, whereas a real server keeps the whole
     * item.
     */
    private static void writeMeta(DataOutputStream out, StandInItemMeta meta) throws IOException {
        writeNullable(out, meta.displayName);
        out.writeInt(meta.lore == null ? -1 : meta.lore.size());
        if (meta.lore != null) for (String line : meta.lore) out.writeUTF(line);
        out.writeBoolean(meta.customModelData != null);
        if (meta.customModelData != null) out.writeInt(meta.customModelData);
        writeNullable(out, meta.itemModel == null ? null : meta.itemModel.toString());
        out.writeByte(meta.glint == null ? -1 : meta.glint ? 1 : 0);
        out.writeInt(meta.enchants.size());
        for (Map.Entry<Enchantment, Integer> entry : meta.enchants.entrySet()) {
            out.writeUTF(entry.getKey().getKey().toString());
            out.writeInt(entry.getValue());
        }
        out.writeInt(meta.flags.size());
        for (ItemFlag flag : meta.flags) out.writeUTF(flag.name());
        out.writeBoolean(meta.unbreakable);
        out.writeInt(meta.pdc.raw().size());
        for (Map.Entry<NamespacedKey, Object> entry : meta.pdc.raw().entrySet()) {
            out.writeUTF(entry.getKey().toString());
            writeValue(out, entry.getValue());
        }
        StandInPlayerProfile profile = meta instanceof StandInSkullMeta skull ? skull.profile : null;
        out.writeBoolean(profile != null);
        if (profile != null) {
            writeNullable(out, profile.getId() == null ? null : profile.getId().toString());
            writeNullable(out, profile.getName());
            List<ProfileProperty> properties = new ArrayList<>(profile.getProperties());
            out.writeInt(properties.size());
            for (ProfileProperty property : properties) {
                out.writeUTF(property.getName());
                out.writeUTF(property.getValue());
                writeNullable(out, property.getSignature());
            }
        }
    }

    private static void readMeta(DataInputStream in, StandInItemMeta meta) throws IOException {
        meta.displayName = readNullable(in);
        int lines = in.readInt();
        if (lines >= 0) {
            meta.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) meta.lore.add(in.readUTF());
        }
        if (in.readBoolean()) meta.customModelData = in.readInt();
        String model = readNullable(in);
        meta.itemModel = model == null ? null : NamespacedKey.fromString(model);
        byte glint = in.readByte();
        meta.glint = glint < 0 ? null : glint == 1;
        for (int i = in.readInt(); i > 0; i--) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
            int level = in.readInt();
            if (enchantment != null) meta.enchants.put(enchantment, level);
        }
        for (int i = in.readInt(); i > 0; i--) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        meta.unbreakable = in.readBoolean();
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            meta.pdc.raw().put(key, readValue(in));
        }
        if (in.readBoolean()) {
            String id = readNullable(in);
            StandInPlayerProfile profile = new StandInPlayerProfile(id == null ? null : UUID.fromString(id), readNullable(in));
            for (int i = in.readInt(); i > 0; i--) {
                profile.setProperty(new ProfileProperty(in.readUTF(), in.readUTF(), readNullable(in)));
            }
            if (meta instanceof StandInSkullMeta skull) skull.profile = profile;
        }
    }

    /**
     * Only Integer, Double and String container values can be stored, whereas Paper keeps every
     * persistent data type; any other value makes serializeItem throw IllegalStateException.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer v) { out.writeByte(3); out.writeInt(v); }
        else if (value instanceof Double v) { out.writeByte(6); out.writeDouble(v); }
        else if (value instanceof String v) { out.writeByte(8); out.writeUTF(v); }
        else throw new IOException("Cannot store " + value.getClass());
    }

    private static Object readValue(DataInputStream in) throws IOException {
        return switch (in.readByte()) {
            case 3 -> in.readInt();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            default -> throw new IOException("Unknown value kind");
        };
    }
}
