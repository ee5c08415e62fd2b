package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: put on an entity as it dies, with the damage that killed it. */
public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> COMPONENT_TYPE = new ComponentType<>("Death");
    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }
}
