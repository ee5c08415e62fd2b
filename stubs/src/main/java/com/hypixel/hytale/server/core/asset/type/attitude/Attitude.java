package com.hypixel.hytale.server.core.asset.type.attitude;

/** Stand-in for the Hytale server: how an NPC regards another. */
public enum Attitude {
    HOSTILE,
    NEUTRAL,
    FRIENDLY
}
