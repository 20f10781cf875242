package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.gui.HopperMenu;
import com.cydanex.crazychest.task.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The hopper system. Each chest keeps a list of {@link HopperFilter} entries,
 * some of which can be linked to a block in the world, plus an optional
 * catch-all link. Items are pulled in from nearby item entities and pushed
 * out of the chest's buffer to the destination their filter names, or to the
 * catch-all link when no filter routes them.
 */
public final class HopperService {

    private final CrazyChestCore core;

    public HopperService(CrazyChestCore core) {
        this.core = core;
    }

    /** A pending link request: the chest, the filter (-1 for the catch-all link) and its expiry time. */
    private record Linking(UUID instanceId, int filterIndex, long expires) {}

    /** How long a player has to click a destination after choosing "Link". */
    private static final long LINK_WINDOW_MILLIS = 60_000L;

    /**
     * One pending request per player, keyed by player UUID, so a player can link only one chest or
     * filter at a time.
     */
    private final Map<UUID, Linking> linking = new ConcurrentHashMap<>();

    /** Arms "link a destination" mode for a player and the chest's catch-all link. */
    public void beginLinking(Player player, UUID instanceId) {
        // Replaces any request this player already had pending, even one for another chest.
        linking.put(player.getUniqueId(),
                new Linking(instanceId, -1, System.currentTimeMillis() + LINK_WINDOW_MILLIS));
    }

    /** Arms "link a destination" mode for one specific hopper filter of a chest. */
    public void beginLinking(Player player, UUID instanceId, int filterIndex) {
        linking.put(player.getUniqueId(),
                new Linking(instanceId, filterIndex, System.currentTimeMillis() + LINK_WINDOW_MILLIS));
    }

    /** Cancels pending linking for a player. */
    public void cancelLinking(Player player) {
        linking.remove(player.getUniqueId());
    }

    /** Whether the player currently has a chest waiting for a destination. */
    public boolean isLinking(Player player) {
        return linking.containsKey(player.getUniqueId());
    }

    /**
     * Binds a clicked block as the destination of the pending chest or filter.
     * Returns true when a link was in progress and consumed, so the caller can
     * swallow the interaction instead of opening the block's own UI.
     */
    public boolean completeLinking(Player player, Location target) {
        // Removed before any check, so every outcome below ends linking mode, including a timeout,
        // a missing chest or a rejected block; the player must choose "Link" again.
        Linking pending = linking.remove(player.getUniqueId());
        if (pending == null) {
            return false;
        }
        if (System.currentTimeMillis() > pending.expires()) {
            return false; // it timed out, let the click do its normal thing
        }
        ChestInstance chest = core.chests().getOrLoad(pending.instanceId());
        // A chest that can no longer be loaded still consumes the click, with no message.
        if (chest == null) {
            return true;
        }
        if (!isValidTarget(target)) {
            core.lang().send(player, "chest.link-invalid");
            return true;
        }
        // The chest cannot feed itself.
        Location source = core.chests().locationOf(chest.getInstanceId());
        if (source != null && source.equals(target)) {
            core.lang().send(player, "chest.link-invalid");
            return true;
        }
        // Linking is rejected where the player cannot build.
        if (!core.protection().mayBuild(player, target)) {
            core.lang().send(player, "chest.region-denied");
            return true;
        }
        // A filter index of -1 marks the catch-all link.
        if (pending.filterIndex() < 0) {
            // No filter index: set the chest's catch-all link.
            chest.setLink(target.getWorld().getName(), target.getBlockX(),
                    target.getBlockY(), target.getBlockZ());
        } else {
            chest.filter(pending.filterIndex()).setTarget(target);
        }
        chest.markDirty();
        core.lang().send(player, "chest.link-set", "%x%",
                String.valueOf(target.getBlockX()), "%y%",
                String.valueOf(target.getBlockY()), "%z%",
                String.valueOf(target.getBlockZ()));
        // Reopens the menu on the page holding the filter, seven filters per page: filter 15 opens
        // page 2. The catch-all link returns to page 0.
        int page = pending.filterIndex() < 0 ? 0 : pending.filterIndex() / 7;
        // The menu opens later on the player's own scheduler, after this click has been handled;
        // the player may have gone offline by then.
        Scheduler.get().entity(player, () -> {
            if (player.isOnline()) {
                HopperMenu.open(core, player, chest.getInstanceId(), page);
            }
        }, null);
        return true;
    }

