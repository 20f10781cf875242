/*
 * Builds a six-row paged inventory that lists the materials a chest deals with. Each material gets
 * one icon showing its stored rule, the rule that actually applies given whether the material has
 * a price, and that price. The list comes from visible and is cut into pages of 28. Clicking an
 * icon calls cycle, which changes the rule on the chest's RuleSet, marks the instance dirty, sends
 * a message and refreshes. The add icon sends the cursor item through the same cycle, and the
 * clear icon empties every rule; all three editing paths first pass mayEdit.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.chest.Disposition;
import com.cydanex.crazychest.chest.PagesBack;
import com.cydanex.crazychest.chest.RuleSet;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Per-material sell rules of a chest. Lists the chest's materials and its rules; the add icon
 * takes the item held on the cursor.
 */
public final class RulesMenu extends Menu {

    /**
     * Equals the grid capacity: four rows of seven slots inside the border, namely 10–16, 19–25,
     * 28–34 and 37–43.
     */
    private static final int PER_PAGE = 28;
    private static final int GRID_START = 10;

    private final UUID instanceId;
    private final int page;

    private RulesMenu(CrazyChestCore core, Player viewer, UUID instanceId, int page) {
        super(core, viewer);
        this.instanceId = instanceId;
        // Negative pages are clamped to 0. A page past the end still builds with an empty grid and
        // only the previous arrow: page 2 with 30 materials gives start 56 and end 30, so the loop
        // never runs.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId, int page) {
        new RulesMenu(core, viewer, instanceId, page).open();
    }

    @Override
    protected String title() {
        return text("gui.rules.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        // A chest that cannot be found leaves the menu without any icons.
        if (instance == null) return;
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        RuleSet rules = instance.getRules();
        // Materials of the counter pages, then those in the loaded containers, then those
        // that only have a rule.
        List<Material> managed = new ArrayList<>(visible(instance, rules));

        int start = page * PER_PAGE;
        // Example: 30 materials on page 1 gives start 28 and end 30, so two entries are drawn and
        // no next arrow appears.
        int end = Math.min(managed.size(), start + PER_PAGE);
        int slot = GRID_START;
        int inRow = 0;
        // Left click cycles the rule forward, right click backward.
        for (int i = start; i < end; i++) {
            Material material = managed.get(i);
            Disposition rule = rules.ruleFor(material);
            // A material counts as priced only when its unit price is above zero, and decide uses
            // that flag to work out the effective rule.
            boolean priced = core.sell().unitPrice(instance, material) > 0;
            Disposition effective = rules.decide(material, priced);
            set(slot, new ItemBuilder(material)
                    .rawName(lang.name(viewer, "gui.rules.entry",
                            "%material%", Numbers.prettify(material.name())))
                    .rawLore(lang.lore(viewer, "gui.rules.entry",
                            "%material%", Numbers.prettify(material.name()),
                            "%rule%", text(rule.langKey()),
                            "%effective%", text(effective.langKey()),
                            "%price%", priceText(instance, material)))
                    .glow(rule != Disposition.AUTO).hideAttributes().build(),
                    event -> cycle(instance, material, !event.isRightClick()));
            slot++;
            inRow++;
            // After seven icons the slot jumps over the right and left border columns, for example
            // from 17 to 19.
            if (inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        set(49, Icons.of(lang, viewer, Material.HOPPER, "gui.rules.add",
                        "%count%", String.valueOf(rules.size())),
                event -> add(instance, event.getCursor()));
        if (start > 0) {
            set(45, Icons.previous(lang, viewer), event -> later(() ->
                    open(core, viewer, instanceId, page - 1)));
        }
        // The next arrow appears only while entries remain beyond this page's slice.
        if (end < managed.size()) {
            set(53, Icons.next(lang, viewer), event -> later(() ->
                    open(core, viewer, instanceId, page + 1)));
        }
        set(46, Icons.back(lang, viewer), event -> later(() ->
                SellSettingsMenu.open(core, viewer, instanceId)));
        set(52, Icons.of(lang, viewer, Material.LAVA_BUCKET, "gui.rules.clear"),
                event -> clear(instance));
    }

    /**
     * Returns the materials in first-seen order without duplicates, so a material found in both a
     * counter page and a container keeps its counter position. Counter pages without a material
     * are skipped, and containers are scanned only when loaded. Air and stacks matched by
     * PagesBack.is are ignored.
     */
    private Set<Material> visible(ChestInstance instance, RuleSet rules) {
        Set<Material> out = new LinkedHashSet<>();
        for (CounterPage counter : instance.getCounters()) {
            if (counter.getMaterial() != null) out.add(counter.getMaterial());
        }
        if (instance.areContainersLoaded()) {
            for (Inventory container : instance.getContainers()) {
                for (ItemStack stack : container.getContents()) {
                    if (stack == null || stack.getType().isAir() || PagesBack.is(stack)) continue;
                    out.add(stack.getType());
                }
            }
        }
        out.addAll(rules.all().keySet());
        return out;
    }

    private String priceText(ChestInstance instance, Material material) {
        double price = core.sell().unitPrice(instance, material);
        // A price of zero or less is shown as the not-sellable text rather than as a formatted
        // amount.
        return price > 0 ? core.economy().formatIn(language(), price) : text("gui.common.not-sellable");
    }

    private void cycle(ChestInstance instance, Material material, boolean forward) {
        if (!mayEdit(instance)) return;
        // cycle returns the rule now in force, and that is the rule the message reports.
        Disposition now = instance.getRules().cycle(material, forward);
        instance.markDirty();
        message("chest.rule-set", "%material%", Numbers.prettify(material.name()),
                "%rule%", text(now.langKey()));
        click();
        refresh();
    }

    private void add(ChestInstance instance, ItemStack cursor) {
        // When mayEdit refuses, this method changes nothing.
        if (!mayEdit(instance)) return;
        // With an item on the cursor, cycle its rule forward once.
        if (cursor != null && !cursor.getType().isAir() && cursor.getType().isItem()) {
            cycle(instance, cursor.getType(), true);
            return;
        }
        // An empty cursor, air, or a material that is not an item gets the need-cursor message and
        // error feedback instead.
        message("chest.filter-need-cursor");
        error();
    }

    private void clear(ChestInstance instance) {
        if (!mayEdit(instance)) return;
        // Removes every rule at once; materials stay listed while they still appear in counter
        // pages or loaded containers.
        instance.getRules().clear();
        instance.markDirty();
        message("chest.rules-cleared");
        click();
        refresh();
    }
}
