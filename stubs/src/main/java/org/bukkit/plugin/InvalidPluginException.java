// Stand-in for the Paper API (org.bukkit.plugin.InvalidPluginException).
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPluginException(String message) {
        super(message);
    }
}
