package com.hypixel.hytale.server.core.io;

/** Stand-in for the Hytale server: the handler of one connection's packets. */
public abstract class PacketHandler {
}
