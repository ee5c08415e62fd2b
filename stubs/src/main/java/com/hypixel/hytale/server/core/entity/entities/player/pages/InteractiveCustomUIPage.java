package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Stand-in for the Hytale server: a page a plugin builds for one player. The stand-in prints what
 * the page appends, sets and binds, keeps its bindings, and decodes an activated binding's data
 * with the page's codec; keys starting with "@" take the value typed with the activation.
 */
public abstract class InteractiveCustomUIPage<T> {
    protected final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> codec;
    private PageManager manager;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private List<UIEventBuilder.Binding> bindings = List.of();
    private Set<String> elements = new HashSet<>();

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder event, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    /** Builds and prints the page; false, with the error printed, when it cannot be shown. */
    boolean show(PageManager manager, Ref<EntityStore> ref, Store<EntityStore> store, String verb) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder event = new UIEventBuilder();
        build(ref, cmd, event, store);
        Set<String> declared = new HashSet<>();
        String name = getClass().getSimpleName();
        try {
            cmd.render(playerRef, "page " + name + " " + verb + " (" + lifetime + ")", declared, event.getBindings());
        } catch (IllegalStateException e) {
            playerRef.show("page " + name + " could not open: " + e.getMessage());
            return false;
        }
        this.manager = manager;
        this.ref = ref;
        this.store = store;
        this.elements = declared;
        this.bindings = event.getBindings();
        return true;
    }

    protected void sendUpdate(UICommandBuilder cmd, boolean clear) {
        if (clear) elements = new HashSet<>();
        try {
            cmd.render(playerRef, "page " + getClass().getSimpleName() + " update", elements, List.of());
        } catch (IllegalStateException e) {
            playerRef.show("page update refused: " + e.getMessage());
        }
    }

    protected void rebuild() {
        show(manager, ref, store, "rebuilt");
    }

    protected void close() {
        manager.close(this);
    }

    /** Activates the binding on the selector, as a click or an edit by the player would. */
    public void activate(String selector, String value) {
        for (UIEventBuilder.Binding binding : bindings) {
            if (!binding.selector().equals(selector)) continue;
            BsonDocument data = new BsonDocument();
            for (Map.Entry<String, String> entry : binding.data().getEntries().entrySet()) {
                boolean typed = entry.getKey().startsWith("@");
                if (typed && value == null) {
                    playerRef.show(selector + " needs a value: ui NAME SELECTOR = VALUE");
                    return;
                }
                data.put(entry.getKey(), new BsonString(typed ? value : entry.getValue()));
            }
            playerRef.show("ui " + binding.type() + " " + selector + " " + data.toJson());
            handleDataEvent(ref, store, codec.decode(data));
            return;
        }
        playerRef.show("no binding on " + selector + " in page " + getClass().getSimpleName());
    }
}
