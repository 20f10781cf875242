// Stand-in for the Paper API (org.bukkit.NamespacedKey).
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements net.kyori.adventure.key.Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        // No length check is made, unlike Bukkit, which throws IllegalArgumentException when
        // "namespace:key" reaches 256 characters.
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft); null when not a valid key. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) throw new IllegalArgumentException("Input string must not be empty or null");
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (key.isEmpty() || !KEY.matcher(key).matches()) return null;
        if (parts.length == 1) return minecraft(key);
        String namespace = parts[0].isEmpty() ? MINECRAFT : parts[0];
        if (!NAMESPACE.matcher(namespace).matches()) return null;
        return new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
