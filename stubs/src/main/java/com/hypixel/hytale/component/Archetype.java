package com.hypixel.hytale.component;

import java.util.Set;

/** Stand-in for the Hytale server: the set of component types an entity carries. */
public class Archetype<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = types;
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }
}
