package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.gui.CratePreviewMenu;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Interazione col blocco crate e protezione dei blocchi registrati. */
public final class CrateListener implements Listener {

    private static final BlockFace[] AROUND = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final CrazyChestCore core;

    public CrateListener(CrazyChestCore core) {
        this.core = core;
    }

    /** Apre il menu preview (shift o click sinistro) o apre la crate (click destro). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand event is handled; otherwise the off-hand event would act a second
        // time for the same click.
        if (event.getClickedBlock() == null || event.getHand() != EquipmentSlot.HAND) return;
        Optional<Crate> found = core.crates().crateAt(event.getClickedBlock().getLocation());
        if (found.isEmpty()) return;

        // The event is cancelled before choosing between preview and opening, so the block's own
        // behaviour never runs on a crate. A left-click stays uncancelled so the dig goes on and
        // onBreak decides who may break the station.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) event.setCancelled(true);
        Crate crate = found.get();
        Player player = event.getPlayer();

        // Sneaking takes precedence, so a shift right-click shows the preview instead of opening
        // the crate.
        boolean wantsMenu = event.getAction() == Action.LEFT_CLICK_BLOCK || player.isSneaking();
        if (wantsMenu) {
            CratePreviewMenu.open(core, player, crate, 0);
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        core.plugin().openCrate(player, crate, event.getClickedBlock());
    }

    /** Rompere un blocco crate richiede permesso admin e rimuove la registrazione. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Only registered crate blocks are guarded; every other block passes through.
        if (core.crates().crateAt(event.getBlock().getLocation()).isEmpty()) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("shadowcrazychest.admin")) {
            event.setCancelled(true);
            core.lang().send(player, "crate.block-protected");
            return;
        }
        // For admins the break goes ahead, and the registration is dropped in the same event.
        core.crates().unregisterBlock(event.getBlock().getLocation());
        core.lang().send(player, "crate.block-unregistered");
    }

    /** Annulla il piazzamento di una chiave come blocco. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onKeyPlace(BlockPlaceEvent event) {
        // LOW priority cancels the placement before later listeners act on it.
        if (CrateKeyItem.isKey(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    /** Impedisce di usare una chiave come ingrediente di crafting. */
    @EventHandler
    public void onKeyCraft(PrepareItemCraftEvent event) {
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (CrateKeyItem.isKey(ingredient)) {
                // A single key anywhere in the grid clears the result.
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    /**
     * Se qualcuno piazza un chest adiacente a una crate, i due blocchi potrebbero
     * unirsi in un doppio chest. Lo si impedisce mantenendo entrambi singoli.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        // MONITOR with ignoreCancelled means this runs only for placements that stand after every
        // other listener.
        if (!(placed.getBlockData() instanceof Chest)) return;
        for (BlockFace face : AROUND) {
            Block around = placed.getRelative(face);
            if (core.crates().crateAt(around.getLocation()).isPresent()) {
                // Both blocks are reset, since either side could have joined into a double chest.
                CrateManager.keepSingle(around);
                CrateManager.keepSingle(placed);
                return;
            }
        }
    }

    /**
     * Quando una chunk si carica, assicura che le visuali delle crate registrate
     * al suo interno siano presenti.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Shifting block coordinates right by 4 gives the chunk coordinate. For example, x=33
        // gives chunk 2 and x=-1 gives chunk -1.
        int cx = event.getChunk().getX(), cz = event.getChunk().getZ();
        for (Location loc : core.crates().registeredLocations()) {
            // Worlds are compared by reference.
            if (loc.getWorld() != event.getWorld()) continue;
            if ((loc.getBlockX() >> 4) != cx || (loc.getBlockZ() >> 4) != cz) continue;
            core.crates().crateAt(loc).ifPresent(crate -> core.crateVisuals().ensureSpawned(loc, crate));
        }
    }
}
