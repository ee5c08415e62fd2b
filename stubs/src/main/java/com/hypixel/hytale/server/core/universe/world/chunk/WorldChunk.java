package com.hypixel.hytale.server.core.universe.world.chunk;

/** Stand-in for the Hytale server: a chunk column by its chunk coordinates. */
public class WorldChunk {
    private final int x;
    private final int z;

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
