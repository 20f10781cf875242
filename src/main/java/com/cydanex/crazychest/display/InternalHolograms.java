package com.cydanex.crazychest.display;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.ColorUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * The plugin's own hologram provider: one non-persistent {@link TextDisplay}
 * per id, its lines joined with line breaks.
 *
 * <p>Every operation runs on the thread that owns the location or the entity:
 * {@code create} is moved to the location's region when the caller does not
 * own it, and {@code update} and {@code remove} are moved to the entity's.</p>
 */
public final class InternalHolograms implements HologramProvider {

    private final ConfigManager config;
    private final Map<String, TextDisplay> holograms = new ConcurrentHashMap<>();

    public InternalHolograms(ConfigManager config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "internal (TextDisplay)";
    }

    @Override
    public void create(String key, Location location, List<String> lines) {
        // Any previous hologram under this id is removed first, even when the new lines are empty,
        // so create with no lines clears the id.
        remove(key);
        if (lines == null || lines.isEmpty() || location.getWorld() == null) {
            return;
        }
        Scheduler scheduler = Scheduler.get();
        if (scheduler != null && !Scheduler.owns(location)) {
            // The scheduled task works on its own copy, unaffected by later changes to the
            // caller's Location.
            Location at = location.clone();
            scheduler.runAt(at, () -> spawn(key, at, lines));
            return;
        }
        spawn(key, location, lines);
    }

    /** Creation on the thread that owns the location. */
    private void spawn(String key, Location location, List<String> lines) {
        // No offset is added: the display spawns exactly at the given location.
        Location above = location.clone();
        String text = String.join("\n", lines);
        // The view range is read at spawn time, so a config change only affects holograms spawned
        // afterwards.
        float range = (float) config.getHologramViewRange();
        // The consumer configures the entity before it is added to the world, so players never see
        // it with default settings.
        TextDisplay display = location.getWorld().spawn(above, TextDisplay.class,
                entity -> {
                    // Not saved with the chunk, so no leftover displays reappear after a restart.
                    entity.setPersistent(false);
                    entity.setBillboard(Display.Billboard.CENTER);
                    entity.setAlignment(TextDisplay.TextAlignment.CENTER);
                    entity.setSeeThrough(false);
                    entity.setShadowed(true);
                    entity.setViewRange(range);
                    // fully transparent background: only the text shows
                    entity.setDefaultBackground(false);
                    entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                    entity.text(ColorUtil.component(text));
                });
        // When the spawn was scheduled, the id is only registered once the region task has run;
        // until then exists() returns false. A display that an earlier scheduled spawn put under
        // the same id is removed rather than left untracked.
        TextDisplay previous = holograms.put(key, display);
        if (previous != null && !previous.isDead()) {
            onEntity(previous, previous::remove);
        }
    }

    @Override
    public void update(String key, List<String> lines) {
        TextDisplay display = holograms.get(key);
        // Unknown or dead ids are ignored: update never creates a display.
        if (display == null || display.isDead()) {
            return;
        }
        // the caller is not necessarily on the thread that owns the entity
        onEntity(display, () -> display.text(ColorUtil.component(
                lines == null || lines.isEmpty() ? "" : String.join("\n", lines))));
    }

    @Override
    public void remove(String key) {
        // The map entry goes at once, even when the entity removal is scheduled, so exists() is
        // false immediately.
        TextDisplay display = holograms.remove(key);
        if (display != null && !display.isDead()) {
            onEntity(display, display::remove);
        }
    }

    /** Runs {@code work} on the thread that holds the entity. */
    private static void onEntity(TextDisplay display, Runnable work) {
        Scheduler scheduler = Scheduler.get();
        // With no Scheduler instance the work runs directly on the calling thread.
        if (scheduler == null || Scheduler.owns(display)) {
            work.run();
        } else if (scheduler.plugin().isEnabled()) {
            scheduler.entity(display, work, null);
        }
        // disabled plugin: no task can be scheduled any more
    }

    @Override
    public boolean exists(String key) {
        TextDisplay display = holograms.get(key);
        return display != null && !display.isDead();
    }

    @Override
    public void removeAll() {
        // iterate over a copy of the keys: remove() changes the map
        for (String key : holograms.keySet().toArray(new String[0])) {
            remove(key);
        }
    }
}
