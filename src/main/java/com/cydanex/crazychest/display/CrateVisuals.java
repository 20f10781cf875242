package com.cydanex.crazychest.display;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.util.ColorUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * The hologram floating over a crate block.
 *
 * <p>Each hologram gets an id derived deterministically from the block's world
 * and coordinates, so {@link #remove} finds it by the block alone, without
 * having to remember what was created.</p>
 */
public final class CrateVisuals {

    private final HologramBridge holograms;
    private final Lang lang;

    /** The blocks with a hologram: key (world name + 3 coordinates) to id. */
    private final Map<String, UUID> shown = new ConcurrentHashMap<>();

    public CrateVisuals(HologramBridge holograms, Lang lang) {
        this.holograms = holograms;
        this.lang = lang;
    }

    private static UUID idOf(Location block) {
        // A name-based UUID, so the same world and block coordinates always give the same id,
        // including across restarts.
        String seed = "scc-crate:" + block.getWorld().getName()
                + ":" + block.getBlockX() + ":" + block.getBlockY() + ":" + block.getBlockZ();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    private static String key(Location block) {
        return block.getWorld().getName() + "," + block.getBlockX()
                + "," + block.getBlockY() + "," + block.getBlockZ();
    }

    /**
     * Makes sure the crate has a hologram over it. If one with its id already
     * exists, it is recorded as shown and left unchanged. If the crate has no
     * lines, nothing is created.
     */
    public void ensureSpawned(Location block, Crate crate) {
        if (block == null || block.getWorld() == null || crate == null) return;
        UUID id = idOf(block);
        // An existing hologram is kept even if its text is out of date; refresh removes it first
        // to change the text.
        if (holograms.exists(id)) {
            shown.put(key(block), id);
            return;
        }
        List<String> lines = lines(crate);
        // Nothing is recorded either, so count() does not include this block.
        if (lines.isEmpty()) return; // switched off in the configuration

        holograms.create(id, block, lines);
        shown.put(key(block), id);
    }

    /** Recreates the hologram with the crate's current text. */
    public void refresh(Location block, Crate crate) {
        // Remove comes first because ensureSpawned leaves an existing hologram untouched.
        remove(block);
        ensureSpawned(block, crate);
    }

    /** Removes the hologram (if any) of this block. */
    public void remove(Location block) {
        if (block == null || block.getWorld() == null) return;
        holograms.remove(idOf(block));
        shown.remove(key(block));
    }

    /** Removes every crate hologram shown. */
    public void removeAll() {
        // Only holograms recorded in shown are removed.
        for (UUID id : shown.values()) {
            holograms.remove(id);
        }
        shown.clear();
    }

    /** How many crate holograms are shown — for the status screen. */
    public int count() {
        return shown.size();
    }

    /**
     * The text of the crate's hologram: the crate's own lines, coloured, or the
     * shared {@code hologram.crate} lines when it has none.
     */
    private List<String> lines(Crate crate) {
        List<String> configured = crate.getHologram();
        if (configured != null && !configured.isEmpty()) {
            List<String> out = new ArrayList<>(configured.size());
            for (String line : configured) {
                // A null line becomes an empty one, so line positions are kept. %crate% is
                // replaced before colouring.
                out.add(line == null ? "" : ColorUtil.color(line.replace("%crate%", crate.getDisplayName())));
            }
            return out;
        }
        // The shared list is used only when the crate's own list is null or empty.
        return lang.sharedList("hologram.crate", "%crate%", crate.getDisplayName());
    }
}
