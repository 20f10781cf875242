// Stand-in for the Paper API (org.bukkit.TreeType).
package org.bukkit;

public enum TreeType {
    TREE
}
