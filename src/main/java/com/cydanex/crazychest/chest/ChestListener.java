package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.gui.ContainerPagesMenu;
import com.cydanex.crazychest.item.ChestBlockItem;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.license.Limits;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.Numbers;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * All gameplay: place (registers instance), break (give back item or confirm),
 * interact (menu or booster), GUI protection, explosion protection.
 */
public final class ChestListener implements Listener {

    private final CrazyChestCore core;

    public ChestListener(CrazyChestCore core) {
        this.core = core;
    }

    // ── Placement ──────────────────────────────────────────────────────────────

    // Per-thread bridge between the check (HIGH) and the apply (MONITOR) phase of a placement
    private final ThreadLocal<Approval> approved = new ThreadLocal<>();

    /** A placement deemed allowed: which instance, at which location. */
    private record Approval(UUID instance, Location location) { }

    /**
     * All checks, without side effects. Cancels a refused placement,
     * otherwise remembers it as approved for the apply phase.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlaceCheck(BlockPlaceEvent event) {
        // Clears any approval left on this thread by an earlier placement that was cancelled after
        // this phase, so the MONITOR phase never ran. Otherwise that stale approval could be
        // applied to this event.
        approved.remove();
        ItemStack item = event.getItemInHand();
        Optional<UUID> instanceIdOpt = ChestBlockItem.instanceId(item);
        if (instanceIdOpt.isEmpty()) {
            // Not one of our chest items: nothing to check here.
            return;
        }
        // Checks run in a fixed order and the first failing one decides the single message sent.
        // Nothing is changed before approval.
        Player player = event.getPlayer();
        Limits limits = Licensing.limits();

        // Licence cap on the number of players.
        if (!limits.allowsPlayers(Bukkit.getOnlinePlayers().size())) {
            event.setCancelled(true);
            core.lang().send(player, "license.capacity", "%limit%", String.valueOf(limits.maxOnlinePlayers()));
            return;
        }

        Location location = event.getBlock().getLocation();
        UUID instanceId = instanceIdOpt.get();
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        if (instance == null) {
            event.setCancelled(true);
            core.lang().send(player, "chest.instance-missing");
            return;
        }
        // Anti-duplication: a block already bound (in memory) to this instance =
        // re-placing a clone of the item, block a SECOND APPARITION at once.
        Location existing = core.chests().locationOf(instanceId);
        if (existing != null) {
            event.setCancelled(true);
            core.lang().send(player, "chest.already-placed",
                    "%world%", existing.getWorld().getName(),
                    "%x%", String.valueOf(existing.getBlockX()),
                    "%y%", String.valueOf(existing.getBlockY()),
                    "%z%", String.valueOf(existing.getBlockZ()));
            return;
        }
        ChestType type = core.chests().typeOf(instance);
        if (type == null) {
            event.setCancelled(true);
            core.lang().send(player, "chest.type-not-found", "%type%", instance.getTypeId());
            return;
        }
        // Chest restricted by the licence cap on chest types.
        if (!core.chestTypes().isUsable(type.getId())) {
            event.setCancelled(true);
            core.lang().send(player, "license.type-locked",
                    "%type%", type.getDisplayName(),
                    "%limit%", String.valueOf(limits.maxChestTypes()));
            return;
        }
        // Licensed feature: ENDERCHEST storage mode.
        if (type.getStorageMode() == ChestType.StorageMode.ENDERCHEST && !limits.enderChests()) {
            event.setCancelled(true);
            core.lang().send(player, "license.premium-only", "%feature%",
                    core.lang().get(player, "license.feature.enderchest"));
            return;
        }
        if (!core.config().isWorldAllowed(location.getWorld().getName())) {
            event.setCancelled(true);
            core.lang().send(player, "chest.world-denied");
            return;
        }
        // Per-type permission, checked before region protection:
        // we do not announce a region error for a chest we could never place anyway.
        if (type.getPermission() != null && !type.getPermission().isBlank()
                && !player.hasPermission(type.getPermission())) {
            event.setCancelled(true);
            core.lang().send(player, "general.no-permission");
            return;
        }
        if (!core.protection().canBuild(player, location)) {
            event.setCancelled(true);
            core.lang().send(player, "chest.region-denied");
            return;
        }
        // Only the owner or an admin may place an owned chest.
        boolean admin = player.hasPermission("shadowcrazychest.admin");
        if (instance.getOwnerId() != null && !player.getUniqueId().equals(instance.getOwnerId()) && !admin) {
            event.setCancelled(true);
            core.lang().send(player, "chest.not-owner");
            return;
        }
        // An unowned instance is counted against the placing player, who becomes its owner in the
        // apply phase.
        UUID owner = instance.getOwnerId() == null ? player.getUniqueId() : instance.getOwnerId();
        // Limit per chest type.
        int typeLimit = core.chests().placeLimit(player, type);
        // The check is >=, so with a limit of 3 and 3 already placed, the fourth is refused. A
        // type limit of 0 refuses every placement.
        if (core.chests().countPlacedBy(owner, type.getId()) >= typeLimit) {
            event.setCancelled(true);
            core.lang().send(player, "chest.limit-type",
                    "%limit%", String.valueOf(typeLimit), "%type%", type.getDisplayName());
            return;
        }
        // Per-chunk limit.
        int chunkLimit = core.chests().chunkLimit(player, type);
        // A chunk limit of 0 or less disables the per-chunk check.
        if (chunkLimit > 0 && core.chests().countInChunk(location, type.getId()) >= chunkLimit) {
            event.setCancelled(true);
            core.lang().send(player, "chest.limit-chunk",
                    "%limit%", String.valueOf(chunkLimit), "%type%", type.getDisplayName());
            return;
        }
        // Global cap across all chest types.
        int globalLimit = core.chests().globalPlaceLimit(player);
        // Unlike the chunk limit, a global limit of 0 or less refuses every placement.
        if (core.chests().countPlacedBy(owner) >= globalLimit) {
            event.setCancelled(true);
            core.lang().send(player, "chest.limit-total", "%limit%", String.valueOf(globalLimit));
            return;
        }
        // Set only when every check above has passed. The apply phase registers the chest only
        // against this approval.
        approved.set(new Approval(instanceId, location));
    }

    /** CHESTS ARE ALWAYS SINGLE: a placed chest (and neighbours) never becomes double. */
    private void keepSingle(Block block) {
        if (!(block.getBlockData() instanceof Chest data)) return;
        if (data.getType() != Chest.Type.SINGLE) {
            data.setType(Chest.Type.SINGLE);
            // Written with physics disabled (false), so the change triggers no block update around
            // it.
            block.setBlockData(data, false);
        }
        // The neighbour "bound" to this block is re-set SINGLE; a double chest beside it stays whole.
        for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            Block side = block.getRelative(face);
            // Only a neighbour of the same material can pair with this block, so others are left
            // untouched.
            if (side.getType() != block.getType()) continue;
            if (side.getBlockData() instanceof Chest other && other.getType() != Chest.Type.SINGLE
                    && pairedTowards(other, face.getOppositeFace())) {
                other.setType(Chest.Type.SINGLE);
                side.setBlockData(other, false);
            }
        }
    }

    /** Whether a chest half pairs towards {@code face}: LEFT clockwise of its facing, RIGHT the other way. */
    private static boolean pairedTowards(Chest half, BlockFace face) {
        int sign = half.getType() == Chest.Type.LEFT ? 1 : -1;
        return face.getModX() == -sign * half.getFacing().getModZ() && face.getModZ() == sign * half.getFacing().getModX();
    }

    /**
     * Refuses re-creating a double chest with a VANILLA chest (without our item):
     * vanilla double-chest detection binds the two inventories without
     * ChestInstance. A vanilla chest next to one of our chests = refused placement.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVanillaChestPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        if (placed.getType() != Material.CHEST && placed.getType() != Material.TRAPPED_CHEST) return;
        // Our chests go through ChestBlockItem: never refused here.
        if (ChestBlockItem.instanceId(event.getItemInHand()).isPresent()) return;
        if (!(placed.getBlockData() instanceof Chest data)) return;
        for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            // A double bind occurs only with a neighbour on the perpendicular axis of
            // the chest's facing - a chest placed in-line does not bind.
            if (face == data.getFacing() || face == data.getFacing().getOppositeFace()) continue;
            Block side = placed.getRelative(face);
            if (side.getType() != placed.getType()) continue;
            if (core.chests().isChestAt(side.getLocation())) {
                event.setCancelled(true);
                core.lang().send(event.getPlayer(), "chest.no-double");
                return;
            }
        }
    }

    /**
     * The placement went through. Register the chest and spawn its
     * visuals here only.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaceApply(BlockPlaceEvent event) {
        // The approval is read and removed at once, so each one is applied at most once, even when
        // this event does not match it.
        Approval approval = approved.get();
        approved.remove();
        UUID instanceId = approval == null ? null : approval.instance();
        Location location = approval == null ? null : approval.location();
        // The location must match this block exactly. An approval recorded for any other block is
        // dropped without effect.
        if (instanceId == null || location == null || !location.equals(event.getBlock().getLocation())) {
            // Block placed without approval: nothing to apply.
        } else {
            ChestInstance instance = core.chests().getOrLoad(instanceId);
            if (instance == null) return;
            ChestType type = core.chests().typeOf(instance);
            if (type == null) return;
            Player player = event.getPlayer();
            if (instance.getOwnerId() == null) instance.setOwnerId(player.getUniqueId());
            // The block must be the type's block material.
            if (event.getBlock().getType() != type.getBlockMaterial()) {
                event.getBlock().setType(type.getBlockMaterial(), false);
            }
            keepSingle(event.getBlock()); // chests never become double.
            core.chests().registerBlock(location, instance);
            core.visuals().spawn(instance.getInstanceId(), location, type,
                    instance.isHologram() ? core.hologramLines().build(instance) : List.of());
            instance.markDirty();
            core.lang().send(player, "chest.placed", "%type%", type.getDisplayName());
        }
    }

    // ── Break ──────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakCheck(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        ChestInstance instance = core.chests().instanceAt(location);
        if (instance == null) return;
        Player player = event.getPlayer();
        boolean admin = player.hasPermission("shadowcrazychest.admin");
        // Only the owner or an admin may break it.
        if (!player.getUniqueId().equals(instance.getOwnerId()) && !admin) {
            event.setCancelled(true);
            core.lang().send(player, "chest.not-owner");
            return;
        }
        ChestType type = core.chests().typeOf(instance);
        if (type == null) return;

        // UNIT chest breaking with items: withdraw everything to the player's inventory.
        // If it does not all fit, give back what fits and cancel the break.
        if (type.getStorageMode() == ChestType.StorageMode.UNIT) {
            CounterPage slot = instance.unitSlot();
            if (slot.getStoredWhole() > 0) {
                // Captured before the withdrawal so the withdrawn part can be reported. For
                // example, 500 stored with 180 left afterwards means 320 withdrawn.
                int before = slot.getStoredWhole();
                giveBackUnit(player, instance, slot);
                // Re-read from the instance rather than the local slot, matching how giveBackUnit
                // reads the stored count on every pass.
                if (instance.unitSlot().getStoredWhole() > 0) {
                    event.setCancelled(true);
                    core.lang().send(player, "chest.unit-break-full", "%items%",
                            core.lang().integer(player, instance.unitSlot().getStoredWhole()));
                    // Report the part that was actually withdrawn.
                    if (before != instance.unitSlot().getStoredWhole()) {
                        core.lang().send(player, "chest.unit-withdrawn",
                                "%amount%", core.lang().integer(player,
                                        before - instance.unitSlot().getStoredWhole()),
                                "%material%", Numbers.prettify(slot.getMaterial().name()));
                    }
                    return;
                }
            }
        }
        // Item container: confirmation if not empty.
        if (type.isContainerMode() && !player.isSneaking()
                && core.chests().countItems(instance) > 0) {
            event.setCancelled(true);
            core.lang().send(player, "chest.break-confirm",
                    "%items%", core.lang().integer(player, core.chests().countItems(instance)));
            return;
        }
        // Valid break: we suppress the vanilla drops (the custom item replaces them).
        event.setDropItems(false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreakApply(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        ChestInstance instance = core.chests().instanceAt(location);
        if (instance == null) return;
        ChestType type = core.chests().typeOf(instance);
        if (type == null) return;
        Player player = event.getPlayer();
        // The block binding, visuals and hopper links pointing here are removed first. The
        // instance is then saved so its contents outlive the block.
        core.chests().unregisterBlock(location);
        core.visuals().remove(instance.getInstanceId());
        core.hoppers().unlinkAllPointingAt(location); // no dangling link
        // Keep the instance for later (slots saved).
        core.chests().save(instance);
        // The dropped item carries the same instance id and level, so placing it again reuses this
        // instance.
        ItemStack dropped = ChestBlockItem.create(core.lang(), player, type, instance.getInstanceId(), instance.getLevel());
        // Offset by 0.5 on each axis so the item drops from the block centre.
        location.getWorld().dropItemNaturally(location.clone().add(0.5, 0.5, 0.5), dropped);
        core.lang().send(player, "chest.broken", "%type%", type.getDisplayName());
    }

    /**
     * Re-opens the pages sub-menu when a container page closes, for a chest
     * with containerPages > 1. It does not check the menu title but that the
     * player is back to the crafting inventory: a close which only swaps into
     * another inventory does not return to the pages.
     */
    private void returnToPages(InventoryCloseEvent event, ChestInstance instance) {
        ChestType type = core.chests().typeOf(instance);
        // A single-page chest has no pages menu to return to.
        if (type == null || type.getContainerPages() <= 1) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // The close must be FINAL: re-open the pages only if no other inventory
        // was opened in the meantime.
        Scheduler.get().entity(player, () -> {
            // Deferred to the player's scheduler, so the open inventory checked here is the one in
            // place after the close has finished.
            if (player.isOnline()
                    && player.getOpenInventory().getType() == InventoryType.CRAFTING) {
                ContainerPagesMenu.open(core, player, instance.getInstanceId());
            }
        }, null);
    }

    // ── Explosion protection ───────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Only registered chest blocks are removed from the list. The rest of the explosion goes
        // ahead.
        event.blockList().removeIf(block -> core.chests().isChestAt(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> core.chests().isChestAt(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (core.chests().isChestAt(event.getBlock().getLocation())) event.setCancelled(true);
    }

    // ── Burn / melt / grow / push / flow protection ────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        if (core.chests().isChestAt(event.getBlock().getLocation())) event.setCancelled(true);
    }

    /** Entities (falling blocks, withers...) can't replace a registered chest. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (core.chests().isChestAt(event.getBlock().getLocation())) event.setCancelled(true);
    }

    /** Lava/water can't destroy or replace a chest block. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        // The block the liquid flows into is checked, not the block it flows from.
        if (core.chests().isChestAt(event.getToBlock().getLocation())) event.setCancelled(true);
    }

    /** Grown tree/structure can't displace a registered chest. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        event.getBlocks().removeIf(state -> core.chests().isChestAt(state.getLocation()));
    }

    /** Pistons: cancel the whole move if it touches a chest block. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // A piston move cannot leave one block behind, so the whole move is cancelled.
        if (containsChest(event.getBlocks())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (containsChest(event.getBlocks())) event.setCancelled(true);
    }

    private boolean containsChest(List<Block> blocks) {
        for (Block block : blocks) {
            if (core.chests().isChestAt(block.getLocation())) return true;
        }
        return false;
    }

    // ── Interactions (menus / booster) ─────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Interact events fire once per hand. Handling only the main hand keeps a click from
        // opening menus twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getClickedBlock() == null) return;
        Location location = event.getClickedBlock().getLocation();
        // A pending hopper link is completed by clicking its target.
        if (core.hoppers().completeLinking(event.getPlayer(), location)) {
            event.setCancelled(true);
            return;
        }
        ChestInstance instance = core.chests().instanceAt(location);
        if (instance == null) return;
        // Cancelled before the access check, so a refused player gets no vanilla interaction
        // either.
        event.setCancelled(true); // no vanilla interaction with a registered chest
        Player player = event.getPlayer();
        ChestType type = core.chests().typeOf(instance);
        if (type == null) return;
        // Access for the owner, the island members (if the chest sits on the island)
        // and admins (`shadowcrazychest.admin`). Anyone else is refused.
        boolean mayUse = player.getUniqueId().equals(instance.getOwnerId())
                || player.hasPermission("shadowcrazychest.admin")
                || core.protection().isIslandMember(player.getUniqueId(), location);
        if (!mayUse) {
            core.lang().send(player, "chest.not-owner");
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        Optional<com.cydanex.crazychest.item.BoosterItem.BoosterData> booster =
                com.cydanex.crazychest.item.BoosterItem.read(hand);
        if (booster.isPresent()) {
            applyBooster(player, instance, booster.get(), hand);
            return;
        }
        // UNIT chest: direct withdrawal. Shift-click -> info sheet, except if
        // the chest is not upgradable (maxLevel <= 0): no "locked" level to
        // show, so we straight-open the withdrawal menu.
        if (type.getStorageMode() == ChestType.StorageMode.UNIT) {
            if (player.isSneaking() && type.getMaxLevel() > 0) {
                com.cydanex.crazychest.gui.ChestMenu.open(core, player, instance.getInstanceId());
            } else {
                com.cydanex.crazychest.gui.UnitChestMenu.open(core, player, instance.getInstanceId());
            }
            return;
        }
        // HOPPER: shift-click = items view, normal click = automation menu.
        if (type.getStorageMode() == ChestType.StorageMode.HOPPER) {
            if (player.isSneaking()) {
                Inventory buffer = instance.getContainer(0);
                if (buffer != null) { player.openInventory(buffer); return; }
            }
            com.cydanex.crazychest.gui.HopperMenu.open(core, player, instance.getInstanceId());
            return;
        }
        // Shift-click on a single-page container chest opens its container
        // directly, skipping the management menu.
        if (player.isSneaking() && type.isContainerMode() && type.getContainerPages() == 1) {
            Inventory container = instance.getContainer(0);
            if (container != null) { player.openInventory(container); return; }
        }
        if (player.isSneaking() && type.getStorageMode() == ChestType.StorageMode.ENDERCHEST) {
            // Remembers which chest opened the ender chest, so the back button on its pages can
            // lead to this chest's pages menu.
            core.chests().rememberPagesContext(player.getUniqueId(), instance.getInstanceId());
            core.enderChests().open(player, instance.getOwnerId(), type, 0);
            return;
        }
        com.cydanex.crazychest.gui.ChestMenu.open(core, player, instance.getInstanceId());
    }

    private void applyBooster(Player player, ChestInstance instance,
                              com.cydanex.crazychest.item.BoosterItem.BoosterData data,
                              ItemStack hand) {
        ChestType type = core.chests().typeOf(instance);
        if (!core.config().isBoostersEnabled()
                || (type != null && !type.boostersEnabled())) {
            core.lang().send(player, "booster.disabled");
            return;
        }
        // Licensed feature: without it, using a booster is refused cleanly.
        if (!core.limits().boosters()) {
            core.lang().send(player, "license.premium-only", "%feature%",
                    core.lang().get(player, "license.feature.boosters"));
            return;
        }
        // Reject an invalid multiplier (e.g. from a forged item) without touching
        // the booster state.
        if (!validBoosterMultiplier(data.multiplier())) {
            core.lang().send(player, "general.invalid-number", "%value%", String.valueOf(data.multiplier()));
            return;
        }
        // Multiplying by 1000L keeps the product in long arithmetic. For example, 3,000,000
        // seconds gives 3,000,000,000 ms, which is past the int maximum of 2,147,483,647.
        instance.applyBooster(data.multiplier(), data.durationSeconds() * 1000L);
        // The booster item is consumed only after the booster has been applied. Every refusal
        // above leaves it in the hand.
        consumeOne(player, hand);
        core.lang().send(player, "chest.booster-applied",
                "%multiplier%", core.lang().number(player, data.multiplier()),
                "%time%", core.lang().duration(player, instance.getBoosterRemainingSeconds()));
        // Refresh the hologram with the new booster state.
        core.visuals().updateHologram(instance.getInstanceId(), instance.getCachedLocation(),
                core.hologramLines().build(instance), instance.isHologram());
        instance.markDirty();
    }

    /**
     * Booster multiplier validity gate. Accepts a finite multiplier strictly
     * greater than 0 and at most 1000: rejects NaN/Infinity, values <= 0
     * and absurdly large values.
     */
    public static boolean validBoosterMultiplier(double multiplier) {
        return Double.isFinite(multiplier) && multiplier > 0 && multiplier <= 1000.0;
    }

    private void giveBackUnit(Player player, ChestInstance instance, CounterPage slot) {
        Material material = slot.getMaterial();
        if (material == null) return;
        // A floor of 1 makes each pass offer at least one item. With 0, the loop would stop at
        // once having returned nothing.
        int stackSize = Math.max(1, material.getMaxStackSize());
        while (instance.unitSlot().getStoredWhole() > 0) {
            int give = Math.min(stackSize, instance.unitSlot().getStoredWhole());
            Map<Integer, ItemStack> leftover = player.getInventory()
                    .addItem(new ItemStack(material, give));
            // After this, give is the amount that actually fitted. For example, 64 offered with 24
            // left over means 40 are withdrawn from the chest.
            for (ItemStack extra : leftover.values()) give -= extra.getAmount();
            // Nothing fitted, so the rest stays in the chest, where the caller detects it.
            if (give <= 0) return; // inventory full
            // Only what entered the inventory is withdrawn, so nothing leaves the chest without
            // reaching the player.
            core.chests().withdrawUnit(instance, give);
        }
    }

    private void consumeOne(Player player, ItemStack hand) {
        if (hand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }

    // ── Anti-storage: blocks any other inventory from touching the chest ──────

    /** Blocks vanilla opening of a registered chest block's inventory.
     *  Our custom menus are not concerned (this event only targets vanilla openings). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        Location location = event.getInventory().getLocation();
        if (location != null && core.chests().isChestAt(location)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        Location source = event.getSource().getLocation();
        // Pulling items out of a registered chest is always refused, before the destination is
        // looked at.
        if (source != null && core.chests().isChestAt(source)) {
            event.setCancelled(true); return;
        }
        Location destination = event.getDestination().getLocation();
        if (destination == null) return;
        ChestInstance instance = core.chests().instanceAt(destination);
        if (instance == null) return;
        ChestType type = core.chests().typeOf(instance);
        // Unknown type or ender chest: leave the vanilla move alone.
        if (type == null || type.getStorageMode() == ChestType.StorageMode.ENDERCHEST) return; // accept without altering
        // Cloned before cancelling, so the deferred transfer works from its own copy of the moved
        // stack.
        ItemStack moved = event.getItem().clone();
        event.setCancelled(true); // the vanilla insertion is replaced by transfer() below.
        // Filter: an item not accepted by the chest's filters is refused.
        if (!instance.getFilters().accepts(moved)) return;
        // Protected item: the sell chest refuses it from the hopper like from the player.
        if (core.sell().isProtected(type, moved)) return;
        // UNIT + personalised item: the unit storage keys by MATERIAL alone,
        // it would lose the enchantments/name = refuse it from the hopper too.
        if (type.getStorageMode() == ChestType.StorageMode.UNIT && hasMeta(moved)) return;
        // Manual transfer, deferred on the region scheduler at the source location
        // (or the destination if the source has none). The destination chest is
        // re-read in `transfer()`: we do not carry a stale reference.
        Inventory from = event.getSource();
        try {
            // The region scheduler needs a location. The source is preferred, and the destination
            // is used when the source inventory has none.
            Location schedAt = (source != null) ? source : destination;
            Bukkit.getRegionScheduler().run(core.plugin(), schedAt,
                    task -> transfer(from, destination, moved));
        } catch (RuntimeException ignore) {
            // Scheduling failed: skip the move this time
            // (the item stays in the source inventory - nothing is lost).
        }
    }

    /**
     * Deferred transport into a registered chest. The destination instance + type
     * are RE-READ here; the items are taken from the source, absorbed by the
     * chest according to its mode, and what was not absorbed goes back to the
     * source (or is dropped at the chest if the source is full).
     */
    private void transfer(Inventory source, Location destination, ItemStack template) {
        ChestInstance instance = core.chests().instanceAt(destination);
        ChestType type = (instance == null) ? null : core.chests().typeOf(instance);
        // Re-checked because the chest may have been broken or changed between scheduling and
        // running.
        if (type == null || !core.chests().hasOwnType(instance)
                || type.getStorageMode() == ChestType.StorageMode.ENDERCHEST) return;
        // Take only stacks similar to the moved item.
        int taken = takeFromSource(source, template, template.getAmount());
        if (taken <= 0) return;
        ItemStack moving = template.clone();
        moving.setAmount(taken);
        int absorbed = switch (type.getStorageMode()) {
            case UNIT -> absorbIntoUnit(instance, moving);
            // Container modes store the items (an instant-sell chest sells them directly).
            case SELL, INVENTORY, HOPPER -> absorbIntoContainer(instance, type, moving);
            default -> 0;
        };
        // A negative absorption counts as none. For example, with 5 taken and 3 absorbed, 2 go
        // back to the source.
        int left = taken - Math.max(0, absorbed);
        if (left <= 0) return;
        ItemStack rest = template.clone();
        rest.setAmount(left);
        // Source full: drop the leftover in the world if possible (slightly
        // safer than destroying it), otherwise loss as a last resort.
        for (ItemStack over : source.addItem(rest).values()) {
            if (destination.getWorld() != null) {
                // Dropped one block above the chest centre.
                destination.getWorld().dropItemNaturally(destination.clone().add(0.5, 1, 0.5), over);
            }
        }
    }

    /** Blocks picking up dropped items into a registered chest's inventory. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPickup(InventoryPickupItemEvent event) {
        Location at = event.getInventory().getLocation();
        if (at == null || !core.chests().isChestAt(at)) return;
        event.setCancelled(true);
        // A HOPPER chest takes the item into its buffer itself. Other types refuse silently.
        ChestInstance instance = core.chests().instanceAt(at);
        ChestType type = (instance == null) ? null : core.chests().typeOf(instance);
        if (type != null && core.chests().hasOwnType(instance)
                && type.getStorageMode() == ChestType.StorageMode.HOPPER) {
            core.hoppers().pickUp(instance, type, event.getItem());
        }
    }

    /** Absorbs an item into a container chest and returns the amount absorbed;
     *  a SELL chest with instant sell takes it all when the direct sale succeeds. */
    private int absorbIntoContainer(ChestInstance instance, ChestType type, ItemStack moved) {
        if (type.getStorageMode() == ChestType.StorageMode.SELL
                && type.getSell().instantSell()
                && !core.sell().sellDirect(instance, moved).isEmpty()) {
            // A successful instant sale counts the whole stack as absorbed, so nothing goes back
            // to the source.
            return moved.getAmount();
        }
        // The value returned by deposit is treated as the part not stored. For example, 64 moved
        // with 10 returned counts as 54 absorbed.
        return moved.getAmount() - core.chests().deposit(instance, moved);
    }

    /** Absorbs an item into a units chest; an enchanted/named item is not absorbed. */
    private int absorbIntoUnit(ChestInstance instance, ItemStack moved) {
        if (hasMeta(moved)) return 0;
        return (int) core.chests().depositUnit(instance, moved.getType(), moved.getAmount());
    }

    private static boolean hasMeta(ItemStack item) {
        return item != null && item.hasItemMeta();
    }

    /** Takes at most {@code amount} items exactly like {@code template} in
     *  the source inventory; returns the amount actually removed. */
    private int takeFromSource(Inventory source, ItemStack template, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < source.getSize() && remaining > 0; slot++) {
            ItemStack item = source.getItem(slot);
            // isSimilar compares everything but the amount, so matching stacks of any size are
            // taken.
            if (item == null || !item.isSimilar(template)) continue;
            int take = Math.min(item.getAmount(), remaining);
            remaining -= take;
            // An emptied slot is cleared to null rather than left holding a zero-amount stack.
            if (item.getAmount() - take <= 0) source.setItem(slot, null);
            else { item.setAmount(item.getAmount() - take); source.setItem(slot, item); }
        }
        // For example, 10 requested with only 6 matching items in the source returns 6.
        return amount - remaining;
    }

    /** When a chunk loads, makes sure the visuals of the chests placed in it are spawned. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        for (Location location : core.chests().placedLocationsIn(event.getWorld(), chunkX, chunkZ)) {
            // Locations whose instance or type cannot be resolved are skipped, so their visuals
            // stay unspawned.
            ChestInstance instance = core.chests().instanceAt(location);
            if (instance == null) continue;
            ChestType type = core.chests().typeOf(instance);
            if (type == null) continue;
            core.visuals().ensureSpawned(instance.getInstanceId(), location, type,
                    instance.isHologram() ? core.hologramLines().build(instance) : List.of());
        }
    }

    // ── Global "return" back buttons on pagination menus ──────────────────────────────
    // A page of a paginated chest/ender-chest shows a back button which goes back
    // to the pages menu of that chest. The button can't be taken, moved, collected
    // to the cursor or dragged onto.

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPageClick(InventoryClickEvent event) {
        // Runs at LOWEST, so the cancellation is already in place when handlers of later
        // priorities see the click.
        Inventory top = event.getView().getTopInventory();
        org.bukkit.inventory.InventoryHolder holder = top.getHolder();
        boolean chestPage = holder instanceof ChestHolder;
        boolean enderPage = holder instanceof EnderChestHolder;
        if (!chestPage && !enderPage) return; // page or virtual enderchest → rule applies
        int backSlot = PagesBack.slot(top);
        // Only inventories whose back slot actually holds the back button are guarded.
        if (!PagesBack.is(top.getItem(backSlot))) return;           // not a pages inventory
        // The back button must never leave its slot: a collect_to_cursor through
        // ANOTHER slot could copy it into the storage => blocked.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                && PagesBack.is(event.getCursor())) {
            event.setCancelled(true);
            return;
        }
        // Raw slots of the top inventory start at 0, so the back slot index there equals its raw
        // slot.
        if (event.getRawSlot() != backSlot) return;                  // not the back button slot
        event.setCancelled(true);                                   // taking/moving it = cancelled
        if (event.getWhoClicked() instanceof Player player) {
            UUID instanceId = chestPage
                ? ((ChestHolder) holder).getInstanceId()
                : core.chests().pagesContextOf(player.getUniqueId());
            if (instanceId == null) return;                          // no pages context => nothing
            // The pages menu is opened on the player's scheduler, after the click handling ends,
            // not from inside the click event.
            Scheduler.get().entity(player, () -> {
                if (player.isOnline()) ContainerPagesMenu.open(core, player, instanceId);
            }, null);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPageDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        org.bukkit.inventory.InventoryHolder holder = top.getHolder();
        if (!(holder instanceof ChestHolder) && !(holder instanceof EnderChestHolder)) return;
        int backSlot = PagesBack.slot(top);
        // A drag that touches the back slot is cancelled as a whole, including its other slots.
        if (PagesBack.is(top.getItem(backSlot)) && event.getRawSlots().contains(backSlot)) {
            event.setCancelled(true);                                // cannot drop items onto the back button
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof ChestHolder holder) {
            // getOrLoad rather than a location lookup, since the holder names the instance by id
            // whether or not its block is placed.
            ChestInstance instance = core.chests().getOrLoad(holder.getInstanceId());
            if (instance != null) {
                instance.markDirty();
                // A container page may have been modified: flag the containers too.
                instance.markContainersDirty();
                returnToPages(event, instance);
            }
        } else if (event.getInventory().getHolder() instanceof EnderChestHolder holder) {
            core.enderChests().closed(holder.getOwner(), holder.getPage());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Touch the player record off the main thread.
        core.database().async(() -> core.playerRepository().touch(player));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Lets PlayerRepository forget the player once he is offline.
        core.playerRepository().forget(event.getPlayer().getUniqueId());
    }
}
