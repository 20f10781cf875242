package com.cydanex.crazychest.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.LicenseFile;
import com.cydanex.crazychest.ShadowCrazyChestPlugin;
import com.cydanex.crazychest.task.Scheduler;
import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.license.LicenseServer;

/**
 * The service without a server loop: Paper's schedulers run each task at once, on the caller's
 * thread. Lang is not loaded, so a reply reads as the mark of its lang path.
 */
class LicenseServiceTest {

    private static final String PROPERTY = "shadowcrazychest.license";

    @TempDir
    Path dir;
    private File data;
    private Server previous;
    private final List<String> messages = new ArrayList<>();
    private final CommandSender sender = proxy(CommandSender.class, (p, method, args) -> {
        if (method.getName().equals("sendMessage") && args[0] instanceof String text) messages.add(text);
        return null;
    });

    @BeforeEach
    void setUp() {
        assumeTrue(System.getenv("SHADOWCRAZYCHEST_LICENSE") == null, "a licence key is set in the environment");
        data = dir.resolve("plugins/ShadowCrazyChest").toFile();
        previous = Bukkit.getServer();
        Bukkit.setServer(proxy(Server.class, (p, method, args) -> switch (method.getName()) {
            case "getLogger" -> Logger.getLogger("test");
            case "getAsyncScheduler" -> inline(AsyncScheduler.class);
            case "getGlobalRegionScheduler" -> inline(GlobalRegionScheduler.class);
            default -> null;
        }));
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(PROPERTY);
        Bukkit.setServer(previous);
    }

    @Test
    void withoutKeyTheFreeEditionRuns() {
        LicenseService service = service();
        assertSame(Limits.FREE, Licensing.limits());
        service.reload();
        assertEquals(LicenseService.State.NONE, service.state());
        assertEquals(LicenseService.Tier.FREE, service.tier());
        assertSame(Limits.FREE, Licensing.limits());
    }

    @Test
    void firstNonBlankSourceWinsInOrder() throws Exception {
        LicenseService service = service();
        // The seeded license.yml has a blank key, so the ShadowControl entry is read.
        LicenseFile.ensure(data, "ShadowCrazyChest", "scc", null);
        write(new File(data.getParentFile(), "ShadowControl/licenses.yml"), "shadowcrazychest: \"" + forgedKey() + "\"");
        service.reload();
        assertEquals("license.reason.forged", service.reasonKey());

        write(new File(data, "license.yml"), "key: \"SCC2.abc.def\"");
        service.reload();
        assertEquals("license.reason.unsupported", service.reasonKey());

        System.setProperty(PROPERTY, "no-dots");
        service.reload();
        assertEquals("license.reason.malformed", service.reasonKey());
        assertEquals(LicenseService.State.INVALID, service.state());
        assertNull(service.license());
        assertSame(Limits.FREE, Licensing.limits());
    }

    @Test
    void forgedKeyIsNotActivatedNorWritten() throws Exception {
        LicenseService service = service();
        LicenseFile.ensure(data, "ShadowCrazyChest", "scc", null);
        String before = Files.readString(new File(data, "license.yml").toPath());

        assertEquals(LicenseKey.Status.FORGED, service.activate(forgedKey()).status());
        assertEquals(LicenseService.State.NONE, service.state());
        assertEquals("-", service.maskedKey());
        assertEquals(before, Files.readString(new File(data, "license.yml").toPath()));
    }

    @Test
    void claimWithoutServerIsRefusedAtOnce() {
        service().claim(sender, "CODE-1");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("license.claim-no-server"));
    }

    @Test
    void claimIsRefusedByTheLicenceServer() throws Exception {
        HttpServer licenceServer = LicenseServer.start(0);
        try {
            write(new File(data, "config.yml"),
                    "license:\n  server: \"http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/\"");
            LicenseService service = service();
            service.claim(sender, "CODE-1");
            assertEquals(LicenseService.State.NONE, service.state());
        } finally {
            licenceServer.stop(0);
        }
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).contains("license.claim-refused"));
    }

    private LicenseService service() {
        ShadowCrazyChestPlugin plugin = new ShadowCrazyChestPlugin();
        plugin.init(Bukkit.getServer(), new PluginDescriptionFile("ShadowCrazyChest", "1.0.0",
                ShadowCrazyChestPlugin.class.getName()), data, null, getClass().getClassLoader());
        Scheduler.init(plugin);
        return new CrazyChestCore(plugin).license();
    }

    /** A well-formed key signed by a key pair made here, which no embedded key accepts. */
    private static String forgedKey() throws Exception {
        License license = new License(License.VERSION, "T-1", License.Platform.DIRECT, "buyer", "owner",
                0, 0, License.Bind.NONE, List.of(), Set.of());
        return LicenseKey.sign(license, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text + "\n");
    }

    /** A scheduler of Paper's that runs every task at once. */
    @SuppressWarnings("unchecked")
    private static <T> T inline(Class<T> type) {
        return proxy(type, (p, method, args) -> {
            for (Object arg : args) {
                if (arg instanceof Consumer<?> task) ((Consumer<Object>) task).accept(null);
            }
            return null;
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
