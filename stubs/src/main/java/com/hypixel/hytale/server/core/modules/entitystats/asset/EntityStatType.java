package com.hypixel.hytale.server.core.modules.entitystats.asset;

import java.util.List;

/** Stand-in for the Hytale server: the kinds of entity stats, by index. */
public class EntityStatType {
    private static final AssetMap ASSET_MAP = new AssetMap(List.of("Health"));

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public static class AssetMap {
        private final List<String> names;

        AssetMap(List<String> names) {
            this.names = names;
        }

        /** The stat's index, -1 when there is no such stat. */
        public int getIndex(String name) {
            return names.indexOf(name);
        }
    }
}
