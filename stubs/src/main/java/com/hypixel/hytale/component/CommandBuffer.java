package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: where a system queues its changes; the stand-in's systems change the store directly. */
public class CommandBuffer<ECS> {
}
