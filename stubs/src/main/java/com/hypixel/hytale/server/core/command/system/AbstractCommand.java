package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hytale server: a command with sub-commands, usage variants (same name, other
 * arguments) and required arguments. The stand-in checks no command permissions: the plugin's
 * commands all require none and check for operators themselves.
 */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    final List<AbstractCommand> subCommands = new ArrayList<>();
    final List<AbstractCommand> usageVariants = new ArrayList<>();
    final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** A usage variant: it takes the name of the command it is added to. */
    protected AbstractCommand(String description) {
        this(null, description);
    }

    public String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    public void requireNoPermission() {
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
    }

    public void addUsageVariant(AbstractCommand command) {
        usageVariants.add(command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    /** Runs the command for the context's sender; the base classes decide on which thread. */
    protected abstract void run(CommandContext context);
}
