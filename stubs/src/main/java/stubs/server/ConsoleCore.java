// Stand-in server (the host's part): console verbs of the core area (players, permissions, commands, chat, time, stop).
package stubs.server;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class ConsoleCore {
    private ConsoleCore() {
    }

    static void register(Console console) {
        StandInServer server = console.server();
        console.register("join", "join <player> [locale]", args -> server.join(args[0], args.length > 1 ? args[1] : null));
        console.register("quit", "quit <player>", args -> server.quit(console.player(args[0])));
        console.register("op", "op <player>", args -> {
            console.player(args[0]).setOp(true);
            console.say("Made " + args[0] + " a server operator");
        });
        console.register("deop", "deop <player>", args -> {
            console.player(args[0]).setOp(false);
            console.say("Made " + args[0] + " no longer a server operator");
        });
        console.register("perm", "perm <player> <node> [true|false]", args -> {
            StandInPlayer player = console.player(args[0]);
            String value = args.length > 2 ? args[2] : "true";
            if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("not true or false: " + value);
            player.setPermission(args[1], Boolean.valueOf(value));
            console.say(player.getName() + ": " + args[1] + " = " + value);
        });
        console.register("as", "as <player> <command line>", args -> {
            StandInPlayer player = console.player(args[0]);
            player.performCommand(console.rest(2));
        });
        console.register("chat", "chat <player> <text>", args -> chat(console.player(args[0]), console.rest(2)));
        console.register("tab", "tab <player|console> <partial command line>", args -> {
            CommandSender sender = args[0].equalsIgnoreCase("console") ? server.getConsoleSender() : console.player(args[0]);
            List<String> options = server.commandMap().tabComplete(sender, console.rest(2));
            console.say("tab: " + (options.isEmpty() ? "(none)" : String.join(", ", options)));
        });
        console.register("wait", "wait <ticks>", args -> {
            for (int i = Console.integer(args[0]); i > 0; i--) server.tick();
        });
        console.register("stop", "stop", args -> {
            server.stop();
            console.markStopped();
        });
    }

    /**
     * A line typed in chat: a command (leading "/") runs on the main thread; other text fires the
     * asynchronous chat event on a chat thread, as the game does, and the line is broadcast
     * (printed) unless cancelled. The console waits for that thread.
     */
    private static void chat(StandInPlayer player, String text) throws InterruptedException {
        if (text.startsWith("/")) {
            player.performCommand(text.substring(1));
            return;
        }
        Thread thread = new Thread(() -> player.chat(text), "StandIn chat");
        thread.start();
        thread.join();
    }
}
