package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

/** Stand-in for the Hytale server: a row of item slots, searched from the first. */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(ItemStack[] slots) {
        this.slots = slots;
    }

    public int getCapacity() {
        return slots.length;
    }

    public ItemStack getItemStack(int slot) {
        return slots[slot];
    }

    public boolean containsItemStacksStackableWith(ItemStack stack) {
        for (ItemStack s : slots) {
            if (s != null && s.isStackableWith(stack)) return true;
        }
        return false;
    }

    /** Fills stackable stacks, then empty slots; the transaction holds what did not fit. */
    public ItemStackTransaction addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        int max = stack.getMaxStack();
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null || !slots[i].isStackableWith(stack) || slots[i].getQuantity() >= max) continue;
            int put = Math.min(left, max - slots[i].getQuantity());
            slots[i] = slots[i].withQuantity(slots[i].getQuantity() + put);
            left -= put;
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null) continue;
            int put = Math.min(left, max);
            slots[i] = stack.withQuantity(put);
            left -= put;
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    /** Takes from stackable stacks; the transaction holds what could not be taken. */
    public ItemStackTransaction removeItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null || !slots[i].isStackableWith(stack)) continue;
            int take = Math.min(left, slots[i].getQuantity());
            int rest = slots[i].getQuantity() - take;
            slots[i] = rest > 0 ? slots[i].withQuantity(rest) : null;
            left -= take;
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }
}
