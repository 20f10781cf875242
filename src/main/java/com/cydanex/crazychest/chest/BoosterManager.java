/*
 * Keeps one server-wide booster as a multiplier with an absolute wall-clock expiry.
 * setGlobalBooster starts it, clearGlobalBooster resets it to neutral, and readers get 1.0 once
 * the expiry passes or when licensing reports boosters as unavailable.
 */
package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.license.Licensing;

/**
 * Manages the server-wide booster.
 */
public final class BoosterManager {

    private double globalMultiplier = 1.0;
    private long globalExpiryMillis = 0L;

    public void setGlobalBooster(double multiplier, long durationMillis) {
        this.globalMultiplier = multiplier;
        // The expiry is stored as epoch millis. For example, a 60000 ms duration at now=1000 gives
        // 61000. A zero or negative duration stores the multiplier but leaves the booster inactive
        // at once.
        this.globalExpiryMillis = System.currentTimeMillis() + durationMillis;
    }

    public void clearGlobalBooster() {
        this.globalMultiplier = 1.0;
        this.globalExpiryMillis = 0L;
    }

    public boolean hasActiveGlobalBooster() {
        // The comparison is strict, so the booster is already inactive at the exact expiry
        // instant. After clearing, an expiry of 0 is always in the past.
        return System.currentTimeMillis() < globalExpiryMillis;
    }

    public double getGlobalMultiplier() {
        // The licence check comes first, so 1.0 is returned even while a booster is running.
        if (!Licensing.limits().boosters()) return 1.0;
        return hasActiveGlobalBooster() ? globalMultiplier : 1.0;
    }

    /**
     * Returns the stored value even when it is expired or unlicensed, unlike getGlobalMultiplier.
     */
    public double getConfiguredMultiplier() {
        return globalMultiplier;
    }

    public long getRemainingSeconds() {
        // Integer division truncates, so 2999 ms remaining reports 2 seconds.
        return hasActiveGlobalBooster() ? (globalExpiryMillis - System.currentTimeMillis()) / 1000 : 0L;
    }
}
