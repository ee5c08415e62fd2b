package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the Hytale server's event bus. A handler registered with a key gets the events
 * dispatched with that key, one without a key gets the unkeyed events, a global one gets all.
 */
public class EventRegistry {
    private record Registration(Class<?> type, Object key, boolean global, Consumer<Object> handler) {
    }

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private static <E> void add(Class<E> type, Object key, boolean global, Consumer<E> handler) {
        REGISTRATIONS.add(new Registration(type, key, global, (Consumer<Object>) handler));
    }

    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
        add(type, null, true, handler);
    }

    public <E> void register(Class<E> type, Consumer<E> handler) {
        add(type, null, false, handler);
    }

    public <E> void register(Class<E> type, Object key, Consumer<E> handler) {
        add(type, key, false, handler);
    }

    public static void dispatch(Object event, Object key) {
        for (Registration r : REGISTRATIONS) {
            if (r.type.isInstance(event) && (r.global || Objects.equals(r.key, key))) r.handler.accept(event);
        }
    }
}
