/*
 * Builds a crate definition from a configuration section, falling back to defaults when values are
 * missing and logging a warning for unknown enum names or rewards that fail to load, and then
 * draws rewards by weighted random choice. The constructor is private, so fromConfig is the only
 * way to build one. The constructor sums every reward's weight once into totalWeight, which
 * chanceOf and isEmpty use. roll, by contrast, recomputes a total over only the rewards the player
 * may receive. The key and preview getters hand out clones, and getAnimation reports CSGO unless
 * the license limits allow crate animations.
 */
package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.effect.EffectSpec;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.ItemSpec;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Definizione completa di una crate, caricata da configurazione. */
public final class Crate {

    public enum Animation { CSGO, ROULETTE, CYCLE, INSTANT }

    /** Modalità di apertura della crate: nel menu o nel mondo. */
    public enum OpenStyle { MENU, WORLD }

    /**
     * Configurazione dell'apertura "nel mondo": altezza, scala e particelle usate
     * durante l'apertura e al termine. I valori mancanti ricadono su {@link #DEFAULT}.
     */
    public record WorldStyle(double height, double scale, EffectSpec particle, EffectSpec finishParticle) {

        /**
         * Used as a whole when the "world" section is absent, and field by field when single
         * entries are missing.
         */
        static final WorldStyle DEFAULT = new WorldStyle(1.4, 0.85,
                new EffectSpec("end_rod", 6, 0.02, 0.01, null, 1.0f, "", 0f, 1f),
                new EffectSpec("totem_of_undying", 60, 0.5, 0.35, null, 1.0f, "entity_player_levelup", 0.8f, 1.2f));

        /**
         * Each field falls back on its own. Scale is clamped to at least 0.2, so 0.05 becomes 0.2.
         * The particle is replaced when it has no particle, while finish-particle is replaced only
         * when it is entirely empty.
         */
        static WorldStyle read(ConfigurationSection cs) {
            if (cs == null) return DEFAULT;
            EffectSpec particle = EffectSpec.read(cs.getConfigurationSection("particle"));
            EffectSpec finishParticle = EffectSpec.read(cs.getConfigurationSection("finish-particle"));
            return new WorldStyle(
                    cs.getDouble("height", DEFAULT.height()),
                    Math.max(0.2, cs.getDouble("scale", DEFAULT.scale())),
                    particle.hasParticle() ? particle : DEFAULT.particle(),
                    finishParticle.isEmpty() ? DEFAULT.finishParticle() : finishParticle);
        }
    }

    private final String id;
    private final String displayName;
    private final String permission;
    private final ItemStack keyTemplate;
    private final ItemStack previewItem;
    private final Animation animation;
    private final OpenStyle openStyle;
    private final WorldStyle worldStyle;
    private final int durationTicks;
    private final boolean broadcastRare;
    private final int rewardsPerOpen;
    private final List<String> hologram;
    private final List<CrateReward> rewards;
    /**
     * Covers every reward regardless of permission, so chanceOf and isEmpty ignore who is opening
     * the crate.
     */
    private final int totalWeight;

    private Crate(String id, String displayName, String permission, ItemStack keyTemplate,
                  ItemStack previewItem, Animation animation, OpenStyle openStyle,
                  WorldStyle worldStyle, int durationTicks, boolean broadcastRare,
                  int rewardsPerOpen, List<String> hologram, List<CrateReward> rewards) {
        this.id = id;
        this.displayName = displayName;
        this.permission = permission;
        this.keyTemplate = keyTemplate;
        this.previewItem = previewItem;
        this.animation = animation;
        this.openStyle = openStyle;
        this.worldStyle = worldStyle;
        this.durationTicks = durationTicks;
        this.broadcastRare = broadcastRare;
        this.rewardsPerOpen = rewardsPerOpen;
        this.hologram = hologram;
        this.rewards = rewards;
        int total = 0;
        for (CrateReward r : rewards) total += r.getWeight();
        this.totalWeight = total;
    }

