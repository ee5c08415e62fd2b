package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: a player's custom HUDs by id. */
public class HudManager {
    private final Map<String, CustomUIHud> huds = new ConcurrentHashMap<>();

    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        huds.put(hud.getId(), hud);
        hud.show();
    }
}
