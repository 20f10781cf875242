/*
 * Holds the active LicenseService in a static field, which the package sets through bind. It
 * answers premium, limit and feature questions with free-tier defaults until a service is bound.
 */
package com.cydanex.crazychest.license;

public final class Licensing {

    private static volatile LicenseService service;

    private Licensing() {
    }

    static void bind(LicenseService bound) {
        service = bound;
    }

    public static LicenseService service() {
        return service;
    }

    /**
     * Each method copies the volatile field to a local once, so a concurrent bind cannot null the
     * service between the check and the call.
     */
    public static boolean premium() {
        LicenseService current = service;
        return current != null && current.isPremium();
    }

    public static Limits limits() {
        LicenseService current = service;
        return current == null ? Limits.FREE : current.limits();
    }

    public static boolean feature(String name, boolean allowed) {
        LicenseService current = service;
        return current == null ? allowed : current.feature(name, allowed);
    }
}
