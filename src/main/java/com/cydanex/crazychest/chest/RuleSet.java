package com.cydanex.crazychest.chest;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * A chest's per-material rules: for each material, which {@link Disposition}
 * applies. Materials without an explicit rule are AUTO.
 */
public final class RuleSet {

    /** material to disposition. AUTO entries are never stored. */
    private final Map<Material, Disposition> rules =
            new EnumMap<>(Material.class);

    /** The explicit rule for a material, AUTO when none is set. */
    public Disposition ruleFor(Material material) {
        // A null material behaves like one without a rule.
        if (material == null) {
            return Disposition.AUTO;
        }
        return rules.getOrDefault(material, Disposition.AUTO);
    }

    /**
     * Sets a rule; AUTO (and null) clears it, so every stored entry is an
     * explicit decision.
     */
    public void set(Material material, Disposition disposition) {
        if (material == null) {
            return;
        }
        // Removing instead of storing AUTO keeps size(), all() and of() limited to explicit rules.
        if (disposition == null || disposition == Disposition.AUTO) {
            rules.remove(material);
        } else {
            rules.put(material, disposition);
        }
    }

    /**
     * Steps to the next (or previous) rule, writes it back, and returns it.
     */
    public Disposition cycle(Material material, boolean forward) {
        // A step that lands on AUTO removes the entry.
        Disposition next = forward ? ruleFor(material).next()
                : ruleFor(material).previous();
        set(material, next);
        return next;
    }

    /**
     * What to do with a material: the explicit rule, or, when the rule is
     * AUTO, SELL if it has a price and KEEP otherwise.
     */
    public Disposition decide(Material material, boolean hasPrice) {
        Disposition rule = ruleFor(material);
        if (rule != Disposition.AUTO) {
            return rule;
        }
        return hasPrice ? Disposition.SELL : Disposition.KEEP;
    }

    /** Every explicit rule, unmodifiable. */
    public Map<Material, Disposition> all() {
        // A read-only view, so later changes to the rules show through.
        return Collections.unmodifiableMap(rules);
    }

    /** The materials bearing a given explicit rule. */
    public Set<Material> of(Disposition disposition) {
        // of(AUTO) is always empty, because AUTO is never stored.
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (Map.Entry<Material, Disposition> entry : rules.entrySet()) {
            if (entry.getValue() == disposition) {
                out.add(entry.getKey());
            }
        }
        return out;
    }

    public int size() {
        return rules.size();
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /** Removes every explicit rule. */
    public void clear() {
        rules.clear();
    }
}
