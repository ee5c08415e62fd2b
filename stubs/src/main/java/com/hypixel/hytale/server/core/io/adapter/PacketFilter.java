package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

/** Stand-in for the Hytale server: sees a packet before the server does; true drops it. */
@FunctionalInterface
public interface PacketFilter {
    boolean test(PacketHandler handler, Packet packet);
}
