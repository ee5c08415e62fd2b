package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

/** Stand-in for the Hytale server: a plugin's base class; the loader calls setup, start and shutdown. */
public abstract class JavaPlugin {
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final HytaleLogger logger;

    protected JavaPlugin(JavaPluginInit init) {
        this.logger = new HytaleLogger(init.getName());
    }

    protected abstract void setup();

    protected abstract void start();

    protected abstract void shutdown();

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public HytaleLogger getLogger() {
        return logger;
    }
}
