// Stand-in server (the host's part): the entry point, java -jar stand-in-server.jar <folder>.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {
    }

    /**
     * Starts the server on the folder, loads the bundled stand-in plugins and plugins/*.jar in
     * dependency order and enables them, then ticks 20 times a second on this (the main) thread
     * and runs each console line from standard input between ticks, until `stop` or the end of the
     * input (which stops too). Here `wait <ticks>` holds the next lines back for that many ticks of
     * the running loop.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar stand-in-server.jar <folder>");
            System.exit(2);
        }
        // The libraries' own log lines (java.util.logging) print on one line, as the server's do.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args[0]), System.out);
        server.getPluginManager().loadPlugins(server.pluginsFolder());
        server.getPluginManager().enablePlugins();
        Console console = new Console(server);
        server.print("[INFO] Done: console lines are read from standard input; `stop` ends.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the input closed
            }
            lines.add("stop");
        }, "StandIn console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        long holdUntil = 0;
        while (!console.isStopped()) {
            String line;
            while (!console.isStopped() && server.currentTick() >= holdUntil && (line = lines.poll()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2 && words[0].equalsIgnoreCase("wait") && words[1].matches("\\d+")) {
                    holdUntil = server.currentTick() + Long.parseLong(words[1]);
                } else {
                    console.run(line);
                }
            }
            if (console.isStopped()) break;
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        System.exit(0);
    }
}
