package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Hytale server's entity-component store: entities in insertion order, each a map
 * of components. Removing an entity invalidates its ref.
 */
public class Store<ECS> {
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();

    public synchronized Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>();
        entities.put(ref, new LinkedHashMap<>(holder.components));
        return ref;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public synchronized <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        components(ref).put(type, component);
    }

    public synchronized void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        takeEntity(ref);
    }

    /** Removes the entity and hands back its components, as a chunk does when it is saved. */
    public synchronized Holder<ECS> takeEntity(Ref<ECS> ref) {
        Holder<ECS> holder = new Holder<>();
        holder.components.putAll(components(ref));
        entities.remove(ref);
        ref.invalidate();
        return holder;
    }

    public synchronized Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return new Archetype<>(Set.copyOf(components(ref).keySet()));
    }

    public synchronized List<Ref<ECS>> getEntities() {
        return new ArrayList<>(entities.keySet());
    }

    /** The stand-in keeps all entities in one chunk; a missing component reads as null. */
    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        consumer.accept(new ArchetypeChunk<>(this, getEntities()), new CommandBuffer<>());
    }

    private Map<ComponentType<ECS, ?>, Object> components(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("Entity reference is not valid");
        return components;
    }
}
