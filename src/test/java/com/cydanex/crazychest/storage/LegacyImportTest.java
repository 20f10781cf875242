/*
 * Tests the one-time import of the old YAML data. The database folder is deleted, and old
 * instance, block map and ender chest files are written. A restart must then carry the owner,
 * type, earnings, stored unit, block location and ender chest items into the database. Imported
 * files and folders are renamed with an -importato suffix, taking the next free name if that one
 * exists. Old files that turn up after the import are left in place and not read.
 */
package com.cydanex.crazychest.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 4: the old YAML version's files found on start. */
class LegacyImportTest extends ServerTest {

    /**
     * A fixed chest id, so the instance file name, the block map and the lookups all refer to the
     * same chest.
     */
    private static final UUID CHEST = UUID.fromString("0f6f2b4e-1c55-4f0e-9a57-3d1e0c8b7a21");
    /**
     * This matches the id an offline-mode server derives for Steve, so the imported owner is the
     * player who joins later.
     */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    @Test
    void oldFilesAreImportedOnceAndRenamed() throws Exception {
        // The old ender chest contents are written as ItemCodec text, the same form that
        // loadEnderChest returns and decodeSized reads below.
        String ender = ItemCodec.encode(new ItemStack[]{new ItemStack(Material.DIAMOND, 7)});
        run("setblock 3 65 4 CHEST"); // the chest block the old version's world had
        write("shadowchest_blocks.yml-importato", "an earlier import\n"); // a taken name: the next free one is used
        // The instance YAML has one page, '0', holding 640 wheat. The block map keys the chest id
        // by world,x,y,z. The ender chest file holds the encoded diamonds.
        upgradeWith("owner: " + STEVE + "\ntype: unitchest\ntotal-earnings: 250.5\npages:\n  '0':\n"
                + "    material: WHEAT\n    stored: 640\n", "'world,3,65,4': " + CHEST + "\n", "contents: '" + ender + "'\n");

        ChestInstance chest = core().chests().getOrLoad(CHEST);
        assertEquals(STEVE, chest.getOwnerId());
        assertEquals("unitchest", chest.getTypeId());
        assertEquals(250.5, chest.getTotalEarnings());
        assertEquals(Material.WHEAT, chest.unitSlot().getMaterial());
        assertEquals(3, core().chests().locationOf(CHEST).getBlockX());
        // Reads page 0 of Steve's ender chest back as 27 slots.
        ItemStack[] page = ItemCodec.decodeSized(core().chestRepository().loadEnderChest(STEVE, 0), 27);
        assertEquals(new ItemStack(Material.DIAMOND, 7), page[0]);
        for (String old : new String[]{"instances", "enderchests", "shadowchest_blocks.yml"}) {
            assertFalse(Files.exists(data().resolve(old)), old);
        }
        assertTrue(Files.isDirectory(data().resolve("instances-importato")));
        assertTrue(Files.isDirectory(data().resolve("enderchests-importato")));
        // The earlier file still has its text, so the new import did not overwrite it.
        assertEquals("an earlier import\n", Files.readString(data().resolve("shadowchest_blocks.yml-importato")));
        // The new import went to -2, the first free name after the taken one.
        assertTrue(Files.isRegularFile(data().resolve("shadowchest_blocks.yml-importato-2")));
        // Expects the viewed slot to show WHEAT x64 while its text reports x640, the stored amount
        // from the old file.
        assertTrue(run("join Steve", "use Steve 3 65 4", "view Steve")
                .contains("WHEAT x64 \"Wheat x640\""));

        // Old files that turn up again later are left alone.
        write("instances/" + UUID.randomUUID() + ".yml", "owner: " + STEVE + "\ntype: sellchest\n");
        restart();
        // The import has already happened, so this restart leaves the newly written instances
        // folder where it is.
        assertTrue(Files.isDirectory(data().resolve("instances")));
        // Only the first imported chest is counted, because the later sellchest file was not read.
        assertEquals(1, core().chestRepository().countInstances());
    }

    /**
     * The plugin's own folder, where the old version kept its files; the database sits in its data
     * subfolder.
     */
    private Path data() {
        return folder.resolve("plugins/ShadowCrazyChest");
    }

    /** An upgrade from the old version: its files in the data folder, no database yet, then a start. */
    private void upgradeWith(String instance, String blocks, String ender) throws Exception {
        // Stops the server before its database files are deleted.
        server.stop();
        try (Stream<Path> files = Files.walk(data().resolve("data"))) {
            // Reverse order visits children before their folders, because File.delete cannot
            // remove a folder that still has contents.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        write("instances/" + CHEST + ".yml", instance);
        write("shadowchest_blocks.yml", blocks);
        write("enderchests/" + STEVE + ".yml", ender);
        restart();
    }

    private void write(String name, String text) throws Exception {
        // Missing parent folders are created first, so names such as instances/<id>.yml can be
        // written.
        Files.createDirectories(data().resolve(name).getParent());
        Files.writeString(data().resolve(name), text);
    }
}
