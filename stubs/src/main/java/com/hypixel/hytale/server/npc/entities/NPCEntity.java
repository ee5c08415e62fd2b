package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** Stand-in for the Hytale server: an NPC's role and the model it shows. */
public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> COMPONENT_TYPE = new ComponentType<>("NPCEntity");
    private final Role role;
    private volatile String appearance;

    public NPCEntity(Role role, String appearance) {
        this.role = role;
        this.appearance = appearance;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Role getRole() {
        return role;
    }

    public String getAppearance() {
        return appearance;
    }

    public static void setAppearance(Ref<EntityStore> ref, String appearance, Store<EntityStore> store) {
        store.getComponent(ref, COMPONENT_TYPE).appearance = appearance;
    }
}
