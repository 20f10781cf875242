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

    /** Stops the server and starts it again on the same folder. */
    protected void restart() throws Exception {
        server = server.restart();
    }

    protected CrazyChestCore core() {
        return ((ShadowCrazyChestPlugin) Bukkit.getPluginManager().getPlugin("ShadowCrazyChest")).core();
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }
}
