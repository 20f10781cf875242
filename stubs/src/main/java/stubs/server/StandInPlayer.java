// Stand-in server (the host's part): an online player (messages, permissions, inventory and open view,
// locale, experience, dialogs).
package stubs.server;

import io.papermc.paper.dialog.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Whatever the server would send to a client is kept or printed instead: chat and action bar lines
 * land in messages, a shown dialog in dialog, and sounds and particles go to the console.
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventoryView defaultView;
    private StandInInventoryView view;
    private ItemStack cursor;
    private boolean closing;
    private boolean op;
    private boolean sneaking;
    private String locale = "en_us";
    private int level;
    private float exp;
    private int totalExperience;
    private Dialog dialog;

    StandInPlayer(StandInServer server, UUID id, String name, Location location) {
        super(server, "PLAYER", id, location);
        this.name = name;
        this.op = server.getOfflinePlayer(id).isOp();
        this.defaultView = new StandInInventoryView(this,
                new StandInCraftingInventory(InventoryType.CRAFTING, null), "Crafting");
        this.view = defaultView;
    }

    // ---- identity, locale ----

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public Locale locale() { return Locale.forLanguageTag(locale.replace('_', '-')); }

    /** The client language, e.g. "it_it". */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { this.sneaking = sneak; }

    // ---- messages ----

    /** What the player was sent (chat and action bar), colour codes removed, one entry a line. */
    public List<String> messages() {
        return messages;
    }

    private void receive(String prefix, String text) {
        for (String line : StandInText.strip(text).split("\n", -1)) {
            messages.add(prefix + line);
            server.print("[" + name + "] " + prefix + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        receive("", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(Component message) {
        receive("", StandInText.legacy(message));
    }

    @Override
    public void sendMessage(ComponentLike message) {
        sendMessage(message.asComponent());
    }

    @Override
    public void sendActionBar(Component message) {
        receive("(action bar) ", StandInText.legacy(message));
    }

    @Override
    public void sendActionBar(ComponentLike message) {
        sendActionBar(message.asComponent());
    }

    // ---- dialogs ----

    /** The dialog on the player's screen, or null. */
    public Dialog dialog() {
        return dialog;
    }

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        StandInDialogs.print(this, this.dialog);
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    // ---- commands and chat ----

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** A line typed in chat: a command when it starts with "/", else the chat event and the broadcast. */
    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(!server.isPrimaryThread(), this, message,
                new HashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // Only the console gets the formatted line; unlike on the server, the event's
            // recipients are not sent it, so no player's messages list shows the chat.
            server.print(String.format(event.getFormat(), getDisplayName(), event.getMessage()));
        }
    }

    // ---- permissions ----

    /** Sets (true/false) or, with null, clears an explicit permission. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node.toLowerCase(Locale.ROOT));
        else permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override public boolean isOp() { return op; }
    @Override
    public void setOp(boolean value) {
        this.op = value;
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPluginManager().hasPermission(name, permissions, op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        server.getPluginManager().effectivePermissions(permissions, op)
                .forEach((node, value) -> out.add(new PermissionAttachmentInfo(this, node, value)));
        return out;
    }

    // ---- inventory and views ----

    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR, 0) : cursor.clone();
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Opens a window on the inventory: the current one closes, then InventoryOpenEvent (null when cancelled). */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory own ? own.title() : inventory.getType().getDefaultTitle();
        StandInInventoryView opened = new StandInInventoryView(this, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        if (inventory instanceof StandInInventory own) own.addViewer(this);
        view = opened;
        return opened;
    }

    /**
     * Closes the open window: InventoryCloseEvent while it is still open, then the cursor and the
     * items of a crafting grid go back to the inventory (dropped when full). With no window open
     * the player's own screen closes: no event, the cursor and the 2x2 grid go back.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView old = view;
        if (closing) return;
        if (old != defaultView) {
            closing = true;
            try {
                server.getPluginManager().callEvent(new InventoryCloseEvent(old));
            } finally {
                closing = false;
            }
            if (old.getTopInventory() instanceof StandInInventory own) own.removeViewer(this);
            if (view != old) return;
            view = defaultView;
        }
        List<ItemStack> back = new ArrayList<>();
        if (cursor != null) back.add(cursor);
        cursor = null;
        if (old.getTopInventory() instanceof StandInCraftingInventory grid) {
            for (ItemStack item : grid.getMatrix()) if (item != null) back.add(item.clone());
            grid.clear();
        }
        for (ItemStack item : back) {
            for (ItemStack left : inventory.addItem(item).values()) getWorld().dropItemNaturally(getLocation(), left);
        }
    }

    @Override
    public void updateInventory() {
        // The stand-in has no client to resend the inventory to.
    }

    // ---- experience ----

    @Override public int getLevel() { return level; }
    @Override public int getTotalExperience() { return totalExperience; }

    private int expToLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Vanilla experience: points fill the bar, each full bar is a level. */
    @Override
    public void giveExp(int amount) {
        exp += (float) amount / expToLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (exp >= 1.0f) {
            exp = (exp - 1.0f) * expToLevel();
            level++;
            exp /= expToLevel();
        }
        // Levels are lost as on the server, but a negative remainder is not rescaled to the lower
        // level's bar: from level 1 with an empty bar, giveExp(-3) gives -3/9 and so level 0 at
        // 0.67 (about 4.7 of 7 points), where the server gives 1 - 3/7 (4 points).
        while (exp < 0.0f && level > 0) {
            level--;
            exp += 1.0f;
        }
        if (exp < 0) exp = 0;
    }

    @Override
    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    // ---- effects: printed or dropped ----

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.effect("sound " + sound.getKey() + " for " + name);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        StandInWorld.checkParticleData(particle, data);
        server.effect("particle " + particle.getKey().getKey() + " x" + count + " for " + name);
    }

    // ---- looking ----

    /** The eye position: 1.62 above the feet. */
    public Location getEyeLocation() {
        // Always 1.62 above the feet, even while sneaking, where the server lowers the eye height
        // with the pose.
        return getLocation().add(0, 1.62, 0);
    }

    /** The first non-air, non-fluid block along the look direction within the distance, or null. */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Location point = eye.clone();
        Block last = point.getBlock();
        // Samples every 0.05 blocks and takes any non-air, non-fluid block as a full cube, so the
        // hit point is the first sample inside it rather than the exact surface point the server
        // works out.
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = point.getBlock();
            Material type = block.getType();
            if (!type.isAir() && type != Material.WATER && type != Material.LAVA) {
                BlockFace face = BlockFace.SELF;
                for (BlockFace candidate : BlockFace.values()) {
                    if (block.getRelative(candidate).equals(last)) face = candidate;
                }
                return new RayTraceResult(point.toVector(), block, face);
            }
            last = block;
            point.add(step);
        }
        return null;
    }
}
