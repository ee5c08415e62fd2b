package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: what an NPC's actions know while they run, such as who interacts. */
public class ExecutionSupport {
    private final StateSupport stateSupport;

    public ExecutionSupport(Ref<EntityStore> interactionTarget) {
        this.stateSupport = new StateSupport(interactionTarget);
    }

    public StateSupport getStateSupport() {
        return stateSupport;
    }

    public static class StateSupport {
        private final Ref<EntityStore> interactionIterationTarget;

        StateSupport(Ref<EntityStore> interactionIterationTarget) {
            this.interactionIterationTarget = interactionIterationTarget;
        }

        public Ref<EntityStore> getInteractionIterationTarget() {
            return interactionIterationTarget;
        }
    }
}
