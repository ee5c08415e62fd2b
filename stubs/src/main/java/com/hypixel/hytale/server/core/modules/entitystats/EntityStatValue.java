package com.hypixel.hytale.server.core.modules.entitystats;

/** Stand-in for the Hytale server: one stat of an entity; the stand-in keeps its maximum. */
public class EntityStatValue {
    private final float max;

    public EntityStatValue(float max) {
        this.max = max;
    }

    public float getMax() {
        return max;
    }
}
