package com.cydanex.crazychest.chest;

import org.bukkit.Material;

/**
 * One page of an Ender Counter: a tracked material, an auto-sell flag and a stored amount.
 */
public final class CounterPage {

    private final int index;
    private Material material;
    private boolean autoSell;
    /** Accumulated amount for this page; never negative. */
    private double stored;

    /**
     * A new page has no material, auto-sell off and nothing stored, so it reports unconfigured
     * until setMaterial is called.
     */
    public CounterPage(int index) {
        this.index = index;
    }

    /** Position of this counter page. */
    public int getIndex() {
        return index;
    }

    public Material getMaterial() {
        return material;
    }

    /** Sets what this counter tracks, resetting the stored amount. */
    public void setMaterial(Material material) {
        this.material = material;
        this.stored = 0.0D;
    }

    public boolean isAutoSell() {
        return autoSell;
    }

    public void setAutoSell(boolean autoSell) {
        this.autoSell = autoSell;
    }

    public double getStored() {
        return stored;
    }

    public void setStored(double stored) {
        // Any negative value is stored as zero, which keeps the never-negative rule on stored.
        this.stored = Math.max(0.0D, stored);
    }

    /** Adds to the stored amount, clamping the result at zero. */
    public void addStored(double amount) {
        this.stored = Math.max(0.0D, this.stored + amount);
    }

    /** True once a material has been chosen. */
    public boolean isConfigured() {
        return material != null;
    }

    /** The stored amount rounded down to whole items (never negative). */
    public int getStoredWhole() {
        // Flooring drops the fraction, so 12.7 gives 12. Because stored is never negative,
        // flooring and truncating agree.
        return (int) Math.floor(stored);
    }
}
