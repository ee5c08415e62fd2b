package com.hypixel.hytale.math.util;

/** Stand-in for the Hytale server: 32-block chunk columns. */
public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(double block) {
        return (int) Math.floor(block) >> 5;
    }

    /** One long for a chunk column, x in the high half. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
