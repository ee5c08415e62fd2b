package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Hytale server: the UI commands of a page or HUD. Rendering resolves each
 * appended document, from the plugin's asset pack (Common/UI/Custom/PATH) or the server's own, and
 * refuses a selector naming an element that no document declares; then it prints the commands.
 */
public class UICommandBuilder {
    /** The server's own documents that plugins use, with the elements they declare. */
    private static final Map<String, Set<String>> SERVER_DOCUMENTS = Map.of(
            "Pages/BarterTradeRow.ui", Set.of("OutputQuantity", "CostLabel", "InputQuantity", "HaveNeedLabel", "Stock", "TradeButton"),
            "Pages/BarterGridSpacer.ui", Set.of());
    private static final Pattern ELEMENT = Pattern.compile("#(\\w+)");
    /** The plugin's documents, read once each. */
    private static final Map<String, Set<String>> PLUGIN_DOCUMENTS = new ConcurrentHashMap<>();

    private record Command(String op, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public void append(String documentPath) {
        commands.add(new Command("append", null, documentPath));
    }

    public void append(String selector, String documentPath) {
        commands.add(new Command("append", selector, documentPath));
    }

    public void appendInline(String selector, String document) {
        commands.add(new Command("appendInline", selector, document));
    }

    public void set(String selector, Object value) {
        commands.add(new Command("set", selector, value));
    }

    public void clear(String selector) {
        commands.add(new Command("clear", selector, null));
    }

    /** Checks the commands against the documents (adding theirs to declared) and prints them. */
    public void render(PlayerRef viewer, String heading, Set<String> declared, List<UIEventBuilder.Binding> bindings) {
        for (Command c : commands) {
            if (c.op.equals("append")) declared.addAll(documentElements((String) c.value));
            if (c.op.equals("appendInline")) declared.addAll(elements((String) c.value));
        }
        List<String> selectors = new ArrayList<>();
        for (Command c : commands) selectors.add(c.selector);
        for (UIEventBuilder.Binding b : bindings) selectors.add(b.selector());
        for (String selector : selectors) {
            if (selector == null) continue;
            for (String element : elements(selector.split("\\.")[0])) {
                if (!declared.contains(element)) throw new IllegalStateException("no element #" + element + " for " + selector);
            }
        }
        viewer.show(heading);
        for (Command c : commands) {
            StringBuilder line = new StringBuilder("  " + c.op);
            if (c.selector != null) line.append(' ').append(c.selector);
            if (c.op.equals("set")) line.append(" = ").append(format(c.value));
            else if (c.value != null) line.append(' ').append(c.value);
            viewer.show(line.toString());
        }
        for (UIEventBuilder.Binding b : bindings) {
            viewer.show("  bind " + b.type() + " " + b.selector() + " " + b.data().getEntries());
        }
    }

    private static String format(Object value) {
        if (value instanceof String s) return '"' + s + '"';
        if (value instanceof Object[] array) return Arrays.toString(array);
        return String.valueOf(value);
    }

    private static Set<String> documentElements(String path) {
        Set<String> own = SERVER_DOCUMENTS.get(path);
        return own != null ? own : PLUGIN_DOCUMENTS.computeIfAbsent(path, UICommandBuilder::readDocument);
    }

    private static Set<String> readDocument(String path) {
        Path root = PluginManager.getAssetRoot();
        Path file = root == null ? null : root.resolve("Common/UI/Custom").resolve(path);
        if (file == null || !Files.isRegularFile(file)) throw new IllegalStateException("UI document not found: " + path);
        try {
            return elements(Files.readString(file));
        } catch (IOException e) {
            throw new IllegalStateException("UI document unreadable: " + path);
        }
    }

    private static Set<String> elements(String text) {
        Set<String> found = new HashSet<>();
        Matcher m = ELEMENT.matcher(text);
        while (m.find()) found.add(m.group(1));
        return found;
    }
}
