// Stand-in server (the host's part): an item's meta (name, lore, model data, item model, glint,
// enchantments, flags, unbreakable, persistent data).
package stubs.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A meta holds just the fields below: attribute modifiers, repair cost and the other data a server
 * meta keeps have no place here, so nothing of theirs survives clone, copyTo or a change of kind.
 */
public class StandInItemMeta implements ItemMeta {
    String displayName;
    List<String> lore;
    Integer customModelData;
    NamespacedKey itemModel;
    Boolean glint;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    StandInPersistentDataContainer pdc = new StandInPersistentDataContainer();

    /** No data at all: such a meta is no meta (ItemStack.hasItemMeta is false). */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && itemModel == null && glint == null
                && enchants.isEmpty() && flags.isEmpty() && !unbreakable && pdc.isEmpty();
    }

    /** Copies the common data into another meta (used to change a meta's kind). */
    void copyTo(StandInItemMeta target) {
        target.displayName = displayName;
        target.lore = lore == null ? null : new ArrayList<>(lore);
        target.customModelData = customModelData;
        target.itemModel = itemModel;
        target.glint = glint;
        target.enchants = new LinkedHashMap<>(enchants);
        target.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
        target.unbreakable = unbreakable;
        target.pdc = pdc.copy();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { this.displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return hasLore() ? new ArrayList<>(lore) : null; }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override public boolean hasItemModel() { return itemModel != null; }
    @Override public NamespacedKey getItemModel() { return itemModel; }
    @Override public void setItemModel(NamespacedKey itemModel) { this.itemModel = itemModel; }
    @Override public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta clone = (StandInItemMeta) super.clone();
            copyTo(clone);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && Objects.equals(itemModel, m.itemModel) && Objects.equals(glint, m.glint) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && unbreakable == m.unbreakable && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, itemModel, glint, enchants, flags, unbreakable, pdc);
    }

    /**
     * Its own compact listing, not the meta-kind tag and serialized map that a server meta's
     * toString prints.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("meta{");
        if (displayName != null) out.append("name=").append(displayName).append(' ');
        if (lore != null) out.append("lore=").append(lore).append(' ');
        if (customModelData != null) out.append("model-data=").append(customModelData).append(' ');
        if (itemModel != null) out.append("item-model=").append(itemModel).append(' ');
        if (glint != null) out.append("glint=").append(glint).append(' ');
        if (!enchants.isEmpty()) out.append("enchants=").append(enchants).append(' ');
        if (!flags.isEmpty()) out.append("flags=").append(flags).append(' ');
        if (unbreakable) out.append("unbreakable ");
        if (!pdc.isEmpty()) out.append("pdc=").append(pdc).append(' ');
        return out.toString().trim() + "}";
    }
}
