package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hytale server: a world's chunk sections. A loaded chunk column has one ticking
 * section entity, whatever the height; an unloaded one has none.
 */
public class ChunkStore {
    public static final Registry REGISTRY = new Registry();
    private final Store<ChunkStore> store = new Store<>();
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() {
        return store;
    }

    public Ref<ChunkStore> getChunkSectionReference(int chunkX, int chunkY, int chunkZ) {
        return sections.get(ChunkUtil.chunkKey(chunkX, chunkZ));
    }

    public void loadSection(long chunkKey) {
        sections.put(chunkKey, store.addEntity(new Holder<>()));
    }

    public void unloadSection(long chunkKey) {
        Ref<ChunkStore> section = sections.remove(chunkKey);
        if (section != null) store.removeEntity(section, RemoveReason.UNLOAD);
    }

    public static class Registry {
        private final ComponentType<ChunkStore, Object> nonTicking = new ComponentType<>("NonTicking");

        public ComponentType<ChunkStore, Object> getNonTickingComponentType() {
            return nonTicking;
        }
    }
}
