package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Stand-in for the Hytale server: one slot of an item grid on a page, with an optional tooltip text. */
public class ItemGridSlot {
    private final ItemStack itemStack;
    private String description;

    public ItemGridSlot(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return itemStack + (description != null ? " \"" + description + "\"" : "");
    }
}
