package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: the one custom page a player has open. */
public class PageManager {
    private final PlayerRef playerRef;
    private volatile InteractiveCustomUIPage<?> current;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        if (page.show(this, ref, store, "opened")) current = page;
    }

    public InteractiveCustomUIPage<?> getCurrentPage() {
        return current;
    }

    void close(InteractiveCustomUIPage<?> page) {
        if (current != page) return;
        current = null;
        playerRef.show("page " + page.getClass().getSimpleName() + " closed");
    }
}
