package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

/** Stand-in for the Hytale server: decides which entities a system sees. */
public interface Query<ECS> {
    boolean test(Archetype<ECS> archetype);

    static <ECS> Query<ECS> any() {
        return archetype -> true;
    }
}
