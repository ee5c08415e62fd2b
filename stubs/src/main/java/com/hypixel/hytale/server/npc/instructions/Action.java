package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

/** Stand-in for the Hytale server: something an NPC does; true when it ran. */
public interface Action {
    boolean execute(Ref<EntityStore> ref, ExecutionSupport support, InfoProvider sensorInfo, double dt, Store<EntityStore> store);
}
