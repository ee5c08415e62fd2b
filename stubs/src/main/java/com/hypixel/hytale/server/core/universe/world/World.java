package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Hytale server: a world with its own thread, its entity and chunk stores and its
 * players. A chunk column is loaded while a player stands within 2 chunks of it.
 */
public class World {
    private static final int LOAD_RADIUS = 2;
    private final String name;
    private final ExecutorService thread;
    private final AtomicInteger pending = new AtomicInteger();
    private final EntityStore entityStore = new EntityStore();
    private final ChunkStore chunkStore = new ChunkStore();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Set<Long> generatedChunks = new HashSet<>();
    private final Map<Long, List<Holder<EntityStore>>> savedChunks = new HashMap<>();

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    /** Queues work on this world's thread. */
    public void execute(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[host] world task failed: " + e);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until the world thread has nothing queued, including work queued by that work. */
    public void awaitIdle() throws InterruptedException {
        while (pending.get() > 0) Thread.sleep(2);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void addPlayer(PlayerRef player) {
        players.add(player);
    }

    public void removePlayer(PlayerRef player) {
        players.remove(player);
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    /**
     * Loads and unloads chunks around the players (world thread). An entity outside the loaded
     * chunks is dropped when it is non-serialized and kept with its chunk otherwise; loading a
     * chunk brings its entities back, then fires ChunkPreLoadProcessEvent keyed by the world name.
     */
    public void updateChunks() {
        Store<EntityStore> store = entityStore.getStore();
        Set<Long> wanted = new HashSet<>();
        for (PlayerRef player : players) {
            TransformComponent t = store.getComponent(player.getReference(), TransformComponent.getComponentType());
            int cx = ChunkUtil.chunkCoordinate(t.getPosition().x);
            int cz = ChunkUtil.chunkCoordinate(t.getPosition().z);
            for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
                for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) wanted.add(ChunkUtil.chunkKey(cx + dx, cz + dz));
            }
        }
        for (Long key : new ArrayList<>(loadedChunks)) {
            if (!wanted.contains(key)) {
                loadedChunks.remove(key);
                chunkStore.unloadSection(key);
            }
        }
        for (Ref<EntityStore> ref : store.getEntities()) {
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null || store.getComponent(ref, PlayerRef.getComponentType()) != null) continue;
            long key = ChunkUtil.chunkKey(ChunkUtil.chunkCoordinate(t.getPosition().x), ChunkUtil.chunkCoordinate(t.getPosition().z));
            if (loadedChunks.contains(key)) continue;
            if (store.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) != null) {
                store.removeEntity(ref, RemoveReason.UNLOAD);
            } else {
                savedChunks.computeIfAbsent(key, k -> new ArrayList<>()).add(store.takeEntity(ref));
            }
        }
        for (Long key : wanted) {
            if (!loadedChunks.add(key)) continue;
            List<Holder<EntityStore>> saved = savedChunks.remove(key);
            if (saved != null) saved.forEach(store::addEntity);
            chunkStore.loadSection(key);
            WorldChunk chunk = new WorldChunk((int) (key >> 32), (int) key.longValue());
            EventRegistry.dispatch(new ChunkPreLoadProcessEvent(chunk, generatedChunks.add(key)), name);
        }
    }
}