    public static Crate fromConfig(String id, ConfigurationSection cs, Logger log) {
        String name = ColorUtil.color(cs.getString("display-name", id));
        String perm = cs.getString("permission", "");
        ItemStack key = ItemSpec.readValue(cs.get("key"), Material.TRIPWIRE_HOOK, log);
        ItemStack preview = ItemSpec.readValue(cs.get("preview-item"), Material.CHEST, log);

        Animation animation;
        try {
            // Matching is case-insensitive through the ROOT-locale upper-casing, so "roulette"
            // becomes ROULETTE. Any other name falls back to CSGO with a warning.
            animation = Animation.valueOf(cs.getString("animation", "CSGO").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            animation = Animation.CSGO;
            log.warning("Unknown animation for crate '" + id + "': "
                    + cs.getString("animation") + " (using CSGO).");
        }

        // Parsing falls back to 80 ticks, and the result is then clamped to the range 20 to 72000.
        // The clamp happens on the long before the int cast, so the cast cannot overflow: a parsed
        // 10 becomes 20, and 100000 becomes 72000.
        int duration = (int) Math.max(20L, Math.min(72000L,
                Numbers.parseTicks(cs.getString("duration", "4s"), 80L)));
        boolean broadcast = cs.getBoolean("broadcast-rare", true);
        // A value of zero or a negative value becomes 1.
        int rewardsPerOpen = Math.max(1, cs.getInt("rewards-per-open", 1));
        List<String> hologram = cs.getStringList("hologram");

        List<CrateReward> rewards = new ArrayList<>();
        int index = 0;
        // The index also counts entries that fail to load, so a generated id follows the entry's
        // position in the config. For example, the third entry of crate "vote" becomes "vote_2"
        // even if the first entry was dropped.
        for (Map<?, ?> map : cs.getMapList("rewards")) {
            ConfigurationSection rcs = ItemSpec.asSection(map, "reward");
            String rewardId = rcs.getString("id", id + "_" + index);
            try {
                // A RuntimeException drops only this reward, and the remaining entries still load.
                rewards.add(CrateReward.fromConfig(rewardId, rcs, log));
            } catch (RuntimeException ex) {
                log.warning("Reward '" + rewardId + "' of crate '" + id + "' ignored: "
                        + ex.getMessage());
            }
            index++;
        }

        OpenStyle openStyle;
        try {
            // Works like the animation parsing, with MENU as the fallback.
            openStyle = OpenStyle.valueOf(cs.getString("open-style", "MENU").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            openStyle = OpenStyle.MENU;
            log.warning("Unknown open style for crate '" + id + "': "
                    + cs.getString("open-style") + " (using MENU).");
        }
        WorldStyle worldStyle = WorldStyle.read(cs.getConfigurationSection("world"));

        return new Crate(id, name, perm, key, preview, animation, openStyle, worldStyle,
                duration, broadcast, rewardsPerOpen, hologram, rewards);
    }

    /** Estrae un premio in base ai pesi e ai permessi del giocatore (null se non idoneo). */
    public CrateReward roll(Player player) {
        if (rewards.isEmpty()) return null;
        int total = 0;
        List<CrateReward> eligible = new ArrayList<>(rewards.size());
        for (CrateReward r : rewards) {
            // A reward without a permission is always eligible. A gated reward needs a non-null
            // player who holds that permission, so a null player can only receive unrestricted
            // rewards.
            if (!r.hasPermission() || (player != null && player.hasPermission(r.getPermission()))) {
                eligible.add(r);
                total += r.getWeight();
            }
        }
        if (eligible.isEmpty() || total <= 0) return null;

        // Draws a value in [0, total) and walks the eligible rewards' cumulative weights. With
        // weights 10, 30 and 60 and a roll of 25, the running sum is 10 (no match) and then 40
        // (match), so the second reward is returned.
        int roll = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        for (CrateReward r : eligible) {
            acc += r.getWeight();
            if (roll < acc) return r;
        }
        // Returns the last eligible reward if the loop ends without a match.
        return eligible.get(eligible.size() - 1);
    }

    /** Probabilità (0-100) di un premio. */
    public double chanceOf(CrateReward reward) {
        // Gives the share among all rewards, not only the eligible ones. With weights 10, 30 and
        // 60, a reward of weight 30 reports 30.0.
        return totalWeight <= 0 ? 0 : (reward.getWeight() * 100.0 / totalWeight);
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getPermission() { return permission; }
    public boolean hasPermission() { return permission != null && !permission.isBlank(); }
    /** Il materiale effettivo della chiave e' forzato globalmente via {@link CrateKeyItem#setForcedMaterial}. */
    public ItemStack getKeyTemplate() { return CrateKeyItem.applyForcedMaterial(keyTemplate.clone()); }
    public ItemStack getPreviewItem() { return previewItem.clone(); }
    public Animation getAnimation() {
        // Le animazioni multiple dipendono dalla licenza: senza, tutte le
        // crate girano in CSGO (così un 'animation: CYCLE' in config non sblocca nulla).
        if (!Licensing.limits().crateAnimations()) return Animation.CSGO;
        return animation;
    }
    public OpenStyle getOpenStyle() { return openStyle; }
    public WorldStyle getWorldStyle() { return worldStyle; }
    public int getDurationTicks() { return durationTicks; }
    public boolean isBroadcastRare() { return broadcastRare; }
    public int getRewardsPerOpen() { return rewardsPerOpen; }
    public List<String> getHologram() { return hologram; }
    public List<CrateReward> getRewards() { return rewards; }
    /**
     * True when there are no rewards or when the summed weights are zero or below, which is the
     * same case in which chanceOf returns 0.
     */
    public boolean isEmpty() { return rewards.isEmpty() || totalWeight <= 0; }
}
