package com.hypixel.hytale.protocol;

/** Stand-in for the Hytale server: a packet from or to a client. */
public interface Packet {
}
