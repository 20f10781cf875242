package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.task.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Plays out a case being opened.
 *
 * <p>The animation is chosen per crate. The rewards the player takes home are
 * rolled before the first frame is drawn; the animation only shows them.</p>
 *
 * <p>The strip is nine slots wide with the winning slot in the middle.</p>
 *
 * <p>Closing the inventory while the spin runs does not stop it: it can be
 * reopened with {@link #resume(Player)}, and the prizes are handed over once
 * the animation has finished.</p>
 */
public final class CrateOpenMenu extends Menu {

    /** How many slots the visible strip has, the pointer sitting in the middle. */
    private static final int STRIP_WIDTH = 9;

    /** First slot of the strip, in the middle row between the two pointers. */
    private static final int STRIP_START = 9;
    /**
     * POINTER_OFFSET is 4 and CENTER is slot 13, the middle of the three-row inventory. The
     * pointers sit at slots 4 and 22, directly above and below it.
     */
    private static final int POINTER_OFFSET = STRIP_WIDTH / 2;
    private static final int CENTER = STRIP_START + POINTER_OFFSET;

    /** Number of frames drawn before the case settles. */
    private static final int STEPS = 34;

    private final Crate crate;

    /** Rewards the player will actually be given, at least one per open. */
    private final List<CrateReward> results;

    /** Pre-rolled item sequence for the scrolling animation, the win landing under the pointer on the last frame. */
    private final List<ItemStack> sequence = new ArrayList<>();

    /** Per-step delays in ticks, already scaled to the crate's duration. */
    private final int[] delays = new int[STEPS];

    /**
     * Index of the frame the next tick draws, from 0 to STEPS - 1.
     */
    private int step;
    /**
     * Set once by deliver. Every later delivery attempt returns early.
     */
    private boolean finished;

    private CrateOpenMenu(CrazyChestCore core, Player viewer, Crate crate, List<CrateReward> results) {
        super(core, viewer);
        this.crate = crate;
        this.results = results;
    }

    /** Open animations keyed by player, so a reopened screen can find its spin. */
    private static final Map<UUID, CrateOpenMenu> RUNNING = new ConcurrentHashMap<>();

    /**
     * Reopens a player's own spin if it is still running.
     */
    public static boolean resume(Player player) {
        CrateOpenMenu running = RUNNING.get(player.getUniqueId());
        if (running == null || running.finished) {
            return false;
        }
        player.openInventory(running.getInventory());
        return true;
    }

    /**
     * Ends every spin in progress and refunds its key.
     */
    public static void refundAll() {
        // Iterates over a copy because deliver removes entries from the map. Every spin is ended
        // as if its viewer were gone: one virtual key back and no rewards.
        for (CrateOpenMenu running : new ArrayList<>(RUNNING.values())) {
            running.deliver(true);
        }
        RUNNING.clear();
    }

    /**
     * Rolls the rewards and starts an opening, or hands them out at once for
     * instant crates.
     *
     * <p>Every reward is rolled before the inventory opens rather than midway
     * through the animation.</p>
     *
     * @return whether any reward could be rolled
     */
    public static boolean open(CrazyChestCore core, Player viewer, Crate crate) {
        // Null rolls are dropped, so fewer results than rewards-per-open are possible. When none
        // are left, nothing opens and false is returned.
        List<CrateReward> results = new ArrayList<>(crate.getRewardsPerOpen());
        for (int i = 0; i < crate.getRewardsPerOpen(); i++) {
            CrateReward reward = crate.roll(viewer);
            if (reward != null) {
                results.add(reward);
            }
        }

        if (results.isEmpty()) {
            core.lang().send(viewer, "crate.no-rewards", "%crate%", crate.getDisplayName());
            return false;
        }

        // Instant crates apply the rewards at once, with no menu and no entry in RUNNING.
        if (crate.getAnimation() == Crate.Animation.INSTANT) {
            for (CrateReward reward : results) {
                core.crates().apply(viewer, crate, reward);
            }
            return true;
        }

        CrateOpenMenu menu = new CrateOpenMenu(core, viewer, crate, results);
        // Registered before opening so resume can find the spin as soon as it exists.
        RUNNING.put(viewer.getUniqueId(), menu);
        menu.open();
        core.crates().playSound(viewer, "crate-open-start");
        // Starts after the inventory is open, so the first frame is drawn into a visible screen.
        menu.start();
        return true;
    }

    @Override
    protected String title() {
        return text("gui.crate-open.title", "%crate%", crate.getDisplayName());
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);
        set(POINTER_OFFSET, Icons.pointer(lang, viewer));
        set(STRIP_START + STRIP_WIDTH + POINTER_OFFSET, Icons.pointer(lang, viewer));
    }

    private void start() {
        buildSequence();
        buildDelays();
        step = 0;
        tick();
    }

    /**
     * Lays out the scrolling strip in advance, with the first result placed
     * where the pointer stops.
     *
     * <p>The strip scrolls through this list one step per frame, so placing the
     * real win there guarantees the thing under the pointer at the end really
     * is what the player gets.</p>
     */
    private void buildSequence() {
        List<CrateReward> pool = crate.getRewards();
        // 43 entries (34 + 9). CSGO frame f shows entries f to f + 8. The last frame, 33, shows 33
        // to 41, whose middle entry is 33 + 4 = 37, the winning index. Only the first result is
        // placed, even when several are given.
        int length = STEPS + STRIP_WIDTH;

        for (int i = 0; i < length; i++) {
            // An empty reward pool gives null entries, which show as empty slots.
            sequence.add(randomIcon(pool));
        }

        int winningIndex = POINTER_OFFSET + (STEPS - 1);
        sequence.set(winningIndex, results.get(0).getDisplay());
    }

    /**
     * Spreads the delays so it starts fast and slows down to land.
     *
     * <p>The total is scaled so the crate's configured duration is honoured
     * regardless of the shape of the curve.</p>
     */
    private void buildDelays() {
        int duration = crate.getDurationTicks();
        double[] raw = new double[STEPS];
        double sum = 0;

        for (int i = 0; i < STEPS; i++) {
            // The raw weight rises from 1 at the first step to 8 at the last, following a cubic
            // curve. It sums to about 95.3. For 100 ticks the scale is about 1.05, giving first
            // delays of 1 tick and final ones of about 8.
            double progress = i / (double) (STEPS - 1);
            raw[i] = 1 + Math.pow(progress, 3) * 7;
            sum += raw[i];
        }

        double scale = duration / sum;
        for (int i = 0; i < STEPS; i++) {
            // Every frame waits at least one tick. Because of rounding and this minimum, the real
            // total can differ a little from the duration.
            delays[i] = Math.max(1, (int) Math.round(raw[i] * scale));
        }
    }

    private ItemStack randomIcon(List<CrateReward> pool) {
        if (pool.isEmpty()) {
            return null;
        }
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size())).getDisplay();
    }

    private void tick() {
        // Once finished, or with the viewer offline, the spin ends. deliver() then refunds the key
        // for an offline viewer.
        if (finished || !viewer.isOnline()) {
            deliver();
            return;
        }

        render(step);
        core.crates().playSound(viewer, "gui-click");

        // Frames 0 to 32 schedule the next frame after their own delay. After frame 33 there is a
        // fixed 25-tick pause before the prizes are given.
        if (step < STEPS - 1) {
            int delay = delays[step];
            step++;
            Scheduler.get().entityLater(viewer, this::tick, this::deliverToNobody, delay);
        } else {
            Scheduler.get().entityLater(viewer, this::deliver, this::deliverToNobody, 25L);
        }
    }

    /** Fallback when a scheduled step cannot run for the viewer: refunds the key. */
    private void deliverToNobody() {
        deliver(true);
    }

    private void render(int frame) {
        switch (crate.getAnimation()) {
            case CSGO -> {
                for (int i = 0; i < STRIP_WIDTH; i++) {
                    inventory.setItem(STRIP_START + i, sequence.get(frame + i));
                }
            }
            case ROULETTE -> {
                // Random icons every frame. The last frame shows only the win in the centre, with
                // purple at both ends to match the border and dark filler between.
                boolean last = frame == STEPS - 1;
                for (int i = 0; i < STRIP_WIDTH; i++) {
                    int slot = STRIP_START + i;
                    if (!last) {
                        inventory.setItem(slot, randomIcon(crate.getRewards()));
                    } else if (slot == CENTER) {
                        inventory.setItem(slot, results.get(0).getDisplay());
                    } else {
                        inventory.setItem(slot, i == 0 || i == STRIP_WIDTH - 1 ? Icons.FILLER_PURPLE : Icons.FILLER_DARK);
                    }
                }
            }
            // Only the centre slot changes here.
            case CYCLE -> inventory.setItem(CENTER,
                    frame == STEPS - 1 ? results.get(0).getDisplay() : randomIcon(crate.getRewards()));
            // Instant crates never create this menu, so this branch draws nothing.
            default -> {
            }
        }
    }

    /** Gives out the prizes, or refunds the key if there is nobody to see it. */
    private void deliver() {
        deliver(!viewer.isOnline());
    }

    /**
     * Ends the spin and gives out the prizes, or refunds the key when the
     * viewer is gone.
     */
    private void deliver(boolean viewerGone) {
        // The tick chain, onClose, the scheduler fallback and refundAll can all reach this. Only
        // the first call has any effect.
        if (finished) {
            return;
        }
        finished = true;
        // Removes the entry only if it still maps to this spin, so a newer spin for the same
        // player stays registered.
        RUNNING.remove(viewer.getUniqueId(), this);

        if (viewerGone) {
            core.crates().giveVirtualKeys(viewer.getUniqueId(), crate.getId(), 1);
            return;
        }

        // Every rolled result is applied, though the animation only showed the first.
        for (CrateReward reward : results) {
            core.crates().apply(viewer, crate, reward);
        }

        if (core.config().isCrateAutoClose()) {
            Scheduler.get().entityLater(viewer, () -> {
                // Closes only while this menu is still on top, so a screen opened in the meantime
                // stays open.
                if (viewer.isOnline() && viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                    viewer.closeInventory();
                }
            }, null, 20L);
        }
    }

    /**
     * Closing once the last frame has been drawn hands out the prizes straight
     * away; closing earlier lets the spin carry on.
     */
    @Override
    public void onClose(InventoryCloseEvent event) {
        // Closing after the last frame delivers at once, and the scheduled delivery then finds the
        // spin finished. Closing earlier does nothing, and the ticks keep running.
        if (!finished && step >= STEPS - 1) {
            deliver();
        }
    }
}
