/*
 * Handles the /crate command: onCommand sends the first argument, matched case-insensitively, to
 * one private handler per subcommand, and onTabComplete offers the same subcommand names and crate
 * ids. Every handler replies through core.lang() message keys. The editor, setblock, removeblock
 * and reload handlers check the admin permission before anything else. The open, preview, editor
 * and block handlers need a Player sender. The two block commands share target(), which picks the
 * block the player is looking at.
 */
package com.cydanex.crazychest.command;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.gui.CrateEditorMenu;
import com.cydanex.crazychest.gui.CratePreviewMenu;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.NotNull;

/** ✨ /crate... - Crate'lere ilgili oyuncu ve yönetici komutları. */
public final class CrateCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared access to the language, crate and plugin services that every handler uses.
     */
    private final CrazyChestCore core;

    public CrateCommand(CrazyChestCore core) {
        this.core = core;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // With no subcommand the player help is sent, and the admin help is added only for holders
        // of the admin permission.
        if (args.length == 0) {
            core.lang().sendList(sender, "help.crate");
            if (sender.hasPermission("shadowcrazychest.admin")) {
                core.lang().sendList(sender, "help.crate-admin");
            }
            return true;
        }
        // Locale.ROOT makes the lowercasing independent of the server locale, so "OPEN" still
        // matches open under a locale such as Turkish, where "I" would lowercase to a dotless i.
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
            case "open" -> open(sender, args);
            case "preview" -> preview(sender, args);
            case "list" -> list(sender);
            case "editor" -> editor(sender);
            case "setblock" -> setBlock(sender, args);
            case "removeblock" -> removeBlock(sender);
            case "reload" -> reload(sender);
            // Unknown subcommands show only the player help and still return true, so Bukkit never
            // prints the command's usage line.
            default -> core.lang().sendList(sender, "help.crate");
        }
        return true;
    }

    private void open(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            core.lang().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.crate-open"));
            return;
        }
        // A name that matches no crate is echoed back exactly as typed.
        core.crates().getCrate(args[1]).ifPresentOrElse(
                crate -> core.plugin().openCrate(player, crate),
                () -> core.lang().send(sender, "crate.not-found", "%crate%", args[1]));
    }

    private void preview(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            core.lang().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.crate-preview"));
            return;
        }
        // The preview always opens on page 0.
        core.crates().getCrate(args[1]).ifPresentOrElse(
                crate -> CratePreviewMenu.open(core, player, crate, 0),
                () -> core.lang().send(sender, "crate.not-found", "%crate%", args[1]));
    }

    private void list(CommandSender sender) {
        if (core.crates().getCrateIds().isEmpty()) {
            core.lang().send(sender, "crate.list-empty");
            return;
        }
        core.lang().sendRaw(sender, "crate.list-header");
        for (Crate crate : core.crates().getCrates().values()) {
            // Console senders have no key balance, so their keys column shows 0.
            int keys = sender instanceof Player player ? core.crates().totalKeys(player, crate.getId()) : 0;
            // The %locked% placeholder is empty for usable crates and holds the localized locked
            // tag otherwise.
            core.lang().sendRaw(sender, "crate.list-entry",
                    "%id%", crate.getId(),
                    "%crate%", crate.getDisplayName(),
                    "%rewards%", String.valueOf(crate.getRewards().size()),
                    "%keys%", String.valueOf(keys),
                    "%locked%", core.crates().isUsable(crate.getId()) ? "" : core.lang().get(sender, "license.locked-tag"));
        }
    }

    private void editor(CommandSender sender) {
        // The permission is checked before the player check, so a console without permission gets
        // no-permission rather than player-only.
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (!(sender instanceof Player player)) {
            core.lang().send(sender, "general.player-only");
            return;
        }
        CrateEditorMenu.open(core, player, 0);
    }

    private void setBlock(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (!(sender instanceof Player player)) {
            core.lang().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            core.lang().send(sender, "general.usage", "%usage%", core.lang().get(sender, "usage.crate-setblock"));
            return;
        }
        // The block is resolved before the crate lookup, so a player looking at nothing gets
        // look-at-block even when the crate name is also wrong.
        Block block = target(player);
        if (block == null) {
            core.lang().send(sender, "crate.look-at-block");
            return;
        }
        core.crates().getCrate(args[1]).ifPresentOrElse(crate -> {
            // Stores the crate's own id, not the name as the sender typed it.
            core.crates().registerBlock(block.getLocation(), crate.getId());
            core.lang().send(sender, "crate.block-registered", "%crate%", crate.getDisplayName());
        }, () -> core.lang().send(sender, "crate.not-found", "%crate%", args[1]));
    }

    private void removeBlock(CommandSender sender) {
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        if (!(sender instanceof Player player)) {
            core.lang().send(sender, "general.player-only");
            return;
        }
        Block block = target(player);
        if (block == null) {
            core.lang().send(sender, "crate.look-at-block");
            return;
        }
        // The boolean from unregisterBlock chooses between the two replies.
        if (core.crates().unregisterBlock(block.getLocation())) {
            core.lang().send(sender, "crate.block-unregistered");
        } else {
            core.lang().send(sender, "crate.block-not-registered");
        }
    }

    private Block target(Player player) {
        // Traces up to 6 blocks along the player's view; a null result means nothing was hit in
        // range.
        RayTraceResult result = player.rayTraceBlocks(6.0);
        return result == null ? null : result.getHitBlock();
    }

    private void reload(CommandSender sender) {
        // Reload has no player check, so it also works from the console.
        if (!sender.hasPermission("shadowcrazychest.admin")) {
            core.lang().send(sender, "general.no-permission");
            return;
        }
        core.crates().reload();
        core.lang().send(sender, "general.reloaded");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        List<String> options = new ArrayList<>();
        // One argument means the subcommand is being typed; the admin-only names are offered only
        // to admins.
        if (args.length == 1) {
            options.addAll(List.of("open", "preview", "list"));
            if (sender.hasPermission("shadowcrazychest.admin")) {
                options.addAll(List.of("editor", "setblock", "removeblock", "reload"));
            }
        } else if (args.length == 2
                && List.of("open", "preview", "setblock").contains(args[0].toLowerCase(java.util.Locale.ROOT))) {
            // Crate ids are suggested only for the second argument of the three subcommands that
            // take a crate.
            options.addAll(core.crates().getCrateIds());
        }
        // Case-insensitive prefix match on the argument being typed; for example "Op" keeps only
        // "open".
        String current = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(java.util.Locale.ROOT).startsWith(current)).toList();
    }
}
