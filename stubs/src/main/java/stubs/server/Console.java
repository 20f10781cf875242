// Stand-in server (the host's part): the console: one line at a time, its first word a verb that an
// area class registered, anything else a command run as the console.
package stubs.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Console {

    /** What a verb does with the words after it. */
    @FunctionalInterface
    public interface Verb {
        void run(String[] args) throws Exception;
    }

    private record Registered(String usage, Verb verb) {
    }

    private final StandInServer server;
    private final Map<String, Registered> verbs = new LinkedHashMap<>();
    private boolean stopped;
    /** The line being run, as typed (a trailing space kept: it matters to tab completion). */
    private String current = "";

    public Console(StandInServer server) {
        this.server = server;
        ConsoleCore.register(this);
        ConsoleWorld.register(this);
        ConsoleInventory.register(this);
        ConsoleIntegrations.register(this);
    }

    public StandInServer server() {
        return server;
    }

    /** Registers a verb; usage is printed when it is called wrongly, e.g. "give <player> <material> [amount]". */
    public void register(String name, String usage, Verb verb) {
        verbs.put(name.toLowerCase(Locale.ROOT), new Registered(usage, verb));
    }

    /** Whether `stop` has run. */
    public boolean isStopped() {
        return stopped;
    }

    void markStopped() {
        stopped = true;
    }

    /** Prints a line of the console's own answer. */
    public void say(String line) {
        server.print(line);
    }

    /**
     * Runs one console line on the main thread. A verb's bad arguments print its usage; a verb's
     * other failures print as "! message". A line that is no verb runs as a console command.
     */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        current = line.stripLeading();
        String[] words = trimmed.split("\\s+");
        Registered registered = verbs.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            server.dispatchCommand(server.getConsoleSender(), trimmed);
            return;
        }
        try {
            registered.verb().run(Arrays.copyOfRange(words, 1, words.length));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            say("! " + (e.getMessage() == null ? "" : e.getMessage() + " - ") + "usage: " + registered.usage());
        } catch (Exception e) {
            say("! " + e);
        }
    }

    // ---- helpers the verbs share ----

    /** The running line after its first n words (the verb counts), spacing kept as typed. */
    public String rest(int words) {
        String text = current;
        for (int i = 0; i < words; i++) {
            int space = text.indexOf(' ');
            if (space < 0) throw new IllegalArgumentException("missing words");
            text = text.substring(space).stripLeading();
        }
        return text;
    }

    /** The online player of that name, or an IllegalArgumentException naming it. */
    public StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    public static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number: " + text);
        }
    }
}
