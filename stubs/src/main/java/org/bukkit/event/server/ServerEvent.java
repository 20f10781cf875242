// Stand-in for the Paper API (org.bukkit.event.server.ServerEvent).
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
