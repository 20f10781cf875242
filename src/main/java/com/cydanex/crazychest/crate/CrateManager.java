/*
 * Loads crate definitions from crates.yml, tracks which blocks act as crate stations, and handles
 * keys and reward delivery for players. load() builds a fresh crate map and swaps it in whole,
 * then reloads station blocks from the key repository and rebuilds visuals, so crates must be in
 * place before stations are resolved. Station positions are held as "world,x,y,z" strings and
 * turned back into Locations on demand. Key counts combine inventory key items with virtual
 * amounts in the repository, and spending prefers inventory items. apply() hands out items,
 * payouts and console commands, logs the open, then sends win messages and a sound.
 */
package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.display.CrateVisuals;
import com.cydanex.crazychest.integration.CurrencyBridge;
import com.cydanex.crazychest.integration.EconomyBridge;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.storage.KeyRepository;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.Numbers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class CrateManager {

    private final Plugin plugin;
    private final ConfigManager config;
    private final Lang lang;
    private final EconomyBridge economy;
    private final CurrencyBridge currencies;
    private final KeyRepository keys;
    private final CrateVisuals visuals;
    private final com.cydanex.crazychest.effect.ParticleBridge particles;
    private final CrateWriter writer;

    /**
     * load() replaces the whole map rather than editing it, so readers see either the old set or
     * the new one. Its iteration order follows the YAML order, which isUsable depends on.
     */
    private volatile Map<String, Crate> crates = new LinkedHashMap<>();
    /**
     * Maps a "world,x,y,z" key to the crate id at that block. Ids read back from the repository
     * are not lowercased here, but crateAt goes through getCrate, which lowercases.
     */
    private final Map<String, String> blocks = new ConcurrentHashMap<>();
    /**
     * Holds a winner's UUID only while one of their reward commands is being dispatched, so
     * deliveringQuietly can report it during that call.
     */
    private final Set<java.util.UUID> quietDelivery = ConcurrentHashMap.newKeySet();

    public CrateManager(Plugin plugin, ConfigManager config, Lang lang,
            EconomyBridge economy, CurrencyBridge currencies, KeyRepository keys,
            CrateVisuals visuals, com.cydanex.crazychest.effect.ParticleBridge particles) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.economy = economy;
        this.currencies = currencies;
        this.keys = keys;
        this.visuals = visuals;
        this.particles = particles;
        this.writer = new CrateWriter(plugin);
    }

    public CrateWriter writer() {
        return this.writer;
    }

    public CurrencyBridge currencies() {
        return this.currencies;
    }

    /**
     * A missing file is first replaced by the bundled default. Ids are lowercased, and a crate
     * that throws while parsing is logged and skipped, so one bad entry does not stop the rest
     * from loading.
     */
    public void load() {
        Map<String, Crate> loaded = new LinkedHashMap<>();
        File file = new File(plugin.getDataFolder(), "crates.yml");
        if (!file.exists()) {
            plugin.saveResource("crates.yml", false);
        }

        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("crates");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(id);
                if (section == null) continue;
                // Ids differing only in case collide: with "Gold" and "gold" both present, the
                // later entry overwrites the earlier one in loaded.
                String key = id.toLowerCase(Locale.ROOT);
                try {
                    Crate crate = Crate.fromConfig(key, section, plugin.getLogger());
                    if (crate.isEmpty())
                        plugin.getLogger().warning("Crate '" + id + "' has no valid reward: it loads but cannot be opened.");
                    loaded.put(key, crate);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load crate '" + id + "'", e);
                }
            }
        }

        // Must come before refreshStations, which resolves each station's crate through crateAt
        // and this map.
        this.crates = loaded;
        loadBlocks();
        // Clears every visual first; refreshStations then asks for them again, but only at
        // stations whose chunk is loaded.
        visuals.removeAll();
        refreshStations();
        plugin.getLogger().info("Loaded " + loaded.size() + " crates and " + blocks.size() + " registered stations.");
    }

    private void loadBlocks() {
        blocks.clear();
        for (KeyRepository.CrateBlock block : keys.loadBlocks())
            blocks.put(key(block.world(), block.x(), block.y(), block.z()), block.crate());
    }

    public void reload() {
        load();
    }

    public Optional<Crate> getCrate(String id) {
        // A null id is looked up as an empty string instead of throwing.
        return Optional.ofNullable(crates.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public Set<String> getCrateIds() {
        return crates.keySet();
    }

    /**
     * The index is the crate's position in load order, so the third crate loaded is checked as
     * allowsCrate(2). The match is exact with no lowercasing, and an unknown id gives false.
     */
    public boolean isUsable(String crateId) {
        int index = 0;
        for (String id : crates.keySet()) {
            if (id.equals(crateId)) return Licensing.limits().allowsCrate(index);
            index++;
        }
        return false;
    }

    public Map<String, Crate> getCrates() {
        return crates;
    }

    /**
     * registeredLocations splits this on commas, so a world name that contains a comma yields more
     * than four parts and is skipped there.
     */
    private static String key(String world, int x, int y, int z) {
        return world + "," + x + "," + y + "," + z;
    }

    private static String key(Location location) {
        return key(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The in-memory entry stores the lowercased id while the repository gets the id as passed. The
     * block is forced back to a single chest, and visuals are refreshed only when the crate
     * exists.
     */
    public void registerBlock(Location location, String crateId) {
        blocks.put(key(location), crateId.toLowerCase(Locale.ROOT));
        keys.saveBlock(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), crateId);
        keepSingle(location.getBlock());
        getCrate(crateId).ifPresent(crate -> visuals.refresh(location, crate));
    }

    /**
     * The result reports only whether the in-memory map held the block; the repository row and the
     * visual are removed either way.
     */
    public boolean unregisterBlock(Location location) {
        boolean removed = blocks.remove(key(location)) != null;
        keys.deleteBlock(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        visuals.remove(location);
        return removed;
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4, so x = -17 lands in chunk -2.
     * Stations in unloaded chunks are skipped. The work runs through the scheduler at the
     * station's location when one exists, otherwise inline.
     */
    public void refreshStations() {
        for (Location location : registeredLocations()) {
            if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) continue;
            Runnable tidy = () -> {
                keepSingle(location.getBlock());
                crateAt(location).ifPresent(crate -> visuals.ensureSpawned(location, crate));
            };
            Scheduler scheduler = Scheduler.get();
            if (scheduler == null) tidy.run();
            else scheduler.runAt(location, tidy);
        }
    }

    public CrateVisuals visuals() {
        return visuals;
    }

    public com.cydanex.crazychest.effect.ParticleBridge particles() {
        return particles;
    }

    /**
     * Halves of a double chest sit side by side, so only the four horizontal neighbours are
     * searched.
     */
    private static final org.bukkit.block.BlockFace[] AROUND = {
            org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH,
            org.bukkit.block.BlockFace.EAST, org.bukkit.block.BlockFace.WEST };

    /**
     * Splits a double chest back into single chests. setBlockData is called with physics off, so
     * changing the block fires no physics updates to its neighbours.
     */
    public static void keepSingle(org.bukkit.block.Block block) {
        if (block == null) return;
        org.bukkit.block.data.BlockData data = block.getBlockData();
        if (!(data instanceof org.bukkit.block.data.type.Chest chest)) return;
        if (chest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return;

        // Must run before setType, because partnerOf matches the neighbour against this chest's
        // current LEFT or RIGHT type.
        org.bukkit.block.Block partner = partnerOf(block, chest);
        chest.setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
        block.setBlockData(chest, false);

        if (partner != null && partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other
                && other.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
            other.setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
            partner.setBlockData(other, false);
        }
    }

    /**
     * A partner must be the same material, face the same way, be part of a double chest, and be
     * the other half, since both halves being non-single with different types means one is LEFT
     * and one is RIGHT. The first match is returned, otherwise null.
     */
    private static org.bukkit.block.Block partnerOf(org.bukkit.block.Block block, org.bukkit.block.data.type.Chest chest) {
        for (org.bukkit.block.BlockFace face : AROUND) {
            org.bukkit.block.Block near = block.getRelative(face);
            if (near.getType() != block.getType()) continue;
            if (!(near.getBlockData() instanceof org.bukkit.block.data.type.Chest other)) continue;
            if (other.getFacing() == chest.getFacing()
                    && other.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE
                    && other.getType() != chest.getType()) return near;
        }
        return null;
    }

    public Optional<Crate> crateAt(Location location) {
        String id = blocks.get(key(location));
        return id == null ? Optional.empty() : getCrate(id);
    }

    /**
     * Entries with the wrong part count, an unknown or unloaded world, or non-numeric coordinates
     * are dropped, so the list can be shorter than blocks.
     */
    public List<Location> registeredLocations() {
        List<Location> result = new ArrayList<>(blocks.size());
        for (String raw : blocks.keySet()) {
            String[] parts = raw.split(",");
            if (parts.length != 4) continue;
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) continue;
            try {
                result.add(new Location(world, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
            } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * Adds up stack amounts across every inventory slot, so two stacks of 3 and 5 keys give 8.
     */
    public int physicalKeys(Player player, String crateId) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (CrateKeyItem.isKeyFor(item, crateId)) total += item.getAmount();
        }
        return total;
    }

    public int virtualKeys(java.util.UUID player, String crateId) {
        return keys.amount(player, crateId);
    }

    public int totalKeys(Player player, String crateId) {
        return physicalKeys(player, crateId) + virtualKeys(player.getUniqueId(), crateId);
    }

    /**
     * Takes one key from the first matching slot in inventory order and records the open through
     * countOpened. Only when no physical key is found does it fall back to spending a virtual key,
     * and that result is returned.
     */
    public boolean consumeKey(Player player, String crateId) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (!CrateKeyItem.isKeyFor(item, crateId)) continue;
            // A stack of one is cleared from the slot rather than left at amount zero.
            if (item.getAmount() <= 1) {
                player.getInventory().setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - 1);
            }
            player.updateInventory();
            keys.countOpened(player.getUniqueId(), crateId);
            return true;
        }
        return keys.spend(player.getUniqueId(), crateId);
    }

    /**
     * Checks only the main hand. Unlike consumeKey, it neither refreshes the player's inventory
     * nor records the open through countOpened.
     */
    public boolean consumeKeyInHand(Player player, String crateId) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!CrateKeyItem.isKeyFor(hand, crateId)) return false;
        if (hand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(hand.getAmount() - 1);
        }
        return true;
    }

    /**
     * Loops because create may return a smaller stack than requested, and remaining falls by the
     * stack actually made. For example, if 100 are asked for and create returns 64, the second
     * pass asks for 36. An amount of zero or less gives nothing.
     */
    public void givePhysicalKeys(Player player, Crate crate, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            ItemStack key = CrateKeyItem.create(crate, remaining);
            remaining -= key.getAmount();
            // Anything that did not fit in the inventory is dropped at the player's position.
            for (ItemStack extra : player.getInventory().addItem(key).values())
                player.getWorld().dropItemNaturally(player.getLocation(), extra);
        }
    }

    public void giveVirtualKeys(java.util.UUID player, String crateId, int amount) {
        keys.give(player, crateId, amount);
    }

    public KeyRepository keys() {
        return keys;
    }

    /**
     * Runs in this order: items, currency payouts tagged "crate:<id>", console commands, open log,
     * messages, sound.
     */
    public void apply(Player player, Crate crate, CrateReward reward) {
        for (ItemStack item : reward.getItems()) {
            for (ItemStack extra : player.getInventory().addItem(item).values())
                player.getWorld().dropItemNaturally(player.getLocation(), extra);
        }

        for (Map.Entry<String, Double> payout : reward.getPayouts().entrySet())
            currencies.pay(player.getUniqueId(), payout.getKey(), payout.getValue(), "crate:" + crate.getId());

        for (String command : reward.getCommands()) {
            // For example, "give %player% diamond" becomes "give Steve diamond" for a player named
            // Steve.
            String parsed = command
                    .replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%crate%", crate.getId());
            java.util.UUID winner = player.getUniqueId();
            // Each command runs as a separate task on the global scheduler. The winner is in
            // quietDelivery only for the span of that dispatch, and the finally block removes them
            // even if the command throws.
            Scheduler.get().global(() -> {
                quietDelivery.add(winner);
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
                } finally {
                    quietDelivery.remove(winner);
                }
            });
        }

        keys.logOpen(player.getUniqueId(), crate.getId(), reward.getId(), reward.isRare());

        // A broadcast happens only when both the reward and the crate enable it. The winner is
        // skipped in the broadcast loop and told below instead.
        boolean announced = reward.isBroadcast() && crate.isBroadcastRare();
        if (announced) broadcast(player, crate, reward);

        // An announced winner gets the win-broadcast text. If that text is empty, so tellWin
        // returns false, or the win was not announced, the plain crate.win message is sent.
        if (!(announced && tellWin(player, "crate.win-broadcast", player, crate, reward)))
            tellWin(player, "crate.win", player, crate, reward);

        playSound(player, reward.isRare() ? "crate-open-win-rare" : "crate-open-win");
    }

    public boolean deliveringQuietly(java.util.UUID player) {
        return quietDelivery.contains(player);
    }

    private void broadcast(Player winner, Crate crate, CrateReward reward) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(winner)) continue;
            tellWin(online, "crate.win-broadcast", winner, crate, reward);
        }
    }

    /**
     * Returns false only when the message text is an empty string. Null raw text is handed to
     * lang.send with the key. A template without %payout% has its first %reward% turned into
     * %reward%%payout%, so "You won %reward%!" becomes "You won %reward%%payout%!" and the payout
     * text follows the reward name.
     */
    private boolean tellWin(Player reader, String key, Player winner, Crate crate, CrateReward reward) {
        String text = lang.raw(reader, key);
        if (text == null) {
            lang.send(reader, key);
            return true;
        }
        if (text.isEmpty()) return false;

        if (!text.contains("%payout%"))
            text = text.replaceFirst(java.util.regex.Pattern.quote("%reward%"),
                    java.util.regex.Matcher.quoteReplacement("%reward%%payout%"));

        // With no payouts the amount is empty, so an inserted %payout% disappears from the
        // message.
        String amount = reward.getPayouts().isEmpty() ? ""
                : lang.get(reader, "crate.win-payout", "%payout%", describePayouts(reader, reward));
        lang.sendText(reader, text,
                "%player%", winner.getName(),
                "%reward%", reward.getDisplayName(),
                "%crate%", crate.getDisplayName(),
                "%payout%", amount,
                "%money%", describePayouts(reader, reward));
        return true;
    }

    /**
     * Does nothing if the path has no configured sound or the player is offline. Volume and pitch
     * are both 1.
     */
    public void playSound(Player player, String path) {
        org.bukkit.Sound sound = config.getSound(path);
        if (sound == null || !player.isOnline()) return;
        player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
    }

    public String formatChance(Crate crate, CrateReward reward) {
        return Numbers.plain(crate.chanceOf(reward));
    }

    /**
     * Returns "-" when there are no payouts. Otherwise the entries are joined with the localized
     * separator in the order readPayouts stored them.
     */
    public String describePayouts(CommandSender reader, CrateReward reward) {
        if (reward.getPayouts().isEmpty()) return "-";
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Double> payout : reward.getPayouts().entrySet()) {
            if (!text.isEmpty()) text.append(lang.get(reader, "crate.payout-separator"));
            text.append(describePayout(reader, payout.getKey(), payout.getValue()));
        }
        return text.toString();
    }

    /**
     * A null type is treated as money when choosing the branch, but the original type is still
     * what reaches formatIn. Built-in kinds show the amount rounded to a whole number, so 2.5
     * shows as 3. Any other kind, money included, is formatted by the currency bridge in the
     * reader's language with the unrounded amount.
     */
    public String describePayout(CommandSender reader, String type, double amount) {
        String kind = type == null ? "money" : type.trim().toLowerCase(Locale.ROOT);
        String formatted = lang.integer(reader, Math.round(amount));
        return switch (kind) {
            case "xp", "exp" -> lang.get(reader, "crate.payout-xp", "%amount%", formatted);
            case "xp-levels", "levels" -> lang.get(reader, "crate.payout-levels", "%amount%", formatted);
            case "tokens", "token" -> lang.get(reader, "crate.payout-tokens", "%amount%", formatted);
            case "points" -> lang.get(reader, "crate.payout-points", "%amount%", formatted);
            default -> currencies.formatIn(lang.tagFor(reader), type, amount);
        };
    }
}
