package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Stand-in for the Hytale server: the argument types commands use. */
public final class ArgTypes {
    public static final ArgumentType<String> STRING = word -> word;

    private ArgTypes() {
    }
}
