package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Stand-in for the Hytale server: turns a typed word into an argument value. */
public interface ArgumentType<T> {
    T parse(String word);
}
