// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataAdapterContext).
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
