// Stand-in server (the host's part): the same server in-process, for tests; the calling thread is its main thread.
package stubs.server;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Starts a server on a folder with the plugin(s) whose plugin.yml is on the caller's classpath
 * (a tree's target/classes) and the bundled stand-in plugins, and drives it line by line:
 * <pre>
 *   InProcessServer server = InProcessServer.start(folder);
 *   server.run("join Steve");
 *   String printed = server.run("as Steve scc help");
 *   server.tick(20); server.awaitAsync();
 *   server = server.restart();   // same folder
 *   server.stop();
 * </pre>
 */
public final class InProcessServer {
    private final File folder;
    private final StandInServer server;
    private final Console console;

    private InProcessServer(File folder, PrintStream out) throws Exception {
        this.folder = folder;
        // A new server starts with no listeners, even when an earlier test left its server running.
        HandlerList.unregisterAll();
        this.server = new StandInServer(folder, out);
        List<StandInPluginManager.Candidate> found = new ArrayList<>(server.getPluginManager().bundled());
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(parent.getResources("plugin.yml"))) {
            String text = url.toString();
            URL root = new URL(text.substring(0, text.length() - "plugin.yml".length()));
            // The plugin's classes come from the caller's loader (tests share them), its resources from its root.
            ClassLoader loader = StandInPluginManager.loader(root, parent);
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                found.add(new StandInPluginManager.Candidate(new PluginDescriptionFile(reader), rootFile(root), loader));
            }
        }
        server.getPluginManager().load(found);
        server.getPluginManager().enablePlugins();
        this.console = new Console(server);
    }

    private static File rootFile(URL root) throws Exception {
        String text = root.toString();
        if (text.startsWith("jar:")) return new File(new URL(text.substring(4, text.indexOf("!/"))).toURI());
        return new File(root.toURI());
    }

    /** A server on the folder (created if missing) with its plugins enabled; lines also go to System.out. */
    public static InProcessServer start(File folder) throws Exception {
        return new InProcessServer(folder, System.out);
    }

    /** Runs one console line on the calling thread; what was printed meanwhile, one line a line. */
    public String run(String line) {
        List<String> transcript = server.transcript();
        int from = transcript.size();
        console.run(line);
        synchronized (transcript) {
            return String.join("\n", transcript.subList(from, transcript.size()));
        }
    }

    /** Advances the given number of ticks by hand. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Waits until the async work due so far has run (see {@link StandInServer#awaitAsync()}). */
    public void awaitAsync() {
        server.awaitAsync();
    }

    /** Disables the plugins and stops the server (once). */
    public void stop() {
        server.stop();
    }

    /** Stops this server and starts a new one on the same folder. */
    public InProcessServer restart() throws Exception {
        stop();
        return start(folder);
    }

    /** The server itself: players, world, plugins, the whole transcript. */
    public StandInServer server() {
        return server;
    }
}
