/*
 * Describes the numeric caps and feature switches for one tier, with a negative cap meaning
 * unlimited. FREE and FULL are the two preset tiers.
 */
package com.cydanex.crazychest.license;

public record Limits(int maxOnlinePlayers, int maxChestsPerPlayer, int maxChestTypes, int maxCrates, boolean mysql,
                     boolean customItems, boolean externalHolograms, boolean ingameEditor,
                     boolean boosters, boolean autoSell, boolean offlineEarnings, boolean enderChests,
                     boolean crateAnimations, boolean legacyImport, boolean branding) {

    public static final Limits FREE = new Limits(
            20, 3, 2, 2, false,
            false, false, false, false, false, false, false, false, false,
            true
    );

    public static final Limits FULL = new Limits(
            -1, -1, -1, -1, true,
            true, true, true, true, true, true, true, true, true,
            false
    );

    public boolean unlimited() {
        return maxOnlinePlayers < 0 && maxChestsPerPlayer < 0 && maxChestTypes < 0 && maxCrates < 0;
    }

    /**
     * The cap is inclusive. With FREE's 20, exactly 20 players online is allowed and 21 is not.
     */
    public boolean allowsPlayers(int online) {
        return maxOnlinePlayers < 0 || online <= maxOnlinePlayers;
    }

    /**
     * Takes the number already placed, so with FREE's cap of 3, a player with 2 chests may place
     * another and a player with 3 may not.
     */
    public boolean allowsAnotherChest(int placed) {
        return maxChestsPerPlayer < 0 || placed < maxChestsPerPlayer;
    }

    /**
     * Indexes are zero-based, so FREE's cap of 2 allows only indexes 0 and 1.
     */
    public boolean allowsChestType(int index) {
        return maxChestTypes < 0 || index < maxChestTypes;
    }

    public boolean allowsCrate(int index) {
        return maxCrates < 0 || index < maxCrates;
    }
}