    /**
     * Collects loose items within the chest's level-scaled radius and
     * collect height.
     */
    public void suck(ChestInstance instance, ChestType type) {
        Location location = core.chests().locationOf(instance.getInstanceId());
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Only the region that owns the chest's location works on the items around it; a call from
        // any other region does nothing.
        if (!Scheduler.owns(location)) {
            return;
        }
        int level = instance.getLevel();
        // Half a block is added because the box is centred on the middle of the block: a level
        // radius of 3 reaches 3.5 from the centre, covering three whole blocks on each side.
        double radius = type.getHopperRadiusAtLevel(level) + 0.5;
        double height = type.getCollectHeight();
        boolean smelt = instance.isPerkActive("autosmelt") && type.perkEnabled("autosmelt");

        // The box's vertical half-size matches this offset, so it starts at the chest block's base
        // and ends height + 1 above it: height 4 gives centre y + 2.5, half-size 2.5, span y to y
        // + 5.
        Location centre = location.clone().add(0.5, height / 2.0 + 0.5, 0.5);
        for (Item item : location.getWorld().getNearbyEntitiesByType(Item.class,
                centre, radius, height / 2.0 + 0.5, radius)) {
            // 40 ticks is two seconds at 20 ticks per second.
            if (item.isDead() || !item.isValid() || item.getPickupDelay() > 40) {
                // Skip dead items and ones still under a long pickup delay.
                continue;
            }
            ItemStack stack = item.getItemStack();
            // Rejected and protected items stay on the ground untouched.
            if (!instance.getFilters().accepts(stack) || core.sell().isProtected(type, stack)) {
                continue;
            }
            ItemStack toStore = stack;
            if (smelt) {
                ItemStack cooked = HopperRecipes.smelted(stack);
                if (cooked != null) {
                    toStore = cooked;
                }
            }
            // deposit() returns how many did not fit. With autosmelt this counts cooked items, so
            // the entity left on the ground holds the cooked remainder.
            int left = core.chests().deposit(instance, toStore);
            // Whatever did not fit is left on the ground.
            if (left <= 0) {
                item.remove();
            } else if (left < toStore.getAmount()) {
                ItemStack rest = toStore.clone();
                rest.setAmount(left);
                item.setItemStack(rest);
            }
        }
    }

    /**
     * Stores one item entity in the chest right away, with the same filter,
     * protection and autosmelt checks as suck(). Always returns true.
     */
    public boolean pickUp(ChestInstance instance, ChestType type, Item item) {
        ItemStack stack = item.getItemStack();
        if (stack.getType().isAir()) {
            return true; // nothing to store
        }
        if (!instance.getFilters().accepts(stack) || core.sell().isProtected(type, stack)) {
            return true; // not ours to take, leave it on the ground untouched
        }
        ItemStack toStore = stack;
        if (instance.isPerkActive("autosmelt") && type.perkEnabled("autosmelt")) {
            ItemStack cooked = HopperRecipes.smelted(stack);
            if (cooked != null) {
                toStore = cooked;
            }
        }
        int left = core.chests().deposit(instance, toStore);
        if (left <= 0) {
            item.remove();
        } else if (left < toStore.getAmount()) {
            ItemStack rest = toStore.clone();
            rest.setAmount(left);
            item.setItemStack(rest);
        }
        return true;
    }

    /**
     * Moves buffered items into their filtered destinations and returns how
     * many items went through. Holds the chest monitor for the whole pass so
     * two passes can never work on the same buffer at once.
     */
    public int push(ChestInstance instance, ChestType type) {
        // Smelting, compaction and routing all edit the buffer under this one lock.
        synchronized (instance) {
            return pushLocked(instance, type);
        }
    }

