// Stand-in for the Paper API (org.bukkit.command.CommandSender).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
}
