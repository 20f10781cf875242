package com.cydanex.crazychest.display;

import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.task.Scheduler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * What is placed on a chest in the world: the 3D model (an {@code ItemDisplay},
 * when the type's display is enabled and its item resolves) plus the
 * {@link HologramBridge hologram}.
 *
 * <p>Work that touches entities runs on the thread that owns the chest block's
 * region or the entity. Plain text updates go straight to the bridge.</p>
 */
public final class ChestVisuals {

    private final Plugin plugin;
    private final ConfigManager config;
    private final HologramBridge holograms;

    /** The 3D models by instance. */
    private final Map<UUID, ItemDisplay> models = new ConcurrentHashMap<>();

    public ChestVisuals(Plugin plugin, ConfigManager config, HologramBridge holograms) {
        this.plugin = plugin;
        this.config = config;
        this.holograms = holograms;
    }

    public HologramBridge holograms() { return holograms; }

    /** Runs {@code work} on the thread that may touch {@code blockLocation}'s region. */
    private static void at(Location blockLocation, Runnable work) {
        Scheduler scheduler = Scheduler.get();
        // Without a scheduler or a location the work runs at once on the calling thread; a null
        // location is handed on to the work unchanged.
        if (scheduler == null || blockLocation == null) {
            work.run();
            return;
        }
        scheduler.runAt(blockLocation, work);
    }

    /** Places the chest's 3D model and hologram over the block. */
    public void spawn(UUID instanceId, Location blockLocation, ChestType type, List<String> lines) {
        // Model and hologram go in one task so both run on the block's region thread, model first.
        at(blockLocation, () -> {
            spawnModel(instanceId, blockLocation, type.getDisplay());
            holograms.create(instanceId, blockLocation, lines);
        });
    }

    /**
     * Spawns only what is missing: the model if enabled and not alive, the
     * hologram if enabled and not present. What already exists is left as it is.
     */
    public void ensureSpawned(UUID instanceId, Location blockLocation, ChestType type, List<String> lines) {
        at(blockLocation, () -> {
            // Each part is checked on its own, so a missing hologram never respawns a live model.
            // A model whose entity is dead counts as missing and is replaced.
            if (type.getDisplay().enabled() && !isSpawned(instanceId)) {
                spawnModel(instanceId, blockLocation, type.getDisplay());
            }
            if (config.isHologramEnabled() && !holograms.exists(instanceId)) {
                holograms.create(instanceId, blockLocation, lines);
            }
        });
    }

    private void spawnModel(UUID instanceId, Location blockLocation, ChestType.DisplaySpec spec) {
        // Re-placing a chest must not leave the old model standing.
        removeModel(instanceId);
        if (!spec.enabled() || blockLocation.getWorld() == null) return;
        ItemStack item = spec.toItemStack();
        if (item == null) {
            plugin.getLogger().warning("The 3D model of a chest cannot be resolved "
                    + "(display.custom-item or display.material): the block stays without one.");
            return;
        }

        // The block's centre, lifted by the offset.
        Location center = blockLocation.clone().add(0.5, 0.5 + spec.offsetY(), 0.5);
        float scale = (float) spec.scale();
        // The configured angle is in degrees and JOML wants radians: 90 becomes about 1.571.
        float yaw = (float) Math.toRadians(spec.rotationY());

        // Bukkit applies this consumer before the entity is added to the world, so it never
        // appears unconfigured.
        ItemDisplay display = blockLocation.getWorld().spawn(center, ItemDisplay.class, entity -> {
            entity.setItemStack(item);
            // Not saved with the world.
            entity.setPersistent(false);
            entity.setBillboard(parseBillboard(spec.billboard()));
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            // Same view range as the holograms.
            entity.setViewRange((float) config.getHologramViewRange());
            entity.setTransformation(new Transformation(
                    new Vector3f(0f, 0f, 0f),
                    new Quaternionf().rotateY(yaw),
                    new Vector3f(scale, scale, scale),
                    new Quaternionf()));
        });
        // The map is concurrent because spin and isSpawned read it before any switch to the
        // entity's thread.
        models.put(instanceId, display);
    }

    /**
     * Turns a chest's model to {@code degrees} around the vertical axis, letting
     * the client interpolate over {@code interpolationTicks}. Translation, scale
     * and right rotation are kept. Runs on the thread that owns the model.
     */
    public void spin(UUID instanceId, double degrees, long interpolationTicks) {
        ItemDisplay model = models.get(instanceId);
        // A missing or dead model is skipped, not retried.
        if (model == null || model.isDead()) return;
        onEntity(model, () -> {
            Transformation current = model.getTransformation();
            // A delay of 0 starts the interpolation at once. The tick count is cast to int.
            model.setInterpolationDelay(0);
            model.setInterpolationDuration((int) interpolationTicks);
            // The angle is absolute, not added to the current one: spin(id, 90, t) twice leaves
            // the model at 90°.
            model.setTransformation(new Transformation(
                    current.getTranslation(),
                    new Quaternionf().rotateY((float) Math.toRadians(degrees)),
                    current.getScale(),
                    current.getRightRotation()));
        });
    }

    /** For an entity: runs {@code work} on the thread that owns it. */
    private void onEntity(Entity entity, Runnable work) {
        Scheduler scheduler = Scheduler.get();
        // When the caller already owns the entity, the work runs inline without a task.
        if (scheduler == null || Scheduler.owns(entity)) {
            work.run();
            return;
        }
        // While the plugin is disabled nothing is scheduled and the work is dropped.
        if (plugin.isEnabled()) scheduler.entity(entity, work, null);
    }

    public void updateHologram(UUID instanceId, List<String> lines) {
        holograms.update(instanceId, lines);
    }

    /**
     * Shows the hologram with the given lines when {@code wanted}, or removes it
     * otherwise, without a known block location.
     */
    public void updateHologram(UUID instanceId, List<String> lines, boolean wanted) {
        // With a null location, at() runs at once and show() can only update.
        updateHologram(instanceId, null, lines, wanted);
    }

    /**
     * Shows the hologram with the given lines when {@code wanted}, or removes it
     * otherwise. With a location it runs on that block's region thread; without
     * one it runs right away and can only update an existing hologram.
     */
    public void updateHologram(UUID instanceId, Location blockLocation, List<String> lines, boolean wanted) {
        at(blockLocation, () -> {
            if (wanted) {
                holograms.show(instanceId, blockLocation, lines);
            } else {
                holograms.remove(instanceId);
            }
        });
    }

    /** Whether the chest's 3D model is alive. */
    public boolean isSpawned(UUID instanceId) {
        ItemDisplay model = models.get(instanceId);
        return model != null && !model.isDead();
    }

    /** Whether the chest has a hologram. */
    public boolean hasHologram(UUID instanceId) {
        return holograms.exists(instanceId);
    }

    public void remove(UUID instanceId) {
        removeModel(instanceId);
        holograms.remove(instanceId);
    }

    private void removeModel(UUID instanceId) {
        // The entry leaves the map before the entity is removed on its own thread, so a repeated
        // call finds nothing.
        ItemDisplay display = models.remove(instanceId);
        if (display != null && !display.isDead()) onEntity(display, display::remove);
    }

    /** Removes every model and hologram. */
    public void removeAll() {
        // The keys are copied because removeModel changes the map during the loop.
        for (UUID id : models.keySet().toArray(new UUID[0])) {
            removeModel(id);
        }
        holograms.removeAll();
    }

    private Display.Billboard parseBillboard(String value) {
        try {
            // Matching ignores case: "center" gives CENTER. A null or unknown value logs a warning
            // and gives FIXED.
            return Display.Billboard.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            plugin.getLogger().warning("Invalid billboard in chesttypes.yml: " + value + " (using FIXED).");
            return Display.Billboard.FIXED;
        }
    }
}
