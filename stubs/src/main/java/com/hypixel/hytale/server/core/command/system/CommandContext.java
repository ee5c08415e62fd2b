package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

/** Stand-in for the Hytale server: the sender of a command and its parsed arguments. */
public class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> values;

    CommandContext(PlayerRef sender, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public PlayerRef getSender() {
        return sender;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
