package com.cydanex.crazychest.sell;

import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestManager;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.Disposition;
import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.effect.ChestEffects;
import com.cydanex.crazychest.integration.ProtectionBridge;
import com.cydanex.crazychest.task.Scheduler;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Collector absorption: nearby collector chests whose filters match take in
 * drops before they stay in the world.
 *
 * 1. block drops: instantly (BlockDropItemEvent),
 * 2. mob deaths: instantly (EntityDeathEvent, players excluded),
 * 3. ground items: queued on spawn and collected by {@link #sweep} after a short delay.
 */
public final class CollectorListener implements Listener {

    private final ConfigManager config;
    private final ChestManager chests;
    private final SellEngine sell;
    private final ProtectionBridge protection;
    private final ChestEffects effects;

    /** Delay before a spawned ground item is collected. */
    private static final long PICKUP_DELAY_MILLIS = 500L;
    /**
     * Filled by event handlers and drained by sweep. A concurrent queue allows both without a
     * lock.
     */
    private final Queue<Pending> pending = new ConcurrentLinkedQueue<>();

    public CollectorListener(final ConfigManager config,
                             final ChestManager chests,
                             final SellEngine sell,
                             final ProtectionBridge protection,
                             final ChestEffects effects) {
        this.config = config;
        this.chests = chests;
        this.sell = sell;
        this.protection = protection;
        this.effects = effects;
    }

    // ---- block drops ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDrop(final BlockDropItemEvent event) {
        final List<ChestInstance> collectors = this.chests.collectorsNear(event.getBlock().getLocation());
        if (collectors.isEmpty()) return;
        final Player breaker = event.getPlayer();
        final Location origin = event.getBlock().getLocation();
        final Iterator<Item> i = event.getItems().iterator();
        while (i.hasNext()) {
            final Item drop = i.next();
            // Cloned so absorb works on a copy. The dropped item changes only below, by removal or
            // a smaller stack.
            final ItemStack stack = drop.getItemStack().clone();
            final int left = this.absorb(collectors, stack, breaker, origin, ChestType.SellSpec::collectBlockDrops);
            if (left <= 0) {
                // Removing it from the event's list keeps it from dropping at all.
                i.remove();
            } else if (left < stack.getAmount()) {
                // Partly absorbed, so the drop keeps the rest. Example: 64 offered and 40 taken
                // leaves 24 in the world.
                final ItemStack rest = stack.clone();
                rest.setAmount(left);
                drop.setItemStack(rest);
            }
        }
    }

    // ---- mob deaths ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(final EntityDeathEvent event) {
        if (event instanceof PlayerDeathEvent) return; // player deaths are never collected
        final Location location = event.getEntity().getLocation();
        final List<ChestInstance> collectors = this.chests.collectorsNear(location);
        if (collectors.isEmpty()) return;
        final Player killer = event.getEntity().getKiller();
        final Iterator<ItemStack> i = event.getDrops().iterator();
        while (i.hasNext()) {
            final ItemStack stack = i.next();
            // The drop list's stack is passed directly. absorb only reads it, and the amount is
            // set afterwards.
            final int left = this.absorb(collectors, stack, killer, location, ChestType.SellSpec::collectMobDrops);
            if (left <= 0) {
                i.remove();
            } else {
                // Also runs when nothing was taken, in which case left equals the current amount.
                stack.setAmount(left);
            }
        }
    }

    // ---- ground items: enqueue, sweep later ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(final ItemSpawnEvent event) {
        final Item item = event.getEntity();
        // Runs at MONITOR, after other handlers could cancel the spawn. Only items spawning near a
        // collector are queued, and collect() looks again because the item can move during the
        // delay.
        if (this.chests.collectorsNear(item.getLocation()).isEmpty()) return;
        // The thrower is kept as a UUID and resolved to an online player only at collection time.
        this.pending.add(new Pending(item, System.currentTimeMillis() + PICKUP_DELAY_MILLIS, item.getThrower()));
    }

    /** Collects every queued ground item whose delay has passed. */
    public void sweep() {
        if (this.pending.isEmpty()) return;
        final long now = System.currentTimeMillis();
        final Iterator<Pending> i = this.pending.iterator();
        while (i.hasNext()) {
            final Pending entry = i.next();
            // Not due yet, so it stays queued for a later sweep.
            if (entry.due() > now) continue;
            // Removed before collecting, so each item is handled at most once even if collect
            // fails.
            i.remove();
            final Item item = entry.item();
            if (item == null) continue;
            final Scheduler sched = Scheduler.get();
            if (sched == null) {
                this.collect(entry); // no scheduler: collect right here
                continue;
            }
            // run on the item's scheduler; collect() rechecks that the item
            // is still valid
            sched.runFor(item, () -> this.collect(entry));
        }
    }

    private record Pending(Item item, long due, UUID thrower) {}

    private void collect(final Pending entry) {
        final Item item = entry.item();
        if (item == null || !item.isValid() || item.isDead()) return; // picked up / despawned
        final List<ChestInstance> collectors = this.chests.collectorsNear(item.getLocation());
        if (collectors.isEmpty()) return;
        final ItemStack stack = item.getItemStack().clone();
        // An offline thrower becomes null, which mayCollectFrom treats as a drop with no player
        // source.
        final Player thrower = entry.thrower() == null ? null : Bukkit.getPlayer(entry.thrower());
        final int left = this.absorb(collectors, stack, thrower, item.getLocation(), ChestType.SellSpec::collectGroundItems);
        if (left <= 0) {
            item.remove();
        } else if (left < stack.getAmount()) {
            final ItemStack rest = stack.clone();
            rest.setAmount(left);
            item.setItemStack(rest);
        }
    }

    // ---- shared absorption ----

    /**
     * Offers {@code stack} to collectors in order; returns the remainder the world
     * keeps.
     */
    private int absorb(final List<ChestInstance> collectors,
                       final ItemStack stack, final Player source, final Location origin,
                       final Predicate<ChestType.SellSpec> sourceGate) {
        // Nothing to place is reported as fully absorbed, so callers drop it.
        if (stack == null || stack.getType().isAir()) return 0;
        int remaining = stack.getAmount();
        for (final ChestInstance instance : collectors) {
            // Each collector is offered only what earlier ones left.
            if (remaining <= 0) return 0;
            final ChestType type = this.chests.typeOf(instance);
            if (type == null || !sourceGate.test(type.getSell())) continue;
            if (!this.mayCollectFrom(instance, source, origin)) continue;
            if (!instance.getFilters().accepts(stack)) continue;

            final ItemStack offer = stack.clone();
            // offer carries the remaining amount, not the original, and stack itself is never
            // changed.
            offer.setAmount(remaining);
            // the chest's rules decide what happens; unpriced items that would
            // be kept are voided when the chest voids unsellables
            final boolean hasPrice = this.sell.basePrice(type, offer) > 0.0;
            Disposition disposition = instance.getRules().decide(offer.getType(), hasPrice);
            if (disposition == Disposition.KEEP && instance.isVoidUnsellable() && !hasPrice) {
                disposition = Disposition.VOID;
            }
            // Voiding takes the whole remainder at once. Protected items skip voiding and fall
            // through to a normal deposit.
            if (disposition == Disposition.VOID && !this.sell.isProtected(type, offer)) {
                this.effects.collected(instance.getCachedLocation(), type);
                return 0;
            }
            // instant-sell collectors sell the offer directly when it earns
            if (disposition == Disposition.SELL && type.getSell().instantSell() && !this.sell.sellDirect(instance, offer).isEmpty()) {
                // When sellDirect sells nothing, the offer falls through to deposit.
                this.effects.collected(instance.getCachedLocation(), type);
                return 0;
            }
            final int before = remaining;
            // deposit returns what did not fit, and the next collector is offered that.
            remaining = this.chests.deposit(instance, offer);
            if (remaining < before) this.effects.collected(instance.getCachedLocation(), type); // effect only when something landed
        }
        return remaining;
    }

    /**
     * Whether {@code source}'s drops may go into this chest when collection is
     * limited to members: the owner, fellow island members, or anyone who may
     * build at the chest.
     */
    private boolean mayCollectFrom(final ChestInstance instance, final Player source, final Location origin) {
        // A missing setting counts as true, so the member limit applies by default.
        if (!this.config.getConfig().getBoolean("limits.collect-only-from-members", true)) return true;
        final UUID owner = instance.getOwnerId();
        if (owner == null) return true; // no owner: no member context
        if (source == null) return true; // drops without a player source
        if (owner.equals(source.getUniqueId())) return true;
        // Island membership counts only when both the owner and the source are members at the
        // drop's origin.
        if (this.protection.hasIslands()
            && this.protection.isIslandMember(owner, origin)
            && this.protection.isIslandMember(source.getUniqueId(), origin)) {
            return true;
        }
        // Falls back to the drop origin when the chest has no cached location.
        return this.protection.mayBuild(source, instance.getCachedLocation() == null ? origin : instance.getCachedLocation());
    }

}
