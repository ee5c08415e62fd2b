package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: a player entity's inventory, HUDs and open page. */
public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>("Player");
    private final Inventory inventory = new Inventory();
    private final HudManager hudManager = new HudManager();
    private final PageManager pageManager;

    public Player(PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /** Puts the stack into the player's inventory; the transaction holds what did not fit. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        return store.getComponent(ref, COMPONENT_TYPE).getInventory().getCombinedHotbarFirst().addItemStack(stack);
    }
}
