package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: how an NPC regards players by default. */
public class WorldSupport {
    private static final ComponentType<EntityStore, WorldSupport> COMPONENT_TYPE = new ComponentType<>("WorldSupport");
    private final Attitude defaultPlayerAttitude;

    public WorldSupport(Attitude defaultPlayerAttitude) {
        this.defaultPlayerAttitude = defaultPlayerAttitude;
    }

    public static ComponentType<EntityStore, WorldSupport> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Attitude getDefaultPlayerAttitude() {
        return defaultPlayerAttitude;
    }
}
