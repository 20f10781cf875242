/*
 * Tests ItemCodec, which turns an inventory's slot array into text and back. encode writes the
 * slots, and decodeSized rebuilds an array of the requested length. The round trip must keep
 * names, lore, glow, hidden attributes, persistent data, amounts and the positions of empty slots.
 * The result is cut when fewer slots are asked for and padded with nulls when more are asked for.
 * Each kind of bad input listed must give all-empty slots of the requested size rather than an
 * exception.
 */
package com.cydanex.crazychest.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.util.ItemBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StandInServer;

class ItemCodecTest {

    /**
     * A string tag key, used to check that persistent data survives the round trip.
     */
    private static final NamespacedKey KEY = NamespacedKey.fromString("test:id");
    private static StandInServer server;

    /** Items need a server, as on Paper. */
    @BeforeAll
    static void start(@TempDir File folder) {
        // The server's output goes to a null stream, so the tests print nothing.
        server = new StandInServer(folder, new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void roundTripKeepsItemsAndSlots() throws IOException {
        ItemStack gem = new ItemBuilder(Material.DIAMOND, 5)
                .rawName("\u00a7bGem")
                .rawLore(List.of("\u00a77first", "second"))
                .glow(true)
                .hideAttributes()
                .pdc(KEY, PersistentDataType.STRING, "x")
                .build();
        // Slot 1 is null on purpose, to show that an empty slot keeps its position between filled
        // ones.
        String text = ItemCodec.encode(new ItemStack[] {gem, null, new ItemStack(Material.STONE, 64)});

        // Nine slots are requested but three were stored, so slots 3 to 8 must come back null.
        ItemStack[] back = ItemCodec.decodeSized(text, 9);
        assertEquals(9, back.length);
        assertTrue(gem.isSimilar(back[0]));
        assertEquals(5, back[0].getAmount());
        assertEquals("x", back[0].getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.STRING));
        assertNull(back[1]);
        assertEquals(64, back[2].getAmount());
        assertTrue(Arrays.stream(back, 3, 9).allMatch(Objects::isNull));
        // Fewer slots than stored: the first ones are kept.
        ItemStack[] cut = ItemCodec.decodeSized(text, 1);
        assertEquals(1, cut.length);
        assertTrue(gem.isSimilar(cut[0]));
    }

    @Test
    void badTextGivesEmptySlots() throws IOException {
        String good = ItemCodec.encode(new ItemStack[] {new ItemStack(Material.STONE)});
        // This is valid Base64 whose bytes are plain YAML rather than the codec's format, so
        // decoding must fail after the Base64 step succeeds.
        String foreign = Base64.getEncoder().encodeToString("contents: old yaml".getBytes(StandardCharsets.UTF_8));
        // null and "" cover missing text, and the second string is not Base64 at all. The
        // half-length copy of good text covers data that was cut off.
        for (String bad : new String[] {null, "", "not base64 at all!", foreign, good.substring(0, good.length() / 2)}) {
            ItemStack[] slots = ItemCodec.decodeSized(bad, 27);
            assertEquals(27, slots.length);
            assertTrue(Arrays.stream(slots).allMatch(Objects::isNull), String.valueOf(bad));
        }
    }
}
