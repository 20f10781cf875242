// Stand-in for the Paper API (org.bukkit.block.Lidded).
package org.bukkit.block;

public interface Lidded {
    void open();
    void close();
    boolean isOpen();
}
