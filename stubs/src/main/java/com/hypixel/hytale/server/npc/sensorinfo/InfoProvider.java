package com.hypixel.hytale.server.npc.sensorinfo;

/** Stand-in for the Hytale server: what an NPC's sensor found; the stand-in has no sensors and passes null. */
public interface InfoProvider {
}
