package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/** Stand-in for the Hytale server: fired as a chunk loads; newly generated on its first load in this run. */
public class ChunkPreLoadProcessEvent {
    private final WorldChunk chunk;
    private final boolean newlyGenerated;

    public ChunkPreLoadProcessEvent(WorldChunk chunk, boolean newlyGenerated) {
        this.chunk = chunk;
        this.newlyGenerated = newlyGenerated;
    }

    public WorldChunk getChunk() {
        return chunk;
    }

    public boolean isNewlyGenerated() {
        return newlyGenerated;
    }
}
