package com.hypixel.hytale.protocol.packets.interface_;

/** Stand-in for the Hytale server: how a custom page may be closed. */
public enum CustomPageLifetime {
    CanDismiss
}
