package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the Hytale server: a HUD a plugin builds; the stand-in prints it and each update. */
public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String id;
    private Set<String> elements = new HashSet<>();

    protected CustomUIHud(PlayerRef playerRef, String id) {
        this.playerRef = playerRef;
        this.id = id;
    }

    protected abstract void build(UICommandBuilder builder);

    void show() {
        UICommandBuilder builder = new UICommandBuilder();
        build(builder);
        elements = new HashSet<>();
        builder.render(playerRef, "hud " + id, elements, List.of());
    }

    public void update(boolean clear, UICommandBuilder builder) {
        if (clear) elements = new HashSet<>();
        builder.render(playerRef, "hud " + id + " update", elements, List.of());
    }
}
