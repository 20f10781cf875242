// Stand-in server (the host's part): a chunk of the flat world, loaded or not.
package stubs.server;

import org.bukkit.Chunk;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public StandInWorld getWorld() { return world; }

    @Override
    public String toString() {
        return "Chunk{" + x + ", " + z + "}";
    }
}
