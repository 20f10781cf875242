package com.cydanex.crazychest.license;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.LicenseFile;
import com.cydanex.crazychest.task.Scheduler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Finds the licence key, verifies it and decides the tier: the Free edition unless a signed
 * licence for this server is held.
 *
 * <p>The key is the first non-blank of the environment variable, the JVM property,
 * {@code license.yml} in the data folder and the suite's {@code ShadowControl/licenses.yml}, in
 * that order (the order {@link LicenseFile} tells users).
 */
public final class LicenseService {

    public enum Tier { FREE, PREMIUM }

    /** NONE: no key. INVALID: the key does not verify. WRONG_SERVER: bound to other hosts. */
    public enum State { NONE, ACTIVE, GRACE, EXPIRED, INVALID, WRONG_SERVER }

    private static final String ENV = "SHADOWCRAZYCHEST_LICENSE";
    private static final String PROPERTY = "shadowcrazychest.license";
    private static final String SUITE_ENTRY = "shadowcrazychest";

    /** Days an expired licence keeps the paid tier. */
    private static final long GRACE_DAYS = 7;

    /** Expiry is re-checked once a day, so a long-running server also falls to FREE. */
    private static final long DAY_TICKS = 20L * 60 * 60 * 24;

    private final CrazyChestCore core;

    /** Written on the main thread, read by Licensing callers on any thread. */
    private volatile State state = State.NONE;
    private volatile String reasonKey = reasonKeyOf(LicenseKey.Status.MISSING);
    private volatile License license;
    private volatile String key;

    public LicenseService(CrazyChestCore core) {
        this.core = core;
        // Nothing else binds the service: without this every Licensing caller reads FREE.
        Licensing.bind(this);
    }

    /** Decides the tier at once, before storage asks for MySQL. */
    public void start() {
        reload();
        core.plugin().getLogger().info("Licence: " + tier().name().toLowerCase(Locale.ROOT)
                + " (" + core.lang().console(reasonKey) + ").");
        Scheduler.get().globalTimer(this::reload, DAY_TICKS, DAY_TICKS);
    }

    /** Reads the key sources again and applies what they give. */
    public void reload() {
        String raw = findKey();
        apply(raw, LicenseKey.verify(raw), true);
    }

    /**
     * Verifies the key; a good one is adopted and written into license.yml. A failed key leaves
     * the current state as it was. The caller runs core.onTierChanged().
     */
    public LicenseKey.Result activate(String raw) {
        LicenseKey.Result result = LicenseKey.verify(raw);
        if (!result.ok()) {
            return result;
        }
        apply(raw, result, false);
        writeKey(key);
        return result;
    }

    /**
     * Exchanges a purchase code for a key at the server named by {@code license.server}. The
     * request runs off the main thread; every reply is sent from here.
     */
    public void claim(CommandSender sender, String code) {
        String server = core.plugin().getConfig().getString("license.server", "").trim();
        if (server.isEmpty()) {
            core.lang().send(sender, "license.claim-no-server");
            return;
        }
        core.lang().send(sender, "license.claim-sending");
        String fingerprint = fingerprint();
        Scheduler.get().async(() -> {
            String[] answer = exchange(server, code.trim(), fingerprint);
            Scheduler.get().global(() -> finishClaim(sender, answer));
        });
    }

