/*
 * Handles the /key command for key balances: onCommand sends each subcommand to a handler that
 * reads or changes counts through core.keyRepository() and core.crates(), while onTabComplete
 * suggests subcommands, player names and crate ids. Player names go through resolve(), which
 * prefers an online player and then asks core.playerRepository(), so virtual grants, take and set
 * can reach offline players. givephysical instead needs the player online. Amounts come from
 * parseInt, which never returns a negative number. Everything except viewing one's own balance
 * needs the admin permission.
 */
package com.cydanex.crazychest.command;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.gui.KeysMenu;
import com.cydanex.crazychest.task.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** 🔑 /key... - Sanal ve fiziksel key yönetimi. */
public final class KeyCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared access to the language, crate, key and player stores.
     */
    private final CrazyChestCore core;

    public KeyCommand(CrazyChestCore core) {
        this.core = core;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // A bare /key opens the keys menu for players; the console falls through to balance with
        // no target, which then replies player-only.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                KeysMenu.open(core, player);
            } else {
                balance(sender, null);
            }
            return true;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
            // "list" is an alias of "balance"; an optional second argument names another player.
            case "balance", "list" -> balance(sender, args.length >= 2 ? args[1] : null);
            // give and givephysical share one handler; the flag chooses item delivery over a
            // virtual balance.
            case "give" -> give(sender, args, false);
            case "givephysical" -> give(sender, args, true);
            case "giveall" -> giveAll(sender, args);
            case "take" -> take(sender, args);
            case "set" -> set(sender, args);
            default -> core.lang().sendList(sender, "help.key");
        }
        return true;
    }

    private void balance(CommandSender sender, String targetName) {
        UUID target;
        String name;
        // Viewing another player's balance needs admin; name keeps the text as typed for the
        // messages.
        if (targetName != null) {
            if (!sender.hasPermission("shadowcrazychest.admin")) {
                core.lang().send(sender, "general.no-permission");
                return;
            }
            target = resolve(targetName);
            name = targetName;
            if (target == null) {
                core.lang().send(sender, "general.player-not-found", "%player%", targetName);
                return;
            }
        } else if (sender instanceof Player player) {
            target = player.getUniqueId();
            name = player.getName();
        } else {
            core.lang().send(sender, "general.player-only");
            return;
        }
        // Maps each crate id to the target's amount; an empty map gives the key.none reply.
        Map<String, Integer> keys = core.keyRepository().allOf(target);
        if (keys.isEmpty()) {
            core.lang().send(sender, "key.none", "%player%", name);
            return;
        }
        core.lang().sendRaw(sender, "key.header", "%player%", name);
        keys.forEach((crateId, amount) -> {
            // Ids of crates that are no longer loaded still print, with the raw id standing in as
            // the display name.
            String display = core.crates().getCrate(crateId).map(Crate::getDisplayName).orElse(crateId);
            core.lang().sendRaw(sender, "key.entry", "%crate%", display, "%id%", crateId, "%amount%", String.valueOf(amount));
        });
    }

    private void give(CommandSender sender, String[] args, boolean physical) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        // The usage text inserts the typed subcommand, so give and givephysical share one usage
        // key.
        if (args.length < 3) {
            core.lang().send(sender, "general.usage", "%usage%",
                    core.lang().get(sender, "usage.key-give", "%sub%", args[0].toLowerCase(java.util.Locale.ROOT)));
            return;
        }
        java.util.Optional<Crate> crateOpt = core.crates().getCrate(args[2]);
        if (crateOpt.isEmpty()) {
            core.lang().send(sender, "crate.not-found", "%crate%", args[2]);
            return;
        }
        Crate crate = crateOpt.get();
        // The amount defaults to 1 when it is missing or unparseable; "-3" becomes 0.
        int amount = parseInt(args, 3, 1);
        if (physical) {
            // Physical keys need an online player matched by exact name; the offline lookup in
            // resolve() is not used here.
            Player online = Bukkit.getPlayerExact(args[1]);
            if (online == null) {
                core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
                return;
            }
            // runFor gets two tasks: the first hands over physical key items, and the second
            // credits the same amount as virtual keys instead.
            Scheduler.get().runFor(online,
                    () -> core.crates().givePhysicalKeys(online, crate, amount),
                    () -> core.crates().giveVirtualKeys(online.getUniqueId(), crate.getId(), amount));
            announce(sender, online.getName(), crate, amount, true);
            // When deliveringQuietly returns true, the player gets no received message.
            if (!core.crates().deliveringQuietly(online.getUniqueId())) {
                core.lang().send(online, "key.received", "%amount%", String.valueOf(amount), "%crate%", crate.getDisplayName());
            }
            return;
        }
        // Virtual keys can go to offline players who are known to the player repository.
        UUID target = resolve(args[1]);
        if (target == null) {
            core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
            return;
        }
        core.crates().giveVirtualKeys(target, crate.getId(), amount);
        announce(sender, args[1], crate, amount, false);
        // Only online players are told; Bukkit.getPlayer returns null for a UUID that is not
        // online.
        Player online = Bukkit.getPlayer(target);
        if (online != null && !core.crates().deliveringQuietly(online.getUniqueId())) {
            core.lang().send(online, "key.received", "%amount%", String.valueOf(amount), "%crate%", crate.getDisplayName());
        }
    }

    private void giveAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.key-giveall"));
            return;
        }
        java.util.Optional<Crate> crateOpt = core.crates().getCrate(args[1]);
        if (crateOpt.isEmpty()) {
            core.lang().send(sender, "crate.not-found", "%crate%", args[1]);
            return;
        }
        Crate crate = crateOpt.get();
        int amount = parseInt(args, 2, 1);
        int given = 0;
        // Each online player gets virtual keys and a message, without the quiet-delivery check
        // that give uses; given counts them for the summary.
        for (Player online : Bukkit.getOnlinePlayers()) {
            core.crates().giveVirtualKeys(online.getUniqueId(), crate.getId(), amount);
            core.lang().send(online, "key.received", "%amount%", String.valueOf(amount), "%crate%", crate.getDisplayName());
            given++;
        }
        core.lang().send(sender, "key.giveall", "%amount%", String.valueOf(amount),
                "%crate%", crate.getDisplayName(), "%players%", String.valueOf(given));
        core.lang().send(sender, "key.where-virtual");
    }

    private void take(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 3) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.key-take"));
            return;
        }
        // The player is resolved before the amount and the crate are checked.
        UUID target = resolve(args[1]);
        if (target == null) {
            core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
            return;
        }
        int amount = parseInt(args, 3, 1);
        // An unknown crate id is still accepted when the target holds keys under it; for example,
        // holding 2 keys of a crate that is no longer loaded passes this check.
        if (core.crates().getCrate(args[2]).isEmpty() && core.keyRepository().amount(target, args[2]) <= 0) {
            core.lang().send(sender, "crate.not-found", "%crate%", args[2]);
            return;
        }
        // A false result from take is reported as the player not having enough keys.
        if (!core.keyRepository().take(target, args[2], amount)) {
            core.lang().send(sender, "key.not-enough", "%player%", args[1]);
            return;
        }
        // The message uses the crate id as typed, not a display name.
        core.lang().send(sender, "key.taken", "%amount%", String.valueOf(amount), "%crate%", args[2], "%player%", args[1]);
    }

    private void set(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 4) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.key-set"));
            return;
        }
        UUID target = resolve(args[1]);
        if (target == null) {
            core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
            return;
        }
        // After the length check an amount is always present, so the fallback 0 applies only to
        // unparseable text; for example "abc" sets the balance to 0.
        int amount = parseInt(args, 3, 0);
        // Setting 0 skips the crate check, so balances under unknown ids can be cleared.
        if (amount > 0 && core.crates().getCrate(args[2]).isEmpty()) {
            core.lang().send(sender, "crate.not-found", "%crate%", args[2]);
            return;
        }
        core.keyRepository().set(target, args[2], amount);
        core.lang().send(sender, "key.set", "%amount%", String.valueOf(amount), "%crate%", args[2], "%player%", args[1]);
        core.lang().send(sender, "key.where-virtual");
    }

    /**
     * Tells the sender about the grant and where the keys went, picking the physical or virtual
     * message keys.
     */
    private void announce(CommandSender sender, String player, Crate crate, int amount, boolean physical) {
        core.lang().send(sender, physical ? "key.given-physical" : "key.given",
                "%amount%", String.valueOf(amount), "%crate%", crate.getDisplayName(), "%player%", player);
        core.lang().send(sender, physical ? "key.where-physical" : "key.where-virtual");
    }

    /**
     * Tries the exact online name first, then the player repository; the result is null when
     * neither knows the name.
     */
    private UUID resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        return core.playerRepository().uuidOf(name);
    }

    /**
     * Clamps the result to zero or more: missing or bad input gives max(0, fallback), "-5" gives 0
     * and "7" gives 7.
     */
    private int parseInt(String[] args, int index, int fallback) {
        if (args.length <= index) {
            return Math.max(0, fallback);
        }
        try {
            return Math.max(0, Integer.parseInt(args[index]));
        } catch (NumberFormatException e) {
            return Math.max(0, fallback);
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        List<String> options = new ArrayList<>();
        // At the first argument, everyone is offered balance and admins also get the admin
        // subcommands.
        if (args.length == 1) {
            options.add("balance");
            if (sender.hasPermission("shadowcrazychest.admin")) {
                options.addAll(List.of("give", "givephysical", "giveall", "take", "set"));
            }
        } else if (args.length == 2) {
            // For giveall the second argument is a crate; for every other subcommand it is a name
            // taken from the online players.
            if (args[0].equalsIgnoreCase("giveall")) {
                options.addAll(core.crates().getCrateIds());
            } else {
                Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            }
        } else if (args.length == 3 && !args[0].equalsIgnoreCase("giveall")) {
            options.addAll(core.crates().getCrateIds());
        }
        // Case-insensitive prefix filter on the argument being typed.
        String current = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(java.util.Locale.ROOT).startsWith(current)).toList();
    }
}
