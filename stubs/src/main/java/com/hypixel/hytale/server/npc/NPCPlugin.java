package com.hypixel.hytale.server.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.joml.Vector3d;

/**
 * Stand-in for the Hytale server's NPC module: NPC roles by index (a small table of the server's
 * own, then every role file of the plugin's asset pack at Server/NPC/Roles/NAME.json), the action
 * types plugins register, and spawning.
 */
public class NPCPlugin {
    private static NPCPlugin instance;
    private final List<Role> roles = new ArrayList<>();
    private final Map<String, Supplier<? extends BuilderActionBase>> actionTypes = new ConcurrentHashMap<>();

    private NPCPlugin() {
        addRole("Kweebec_Sapling", "Kweebec_Sapling", 40, Attitude.FRIENDLY, List.of());
        addRole("Kweebec_Sapling_Treesinger", "Kweebec_Sapling_Treesinger", 40, Attitude.FRIENDLY, List.of());
        addRole("Kweebec_Elder", "Kweebec_Elder", 60, Attitude.FRIENDLY, List.of());
        addRole("Template_Kweebec", "Kweebec_Sapling", 40, Attitude.FRIENDLY, List.of());
        addRole("Cow", "Cow", 50, Attitude.NEUTRAL, List.of());
        addRole("Horse", "Horse", 60, Attitude.NEUTRAL, List.of());
        addRole("Bison", "Bison", 80, Attitude.NEUTRAL, List.of());
        addRole("Zombie", "Zombie", 90, Attitude.HOSTILE, List.of());
        addRole("Goblin", "Goblin", 36, Attitude.HOSTILE, List.of());
        Path root = PluginManager.getAssetRoot();
        Path dir = root == null ? null : root.resolve("Server/NPC/Roles");
        if (dir == null || !Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) readRole(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized NPCPlugin get() {
        if (instance == null) instance = new NPCPlugin();
        return instance;
    }

    private void addRole(String name, String appearance, double maxHealth, Attitude attitude, List<JsonObject> actions) {
        roles.add(new Role(roles.size(), name, appearance, maxHealth, attitude, actions));
    }

    private void readRole(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String name = file.getFileName().toString().replaceFirst("\\.json$", "");
        List<JsonObject> actions = new ArrayList<>();
        JsonObject interaction = json.getAsJsonObject("InteractionInstruction");
        JsonArray instructions = interaction != null ? interaction.getAsJsonArray("Instructions") : new JsonArray();
        for (JsonElement instruction : instructions) {
            JsonArray list = instruction.getAsJsonObject().getAsJsonArray("Actions");
            if (list != null) list.forEach(a -> actions.add(a.getAsJsonObject()));
        }
        addRole(name, json.has("Appearance") ? json.get("Appearance").getAsString() : name,
                json.has("MaxHealth") ? json.get("MaxHealth").getAsDouble() : 100,
                json.has("DefaultPlayerAttitude") ? Attitude.valueOf(json.get("DefaultPlayerAttitude").getAsString().toUpperCase()) : Attitude.NEUTRAL,
                actions);
    }

    public void registerCoreComponentType(String typeName, Supplier<? extends BuilderActionBase> builder) {
        actionTypes.put(typeName, builder);
    }

    /** The role's index, negative when no role has that name. */
    public int getIndex(String roleName) {
        for (Role role : roles) {
            if (role.getName().equals(roleName)) return role.getRoleIndex();
        }
        return -1;
    }

    /** The role's name; throws past the last role. */
    public String getName(int roleIndex) {
        return roles.get(roleIndex).getName();
    }

    /** Builds the role's interaction actions through the builders registered for their types. */
    public List<Action> buildInteractionActions(Role role) {
        List<Action> actions = new ArrayList<>();
        for (JsonObject config : role.getInteractionActions()) {
            String type = config.get("Type").getAsString();
            Supplier<? extends BuilderActionBase> builder = actionTypes.get(type);
            if (builder == null) throw new IllegalStateException("No action type " + type + " registered");
            actions.add(builder.get().readConfig(config).build(new BuilderSupport()));
        }
        return actions;
    }

    /**
     * Spawns an NPC of the role (its appearance, or the role's when null) and hands its ref to
     * onSpawned when one is given.
     */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, String appearance,
                                                         Consumer<Ref<EntityStore>> onSpawned) {
        Role role = roles.get(roleIndex);
        NPCEntity npc = new NPCEntity(role, appearance != null ? appearance : role.getAppearance());
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCEntity.getComponentType(), npc);
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.putComponent(WorldSupport.getComponentType(), new WorldSupport(role.getDefaultPlayerAttitude()));
        holder.putComponent(EntityStatMap.getComponentType(), EntityStatMap.withHealth(role.getMaxHealth()));
        Ref<EntityStore> ref = store.addEntity(holder);
        if (onSpawned != null) onSpawned.accept(ref);
        return Pair.of(ref, npc);
    }
}
