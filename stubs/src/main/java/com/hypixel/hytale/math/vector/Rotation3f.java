package com.hypixel.hytale.math.vector;

/** Stand-in for the Hytale server: an entity's rotation in degrees. */
public record Rotation3f(float pitch, float yaw, float roll) {
}
