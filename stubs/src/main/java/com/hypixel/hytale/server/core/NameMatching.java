package com.hypixel.hytale.server.core;

/** Stand-in for the Hytale server: how a player name is looked up. */
public enum NameMatching {
    EXACT_IGNORE_CASE;

    public boolean matches(String name, String wanted) {
        return name.equalsIgnoreCase(wanted);
    }
}
