package com.cydanex.crazychest.util;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds an ItemStack in one chain: name, lore, amount, glint, hidden attributes and PDC entries.
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this(material, 1);
    }

    public ItemBuilder(Material material, int amount) {
        this.item = new ItemStack(material, amount);
        this.meta = item.getItemMeta();
    }

    /** Starts from a copy of the stack, keeping its meta; the given stack is not changed. */
    public ItemBuilder(ItemStack stack) {
        this.item = stack.clone();
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    /** Display name with '&amp;' colour codes translated. */
    public ItemBuilder name(String name) {
        return rawName(ColorUtil.color(name));
    }

    /** Display name exactly as given (already coloured). */
    public ItemBuilder rawName(String name) {
        meta.setDisplayName(name);
        return this;
    }

    /** Lore exactly as given (already coloured). */
    public ItemBuilder rawLore(List<String> lore) {
        meta.setLore(lore);
        return this;
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /** true adds the enchantment glint; false leaves the item's own look alone. */
    public ItemBuilder glow(boolean glow) {
        if (glow) meta.setEnchantmentGlintOverride(Boolean.TRUE);
        return this;
    }

    /** Hides the same tooltip parts as ItemSpec's hide-attributes. */
    public ItemBuilder hideAttributes() {
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        return this;
    }

    public <P, C> ItemBuilder pdc(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        meta.getPersistentDataContainer().set(key, type, value);
        return this;
    }

    public ItemStack build() {
        item.setItemMeta(meta);
        return item;
    }
}
