package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;

/** Stand-in for the Hytale server: reads an action's config from a role file and builds the action. */
public abstract class BuilderActionBase {
    public abstract String getShortDescription();

    public abstract String getLongDescription();

    public abstract BuilderDescriptorState getBuilderDescriptorState();

    public abstract BuilderActionBase readConfig(JsonElement config);

    public abstract Action build(BuilderSupport builderSupport);
}
