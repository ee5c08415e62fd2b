package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: world "default" and the players online. */
public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = Map.of("default", new World("default"));
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            if (matching.matches(player.getUsername(), name)) return player;
        }
        return null;
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid());
    }
}
