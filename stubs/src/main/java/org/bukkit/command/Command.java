// Stand-in for the Paper API (org.bukkit.command.Command).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** The default completion: the online players whose name begins with the last word, sorted. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Every online player is offered, unlike Bukkit, which skips players a Player sender
        // cannot see.
        for (Player player : sender.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** Whether the sender holds this command's permission (no permission set: everyone). */
    public boolean testPermissionSilent(CommandSender target) {
        // The permission is tested as one string, unlike Bukkit, which splits it on semicolons and
        // passes if any part is held.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }
}
