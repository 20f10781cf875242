// Stand-in server (the host's part): a player known from an earlier join (or a nameless unknown one).
package stubs.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final long firstPlayed;
    private volatile boolean op;

    StandInOfflinePlayer(StandInServer server, UUID id, String name, long firstPlayed) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.firstPlayed = firstPlayed;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    long firstPlayed() { return firstPlayed; }

    /** Operator status, kept across sessions in players.yml (the stand-in's ops list). */
    @Override
    public boolean isOp() {
        return op;
    }

    boolean isOpRecorded() { return op; }
    void setOpRecorded(boolean op) { this.op = op; }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
