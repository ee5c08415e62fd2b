package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

/** Stand-in for the Hytale server: the base of actions; a subclass does the work and reports whether it ran. */
public abstract class ActionBase implements Action {
    private final String description;

    protected ActionBase(BuilderActionBase builder) {
        this.description = builder.getShortDescription();
    }

    @Override
    public boolean execute(Ref<EntityStore> ref, ExecutionSupport support, InfoProvider sensorInfo, double dt, Store<EntityStore> store) {
        return true;
    }

    @Override
    public String toString() {
        return description;
    }
}
