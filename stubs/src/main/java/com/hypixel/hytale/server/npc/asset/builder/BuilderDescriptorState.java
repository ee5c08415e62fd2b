package com.hypixel.hytale.server.npc.asset.builder;

/** Stand-in for the Hytale server: how settled a builder type is. */
public enum BuilderDescriptorState {
    Stable
}
