package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Stand-in for the Hytale server: shows a player's custom HUDs. */
public class HudManager {
    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        hud.show();
    }
}
