package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** Stand-in for the Hytale server: 9 hotbar slots, then 36 storage slots; the hand is the active hotbar slot. */
public class Inventory {
    public static final int HOTBAR_SIZE = 9;
    public static final int STORAGE_SIZE = 36;
    private final ItemStack[] slots = new ItemStack[HOTBAR_SIZE + STORAGE_SIZE];
    private volatile int activeHotbarSlot;

    public ItemStack getItemInHand() {
        return slots[activeHotbarSlot];
    }

    public int getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    public void setActiveHotbarSlot(int slot) {
        if (slot < 0 || slot >= HOTBAR_SIZE) throw new IllegalArgumentException("hotbar slot 0-8");
        activeHotbarSlot = slot;
    }

    /** Hotbar and storage as one container, hotbar slots first. */
    public ItemContainer getCombinedHotbarFirst() {
        return new ItemContainer(slots);
    }
}
