package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Hytale server: the systems that react to deaths, and dying itself. */
public final class DeathSystems {
    private static final List<OnDeathSystem> SYSTEMS = new CopyOnWriteArrayList<>();

    private DeathSystems() {
    }

    public abstract static class OnDeathSystem {
        public abstract Query<EntityStore> getQuery();

        public abstract void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                              CommandBuffer<EntityStore> commandBuffer);
    }

    public static void register(OnDeathSystem system) {
        SYSTEMS.add(system);
    }

    /** Puts a DeathComponent on the entity, runs each death system whose query matches, then removes it. */
    public static void kill(Store<EntityStore> store, Ref<EntityStore> ref, Damage damage) {
        DeathComponent death = new DeathComponent(damage);
        store.putComponent(ref, DeathComponent.getComponentType(), death);
        for (OnDeathSystem system : SYSTEMS) {
            if (system.getQuery().test(store.getArchetype(ref))) system.onComponentAdded(ref, death, store, new CommandBuffer<>());
        }
        store.removeEntity(ref, RemoveReason.REMOVE);
    }
}
