package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: why an entity leaves its store. */
public enum RemoveReason {
    REMOVE,
    UNLOAD
}
