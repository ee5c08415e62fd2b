package com.hypixel.hytale.server.core.plugin;

/** Stand-in for the Hytale server: what the loader hands a plugin, read from its manifest. */
public class JavaPluginInit {
    private final String name;

    public JavaPluginInit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
