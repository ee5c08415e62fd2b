package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: the key under which a store keeps one kind of component. */
public class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
