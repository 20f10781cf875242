// Stand-in server (the host's part): a registry of keyed entries, in registration order.
package stubs.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class StandInRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    StandInRegistry(Iterable<? extends T> values) {
        for (T value : values) entries.put(value.getKey(), value);
    }

    @Override
    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Collections.unmodifiableCollection(entries.values()).iterator();
    }
}
