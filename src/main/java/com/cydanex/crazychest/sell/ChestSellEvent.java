/*
 * Bukkit event describing one chest sale: the constructor stores the chest, owner, type id, amount
 * sold, money earned and the per-material amounts, and the accessors return them unchanged.
 */
package com.cydanex.crazychest.sell;

import com.cydanex.crazychest.chest.ChestInstance;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a chest sale: the chest, its owner and type, the amount sold,
 * the money earned and the amount per material.
 */
public final class ChestSellEvent extends Event {

    /**
     * One handler list is shared by every instance, so listeners registered for this event class
     * see all sales.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ChestInstance chest;
    private final UUID owner;
    private final String typeId;
    private final long amount;
    private final double earned;
    private final Map<Material, Long> perMaterial;

    public ChestSellEvent(final ChestInstance chest,
                          final UUID owner,
                          final String typeId,
                          final long amount,
                          final double earned,
                          final Map<Material, Long> perMaterial) {
        this.chest = chest;
        this.owner = owner;
        this.typeId = typeId;
        this.amount = amount;
        this.earned = earned;
        // The map is stored by reference without a copy, so later changes by the caller show
        // through perMaterial().
        this.perMaterial = perMaterial;
    }

    public ChestInstance chest() { return this.chest; }
    public UUID owner() { return this.owner; }
    public String typeId() { return this.typeId; }
    public long amount() { return this.amount; }
    public double earned() { return this.earned; }
    public Map<Material, Long> perMaterial() { return this.perMaterial; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit looks up this static method by reflection when registering listeners; it must return
     * the same list as getHandlers().
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
