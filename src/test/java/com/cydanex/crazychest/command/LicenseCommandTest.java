/*
 * Tests the licence subcommands with no real licence: the status screen, activation by argument
 * and by dialog, refresh from license.yml, a JVM property and a shared licenses.yml, and a
 * purchase-code claim against a local stub licence server. Every key and code used here is
 * refused, so the edition stays Free throughout and only the status text changes with where the
 * key came from.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cydanex.crazychest.ServerTest;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.license.LicenseServer;

/** Job 15: the licence screen, activating a key, claiming a purchase code, reading the key again. */
class LicenseCommandTest extends ServerTest {

    @BeforeEach
    void noKeyAround() {
        // The assertions expect no key at all, so the class is skipped rather than failed when the
        // environment provides one.
        assumeTrue(System.getenv("SHADOWCRAZYCHEST_LICENSE") == null, "a licence key is set in the environment");
    }

    @Test
    void screenActivationAndRefresh() throws Exception {
        String out = run("scc license");
        assertTrue(out.contains("Edition: Free (no key)\nStatus: No licence key was found"), out);
        assertTrue(out.contains("Chest types: 2/5 - crates: 2/3"), out);
        assertTrue(out.contains("[CrazyChest] Get the full edition to unlock every feature."), out);
        assertTrue(run("scc license activate SCC2.abc.def")
                .contains("[CrazyChest] The key was refused: The key is of another, unsupported format."));

        // A player who types no key gets the dialog; Confirm tries the key, Cancel drops it.
        out = run("join Steve", "op Steve", "as Steve scc license activate");
        // With no key typed, the player gets a dialog with an empty field. Button 1 submits the
        // typed value; button 2 and Escape both cancel.
        assertTrue(out.contains("[Steve] (dialog)   Paste your licence key: value=\"\""), out);
        assertTrue(run("dialog Steve 1 value=no-dots")
                .contains("[Steve] [CrazyChest] The key was refused: The key is not in the right format."));
        assertTrue(run("as Steve scc license activate", "dialog Steve 2").contains("[Steve] [CrazyChest] Cancelled."));
        assertTrue(run("as Steve scc license activate", "dialog Steve esc").contains("[Steve] [CrazyChest] Cancelled."),
                "Escape cancels too");
        Path file = folder.resolve("plugins/ShadowCrazyChest/license.yml");
        // None of the refused attempts wrote a key, so license.yml still holds an empty one.
        assertTrue(Files.readString(file).contains("\nkey: \"\""));

        // A key written into license.yml by hand is read by refresh.
        edit("license.yml", "\nkey: \"\"", "\nkey: \"no-dots\"");
        assertTrue(run("scc license refresh").contains("[CrazyChest] Licence reloaded. Edition: Free"));
        out = run("scc license info");
        assertTrue(out.contains("Edition: Free (invalid key)\nStatus: The key is not in the right format."), out);

        // The JVM property comes before license.yml; the suite's licenses.yml after a blank one.
        System.setProperty("shadowcrazychest.license", "SCC2.abc.def");
        try {
            assertTrue(run("scc license refresh", "scc license").contains("Status: The key is of another, unsupported"));
        } finally {
            // Cleared in finally so the property cannot leak into later refreshes or other tests.
            System.clearProperty("shadowcrazychest.license");
        }
        // With license.yml blank again, the only key left is the one in the shared licenses.yml
        // written below.
        edit("license.yml", "\nkey: \"no-dots\"", "\nkey: \"\"");
        Files.createDirectories(folder.resolve("plugins/ShadowControl"));
        Files.writeString(folder.resolve("plugins/ShadowControl/licenses.yml"), "shadowcrazychest: \"SCC2.abc.def\"\n");
        assertTrue(run("scc license refresh", "scc license").contains("Status: The key is of another, unsupported"));
    }

    @Test
    void claimIsRefusedByTheLicenceServer() throws Exception {
        // config.yml starts with an empty server setting, so a claim cannot go anywhere yet.
        assertTrue(run("scc license claim CODE-1").contains("[CrazyChest] No licence server is set"));
        HttpServer licenceServer = LicenseServer.start(0);
        try {
            // Port 0 lets the system pick a free port; the port actually bound goes into
            // config.yml, and the reload applies it.
            edit("config.yml", "server: \"\"", "server: \"http://127.0.0.1:" + licenceServer.getAddress().getPort() + "\"");
            run("scc reload");
            assertTrue(run("scc license claim CODE-1").contains("[CrazyChest] Asking the licence server for your key..."));
            server.awaitAsync();
            // The answer arrives off the main thread and prints on the next tick; comparing for
            // equality shows nothing else was printed.
            assertEquals("[CrazyChest] The claim was refused: The purchase code CODE-1 is not known to this licence server.\n",
                    run("wait 1"));
        } finally {
            licenceServer.stop(0);
        }
        // The refused claim left the edition Free with no key.
        assertTrue(run("scc license").contains("Edition: Free (no key)"));
    }
}
