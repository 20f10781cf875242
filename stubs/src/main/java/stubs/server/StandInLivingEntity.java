// Stand-in server (the host's part): a living entity; a mob of the given type (e.g. ZOMBIE) for the `kill` verb.
package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final String type;
    private Player killer;

    public StandInLivingEntity(StandInServer server, String type, Location location) {
        this(server, type, UUID.randomUUID(), location);
    }

    protected StandInLivingEntity(StandInServer server, String type, UUID id, Location location) {
        super(server, id, location);
        this.type = type;
    }

    @Override public Player getKiller() { return killer; }
    @Override public void setKiller(Player killer) { this.killer = killer; }
    @Override public String getName() { return type; }
}
