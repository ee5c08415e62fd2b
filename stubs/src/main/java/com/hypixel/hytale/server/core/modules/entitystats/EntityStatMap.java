package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Hytale server: an entity's stats by stat index. */
public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> COMPONENT_TYPE = new ComponentType<>("EntityStatMap");
    private final Map<Integer, EntityStatValue> values = new HashMap<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return COMPONENT_TYPE;
    }

    /** Stats of a being at full health. */
    public static EntityStatMap withHealth(double maxHealth) {
        EntityStatMap map = new EntityStatMap();
        map.values.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue((float) maxHealth));
        return map;
    }

    public EntityStatValue get(int index) {
        return values.get(index);
    }
}
