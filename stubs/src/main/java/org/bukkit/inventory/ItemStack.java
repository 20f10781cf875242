// Stand-in for the Paper API (org.bukkit.inventory.ItemStack).
package org.bukkit.inventory;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    /** A stack from its serialized map: its "type" and "amount" (1 when absent); a meta map is not read. */
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material: " + args.get("type"));
        return new ItemStack(type, args.get("amount") instanceof Number amount ? amount.intValue() : 1);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.hasItemMeta()) setItemMeta0(stack.getItemMeta());
    }

    public Material getType() {
        return type;
    }

    /** Paper: a copy of this stack with another type, keeping amount and data. */
    public ItemStack withType(Material type) {
        ItemStack copy = new ItemStack(type, amount);
        if (hasItemMeta()) copy.setItemMeta(Bukkit.getItemFactory().asMetaFor(meta, type));
        return copy;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null && !Bukkit.getItemFactory().equals(meta, null);
    }

    /** A copy of the meta (a new empty one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        return setItemMeta0(itemMeta);
    }

    /**
     * Paper copies a given meta into the stack, but this stub stores whatever asMetaFor returns
     * with no clone, so if the factory hands back the caller's own object, later edits to it reach
     * this stack.
     */
    private boolean setItemMeta0(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemMeta applied = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
        if (applied == null) return false;
        meta = Bukkit.getItemFactory().equals(applied, null) ? null : applied;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Paper: the stack in the server's binary form. */
    public byte[] serializeAsBytes() {
        return Bukkit.getUnsafe().serializeItem(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return Bukkit.getUnsafe().deserializeItem(bytes);
    }

    /** Same type and data, any amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.getType() && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || Bukkit.getItemFactory().equals(meta, stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof ItemStack stack && amount == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
