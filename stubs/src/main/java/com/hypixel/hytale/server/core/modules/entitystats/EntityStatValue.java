package com.hypixel.hytale.server.core.modules.entitystats;

/** Stand-in for the Hytale server: one stat's value and maximum. */
public class EntityStatValue {
    private final float value;
    private final float max;

    public EntityStatValue(float value, float max) {
        this.value = value;
        this.max = max;
    }

    public float get() {
        return value;
    }

    public float getMax() {
        return max;
    }
}
