package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Stand-in for the Hytale server: drops a stack on the ground where the player stands (printed). */
public final class ItemUtils {
    private ItemUtils() {
    }

    public static void dropItem(Ref<EntityStore> ref, ItemStack stack, Store<EntityStore> store) {
        Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        store.getComponent(ref, PlayerRef.getComponentType())
                .show("dropped " + stack + " at " + at.x + " " + at.y + " " + at.z);
    }
}
