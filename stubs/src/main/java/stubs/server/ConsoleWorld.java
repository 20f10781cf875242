// Stand-in server (the host's part): console verbs of the world area: a player's slot, tp, look,
// place, break, use and hit, and world happenings (setblock, drops, deaths, explosions, fire, fading,
// liquids, pistons, growth, entity changes, hoppers, chunks). Each fires the events the game fires,
// in its order, and does the vanilla result only when they are not cancelled.
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class ConsoleWorld {
    private final Console console;
    private final StandInServer server;
    private final StandInWorld world;

    private ConsoleWorld(Console console) {
        this.console = console;
        this.server = console.server();
        this.world = server.world();
    }

    static void register(Console console) {
        ConsoleWorld w = new ConsoleWorld(console);
        console.register("slot", "slot <player> <0-8>", w::slot);
        console.register("tp", "tp <player> <x> <y> <z>", w::tp);
        console.register("look", "look <player> <x> <y> <z>", w::look);
        console.register("block", "block <x> <y> <z>", w::block);
        console.register("setblock", "setblock <x> <y> <z> <material>", w::setblock);
        console.register("place", "place <player> <x> <y> <z> [up|down|north|south|east|west] [sneak]", w::place);
        console.register("break", "break <player> <x> <y> <z> [sneak]", w::breakBlock);
        console.register("use", "use <player> <x> <y> <z> [sneak]", w::use);
        console.register("hit", "hit <player> <x> <y> <z> [sneak]", w::hit);
        console.register("drop", "drop <x> <y> <z> <material> [amount]", w::drop);
        console.register("kill", "kill <x> <y> <z> <drop material|none> [amount] [by <player>] [mob <TYPE>]", w::kill);
        console.register("explode", "explode <x> <y> <z> [radius] [block]", w::explode);
        console.register("burn", "burn <x> <y> <z>", w::burn);
        console.register("fade", "fade <x> <y> <z>", w::fade);
        console.register("flow", "flow <x> <y> <z> [lava]", w::flow);
        console.register("piston", "piston <x> <y> <z> <up|down|north|south|east|west> [retract]", w::piston);
        console.register("grow", "grow <x> <y> <z>", w::grow);
        console.register("change", "change <x> <y> <z> <material> [entity type]", w::change);
        console.register("hopper", "hopper <from x> <y> <z> <to x> <y> <z> [amount] | hopper <x> <y> <z> (picks up)", w::hopper);
        console.register("chunk", "chunk load|unload <x> <z>", w::chunk);
        console.register("entities", "entities", w::entities);
    }

    // ---- helpers ----

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** The block at args[i..i+2]; null (said) when its chunk is not loaded. */
    private StandInBlock block(String[] args, int i) {
        int x = Console.integer(args[i]);
        int y = Console.integer(args[i + 1]);
        int z = Console.integer(args[i + 2]);
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            console.say("position " + x + " " + y + " " + z + " is not loaded");
            return null;
        }
        return world.getBlockAt(x, y, z);
    }

    private static String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static boolean has(String[] args, int from, String word) {
        for (int i = from; i < args.length; i++) if (args[i].equalsIgnoreCase(word)) return true;
        return false;
    }

    private static BlockFace face(String name) {
        BlockFace face = BlockFace.valueOf(name.toUpperCase(Locale.ROOT));
        if (face == BlockFace.SELF) throw new IllegalArgumentException("not a face: " + name);
        return face;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("no material " + name);
        return material;
    }

    /** What a placed block may take the place of. */
    private static boolean replaceable(Material type) {
        return type.isAir() || type == Material.WATER || type == Material.LAVA;
    }

    /** The horizontal way the player looks (yaw 0 is south, 90 west). */
    private static BlockFace facing(Location at) {
        int quarter = Math.round((((at.getYaw() % 360) + 360) % 360) / 90f) & 3;
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    /** The inventory of a container block, or null. */
    private static Inventory inventoryOf(Block block) {
        return block.getState() instanceof InventoryHolder holder ? holder.getInventory() : null;
    }

    /** Runs the action with the player sneaking when asked to. */
    private static void sneaking(StandInPlayer player, boolean sneak, Runnable action) {
        boolean was = player.isSneaking();
        player.setSneaking(was || sneak);
        try {
            action.run();
        } finally {
            player.setSneaking(was);
        }
    }

    /** The main-hand item for an interaction, or null when the hand is empty. */
    private static ItemStack hand(StandInPlayer player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        return hand.isEmpty() ? null : hand;
    }

    /** The block goes (a container spills); its drops spawn when asked to. */
    private void destroy(Block block, boolean drops) {
        Collection<ItemStack> items = drops ? block.getDrops() : List.of();
        world.spill(block.getX(), block.getY(), block.getZ());
        block.setType(Material.AIR);
        for (ItemStack item : items) world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item);
    }

    // ---- the player ----

    private void slot(String[] args) {
        StandInPlayer player = console.player(args[0]);
        player.getInventory().setHeldItemSlot(Console.integer(args[1]));
        ItemStack hand = hand(player);
        console.say(player.getName() + " holds " + (hand == null ? "nothing" : hand.getType() + " x" + hand.getAmount()));
    }

    /** Moves the player (the look direction stays); the chunk there loads. */
    private void tp(String[] args) {
        StandInPlayer player = console.player(args[0]);
        Location to = player.getLocation();
        to.set(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        world.loadChunk(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        player.teleport(to);
        console.say(player.getName() + " is at " + to.getX() + " " + to.getY() + " " + to.getZ());
    }

    /**
     * Turns the player's eyes to the middle of the block's face they can see best (one turned to
     * them with air before it); says what the ray trace hits.
     */
    private void look(String[] args) {
        StandInPlayer player = console.player(args[0]);
        StandInBlock target = block(args, 1);
        if (target == null) return;
        Location eye = player.getEyeLocation();
        double[] lower = {target.getX(), target.getY(), target.getZ()};
        double[] from = {eye.getX(), eye.getY(), eye.getZ()};
        double[] aim = {lower[0] + 0.5, lower[1] + 0.5, lower[2] + 0.5};
        int axis = -1;
        double farthest = 0;
        for (int i = 0; i < 3; i++) {
            int side = from[i] < lower[i] ? -1 : from[i] > lower[i] + 1 ? 1 : 0;
            if (side == 0 || !target.getRelative(i == 0 ? side : 0, i == 1 ? side : 0, i == 2 ? side : 0).getType().isAir()) continue;
            double outside = side < 0 ? lower[i] - from[i] : from[i] - lower[i] - 1;
            if (outside > farthest) {
                farthest = outside;
                axis = i;
            }
        }
        if (axis >= 0) aim[axis] = from[axis] < lower[axis] ? lower[axis] : lower[axis] + 1;
        Vector direction = new Vector(aim[0] - from[0], aim[1] - from[1], aim[2] - from[2]);
        Location turned = player.getLocation();
        turned.setDirection(direction);
        player.teleport(turned);
        double distance = direction.length();
        RayTraceResult hit = player.rayTraceBlocks(distance + 1);
        String seen = hit == null ? "nothing" : hit.getHitBlock().getType() + " at " + at(hit.getHitBlock());
        console.say(player.getName() + " looks at " + seen
                + (distance > 6 ? String.format(Locale.ROOT, " (%.1f blocks away)", distance) : ""));
    }

    private void block(String[] args) {
        StandInBlock block = block(args, 0);
        if (block == null) return;
        StringBuilder line = new StringBuilder(block.getBlockData().getAsString()).append(" at ").append(at(block));
        Inventory inventory = inventoryOf(block);
        if (inventory != null) {
            int stacks = 0;
            for (ItemStack item : inventory.getContents()) if (item != null) stacks++;
            line.append(", ").append(stacks).append(" stacks inside");
        }
        if (block.getState() instanceof StandInChestState lidded && lidded.isOpen()) line.append(", lid open");
        console.say(line.toString());
    }

    /** As the game's /setblock: no events, no drops; the block's neighbours update. */
    private void setblock(String[] args) {
        Material material = material(args[3]);
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        StandInBlock block = block(args, 0);
        if (block == null) return;
        block.setType(material);
        console.say("block set: " + block.getBlockData().getAsString() + " at " + at(block));
    }

    /**
     * Right-click with the main-hand item against the block's face (default up); when the block is
     * air, the item goes right there. Interaction first (a container opens instead unless sneaking),
     * then the block is set, BlockPlaceEvent, and a cancelled placement is undone; else the
     * neighbours update and one item leaves the hand.
     */
    private void place(String[] args) {
        StandInPlayer player = console.player(args[0]);
        StandInBlock block = block(args, 1);
        if (block == null) return;
        BlockFace chosen = BlockFace.UP;
        for (int i = 4; i < args.length; i++) if (!args[i].equalsIgnoreCase("sneak")) chosen = face(args[i]);
        BlockFace face = replaceable(block.getType()) ? BlockFace.UP : chosen;
        Block against = replaceable(block.getType()) ? block.getRelative(BlockFace.DOWN) : block;
        sneaking(player, has(args, 4, "sneak"), () -> place(player, against, face));
    }

    private void place(StandInPlayer player, Block against, BlockFace face) {
        ItemStack hand = hand(player);
        if (hand == null) {
            console.say(player.getName() + " has nothing in the main hand");
            return;
        }
        PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, against, face,
                EquipmentSlot.HAND);
        call(interact);
        if (interact.useInteractedBlock() != Event.Result.DENY && !player.isSneaking() && inventoryOf(against) != null) {
            open(player, against);
            return;
        }
        if (interact.useItemInHand() == Event.Result.DENY) {
            console.say("interaction cancelled: nothing placed");
            return;
        }
        Material material = hand.getType();
        Block placed = against.getRelative(face);
        if (!material.isBlock()) {
            console.say(material + " is not a block");
            return;
        }
        if (!replaceable(placed.getType())) {
            console.say("cannot place: " + placed.getType() + " at " + at(placed));
            return;
        }
        BlockState replaced = placed.getState();
        placed.setBlockData(material == Material.CHEST || material == Material.TRAPPED_CHEST
                ? StandInChestData.forPlacement(world, placed.getX(), placed.getY(), placed.getZ(), material,
                        facing(player.getLocation()), face, player.isSneaking())
                : StandInBlockData.of(material), false);
        BlockPlaceEvent event = new BlockPlaceEvent(placed, replaced, against, hand, player, true, EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled() || !event.canBuild()) {
            placed.setBlockData(replaced.getBlockData(), false);
            console.say("placement cancelled");
            return;
        }
        world.updateNeighbours(placed.getX(), placed.getY(), placed.getZ());
        hand.setAmount(hand.getAmount() - 1);
        console.say(player.getName() + " placed " + placed.getBlockData().getAsString() + " at " + at(placed));
    }

    /** The player opens a container block: InventoryOpenEvent through openInventory. */
    private void open(StandInPlayer player, Block block) {
        boolean opened = player.openInventory(inventoryOf(block)) != null;
        console.say(opened ? player.getName() + " opened " + block.getType() + " at " + at(block) : "opening cancelled");
    }

    /**
     * Left-click (PlayerInteractEvent; cancelled, the block stays), BlockBreakEvent, then the block
     * goes: a container spills, and with drops allowed BlockDropItemEvent with the item entities;
     * those it keeps spawn (ItemSpawnEvent).
     */
    private void breakBlock(String[] args) {
        StandInPlayer player = console.player(args[0]);
        StandInBlock block = block(args, 1);
        if (block == null) return;
        sneaking(player, has(args, 4, "sneak"), () -> breakBlock(player, block));
    }

    private void breakBlock(StandInPlayer player, StandInBlock block) {
        if (block.getType().isAir() || block.getType() == Material.BEDROCK) {
            console.say("nothing to break at " + at(block));
            return;
        }
        PlayerInteractEvent hit = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, hand(player), block,
                BlockFace.UP, EquipmentSlot.HAND);
        call(hit);
        if (hit.isCancelled()) {
            console.say("left-click cancelled: the block stays");
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            console.say("break cancelled");
            return;
        }
        BlockState state = block.getState();
        Material type = block.getType();
        Collection<ItemStack> drops = event.isDropItems() ? block.getDrops() : List.of();
        world.spill(block.getX(), block.getY(), block.getZ());
        block.setType(Material.AIR);
        int dropped = 0;
        if (event.isDropItems()) {
            List<Item> items = new ArrayList<>();
            for (ItemStack drop : drops) items.add(world.newItem(block.getLocation().add(0.5, 0.5, 0.5), drop));
            BlockDropItemEvent dropEvent = new BlockDropItemEvent(block, state, player, items);
            call(dropEvent);
            if (!dropEvent.isCancelled()) {
                for (Item item : items) if (world.addItem((StandInItem) item)) dropped++;
            }
        }
        console.say(player.getName() + " broke " + type + " at " + at(block) + " (" + dropped + " drops)");
    }

    /**
     * Right-click with the main hand (PlayerInteractEvent); when not denied, a container opens
     * (not while sneaking with an item in hand). When nothing came of it, the off hand's event follows.
     */
    private void use(String[] args) {
        StandInPlayer player = console.player(args[0]);
        StandInBlock block = block(args, 1);
        if (block == null) return;
        sneaking(player, has(args, 4, "sneak"), () -> {
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand(player), block,
                    BlockFace.UP, EquipmentSlot.HAND);
            call(event);
            if (event.isCancelled()) {
                console.say("interaction cancelled: no vanilla use of the block");
                return;
            }
            if (inventoryOf(block) != null && !(player.isSneaking() && hand(player) != null)) {
                open(player, block);
                return;
            }
            ItemStack offHand = player.getInventory().getItem(40);
            call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, offHand, block, BlockFace.UP,
                    EquipmentSlot.OFF_HAND));
        });
    }

    private void hit(String[] args) {
        StandInPlayer player = console.player(args[0]);
        StandInBlock block = block(args, 1);
        if (block == null) return;
        sneaking(player, has(args, 4, "sneak"), () -> {
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, hand(player), block,
                    BlockFace.UP, EquipmentSlot.HAND);
            call(event);
            if (event.isCancelled()) console.say("left-click cancelled");
        });
    }

    // ---- world happenings ----

    private void drop(String[] args) {
        Material material = material(args[3]);
        StandInBlock block = block(args, 0);
        if (block == null) return;
        ItemStack stack = new ItemStack(material, args.length > 4 ? Console.integer(args[4]) : 1);
        Item item = world.dropItem(block.getLocation().add(0.5, 0.5, 0.5), stack);
        console.say(item.isValid() ? "dropped " + material + " x" + stack.getAmount() + " at " + at(block) : "item spawn cancelled");
    }

    /**
     * A mob (ZOMBIE unless named) appears at the block and dies, killed by the player if given:
     * EntityDeathEvent with the drops; not cancelled, the drops left in the list spawn and it goes.
     */
    private void kill(String[] args) {
        StandInBlock block = block(args, 0);
        if (block == null) return;
        List<ItemStack> drops = new ArrayList<>();
        int i = 4;
        int amount = 1;
        if (args.length > i && args[i].matches("\\d+")) amount = Console.integer(args[i++]);
        if (!args[3].equalsIgnoreCase("none")) drops.add(new ItemStack(material(args[3]), amount));
        Player killer = null;
        String type = "ZOMBIE";
        for (; i < args.length; i += 2) {
            if (args[i].equalsIgnoreCase("by")) killer = console.player(args[i + 1]);
            else if (args[i].equalsIgnoreCase("mob")) type = args[i + 1].toUpperCase(Locale.ROOT);
            else throw new IllegalArgumentException("unexpected " + args[i]);
        }
        StandInLivingEntity mob = world.spawnMob(type, block.getLocation().add(0.5, 0, 0.5));
        if (mob == null) {
            console.say(type + " spawn cancelled");
            return;
        }
        mob.setKiller(killer);
        EntityDeathEvent event = new EntityDeathEvent(mob, drops, 5);
        call(event);
        if (event.isCancelled()) {
            console.say("death cancelled: the " + type + " lives");
            return;
        }
        int dropped = 0;
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.isEmpty() && world.dropItemNaturally(mob.getLocation(), drop).isValid()) dropped++;
        }
        mob.remove();
        console.say(type + " died at " + at(block) + " (" + dropped + " drops)");
    }

    /**
     * A creeper's explosion (EntityExplodeEvent), or with "block" one of the block there
     * (BlockExplodeEvent), over the blocks within the radius (default 3) but bedrock and obsidian.
     * Not cancelled, the listed blocks go (containers spill); a yield share of them drops its item
     * (the game's 1/radius, spread evenly rather than by chance).
     */
    private void explode(String[] args) {
        StandInBlock centre = block(args, 0);
        if (centre == null) return;
        double radius = args.length > 3 && !args[3].equalsIgnoreCase("block") ? Double.parseDouble(args[3]) : 3;
        Location at = centre.getLocation().add(0.5, 0.5, 0.5);
        List<Block> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    Block block = centre.getRelative(x, y, z);
                    Material type = block.getType();
                    if (type.isAir() || type == Material.BEDROCK || type == Material.OBSIDIAN || type == Material.WATER
                            || type == Material.LAVA || x * x + y * y + z * z > radius * radius) continue;
                    blocks.add(block);
                }
            }
        }
        float yield;
        if (has(args, 3, "block")) {
            BlockExplodeEvent event = new BlockExplodeEvent(centre, centre.getState(), blocks, (float) (1 / radius));
            call(event);
            if (event.isCancelled()) {
                console.say("explosion cancelled");
                return;
            }
            yield = event.getYield();
        } else {
            EntityExplodeEvent event = new EntityExplodeEvent(new StandInLivingEntity(server, "CREEPER", at), at,
                    blocks, (float) (1 / radius));
            call(event);
            if (event.isCancelled()) {
                console.say("explosion cancelled");
                return;
            }
            yield = event.getYield();
        }
        double share = 0;
        for (Block block : new ArrayList<>(blocks)) {
            share += yield;
            destroy(block, share >= 1);
            if (share >= 1) share -= 1;
        }
        console.say("explosion at " + at(centre) + ": " + blocks.size() + " blocks destroyed");
    }

    /** BlockBurnEvent; not cancelled, the block burns away (a container spills). */
    private void burn(String[] args) {
        StandInBlock block = block(args, 0);
        if (block == null) return;
        BlockBurnEvent event = new BlockBurnEvent(block, null);
        call(event);
        if (event.isCancelled()) {
            console.say("burning cancelled");
            return;
        }
        destroy(block, false);
        console.say("burnt away at " + at(block));
    }

    /** BlockFadeEvent (grass fades to dirt, others to air); not cancelled, the block becomes that. */
    private void fade(String[] args) {
        StandInBlock block = block(args, 0);
        if (block == null) return;
        BlockState faded = block.getState();
        faded.setType(block.getType() == Material.GRASS_BLOCK ? Material.DIRT : Material.AIR);
        BlockFadeEvent event = new BlockFadeEvent(block, faded);
        call(event);
        if (event.isCancelled()) {
            console.say("fading cancelled");
            return;
        }
        faded.update(true);
        console.say("faded to " + block.getType() + " at " + at(block));
    }

    /**
     * Water (or lava) from the block above flows into the block: BlockFromToEvent; not cancelled,
     * the liquid washes the block away (water drops its item; a container spills) and takes its place.
     */
    private void flow(String[] args) {
        StandInBlock block = block(args, 0);
        if (block == null) return;
        Material liquid = has(args, 3, "lava") ? Material.LAVA : Material.WATER;
        BlockFromToEvent event = new BlockFromToEvent(block.getRelative(BlockFace.UP), block);
        call(event);
        if (event.isCancelled()) {
            console.say("flow cancelled");
            return;
        }
        destroy(block, liquid == Material.WATER);
        block.setType(liquid);
        console.say(liquid + " flowed into " + at(block));
    }

    /** What a piston cannot move: blocks with an inventory (as block entities in the game), bedrock, obsidian. */
    private boolean immovable(Block block) {
        Material type = block.getType();
        return inventoryOf(block) != null || type == Material.BEDROCK || type == Material.OBSIDIAN;
    }

    /**
     * The piston at the block pushes the row of up to 12 blocks before it one step along the face
     * (BlockPistonExtendEvent), or, with "retract", a sticky piston pulls back the block two steps
     * away (BlockPistonRetractEvent). A row with an immovable block stops it before any event.
     */
    private void piston(String[] args) {
        StandInBlock piston = block(args, 0);
        if (piston == null) return;
        BlockFace face = face(args[3]);
        boolean retract = has(args, 4, "retract");
        List<Block> blocks = new ArrayList<>();
        if (retract) {
            Block pulled = piston.getRelative(face).getRelative(face);
            if (!replaceable(pulled.getType())) blocks.add(pulled);
        } else {
            Block next = piston.getRelative(face);
            while (!replaceable(next.getType()) && blocks.size() <= 12) {
                blocks.add(next);
                next = next.getRelative(face);
            }
        }
        for (Block block : blocks) {
            if (immovable(block) || blocks.size() > 12) {
                console.say("piston blocked by " + block.getType() + " at " + at(block));
                return;
            }
        }
        BlockFace step = retract ? face.getOppositeFace() : face;
        boolean cancelled;
        if (retract) {
            BlockPistonRetractEvent event = new BlockPistonRetractEvent(piston, blocks, face);
            call(event);
            cancelled = event.isCancelled();
        } else {
            BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, blocks, face);
            call(event);
            cancelled = event.isCancelled();
        }
        if (cancelled) {
            console.say("piston cancelled");
            return;
        }
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block block = blocks.get(i);
            block.getRelative(step).setBlockData(block.getBlockData());
            block.setType(Material.AIR);
        }
        console.say("piston moved " + blocks.size() + " blocks");
    }

    /**
     * An oak tree grows from the block (a sapling there): StructureGrowEvent with the log and leaf
     * states it would set where there is room (air or leaves, as the game grows only there); not
     * cancelled, the states left in the list are set.
     */
    private void grow(String[] args) {
        StandInBlock sapling = block(args, 0);
        if (sapling == null) return;
        List<BlockState> states = new ArrayList<>();
        for (int y = 0; y <= 5; y++) {
            int spread = y < 3 ? 0 : y < 5 ? 2 : 1;
            for (int x = -spread; x <= spread; x++) {
                for (int z = -spread; z <= spread; z++) {
                    Block block = sapling.getRelative(x, y, z);
                    boolean trunk = x == 0 && z == 0 && y < 5;
                    if (!(y == 0 && trunk) && !block.getType().isAir() && block.getType() != Material.OAK_LEAVES) continue;
                    BlockState state = block.getState();
                    state.setType(trunk ? Material.OAK_LOG : Material.OAK_LEAVES);
                    states.add(state);
                }
            }
        }
        StructureGrowEvent event = new StructureGrowEvent(sapling.getLocation(), TreeType.TREE, false, null, states);
        call(event);
        if (event.isCancelled()) {
            console.say("growth cancelled");
            return;
        }
        for (BlockState state : event.getBlocks()) state.update(true);
        console.say("a tree grew at " + at(sapling) + " (" + event.getBlocks().size() + " blocks)");
    }

    /**
     * An entity (ENDERMAN unless named) changes the block to the material (AIR: takes it away):
     * EntityChangeBlockEvent; not cancelled, the block becomes that (a container spills).
     */
    private void change(String[] args) {
        Material material = material(args[3]);
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        StandInBlock block = block(args, 0);
        if (block == null) return;
        String type = args.length > 4 ? args[4].toUpperCase(Locale.ROOT) : "ENDERMAN";
        Entity entity = new StandInLivingEntity(server, type, block.getLocation().add(0.5, 1, 0.5));
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(entity, block, StandInBlockData.of(material));
        call(event);
        if (event.isCancelled()) {
            console.say("change cancelled");
            return;
        }
        world.spill(block.getX(), block.getY(), block.getZ());
        block.setBlockData(event.getBlockData());
        console.say(type + " changed " + at(block) + " to " + material);
    }

    /**
     * A vanilla hopper moves the first stack (or that many of it) from one container to the other:
     * InventoryMoveItemEvent; not cancelled, the event's item goes in, and what does not fit stays.
     * With one position, the hopper there picks up the items lying on it (InventoryPickupItemEvent each).
     */
    private void hopper(String[] args) {
        if (args.length == 3) {
            pickUp(args);
            return;
        }
        StandInBlock fromBlock = block(args, 0);
        StandInBlock toBlock = block(args, 3);
        if (fromBlock == null || toBlock == null) return;
        Inventory from = inventoryOf(fromBlock);
        Inventory to = inventoryOf(toBlock);
        if (from == null || to == null) {
            console.say("no container at " + at(from == null ? fromBlock : toBlock));
            return;
        }
        int slot = 0;
        while (slot < from.getSize() && from.getItem(slot) == null) slot++;
        if (slot == from.getSize()) {
            console.say("nothing to move");
            return;
        }
        ItemStack stack = from.getItem(slot);
        ItemStack moving = stack.clone();
        moving.setAmount(Math.min(stack.getAmount(), args.length > 6 ? Console.integer(args[6]) : stack.getAmount()));
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(from, moving, to, true);
        call(event);
        if (event.isCancelled()) {
            console.say("move cancelled");
            return;
        }
        ItemStack moved = event.getItem();
        stack.setAmount(stack.getAmount() - moving.getAmount());
        int back = 0;
        for (ItemStack left : to.addItem(moved).values()) {
            back += left.getAmount();
            from.addItem(left);
        }
        console.say("moved " + moved.getType() + " x" + (moved.getAmount() - back) + " from " + at(fromBlock) + " to " + at(toBlock));
    }

    private void pickUp(String[] args) {
        StandInBlock hopper = block(args, 0);
        if (hopper == null) return;
        Inventory inventory = inventoryOf(hopper);
        if (hopper.getType() != Material.HOPPER || inventory == null) {
            console.say("no hopper at " + at(hopper));
            return;
        }
        Location above = hopper.getLocation().add(0.5, 1.25, 0.5);
        int taken = 0;
        int cancelled = 0;
        for (Item item : world.getNearbyEntitiesByType(Item.class, above, 0.5, 0.75, 0.5)) {
            InventoryPickupItemEvent event = new InventoryPickupItemEvent(inventory, item);
            call(event);
            if (event.isCancelled()) cancelled++;
            if (event.isCancelled() || !item.isValid()) continue;
            int left = 0;
            for (ItemStack rest : inventory.addItem(item.getItemStack()).values()) left += rest.getAmount();
            taken += item.getItemStack().getAmount() - left;
            if (left == 0) {
                item.remove();
            } else {
                ItemStack rest = item.getItemStack();
                rest.setAmount(left);
                item.setItemStack(rest);
            }
        }
        console.say("the hopper at " + at(hopper) + " took " + taken + " items"
                + (cancelled > 0 ? " (" + cancelled + " pickups cancelled)" : ""));
    }

    private void chunk(String[] args) {
        int x = Console.integer(args[1]);
        int z = Console.integer(args[2]);
        String chunk = "chunk " + x + " " + z;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "load" -> console.say(chunk + (world.loadChunk(x, z) ? " loaded" : " was loaded already"));
            case "unload" -> console.say(chunk + (world.unloadChunk(x, z) ? " unloaded" : " stays (not loaded, or a player is in it)"));
            default -> throw new IllegalArgumentException("load or unload");
        }
    }

    /** The entities of the loaded chunks but players, one a line: id, what, where. */
    private void entities(String[] args) {
        int count = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Player) continue;
            Location at = entity.getLocation();
            String name = entity.getName();
            if (entity instanceof Item item && item.getItemStack().hasItemMeta()
                    && item.getItemStack().getItemMeta().hasDisplayName()) {
                name += " \"" + StandInText.strip(item.getItemStack().getItemMeta().getDisplayName()) + "\"";
            }
            console.say(String.format(Locale.ROOT, "#%d %s at %.1f %.1f %.1f", entity.getEntityId(), name,
                    at.getX(), at.getY(), at.getZ()));
            count++;
        }
        if (count == 0) console.say("no entities");
    }
}
