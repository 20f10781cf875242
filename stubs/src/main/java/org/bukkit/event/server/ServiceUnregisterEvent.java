// Stand-in for the Paper API (org.bukkit.event.server.ServiceUnregisterEvent).
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceUnregisterEvent extends ServiceEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * The provider is not kept in this stub, while Paper returns it from getProvider.
     */
    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