    /**
     * POSTs the code and fingerprint to {@code <server>/claim}. Returns {key, null} for a 200
     * answer of {@code key=<key>}, otherwise {null, the server's reason or null}.
     */
    private static String[] exchange(String server, String code, String fingerprint) {
        try {
            String form = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                    + "&fingerprint=" + URLEncoder.encode(fingerprint, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create(server.replaceAll("/+$", "") + "/claim"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            String body = response.body().trim();
            if (response.statusCode() == 200 && body.startsWith("key=")) {
                return new String[]{body.substring(4).trim(), null};
            }
            // Only the first line of the answer is shown, as the server's reason.
            String reason = body.lines().findFirst().orElse("").trim();
            return new String[]{null, reason.isEmpty() ? null : reason};
        } catch (IOException | IllegalArgumentException e) {
            return new String[]{null, null};
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new String[]{null, null};
        }
    }

    /** Back on the main thread: a key goes through activate, anything else is a refusal. */
    private void finishClaim(CommandSender sender, String[] answer) {
        if (answer[0] == null) {
            core.lang().send(sender, "license.claim-refused", "%reason%",
                    answer[1] != null ? answer[1] : core.lang().get(sender, "license.claim-no-reason"));
            return;
        }
        activate(sender, answer[0]);
    }

    /** Activates the key and tells the sender the outcome; the new tier applies at once. */
    public void activate(CommandSender sender, String key) {
        LicenseKey.Result result = activate(key);
        if (!result.ok()) {
            core.lang().send(sender, "license.activate-failed",
                    "%status%", core.lang().get(sender, reasonKeyOf(result.status())));
            return;
        }
        core.lang().send(sender, "license.activate-ok", "%licence%", describe(sender, result.license()));
        core.lang().send(sender, "license.tier", "%tier%", tierName(sender));
        // Applique le nouveau palier tout de suite.
        core.onTierChanged();
        core.suite().refresh();
    }

    /**
     * Sets the state from a verification result: a signed licence is then checked against this
     * server's addresses and its expiry, with GRACE_DAYS of grace after it.
     */
    private void apply(String raw, LicenseKey.Result result, boolean notify) {
        Tier before = tier();
        License held = result.license();
        if (!result.ok()) {
            state = result.status() == LicenseKey.Status.MISSING ? State.NONE : State.INVALID;
            reasonKey = reasonKeyOf(result.status());
            license = null;
            key = null;
        } else {
            license = held;
            key = raw.replaceAll("\\s+", "");
            if (!held.allows(addresses())) {
                state = State.WRONG_SERVER;
                reasonKey = "license.reason.wrong-server";
            } else if (!held.isExpired()) {
                state = State.ACTIVE;
                reasonKey = reasonKeyOf(LicenseKey.Status.OK);
            } else if (graceDaysLeft(held) > 0) {
                state = State.GRACE;
                reasonKey = "license.reason.grace";
            } else {
                state = State.EXPIRED;
                reasonKey = "license.reason.expired";
            }
        }
        if (notify && tier() != before) {
            core.onTierChanged();
        }
    }

    /** The first non-blank key of the four sources, or null. */
    private String findKey() {
        File dataFolder = core.plugin().getDataFolder();
        String found = System.getenv(ENV);
        if (isBlank(found)) {
            found = System.getProperty(PROPERTY);
        }
        if (isBlank(found)) {
            found = readKey(new File(dataFolder, "license.yml"), "key");
        }
        if (isBlank(found)) {
            found = readKey(new File(dataFolder.getParentFile(), "ShadowControl/licenses.yml"), SUITE_ENTRY);
        }
        return isBlank(found) ? null : found;
    }

    private static String readKey(File file, String path) {
        return file.isFile() ? YamlConfiguration.loadConfiguration(file).getString(path) : null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Replaces the key line of license.yml, keeping its header; seeds the file if missing. */
    private void writeKey(String value) {
        File dataFolder = core.plugin().getDataFolder();
        LicenseFile.ensure(dataFolder, "ShadowCrazyChest", "scc", core.plugin().getLogger());
        File file = new File(dataFolder, "license.yml");
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            String line = "key: \"" + value + "\"";
            int index = -1;
            for (int i = 0; i < lines.size() && index < 0; i++) {
                if (lines.get(i).matches("key\\s*:.*")) index = i;
            }
            if (index >= 0) lines.set(index, line);
            else lines.add(line);
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            core.plugin().getLogger().warning("Could not write the key into license.yml: " + e.getMessage());
        }
    }

    /** Local interface addresses and the host name, matched by License.allows. */
    private static List<String> addresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    String text = address.getHostAddress();
                    int scope = text.indexOf('%');
                    out.add(scope < 0 ? text : text.substring(0, scope));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // No interface list: the host name below is still tried.
        }
        out.add(hostName());
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    // ------------------------------------------------------------------
    // Access
    // ------------------------------------------------------------------

    public Tier tier() {
        State current = state;
        return current == State.ACTIVE || current == State.GRACE ? Tier.PREMIUM : Tier.FREE;
    }

    public String tierName(CommandSender viewer) {
        return core.lang().get(viewer, "license.tiers." + tier().name().toLowerCase(Locale.ROOT));
    }

    public State state() {
        return state;
    }

    public String stateName(CommandSender viewer) {
        return core.lang().get(viewer, "license.state." + state.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /** The lang path of why the state is what it is. */
    public String reasonKey() {
        return reasonKey;
    }

    /** The lang path explaining a verification status. */
    public static String reasonKeyOf(LicenseKey.Status status) {
        return "license.reason." + status.name().toLowerCase(Locale.ROOT);
    }

    /** The verified licence, or null; also held while expired or bound elsewhere. */
    public License license() {
        return license;
    }

    public String describe(CommandSender viewer, License held) {
        String expiry = held.isPerpetual()
                ? core.lang().get(viewer, "license.describe-perpetual")
                : core.lang().get(viewer, "license.describe-expires", "%date%", String.valueOf(held.expiryDate()));
        return core.lang().get(viewer, "license.describe",
                "%id%", held.id(),
                "%platform%", held.platform().name(),
                "%owner%", held.owner().isBlank() ? "-" : held.owner(),
                "%expiry%", expiry);
    }

    /** The key of the held licence, masked; "-" without one. */
    public String maskedKey() {
        return LicenseKey.mask(key);
    }

    /** Days of grace left; 0 outside GRACE. */
    public long graceDaysLeft() {
        License held = license;
        return state == State.GRACE && held != null ? graceDaysLeft(held) : 0;
    }

    private static long graceDaysLeft(License held) {
        return held.isPerpetual() ? 0 : Math.max(0, held.expires() + GRACE_DAYS + 1 - LocalDate.now().toEpochDay());
    }

    /** A stable id of this installation: SHA-256 of the data folder path and the host name. */
    public String fingerprint() {
        try {
            String source = core.plugin().getDataFolder().getAbsolutePath() + "@" + hostName();
            return LicenseKey.hex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isPremium() {
        return tier() == Tier.PREMIUM;
    }

    public Limits limits() {
        return isPremium() ? Limits.FULL : Limits.FREE;
    }

    /** The limits already decide a feature; the caller's flag stands. */
    public boolean feature(String name, boolean allowed) {
        return allowed;
    }
}
