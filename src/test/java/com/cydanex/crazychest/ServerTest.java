package com.cydanex.crazychest;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.InProcessServer;

/**
 * The stand-in server started in-process on a temporary folder with this tree's plug-in, driven by
 * the console lines a person would type; ticks are advanced by hand.
 */
public abstract class ServerTest {

    @TempDir
    protected Path folder;
    protected InProcessServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = InProcessServer.start(folder.toFile());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs the lines in order; what they printed, one line a line. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.run(line)).append('\n');
        }
        return out.toString();
    }

    /**
     * Stops the server and starts it again on the same folder, once the async work of the last
     * lines has run (a person never restarts within the same millisecond).
     */
    protected void restart() throws Exception {
        server.awaitAsync();
        server = server.restart();
    }

    /** Replaces the plug-in's crates.yml with this text and runs `crate reload`; what it printed. */
    protected String crates(String yaml) throws java.io.IOException {
        java.nio.file.Files.writeString(folder.resolve("plugins/ShadowCrazyChest/crates.yml"), yaml);
        return run("crate reload");
    }

    /** Replaces the plug-in's chesttypes.yml with this text (its first types are the usable ones) and reloads. */
    protected String chestTypes(String yaml) throws java.io.IOException {
        java.nio.file.Files.writeString(folder.resolve("plugins/ShadowCrazyChest/chesttypes.yml"), yaml);
        return run("scc reload");
    }

    /** Edits the plug-in's file (e.g. chesttypes.yml) as an admin would: each {@code from} becomes its {@code to}. */
    protected void edit(String file, String... fromTo) throws java.io.IOException {
        Path path = folder.resolve("plugins/ShadowCrazyChest/" + file);
        String text = java.nio.file.Files.readString(path);
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!text.contains(fromTo[i])) throw new IllegalArgumentException(file + " lacks: " + fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        java.nio.file.Files.writeString(path, text);
    }

    /** The plug-in chest placed at x y z of the world, or null. */
    protected com.cydanex.crazychest.chest.ChestInstance chestAt(int x, int y, int z) {
        return core().chests().instanceAt(new org.bukkit.Location(Bukkit.getWorld("world"), x, y, z));
    }

    /** A vanilla hopper set above the chest block at x y z feeds it that many items; what it printed. */
    protected String feed(int x, int y, int z, String material, int amount) {
        return run("setblock " + x + " " + (y + 1) + " " + z + " HOPPER", "drop " + x + " " + (y + 2) + " " + z
                + " " + material + " " + amount, "hopper " + x + " " + (y + 1) + " " + z, "hopper " + x + " "
                + (y + 1) + " " + z + " " + x + " " + y + " " + z + " " + amount, "wait 1");
    }

    protected CrazyChestCore core() {
        return ((ShadowCrazyChestPlugin) Bukkit.getPluginManager().getPlugin("ShadowCrazyChest")).core();
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }
}
