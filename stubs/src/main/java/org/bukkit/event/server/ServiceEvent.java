// Stand-in for the Paper API (org.bukkit.event.server.ServiceEvent).
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public abstract class ServiceEvent extends ServerEvent {
    public ServiceEvent(RegisteredServiceProvider<?> provider) {
    }
}
