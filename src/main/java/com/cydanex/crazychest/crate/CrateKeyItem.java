package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.util.Keys;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Costruisce e riconosce gli item chiave delle crate (identificati tramite PDC). */
public final class CrateKeyItem {

    private CrateKeyItem() {
    }

    /**
     * Materiale forzato delle chiavi. Quando impostato (non-null), sostituisce il
     * materiale definito dal template chiave della crate.
     */
    private static Material forcedMaterial = Material.TRIPWIRE_HOOK;

    /** Aggiorna il materiale forzato (null per disattivarlo). */
    public static void setForcedMaterial(Material material) {
        // The value is static and shared by every crate. It affects keys built afterwards, not
        // stacks already handed out.
        forcedMaterial = material;
    }

    /** Se impostato, sostituisce il materiale del template chiave con quello forzato. */
    public static ItemStack applyForcedMaterial(ItemStack key) {
        // A null forced material or a null key passes through unchanged.
        if (forcedMaterial == null || key == null) return key;
        if (key.getType() == forcedMaterial) return key;
        return key.withType(forcedMaterial);
    }

    public static ItemStack create(Crate crate, int amount) {
        ItemStack item = crate.getKeyTemplate();
        // The amount is clamped to 1..max stack size, so 100 on a 64-stack becomes 64 and 0
        // becomes 1.
        item.setAmount(Math.max(1, Math.min(amount, item.getMaxStackSize())));
        ItemMeta meta = item.getItemMeta();
        // Only this PDC crate id marks the item as a key. Name and lore play no part in
        // recognising it.
        meta.getPersistentDataContainer().set(Keys.CRATE_KEY_ID, PersistentDataType.STRING, crate.getId());
        item.setItemMeta(meta);
        return item;
    }

    public static Optional<String> crateId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return Optional.empty();
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
                .get(Keys.CRATE_KEY_ID, PersistentDataType.STRING));
    }

    public static boolean isKeyFor(ItemStack item, String crateId) {
        // The comparison ignores case, so a key tagged "Vote" matches crate "vote".
        return crateId(item).map(id -> id.equalsIgnoreCase(crateId)).orElse(false);
    }

    public static boolean isKey(ItemStack item) {
        return crateId(item).isPresent();
    }

    /** Restituisce una copia dell'item senza il tag PDC della chiave. */
    public static ItemStack stripKeyTag(ItemStack item) {
        // Items without meta are returned as-is, not copied.
        if (item == null || !item.hasItemMeta()) return item;
        ItemStack clean = item.clone();
        ItemMeta meta = clean.getItemMeta();
        meta.getPersistentDataContainer().remove(Keys.CRATE_KEY_ID);
        clean.setItemMeta(meta);
        return clean;
    }
}
