package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;

/** Stand-in for the Hytale server: where a plugin registers its entity systems. */
public class EntityStoreRegistry {
    public void registerSystem(DeathSystems.OnDeathSystem system) {
        DeathSystems.register(system);
    }
}
