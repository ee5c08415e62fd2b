package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: a reference to an entity of a store; invalid once it is removed. */
public class Ref<ECS> {
    private volatile boolean valid = true;

    Ref() {
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
