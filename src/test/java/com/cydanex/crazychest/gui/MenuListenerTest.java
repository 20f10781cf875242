/*
 * Checks the menu listener on a live plug-in instance. Events are built by hand and fired through
 * the plug-in manager, and the returned event shows whether the listener cancelled it. A one-row
 * TestMenu records what its handlers receive and has flags the tests flip to change its answers on
 * shift-insert and drag. start gives each test a fresh server in a temporary folder, and stop
 * tears it down after restoring the form setup that one test clears.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.ShadowCrazyChestPlugin;
import com.cydanex.crazychest.util.Forms;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInPlayer;
import stubs.server.StandInServer;

/**
 * The plug-in enabled on an in-process stand-in server; a one-row test menu (slot 0 a button,
 * slot 1 editable) is opened for a player and the events go through the plug-in manager.
 */
class MenuListenerTest {

    /**
     * JUnit supplies a fresh empty folder for each test, and it serves as the server's data
     * folder.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private ShadowCrazyChestPlugin plugin;
    private StandInPlayer steve;
    private TestMenu menu;

    @BeforeEach
    void start() throws Exception {
        // Log output goes to a stream that drops everything.
        server = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        // The test thread is registered as the main thread, so code that checks for it accepts
        // calls made straight from the test.
        server.setMainThread(Thread.currentThread());
        // The plug-in's own plugin.yml on the test classpath describes it to the plug-in manager.
        PluginDescriptionFile description = new PluginDescriptionFile(new InputStreamReader(
                getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
        plugin = (ShadowCrazyChestPlugin) server.getPluginManager()
                .add(ShadowCrazyChestPlugin.class, description, null, getClass().getClassLoader());
        server.getPluginManager().enablePlugins();
        steve = server.join("Steve", "en_us");
        // The menu is opened during setup, so every test starts with it as the top inventory of
        // Steve's open view.
        menu = new TestMenu(plugin.core(), steve);
        menu.open();
    }

    @AfterEach
    void stop() {
        // Turns form support back on after the chat-prompt test turned it off with
        // Forms.init(null), so that state does not carry into a later test.
        Forms.init(plugin);
        server.stop();
    }

    /**
     * Returns the same event after dispatch, so a test can read isCancelled straight off the call.
     */
    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private InventoryClickEvent click(int rawSlot, ClickType click, InventoryAction action) {
        // Raw slots 0 to 8 are the nine-slot menu and higher ones are Steve's own inventory, so
        // the slot type follows that split; slot 9, for example, is marked QUICKBAR.
        SlotType type = rawSlot < 9 ? SlotType.CONTAINER : SlotType.QUICKBAR;
        return call(new InventoryClickEvent(steve.getOpenInventory(), type, rawSlot, click, action));
    }

    @Test
    void clicksInTheMenuAreCancelledUnlessTheSlotIsEditable() {
        InventoryClickEvent button = click(0, ClickType.SHIFT_RIGHT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        assertTrue(button.isCancelled());
        // The button handler got exactly this event, even for a shift-right click.
        assertEquals(List.of(button), menu.clicks);

        assertFalse(click(1, ClickType.LEFT, InventoryAction.PLACE_ALL).isCancelled());
        // A plain click in the player's own inventory picks up as usual; a double-click would
        // gather the menu's icons too.
        assertFalse(click(9, ClickType.LEFT, InventoryAction.PICKUP_ALL).isCancelled());
        assertTrue(click(9, ClickType.DOUBLE_CLICK, InventoryAction.COLLECT_TO_CURSOR).isCancelled());
        // Still one: clicks on slot 1 and in the player's inventory never reach the button
        // handler.
        assertEquals(1, menu.clicks.size());
    }

    @Test
    void shiftMovesFromThePlayerInventoryNeedTheMenusConsent() {
        // shiftInsert starts false, so the move is refused.
        InventoryClickEvent refused = click(9, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        assertTrue(refused.isCancelled());
        menu.shiftInsert = true;
        InventoryClickEvent accepted = click(9, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        assertFalse(accepted.isCancelled());
        // The hook sees every shift-move from the player's inventory, refused or not; the flag
        // only decides the cancel.
        assertEquals(List.of(refused, accepted), menu.shifts);
    }

    @Test
    void dragsStayOutOfSlotsThatAreNotEditable() {
        ItemStack dirt = new ItemStack(Material.DIRT, 2);
        // Slot 1 is editable and slot 20 is in the player's inventory, so the drag goes through.
        assertFalse(call(new InventoryDragEvent(steve.getOpenInventory(), null, dirt, false,
                java.util.Map.of(1, dirt, 20, dirt))).isCancelled());
        // One non-editable menu slot, slot 0, cancels the whole drag, editable slot 1 included.
        assertTrue(call(new InventoryDragEvent(steve.getOpenInventory(), null, dirt, false,
                java.util.Map.of(0, dirt, 1, dirt))).isCancelled());
        // With allowsDrag false, even a drag over only the editable slot is cancelled.
        menu.drag = false;
        assertTrue(call(new InventoryDragEvent(steve.getOpenInventory(), null, dirt, false,
                java.util.Map.of(1, dirt))).isCancelled());
    }

    @Test
    void withoutDialogsAPromptIsAnsweredInChatAndTheMenuComesBack() {
        // Without dialog support the prompt falls back to chat, and askText takes the menu off the
        // screen while it waits.
        Forms.init(null);
        List<String> answers = new ArrayList<>();
        menu.askText("gui.crate-edit.name-title", "gui.crate-edit.name-label", "", 16, answers::add);
        assertNotSame(menu, steve.getOpenInventory().getTopInventory().getHolder());

        steve.chat("Gold Crate");
        // The chat answer is checked, and the menu is expected back, only after the server has
        // ticked once.
        server.tick();
        assertEquals(List.of("Gold Crate"), answers);
        assertSame(menu, steve.getOpenInventory().getTopInventory().getHolder());
    }

    /**
     * One-row menu with a stone button at slot 0 whose handler appends to clicks; slot 1 is the
     * only editable slot. shiftInsert and drag are read on every call, so a test can change them
     * partway through.
     */
    private static final class TestMenu extends Menu {
        final List<InventoryClickEvent> clicks = new ArrayList<>();
        final List<InventoryClickEvent> shifts = new ArrayList<>();
        boolean shiftInsert;
        /**
         * Dragging starts allowed, so the first drag checks come down to the slot rules alone.
         */
        boolean drag = true;

        TestMenu(CrazyChestCore core, Player viewer) {
            super(core, viewer);
        }

        @Override
        protected String title() {
            return "Test";
        }

        @Override
        protected int rows() {
            return 1;
        }

        @Override
        protected void build() {
            set(0, new ItemStack(Material.STONE), clicks::add);
        }

        @Override
        public boolean isEditable(int slot) {
            return slot == 1;
        }

        @Override
        public boolean acceptsShiftInsert() {
            return shiftInsert;
        }

        @Override
        public boolean allowsDrag() {
            return drag;
        }

        @Override
        public void onPlayerInventoryShiftClick(InventoryClickEvent event) {
            shifts.add(event);
        }
    }
}
