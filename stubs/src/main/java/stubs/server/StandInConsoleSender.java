// Stand-in server (the host's part): the console as a command sender; its messages print without colour codes.
package stubs.server;

import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    /** Printed line by line with the colour codes removed, as a console without colours shows them. */
    @Override
    public void sendMessage(String message) {
        for (String line : StandInText.strip(message).split("\n", -1)) server.print(line);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInText.legacy(message));
    }

    @Override
    public void sendMessage(ComponentLike message) {
        sendMessage(message.asComponent());
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    /** As an operator with no permission of its own: the defaults that hold for operators (true, op). */
    @Override public boolean hasPermission(String name) { return server.getPluginManager().hasPermission(name, Map.of(), true); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
}
