package com.cydanex.crazychest.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Inventory contents as Base64 text for the database: the slot count, then per slot the length
 * of the item's bytes (0 for an empty slot) and the bytes of Paper's own item serialization.
 */
public final class ItemCodec {

    private ItemCodec() {
    }

    /** Encodes the slots; null and empty slots are allowed. */
    public static String encode(ItemStack[] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(contents.length);
            for (ItemStack item : contents) {
                if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                    out.writeInt(0);
                    continue;
                }
                byte[] data = item.serializeAsBytes();
                out.writeInt(data.length);
                out.write(data);
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Decodes exactly {@code size} slots: longer contents are cut, shorter ones padded with empty
     * slots. Null, corrupt or foreign text (such as the old YAML files' format) gives empty slots;
     * this never throws.
     */
    public static ItemStack[] decodeSized(String encoded, int size) {
        ItemStack[] slots = new ItemStack[size];
        if (encoded == null || encoded.isBlank()) return slots;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)))) {
            int count = in.readInt();
            // A count or length out of range means the text is not this format.
            if (count < 0 || count > in.available()) return new ItemStack[size];
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                if (length < 0 || length > in.available()) return new ItemStack[size];
                if (length == 0) continue;
                byte[] data = in.readNBytes(length);
                if (i >= size) continue;
                try {
                    slots[i] = ItemStack.deserializeBytes(data);
                } catch (RuntimeException unreadable) {
                    // One item the server can no longer read leaves only its own slot empty.
                }
            }
            return slots;
        } catch (IOException | RuntimeException corrupt) {
            return new ItemStack[size];
        }
    }
}
