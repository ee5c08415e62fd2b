package com.hypixel.hytale.protocol.packets.interface_;

/** Stand-in for the Hytale server: what a page element reports. */
public enum CustomUIEventBindingType {
    Activating,
    SlotClicking,
    ValueChanged
}
