package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hytale server's command system. Dispatch takes the root command by name (any
 * case), then each sub-command named by the next word, then the command or the usage variant whose
 * number of required arguments matches the words left; otherwise the sender gets the usage lines.
 */
public class CommandRegistry {
    private static final Map<String, AbstractCommand> COMMANDS = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        COMMANDS.put(command.getName().toLowerCase(), command);
    }

    public static void dispatch(PlayerRef sender, String commandLine) {
        List<String> words = new ArrayList<>(Arrays.asList(commandLine.trim().split("\\s+")));
        AbstractCommand command = COMMANDS.get(words.remove(0).toLowerCase());
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + commandLine.trim()));
            return;
        }
        String path = command.getName();
        while (!words.isEmpty()) {
            AbstractCommand sub = find(command.subCommands, words.get(0));
            if (sub == null) break;
            command = sub;
            path += " " + sub.getName();
            words.remove(0);
        }
        List<AbstractCommand> forms = new ArrayList<>(List.of(command));
        forms.addAll(command.usageVariants);
        AbstractCommand target = null;
        for (AbstractCommand form : forms) {
            if (form.requiredArgs.size() == words.size()) {
                target = form;
                break;
            }
        }
        if (target == null) {
            for (AbstractCommand form : forms) {
                StringBuilder usage = new StringBuilder("Usage: /" + path);
                for (RequiredArg<?> arg : form.requiredArgs) usage.append(" <").append(arg.getName()).append(">");
                sender.sendMessage(Message.raw(usage + " - " + form.getDescription()));
            }
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < words.size(); i++) values.put(target.requiredArgs.get(i), target.requiredArgs.get(i).parse(words.get(i)));
        target.run(new CommandContext(sender, values));
    }

    private static AbstractCommand find(List<AbstractCommand> commands, String word) {
        for (AbstractCommand command : commands) {
            if (command.getName().equalsIgnoreCase(word)) return command;
        }
        return null;
    }
}
