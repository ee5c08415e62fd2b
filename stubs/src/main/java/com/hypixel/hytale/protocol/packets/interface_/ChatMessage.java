package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

/** Stand-in for the Hytale server: the packet of a line typed in chat. */
public class ChatMessage implements Packet {
    public String message;

    public ChatMessage(String message) {
        this.message = message;
    }
}
