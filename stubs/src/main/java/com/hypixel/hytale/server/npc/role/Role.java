package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;

import java.util.List;

/** Stand-in for the Hytale server: an NPC role, read from the server's table or a role file. */
public class Role {
    private final int roleIndex;
    private final String name;
    private final String appearance;
    private final double maxHealth;
    private final Attitude defaultPlayerAttitude;
    private final List<JsonObject> interactionActions;

    public Role(int roleIndex, String name, String appearance, double maxHealth, Attitude defaultPlayerAttitude,
                List<JsonObject> interactionActions) {
        this.roleIndex = roleIndex;
        this.name = name;
        this.appearance = appearance;
        this.maxHealth = maxHealth;
        this.defaultPlayerAttitude = defaultPlayerAttitude;
        this.interactionActions = interactionActions;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getName() {
        return name;
    }

    public String getAppearance() {
        return appearance;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public Attitude getDefaultPlayerAttitude() {
        return defaultPlayerAttitude;
    }

    /** The action configs under InteractionInstruction.Instructions[].Actions[]. */
    public List<JsonObject> getInteractionActions() {
        return interactionActions;
    }
}
