package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: marks an entity that is dropped, not saved, when its chunk unloads. */
public final class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    private NonSerialized() {
    }

    public static NonSerialized get() {
        return INSTANCE;
    }
}