    private int pushLocked(ChestInstance instance, ChestType type) {
        Inventory buffer = instance.getContainer(0);
        if (buffer == null) {
            return 0;
        }
        // Smelting runs first so cooked results can be compacted and routed in the same pass.
        if (instance.isPerkActive("autosmelt") && type.perkEnabled("autosmelt")) {
            smeltBuffer(instance, buffer);
        }
        // Compaction packs a buffered ingredient into the block an active
        // material filter names.
        boolean compact = instance.isPerkActive("compact") && type.perkEnabled("compact");
        // Ingredient types held back from routing this pass; stays empty without the compact perk.
        java.util.Set<Material> held = new java.util.HashSet<>();
        if (compact) {
            compactBuffer(instance, buffer);
            // Plain ingredients feeding an active material filter stay in the
            // buffer, so compaction is not starved.
            for (HopperFilter filter : instance.getHopperFilters()) {
                if (filter.isConfigured() && filter.isActive() && filter.getCustomId() == null) {
                    HopperRecipes.Compact unit = HopperRecipes.compactOf(filter.getMaterial());
                    if (unit != null) {
                        held.add(unit.ingredient());
                    }
                }
            }
        }
        // Throughput per pass scales with the chest level.
        int budget = BASE_TRANSFER * Math.max(1, instance.getLevel() + 1);
        int moved = 0;
        // The budget is 64 times (level + 1), at least 64: level 0 moves 64 items, level 2 moves
        // 192. The loop stops once it is spent, so a stack may go out only in part.
        for (int slot = 0; slot < buffer.getSize() && moved < budget; slot++) {
            ItemStack stack = buffer.getItem(slot);
            // The back button is never routed.
            if (stack == null || stack.getType().isAir() || PagesBack.is(stack)) {
                continue;
            }
            // Only plain ingredients are held back; a copy carrying meta is routed like any other
            // item.
            if (held.contains(stack.getType()) && !stack.hasItemMeta()) {
                continue;
            }
            Location target = destinationFor(instance, stack);
            // No route or no world skips the slot. The chunk test below shifts block coordinates
            // by 4: x = 31 is chunk 1, x = -1 is chunk -1.
            if (target == null || target.getWorld() == null) {
                continue;
            }
            // Only deliver into loaded chunks.
            if (!target.getWorld().isChunkLoaded(target.getBlockX() >> 4, target.getBlockZ() >> 4)) {
                continue;
            }
            // Capped by what is left of the budget: 40 left and a stack of 64 send a portion of
            // 40.
            int wanted = Math.min(stack.getAmount(), budget - moved);
            ItemStack portion = stack.clone();
            portion.setAmount(wanted);

            // Work out how much the destination accepted. Same region:
            // count what it returned. Another region: hand off and treat the
            // portion as moved, with any refusal handled there.
            int accepted;
            if (Scheduler.owns(target)) {
                int leftOver = deliver(target, portion);
                accepted = wanted - leftOver;
            } else {
                // A handed-off portion counts as fully accepted at once and leaves the buffer now.
                // What the destination refuses later is put back into this chest from there, and
                // what does not fit is dropped at the destination.
                accepted = handOff(instance, target, portion) ? wanted : 0;
            }
            if (accepted <= 0) {
                continue; // destination full, leave the stack untouched
            }
            moved += accepted;
            if (accepted >= stack.getAmount()) {
                buffer.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - accepted);
                buffer.setItem(slot, stack);
            }
        }
        // Dirty flags are set only when at least one item left the buffer.
        if (moved > 0) {
            instance.markContainersDirty();
            instance.markDirty();
        }
        return moved;
    }

    /**
     * Picks the destination for an item. Whitelist filters outrank blacklist
     * filters, and an unrouted item falls back to the catch-all link.
     */
    private Location destinationFor(ChestInstance instance, ItemStack stack) {
        // The first whitelist filter in list order wins.
        for (HopperFilter filter : instance.getHopperFilters()) {
            if (filter.getMode() == HopperFilter.Mode.WHITELIST
                    && filter.hasTarget() && filter.claims(stack)) {
                return filter.getTarget();
            }
        }
        for (HopperFilter filter : instance.getHopperFilters()) {
            if (filter.getMode() == HopperFilter.Mode.BLACKLIST
                    && filter.hasTarget() && filter.claims(stack)) {
                return filter.getTarget();
            }
        }
        // Anything without a route of its own goes to the catch-all link.
        return instance.getLinkLocation();
    }

    /**
     * Replaces smeltable buffer stacks with their cooked form in place. A
     * cooked result above the stack size is split; any part that does not
     * fit goes back into the buffer as raw copies.
     */
    private void smeltBuffer(ChestInstance instance, Inventory buffer) {
        boolean changed = false;
        for (int slot = 0; slot < buffer.getSize(); slot++) {
            ItemStack stack = buffer.getItem(slot);
            if (stack == null || stack.getType().isAir() || PagesBack.is(stack)) {
                continue;
            }
            ItemStack cooked = HopperRecipes.smelted(stack);
            if (cooked == null) {
                continue;
            }
            // The floor of 1 guards against a reported stack size of 0.
            int max = Math.max(1, cooked.getMaxStackSize());
            if (cooked.getAmount() <= max) {
                buffer.setItem(slot, cooked);
            } else {
                ItemStack first = cooked.clone();
                first.setAmount(max);
                buffer.setItem(slot, first);
                ItemStack rest = cooked.clone();
                rest.setAmount(cooked.getAmount() - max);
                // Whatever cooked part addItem could not store is put back as the same number of
                // raw copies.
                for (ItemStack overflow : buffer.addItem(rest).values()) {
                    ItemStack raw = stack.clone();
                    raw.setAmount(Math.max(1, overflow.getAmount()));
                    buffer.addItem(raw); // best effort
                }
            }
            changed = true;
        }
        if (changed) {
            instance.markContainersDirty();
        }
    }

    /**
     * Packs the ingredient of each active material filter's compact recipe
     * into that material. Partial batches stay as they are; blocks that do
     * not fit return as ingredients.
     */
    private void compactBuffer(ChestInstance instance, Inventory buffer) {
        boolean changed = false;
        for (HopperFilter filter : instance.getHopperFilters()) {
            if (!filter.isConfigured() || !filter.isActive()
                    || filter.getCustomId() != null) {
                continue; // custom-item filters are not compacted
            }
            HopperRecipes.Compact unit = HopperRecipes.compactOf(filter.getMaterial());
            if (unit == null) {
                continue; // no compact recipe
            }
            ItemStack ingredient =
                    new ItemStack(unit.ingredient());
            int available = 0;
            // isSimilar compares type and meta, so ingredients carrying meta are neither counted
            // nor consumed.
            for (ItemStack slot : buffer.getContents()) {
                if (slot != null && slot.isSimilar(ingredient)) {
                    available += slot.getAmount();
                }
            }
            // Only whole batches: 25 ingredients with a count of 9 make 2 blocks, use 18 and leave
            // 7.
            int blocks = available / unit.count();
            if (blocks <= 0) {
                continue;
            }
            int toRemove = blocks * unit.count();
            // Ingredients are taken from the earliest slots first.
            for (int slot = 0; slot < buffer.getSize() && toRemove > 0; slot++) {
                ItemStack stack = buffer.getItem(slot);
                if (stack == null || !stack.isSimilar(ingredient)) {
                    continue;
                }
                int take = Math.min(stack.getAmount(), toRemove);
                toRemove -= take;
                if (take >= stack.getAmount()) {
                    buffer.setItem(slot, null);
                } else {
                    stack.setAmount(stack.getAmount() - take);
                    buffer.setItem(slot, stack);
                }
            }
            var overflow = buffer.addItem(new ItemStack(filter.getMaterial(), blocks));
            for (ItemStack spill : overflow.values()) {
                // No room for the blocks: hand them back as their
                // ingredients, nothing is destroyed.
                ItemStack pieces = new ItemStack(unit.ingredient(),
                        spill.getAmount() * unit.count());
                buffer.addItem(pieces);
            }
            changed = true;
        }
        if (changed) {
            instance.markContainersDirty();
        }
    }

    private static final int BASE_TRANSFER = 64;

    /** Palette for the link-particle trail, indexed by filter position. */
    private static final Color[] TRAIL = {
        Color.RED, Color.LIME, Color.BLUE, Color.YELLOW, Color.AQUA,
        Color.FUCHSIA, Color.ORANGE, Color.PURPLE, Color.TEAL, Color.MAROON
    };

    /**
     * Hands a portion to a destination that is not in the current region.
     * Returns false when the scheduler refused the task, so the caller leaves
     * the stack untouched for a later pass.
     *
     * Everything runs inside the destination's region: the delivery, the
     * deposit of what was refused back into the source chest, and any drop.
     */
    private boolean handOff(ChestInstance source, Location target, ItemStack portion) {
        // The task works on its own copy of the location.
        Location at = target.clone();
        try {
            // Runs later on the destination region's thread.
            Bukkit.getRegionScheduler().execute(core.plugin(), at, () -> {
                int left = deliver(at, portion);
                if (left <= 0) {
                    return;
                }
                ItemStack back = portion.clone();
                back.setAmount(left);
                int overflow = core.chests().deposit(source, back);
                if (overflow > 0 && at.getWorld() != null) {
                    ItemStack drop = back.clone();
                    drop.setAmount(overflow);
                    at.getWorld().dropItemNaturally(at.clone().add(0.5, 1.0, 0.5), drop);
                }
            });
            return true; // scheduled
        } catch (RuntimeException schedulerRefusal) {
            return false; // refused, the stack stays in the buffer for later
        }
    }

    /**
     * Puts a portion into whatever sits at the destination and returns how many
     * items did NOT fit. Chests accept by their storage mode (unit mode refuses
     * items with meta); any other inventory gets a real add.
     * Must run inside the destination's region.
     */
    private int deliver(Location target, ItemStack stack) {
        // Plugin chests are checked first; only other blocks fall through to the block inventory.
        ChestInstance destination = core.chests().instanceAt(target);
        if (destination != null) {
            var type = core.chests().typeOf(destination);
            if (type != null && type.getStorageMode() == ChestType.StorageMode.UNIT) {
                if (stack.hasItemMeta()) {
                    return stack.getAmount();
                }
                // depositUnit reports how many were taken; the rest is refused.
                long taken = core.chests().depositUnit(destination, stack.getType(), stack.getAmount());
                // taken is a long; the refused count is narrowed back to int.
                return (int) (stack.getAmount() - taken);
            }
            if (type != null && type.isContainerMode()) {
                return core.chests().deposit(destination, stack);
            }
            // Any other storage mode accepts nothing.
            return stack.getAmount();
        }
        Inventory inventory = inventoryAt(target);
        if (inventory == null) {
            return stack.getAmount(); // not an inventory at all, keep the items
        }
        int left = 0;
        // addItem maps each stack that did not fully fit to its remainder; their sum is the
        // refused count.
        for (Map.Entry<Integer, ItemStack> entry : inventory.addItem(stack).entrySet()) {
            left += entry.getValue().getAmount();
        }
        return left;
    }

    /**
     * Shows the chest's destinations to the viewer as coloured particle
     * trails for a configured number of seconds.
     */
    public void showLinks(Player viewer, ChestInstance instance) {
        Location from = core.chests().locationOf(instance.getInstanceId());
        if (from == null || from.getWorld() == null) {
            return;
        }
        Location origin = from.clone().add(0.5, 0.9, 0.5);
        // Collect every destination with its colour, then draw them all on
        // each timer run.
        java.util.List<Location> targets = new java.util.ArrayList<>();
        java.util.List<Color> colours = new java.util.ArrayList<>();
        Location fallback = instance.getLinkLocation();
        if (fallback != null) {
            targets.add(fallback.clone().add(0.5, 0.5, 0.5));
            colours.add(Color.WHITE); // the catch-all link
        }
        java.util.List<HopperFilter> filters = instance.getHopperFilters();
        for (int index = 0; index < filters.size(); index++) {
            HopperFilter filter = filters.get(index);
            Location target = filter.getTarget();
            // Filter targets in another world than the chest are not drawn.
            if (target != null && target.getWorld() == origin.getWorld()) {
                targets.add(target.clone().add(0.5, 0.5, 0.5));
                // Colours follow filter position and repeat after ten: filter 12 is BLUE. White,
                // used for the catch-all link, is not in the palette.
                colours.add(TRAIL[index % TRAIL.length]);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        // The duration comes from the config; 0 shows nothing.
        int seconds = core.config().getLinkParticleSeconds();
        // A one-element array so the timer lambda can count down. With a period of 5 ticks there
        // are four runs per second: 3 seconds gives 12 runs. Zero or less cancels on the first
        // run.
        final int[] ticks = {seconds * 4};
        // Redraw every 5 ticks.
        Scheduler.get().entityTimer(viewer, (task) -> {
            // Post-decrement: a count of 12 draws 12 times and cancels on the 13th run.
            if (ticks[0]-- <= 0 || !viewer.isOnline()) {
                task.cancel();
                return;
            }
            for (int index = 0; index < targets.size(); index++) {
                line(viewer, origin, targets.get(index), colours.get(index));
            }
        }, null, 1L, 5L);
    }

    /** Draws one dust line from origin to target, visible only to the viewer. */
    private static void line(Player viewer, Location from, Location to, Color colour) {
        org.bukkit.util.Vector step = to.toVector().subtract(from.toVector());
        double length = step.length();
        // Origin and target in the same spot give a zero vector, which cannot be normalised.
        if (length < 0.01) {
            return;
        }
        step.normalize().multiply(0.4);
        Particle.DustOptions dust = new Particle.DustOptions(colour, 1.0f);
        Location point = from.clone();
        // One particle every 0.4 blocks, both ends included: a 4-block line gives about 11 points,
        // since the added-up steps may fall just short of the far end.
        for (double travelled = 0; travelled <= length; travelled += 0.4) {
            viewer.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
            point.add(step);
        }
    }

    /** The inventory a block holds, or null if it has none. */
    public Inventory inventoryAt(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return null;
        }
        Block block = world.getBlockAt(location);
        BlockState state = block.getState();
        if (state instanceof InventoryHolder holder) {
            return holder.getInventory();
        }
        return null;
    }

    /** Whether a block can be linked to: a chest of this plugin or any block with an inventory. */
    public boolean isValidTarget(Location location) {
        // Plugin chests count even when their block has no inventory.
        return core.chests().isChestAt(location) || inventoryAt(location) != null;
    }

    /**
     * Clears every cached chest's catch-all link and filter target that points
     * at the given block.
     */
    public void unlinkAllPointingAt(Location broken) {
        String worldName = broken.getWorld() == null ? null : broken.getWorld().getName();
        if (worldName == null) {
            return;
        }
        // Only chests currently cached are scanned; others keep any link to this block.
        for (ChestInstance instance : core.chests().cached()) {
            boolean changed = false;
            // Compared by world name and block coordinates.
            if (instance.hasLink()
                    && worldName.equals(instance.getLinkWorld())
                    && instance.getLinkX() == broken.getBlockX()
                    && instance.getLinkY() == broken.getBlockY()
                    && instance.getLinkZ() == broken.getBlockZ()) {
                instance.clearLink();
                changed = true;
            }
            for (HopperFilter filter : instance.getHopperFilters()) {
                if (filter.pointsAt(broken)) {
                    filter.clearTarget();
                    changed = true;
                }
            }
            if (changed) {
                instance.markDirty();
            }
        }
    }

    /**
     * Whether a material is a container block: chests, barrels, hoppers,
     * droppers, dispensers, furnaces, brewing stands and shulker boxes.
     */
    public static boolean isContainer(Material material) {
        // Covers every coloured shulker box. Plain SHULKER_BOX has no leading underscore, so it is
        // listed in the switch.
        if (material.name().endsWith("_SHULKER_BOX")) {
            return true;
        }
        return switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, DROPPER, DISPENSER, FURNACE,
                    BLAST_FURNACE, SMOKER, BREWING_STAND, SHULKER_BOX -> true;
            default -> false;
        };
    }
}
