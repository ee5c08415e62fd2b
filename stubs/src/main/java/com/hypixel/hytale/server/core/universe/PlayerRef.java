package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** Stand-in for the Hytale server: a connected player; what reaches the player is printed with the name. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>("PlayerRef");
    private final UUID uuid;
    private final String username;
    private final World world;
    private final GamePacketHandler packetHandler = new GamePacketHandler(this);
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, World world) {
        this.uuid = uuid;
        this.username = username;
        this.world = world;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public World getWorld() {
        return world;
    }

    public GamePacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public void sendMessage(Message message) {
        show(message.toString());
    }

    /** Prints a line of what this player sees. */
    public void show(String text) {
        System.out.println("[" + username + "] " + text);
    }
}
