package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.storage.ItemCodec;
import com.cydanex.crazychest.util.ColorUtil;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps one shared inventory per owner and Ender Chest page while it is open, and saves it through
 * the repository.
 */
public final class EnderChestManager {

    /** Identity of one Ender Chest page. */
    private record PageKey(UUID owner, int page) {
    }

    private final ChestRepository repository;
    private final Lang lang;

    private final Map<PageKey, Inventory> open = new ConcurrentHashMap<>();
    /**
     * Encoded contents of pages whose repository write has not completed yet. An entry is removed
     * once its write finishes, unless a newer save has replaced it in the meantime.
     */
    private final Map<PageKey, String> unsaved = new ConcurrentHashMap<>();

    public EnderChestManager(ChestRepository repository, Lang lang) {
        this.repository = repository;
        this.lang = lang;
    }

    /** Opens the given Ender Chest page of {@code owner} for the viewer, reusing it if already open. */
    public void open(Player viewer, UUID owner, ChestType type, int page) {
        // Slots are clamped to 9..54. For example, 0 rows gives 9 slots and 7 rows gives 54.
        int size = Math.max(9, Math.min(54, type.getRows() * 9));
        // Out-of-range pages are clamped, so page 5 of a 3-page type opens page 2 and a negative
        // page opens page 0.
        int pageIndex = Math.max(0, Math.min(page, type.getContainerPages() - 1));

        // One inventory per owner and page, so every viewer of that page works on the same
        // contents.
        Inventory inventory = open.computeIfAbsent(new PageKey(owner, pageIndex), key -> {
            EnderChestHolder holder = new EnderChestHolder(key.owner(), key.page());
            String title = lang.get(viewer, "gui.enderchest.title",
                    "%owner%", ownerName(key.owner()),
                    "%type%", type.getDisplayName(),
                    "%page%", String.valueOf(key.page() + 1),
                    "%pages%", String.valueOf(type.getContainerPages()));
            // If the latest contents have not been written yet, load from those rather than from a
            // repository copy that may be one write behind.
            String pending = unsaved.get(key);
            ItemStack[] contents = ItemCodec.decodeSized(
                    pending != null ? pending : repository.loadEnderChest(key.owner(), key.page()), size);
            Inventory created = Bukkit.createInventory(holder, contents.length, ColorUtil.color(title));
            holder.setInventory(created);
            created.setContents(contents);
            // The Pages Back button is added only when there is another page to go to. save()
            // strips it again before encoding.
            if (type.getContainerPages() > 1) {
                PagesBack.place(created);
            }
            return created;
        });
        viewer.openInventory(inventory);
    }

    private String ownerName(UUID owner) {
        Player online = Bukkit.getPlayer(owner);
        // An offline owner is shown by the first 8 characters of their UUID.
        return online != null ? online.getName() : owner.toString().substring(0, 8);
    }

    /** Persists the given page's current contents if it is open. */
    public void save(UUID owner, int page) {
        // Pages that are not open are skipped, so saving a closed page writes nothing.
        Inventory inventory = open.get(new PageKey(owner, page));
        if (inventory == null) {
            return;
        }
        try {
            PageKey key = new PageKey(owner, page);
            // Strip the UI-only Pages Back item so only real storage is ever persisted.
            String encoded = ItemCodec.encode(PagesBack.strip(inventory.getContents()));
            // This is recorded before the write starts, so an open() during the write decodes
            // these contents instead of the older repository copy.
            unsaved.put(key, encoded);
            // Drop the marker once this write lands, unless a newer save replaced it.
            repository.saveEnderChest(owner, page, encoded, () -> unsaved.remove(key, encoded));
        } catch (IOException ignored) {
            // Encoding failed; nothing is saved this time.
        }
    }

    /** Called when a viewer closes this page; saves it and drops it if this was the last viewer. */
    public void closed(UUID owner, int page) {
        // This saves before the viewer check, so the closing viewer's last changes are written
        // even when the page stays open for others.
        save(owner, page);
        PageKey key = new PageKey(owner, page);
        Inventory inventory = open.get(key);
        // A count of one is the closing viewer itself. Removing the entry makes the next open()
        // rebuild the page from unsaved contents or the repository.
        if (inventory != null && inventory.getViewers().size() <= 1) {
            open.remove(key);
        }
    }

    /** Saves every open page. */
    public void saveAll() {
        // Iterating the concurrent map does not throw if pages are opened or closed during the
        // loop. Such pages may or may not be saved.
        for (Map.Entry<PageKey, Inventory> entry : open.entrySet()) {
            save(entry.getKey().owner(), entry.getKey().page());
        }
    }
}
