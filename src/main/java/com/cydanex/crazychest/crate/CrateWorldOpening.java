package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.task.Scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The spinning-prize animation for a crate opened in the world. An item hovers over the block and
 * cycles through this crate's <em>own</em> rewards, decelerating onto the rolled prize. The spinner is
 * a non-persistent {@link ItemDisplay} and the rotation is smoothed between ticks by interpolation.
 *
 * <p><b>One per block, one per player.</b> {@link #RUNNING} is keyed by world+block so a second player
 * can't stack a second animation on an already-spinning crate, and {@link #start} refuses if the
 * opener is mid-spin on another block. If the spin is cut short, {@link #abort} hands the key back.
 *
 * <p>The update runs as a timer on the block's region; reward delivery goes through
 * {@link Scheduler#runFor}.
 */
public final class CrateWorldOpening implements Runnable {

    /** Blocks currently spinning, by {@code world,x,y,z}. Guards against double-starting a block. */
    private static final Map<String, CrateWorldOpening> RUNNING = new ConcurrentHashMap<>();

    private final CrazyChestCore core;
    private final Player player;
    private final Crate crate;
    private final Block block;
    private final Location centre;
    private final List<CrateReward> results;

    /** Distinct face items to flick through — the crate's rewards, de-duplicated. */
    private final List<ItemStack> faces;
    /** Block key, for deregistering. */
    private final String key;

    private final int spinTicks;
    private int ticks;
    private int nextChange;
    private int faceIndex;
    private boolean settled;

    private ItemDisplay display;
    private volatile ScheduledTask task;

    private CrateWorldOpening(CrazyChestCore core, Player player, Crate crate, Block block, List<CrateReward> results) {
        this.core = core;
        this.player = player;
        this.crate = crate;
        this.block = block;
        this.centre = block.getLocation().add(0.5, 0.5, 0.5);
        this.results = results;
        this.faces = faces(crate);
        this.key = key(block);
        // A duration under one second is raised to 20 ticks, so the spin always lasts at least a
        // second and the ease-out ratio never divides by zero.
        this.spinTicks = Math.max(20, crate.getDurationTicks());
    }

    /**
     * Start the animation, or return {@code false} if the block is already spinning / the player is
     * already mid-spin elsewhere.
     */
    public static boolean start(CrazyChestCore core, Player player, Crate crate, Block block, List<CrateReward> results) {
        // An empty result list is refused here because settle() reads results.get(0)
        // unconditionally.
        if (block == null || block.getWorld() == null || results.isEmpty()) {
            return false;
        }
        String key = key(block);
        // The per-player check scans every running spin, so it costs one pass over RUNNING per
        // start.
        for (CrateWorldOpening running : RUNNING.values()) {
            if (running.player.getUniqueId().equals(player.getUniqueId())) {
                core.lang().send(player, "crate.already-opening");
                return false; // one at a time: refuse this block
            }
        }
        if (RUNNING.containsKey(key)) {
            core.lang().send(player, "crate.busy", "%crate%", crate.getDisplayName());
            return false; // someone else is on this crate
        }

        CrateWorldOpening opening = new CrateWorldOpening(core, player, crate, block, results);
        // Registered before the timer exists; the task is attached only after begin() has spawned
        // the display, so the first tick never finds it null.
        RUNNING.put(key, opening);
        opening.begin();
        // Tick on the block's region, where the crate lives.
        opening.task = Scheduler.get().regionTimer(block.getLocation(), t -> opening.run(), 1L, 1L);
        return true;
    }

    /** Abort every world-animation, handing the keys back for any that had not settled. */
    public static void cancelAll() {
        // Iterates a copy because finish() removes each entry from RUNNING during the loop.
        for (CrateWorldOpening opening : new ArrayList<>(RUNNING.values())) {
            if (!opening.settled) {
                // Marked settled before the refund so a tick that is still running cannot refund
                // the same key again through abort().
                opening.settled = true;
                opening.core.crates().giveVirtualKeys(opening.player.getUniqueId(), opening.crate.getId(), 1);
            }
            opening.finish();
        }
        RUNNING.clear();
    }

    /**
     * The world name is part of the key, so the same coordinates in two worlds do not block each
     * other.
     */
    private static String key(Block block) {
        return block.getWorld().getName() + "," + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /** Open the lid and raise the spinner above the block. */
    private void begin() {
        lid(true);
        core.crates().playSound(player, "crate-open-start");

        // With no usable reward items, a chest is shown and showFace() leaves it unchanged.
        ItemStack first = faces.isEmpty() ? new ItemStack(Material.CHEST) : faces.get(0);
        Location at = centre.clone().add(0.0, crate.getWorldStyle().height(), 0.0);
        float scale = (float) crate.getWorldStyle().scale();

        // Properties are set in the spawn callback, so the display appears already configured and
        // non-persistent.
        display = block.getWorld().spawn(at, ItemDisplay.class, d -> {
            d.setItemStack(first);
            d.setPersistent(false);      // never written to disk
            d.setBillboard(Display.Billboard.FIXED);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
            d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0), new Quaternionf(), new Vector3f(scale, scale, scale), new Quaternionf()));
        });
    }

    // -------------------------------------------------------------------------
    // The tick
    // -------------------------------------------------------------------------

    @Override
    public void run() {
        // Counting starts at 1, and nextChange starts at 0, so the first tick immediately swaps
        // from face 0 to face 1.
        ticks++;

        // Watchdog comes first: the opener left, or the crate's chunk unloaded under us.
        if (display == null || display.isDead() || !player.isOnline()
                || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
            abort();
            return;
        }

        spin();

        if (ticks % 2 == 0) {
            // The angle offset of 0.35 per tick turns the ring a little on each even tick.
            core.crates().particles().ring(centre.clone().add(0, 0.9, 0),
                    crate.getWorldStyle().particle(), 0.45, ticks * 0.35);
        }

        if (!settled) {
            if (ticks >= nextChange) {
                faceIndex++;
                showFace();
                // Ease-out: the gap between face changes grows from 2 ticks towards 12.
                double t = Math.min(1.0, (double) ticks / spinTicks);
                // The gap is 2 + t²·10 ticks, for example t = 0 gives 2, t = 0.5 gives 4.5 rounded
                // to 5, and t = 1 gives 12.
                nextChange = ticks + (int) Math.max(2L, Math.round(2 + (t * t) * 10));
            }
            // Settling stops face changes; the spinner keeps turning and the ring keeps playing
            // until finish().
            if (ticks >= spinTicks) {
                settle();
            }
        } else if (ticks >= spinTicks + 30) {
            finish();
        }
    }

    /**
     * Turn the whole item a little each tick. The interpolation fields make the client glide between
     * the values sent every tick, so the rotation looks smooth.
     */
    private void spin() {
        // A new transformation is sent every tick and the client blends it over 2 ticks, which
        // hides the step between updates.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(2);
        float scale = (float) crate.getWorldStyle().scale();
        Transformation current = display.getTransformation();
        float yaw = (float) Math.toRadians(ticks * 9.0); // half a rotation a second at 20 ticks
        // Translation and right rotation are kept; the left rotation is replaced with an absolute
        // yaw, so no error builds up from tick to tick.
        display.setTransformation(new Transformation(current.getTranslation(),
                new Quaternionf().rotateY(yaw), new Vector3f(scale, scale, scale), current.getRightRotation()));
    }

    private void showFace() {
        if (faces.isEmpty()) {
            return;
        }
        // floorMod wraps the ever-growing index, e.g. 3 faces at index 4 shows face 1.
        display.setItemStack(faces.get(Math.floorMod(faceIndex, faces.size())));
    }

    // -------------------------------------------------------------------------
    // Settle / finish
    // -------------------------------------------------------------------------

    /** Stop on the rolled prize and deliver. */
    private void settle() {
        settled = true;
        // Only the first result is shown, but every result in the list is applied below.
        CrateReward winner = results.get(0);
        display.setItemStack(winner.getDisplay());
        Location burst = centre.clone().add(0.0, crate.getWorldStyle().height(), 0.0);
        core.crates().particles().play(burst, crate.getWorldStyle().finishParticle());

        // Deliver on the player's thread. If they went offline, pay the key back instead.
        if (!player.isOnline()) {
            core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1);
            finish();
            return;
        }
        // The second callback refunds one key instead of applying rewards.
        Scheduler.get().runFor(player,
                () -> {
                    for (CrateReward reward : results) {
                        core.crates().apply(player, crate, reward);
                    }
                },
                () -> core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1));
    }

    /**
     * The spin was cut short (the opener left, or the chunk unloaded): if it had not settled, hand the
     * key back, then stop.
     */
    private void abort() {
        // Once settled, delivery has already been dispatched, so no key is refunded.
        if (!settled) {
            core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1);
        }
        finish();
    }

    private void finish() {
        // The volatile field is read once, so the null check and cancel use the same handle.
        ScheduledTask handle = task;
        if (handle != null) {
            handle.cancel();
        }
        // The entity and the lid are touched only from the thread that owns the block's region;
        // deregistration below runs either way.
        if (Scheduler.owns(block.getLocation())) {
            if (display != null && !display.isDead()) {
                display.remove();
            }
            lid(false);
        }
        display = null;
        RUNNING.remove(key);
    }

    /** Open or close the block's lid, if it has one. */
    private void lid(boolean open) {
        BlockState state = block.getState();
        if (!(state instanceof Lidded lidded)) {
            return;
        }
        try {
            if (open) {
                // open() and close() act on the block state snapshot taken above.
                lidded.open();
            } else {
                lidded.close();
            }
        } catch (RuntimeException ignored) {
            // Purely cosmetic — never let a lid fault stop the opening.
        }
    }

    /** Distinct reward items to cycle through, in config order. */
    private static List<ItemStack> faces(Crate crate) {
        Set<String> seen = new LinkedHashSet<>();
        List<ItemStack> out = new ArrayList<>();
        for (CrateReward reward : crate.getRewards()) {
            ItemStack display = reward.getDisplay();
            if (display == null || display.getType().isAir()) {
                continue;
            }
            // Rewards are de-duplicated by material plus reward id, so two rewards with the same
            // material but different ids both appear.
            if (seen.add(display.getType().name() + "|" + reward.getId())) {
                // A clone is stored so that later setItemStack calls share no stack with the
                // reward.
                out.add(display.clone());
            }
        }
        return out;
    }
}
