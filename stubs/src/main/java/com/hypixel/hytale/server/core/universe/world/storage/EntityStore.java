package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Store;

/** Stand-in for the Hytale server: a world's entities. */
public class EntityStore {
    public static final Registry REGISTRY = new Registry();
    private final Store<EntityStore> store = new Store<>();

    public Store<EntityStore> getStore() {
        return store;
    }

    public static class Registry {
        private final ComponentType<EntityStore, NonSerialized> nonSerialized = new ComponentType<>("NonSerialized");

        public ComponentType<EntityStore, NonSerialized> getNonSerializedComponentType() {
            return nonSerialized;
        }
    }
}
