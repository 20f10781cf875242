// Stand-in server (the host's part): console verbs of the integrations area (economy, placeholders, dialogs, effects).
package stubs.server;

import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;

import stubs.vault.VaultPlugin;

public final class ConsoleIntegrations {
    private ConsoleIntegrations() {
    }

    static void register(Console console) {
        StandInServer server = console.server();
        console.register("money", "money <player> [set <amount>]", args -> {
            StandInPlayer player = console.player(args[0]);
            RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
            if (registration == null) {
                console.say("! no economy is registered (is Vault enabled?)");
                return;
            }
            Economy economy = registration.getProvider();
            if (args.length > 1) {
                if (args.length != 3 || !args[1].equalsIgnoreCase("set")) throw new IllegalArgumentException();
                if (!(economy instanceof VaultPlugin.Bank bank)) {
                    console.say("! the economy is not the stand-in's own: its balances cannot be set");
                    return;
                }
                bank.setBalance(player, amount(args[2]));
            }
            console.say(player.getName() + ": " + economy.format(economy.getBalance(player)));
        });
        console.register("papi", "papi <player> <text>", args -> {
            StandInPlayer player = console.player(args[0]);
            if (args.length < 2) throw new IllegalArgumentException();
            if (!server.getPluginManager().isPluginEnabled("PlaceholderAPI")) console.say("! PlaceholderAPI is not enabled");
            console.say(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
        });
        console.register("dialog", "dialog <player> <button>|esc [field=value ...]", args -> {
            StandInPlayer player = console.player(args[0]);
            if (args.length == 2 && args[1].equalsIgnoreCase("esc")) {
                if (!StandInDialogs.escape(player)) console.say("! " + player.getName() + " has no dialog that Escape closes");
                return;
            }
            int button = Console.integer(args[1]);
            // field=value pairs; a word without '=' continues the value before it (values with spaces).
            Map<String, String> values = new LinkedHashMap<>();
            String field = null;
            for (int i = 2; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq > 0) {
                    field = args[i].substring(0, eq);
                    values.put(field, args[i].substring(eq + 1));
                } else if (field != null) {
                    values.put(field, values.get(field) + " " + args[i]);
                } else {
                    throw new IllegalArgumentException("not field=value: " + args[i]);
                }
            }
            if (player.dialog() == null) {
                console.say("! " + player.getName() + " has no dialog open");
                return;
            }
            List<String> fields = new ArrayList<>();
            for (DialogInput input : player.dialog().entry().base().inputs()) fields.add(input.key());
            if (!fields.containsAll(values.keySet())) {
                console.say("! the dialog's fields are " + fields);
            } else if (!StandInDialogs.answer(player, button, values)) {
                console.say("! button " + button + " does not answer (no such button, used or expired)");
            }
        });
        console.register("effects", "effects on|off", args -> {
            if (args.length != 1 || !args[0].matches("(?i)on|off")) throw new IllegalArgumentException();
            server.setPrintEffects(args[0].equalsIgnoreCase("on"));
            console.say("Effects are " + (args[0].equalsIgnoreCase("on") ? "printed" : "dropped"));
        });
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an amount: " + text);
        }
    }
}
