package com.cydanex.crazychest.metrics;

import org.bstats.charts.SimplePie;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

/**
 * Thin wrapper around the bundled bStats library. Other classes only use
 * {@link #create}, {@link #chart}, {@link #enabled}, {@link #start} and {@link #stop}.
 *
 * <p>When disabled, {@link #start} does nothing and the library is never
 * constructed. A config override of the service id wins when it is a
 * positive id; otherwise {@link #SERVICE_ID} is used.
 *
 * <p>Charts are registered as suppliers and handed to the library as simple
 * pie charts when {@link #start} runs.
 */
public final class Metrics {

    /** Fallback bStats service id; replace with your own. */
    public static final int SERVICE_ID = 0;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;
    /** Pending simple charts in the order they were registered. */
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();
    /** The live delegate; null until {@link #start} succeeds. */
    private volatile org.bstats.bukkit.Metrics official;

    /**
     * Package-private, so callers go through create, which resolves the id first. enabled is fixed
     * here, so a later config change needs a new instance.
     */
    Metrics(final Plugin plugin, final int serviceId, final boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /** Build the layer for {@code plugin} using {@link #SERVICE_ID} as the fallback id. */
    public static Metrics create(final Plugin plugin, final boolean wantedByOurConfig) {
        // Passing 0 means no override, so effectiveId falls back to SERVICE_ID.
        return create(plugin, wantedByOurConfig, 0);
    }

    /** Build the layer with an optional config override of the service id
     *  (non-positive falls back to {@link #SERVICE_ID}). */
    public static Metrics create(final Plugin plugin, final boolean wantedByOurConfig, final int configuredId) {
        return new Metrics(plugin, effectiveId(configuredId), wantedByOurConfig);
    }

    /** The id the server will be reported to: the config override when it is a
     *  positive id, otherwise {@link #SERVICE_ID}. */
    static int effectiveId(final int configuredId) {
        // Example: 1234 is reported as 1234, while 0 or -5 give SERVICE_ID.
        return configuredId > 0 ? configuredId : SERVICE_ID;
    }

    /** Starts only when our config wants metrics and there is a positive id
     *  to report to. */
    static boolean shouldStart(final boolean wantedByOurConfig, final int serviceId) {
        // Both must hold. A non-positive id keeps enabled false whatever the config says, so start
        // stays a no-op.
        return wantedByOurConfig && serviceId > 0;
    }

    /** Register a simple pie chart built from {@code value}; the latest supplier for
     *  an id wins. Charts are handed to the library when {@link #start} runs. */
    public Metrics chart(final String id, final Supplier<String> value) {
        // Charts added after a successful start are stored but never reach the running library.
        simpleCharts.put(id, value);
        return this;
    }

    /** Whether {@link #start} will actually construct the library. */
    public boolean enabled() {
        return this.enabled;
    }

    /** Whether the library was constructed. */
    public boolean running() {
        return this.official != null;
    }

    /** Construct the library and hand it every chart registered so far. Does
     *  nothing when disabled or when already running. */
    public synchronized void start() {
        // Synchronized with stop, so two threads cannot both construct the library.
        if (!this.enabled || this.official != null) return;
        try {
            final org.bstats.bukkit.Metrics library = new org.bstats.bukkit.Metrics(
                this.plugin,
                this.serviceId);
            for (final Map.Entry<String, Supplier<String>> chart : this.simpleCharts.entrySet()) {
                final Supplier<String> value = chart.getValue();
                // value::get defers to the registered supplier, so the chart reads the supplier
                // when the library asks rather than once at start.
                library.addCustomChart(new SimplePie(chart.getKey(), value::get));
            }
            // Assigned last. If the constructor or a chart throws, official stays null and a later
            // start can try again.
            this.official = library;
        } catch (final RuntimeException | LinkageError failure) {
            // A missing or broken library must never take the plugin down.
            this.plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Stop reporting and forget the delegate. Safe before {@link #start} and
     *  idempotent. */
    public synchronized void stop() {
        // Cleared before shutdown, so running() is false even if shutdown throws, and a second
        // stop finds null and returns.
        final org.bstats.bukkit.Metrics library = this.official;
        this.official = null;
        if (library == null) return;
        try {
            library.shutdown();
        } catch (final RuntimeException ignored) {
            // Shutdown failures are ignored.
        }
    }
}
