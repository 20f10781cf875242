package com.cydanex.crazychest;

/**
 * Every permission node of the plugin.
 */
public final class Permissions {

    // Placing, opening and selling.
    public static final String USE = "shadowcrazychest.use";

    // Opening crates.
    public static final String CRATE_USE = "shadowcrazychest.crate.use";

    // Physical keys (items).
    public static final String KEY_USE = "shadowcrazychest.key.use";

    // Administration.
    public static final String ADMIN = "shadowcrazychest.admin";

    // Managing the license without the rest of the administration.
    public static final String ADMIN_LICENSE = "shadowcrazychest.admin.license";

    // Bypassing the placement limits.
    public static final String LIMIT_BYPASS = "shadowcrazychest.limit.bypass";

    // Bypassing protection check on placement.
    public static final String BYPASS_PROTECTION = "shadowcrazychest.bypass.protection";

    // Prefix for the per-type placement limit: <prefix><type>.
    public static final String LIMIT_PREFIX = "shadowcrazychest.limit.";

    // Prefix for a global player cap on placed instances: <prefix><n> (highest wins).
    public static final String LIMIT_TOTAL_PREFIX = "shadowcrazychest.limit.total.";

    // Prefix for the chest-type access node: <prefix><type>.
    public static final String TYPE_PREFIX = "shadowcrazychest.type.";

    // Sale bonus multipliers (highest wins).
    public static final String MULTIPLIER_VIP = "shadowcrazychest.multiplier.vip";
    /**
     * The underscore is part of the node. A permissions plugin has to grant exactly this string.
     */
    public static final String MULTIPLIER_VIP_PLUS = "shadowcrazychest.multiplier.vip_plus";
    public static final String MULTIPLIER_MVP = "shadowcrazychest.multiplier.mvp";

    /**
     * Constants only; never instantiated.
     */
    private Permissions() {}
}
