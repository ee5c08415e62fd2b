package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** Stand-in for the Hytale server: an entity's lasting id. */
public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> COMPONENT_TYPE = new ComponentType<>("UUID");
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
