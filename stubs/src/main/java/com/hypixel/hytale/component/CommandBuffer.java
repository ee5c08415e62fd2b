package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: the store that a system's changes go to. */
public class CommandBuffer<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
