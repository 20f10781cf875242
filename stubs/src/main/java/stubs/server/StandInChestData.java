// Stand-in server (the host's part): a chest's data: facing and single/left/right.
package stubs.server;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;

public final class StandInChestData extends StandInBlockData implements Chest {
    static final BlockFace[] HORIZONTAL = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private BlockFace facing = BlockFace.NORTH;
    private Type type = Type.SINGLE;

    StandInChestData(Material material) {
        super(material);
    }

    @Override public Type getType() { return type; }
    @Override public void setType(Type type) { this.type = type; }
    @Override public BlockFace getFacing() { return facing; }

    @Override
    public void setFacing(BlockFace facing) {
        if (!getFaces().contains(facing)) throw new IllegalArgumentException("Invalid face, only " + getFaces() + " are allowed for this property!");
        this.facing = facing;
    }

    @Override
    public Set<BlockFace> getFaces() {
        return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    }

    /** Seen from above: NORTH, EAST, SOUTH, WEST in turn. */
    static BlockFace clockwise(BlockFace face) {
        return HORIZONTAL[(Arrays.asList(HORIZONTAL).indexOf(face) + 1) % 4];
    }

    static BlockFace counterClockwise(BlockFace face) {
        return HORIZONTAL[(Arrays.asList(HORIZONTAL).indexOf(face) + 3) % 4];
    }

    /** Where the other half of a double chest is (LEFT: clockwise of the facing, RIGHT: counter-clockwise). */
    BlockFace partnerFace() {
        return type == Type.LEFT ? clockwise(facing) : counterClockwise(facing);
    }

    /**
     * The data of a chest a player places at the position, as the game chooses it: facing the
     * player; paired with a single chest of the same kind beside it that faces the same way, or,
     * when sneaking against the side of a chest, paired with that one.
     */
    static StandInChestData forPlacement(StandInWorld world, int x, int y, int z, Material material,
                                         BlockFace playerFacing, BlockFace clickedFace, boolean sneaking) {
        StandInChestData data = new StandInChestData(material);
        data.facing = playerFacing.getOppositeFace();
        if (sneaking && clickedFace.getModY() == 0 && clickedFace != BlockFace.SELF) {
            BlockFace partner = single(world, x, y, z, clickedFace.getOppositeFace(), material);
            // Only a partner facing across the clicked axis pairs.
            if (partner != null && (partner.getModX() != 0) != (clickedFace.getModX() != 0)) {
                data.facing = partner;
                data.type = counterClockwise(partner) == clickedFace.getOppositeFace() ? Type.RIGHT : Type.LEFT;
            }
        }
        if (data.type == Type.SINGLE && !sneaking) {
            if (data.facing == single(world, x, y, z, clockwise(data.facing), material)) data.type = Type.LEFT;
            else if (data.facing == single(world, x, y, z, counterClockwise(data.facing), material)) data.type = Type.RIGHT;
        }
        return data;
    }

    /** The facing of a single chest of that kind on that side, or null. */
    private static BlockFace single(StandInWorld world, int x, int y, int z, BlockFace side, Material material) {
        return world.dataAt(x + side.getModX(), y, z + side.getModZ()) instanceof StandInChestData other
                && other.getMaterial() == material && other.type == Type.SINGLE ? other.facing : null;
    }

    @Override
    protected String states() {
        return "[facing=" + facing.name().toLowerCase(Locale.ROOT) + ",type=" + type.name().toLowerCase(Locale.ROOT) + "]";
    }

    @Override
    protected void state(String name, String value) {
        if (name.equals("facing")) setFacing(BlockFace.valueOf(value));
        else if (name.equals("type")) type = Type.valueOf(value);
        else super.state(name, value);
    }

    @Override
    public StandInChestData clone() {
        return (StandInChestData) super.clone();
    }
}
