package com.hypixel.hytale.server.npc.asset.builder;

/** Stand-in for the Hytale server: the context a builder builds in; nothing the plugin reads. */
public class BuilderSupport {
}
