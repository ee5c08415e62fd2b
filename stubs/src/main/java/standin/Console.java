package standin;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.cfh.vault.VaultUnlocked;
import net.milkbowl.vault2.economy.Economy;

import org.bson.BsonDocument;
import org.joml.Vector3d;

/**
 * The stand-in host's console (part of stubs/, not of the plugin). It loads the plugin from its
 * manifest.json, then plays the server's part for one typed line at a time: players join, chat,
 * move, hold items, click page elements, use and kill NPCs; another plugin calls the Economy
 * provider. Each line's world work is finished before the next line is read; end of input stops.
 */
public final class Console {
    private static final double REACH = 5.0;
    private final World world = Universe.get().getWorld("default");
    private final Store<EntityStore> store = world.getEntityStore().getStore();

    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = PluginManager.load();
        PluginManager.setup(plugin);
        PluginManager.start(plugin);
        Console console = new Console();
        System.out.println("[host] ready: join leave op chat give hold inv tp npc entities interact kill ui vault wait stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("[host] cannot run '" + line + "': " + e);
            }
            // Chunk updates run only here, once after each typed line, not on a running world tick
            // as on a live server. awaitIdle then holds the reading loop until the work the line
            // queued has finished, so each line's output appears before the next line is echoed.
            console.world.execute(console.world::updateChunks);
            console.world.awaitIdle();
        }
        System.out.println("> stop");
        PluginManager.shutdown(plugin);
        console.world.awaitIdle();
        System.out.flush();
        System.exit(0);
    }

    private void run(String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length >= 5 ? vector(w, 2) : new Vector3d(0, 64, 0));
            case "leave" -> leave(player(w[1]));
            case "op" -> {
                PermissionsModule.get().addPermission(player(w[1]).getUuid(), "*");
                System.out.println("[host] " + w[1] + " is an operator");
            }
            case "chat" -> chat(player(w[1]), line.split("\\s+", 3)[2]);
            case "give" -> give(player(w[1]), line.split("\\s+", 5));
            case "hold" -> hold(player(w[1]), Integer.parseInt(w[2]));
            case "inv" -> inventory(player(w[1]));
            case "tp" -> teleport(player(w[1]), vector(w, 2));
            case "npc" -> placeNpc(w[1], vector(w, 2));
            case "entities" -> world.execute(this::listEntities);
            case "interact" -> interact(player(w[1]));
            case "kill" -> kill(player(w[1]));
            case "ui" -> ui(player(w[1]), line.split("\\s+", 3)[2]);
            case "vault" -> vault(w);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            default -> System.out.println("[host] unknown line: " + w[0]);
        }
    }

    private static Vector3d vector(String[] w, int from) {
        return new Vector3d(Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    /** A player's UUID follows from the name, so balances survive a restart. */
    private static UUID uuidOf(String name) {
        // Every join with the same name gets the same UUID. A live server takes a player's UUID
        // from the player's account, not from the name.
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static PlayerRef player(String name) {
        PlayerRef player = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private void join(String name, Vector3d at) {
        UUID uuid = uuidOf(name);
        if (Universe.get().getPlayer(uuid) != null) throw new IllegalArgumentException(name + " is online already");
        PlayerRef player = new PlayerRef(uuid, name, world);
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(PlayerRef.getComponentType(), player);
        holder.putComponent(Player.getComponentType(), new Player(player));
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(at, new Rotation3f(0, 0, 0)));
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        world.execute(() -> {
            player.setReference(store.addEntity(holder));
            world.addPlayer(player);
            Universe.get().addPlayer(player);
            System.out.println("[host] " + name + " joined world " + world.getName() + " at " + at.x + " " + at.y + " " + at.z);
            EventRegistry.dispatch(new AddPlayerToWorldEvent(holder), world.getName());
        });
    }

    private void leave(PlayerRef player) {
        world.execute(() -> {
            EventRegistry.dispatch(new PlayerDisconnectEvent(player), null);
            world.removePlayer(player);
            Universe.get().removePlayer(player);
            store.removeEntity(player.getReference(), RemoveReason.REMOVE);
            System.out.println("[host] " + player.getUsername() + " left");
        });
    }

    /** Inbound packet filters first; a command is dispatched with the text as the filters left it. */
    private void chat(PlayerRef player, String text) {
        ChatMessage packet = new ChatMessage(text);
        if (PacketAdapters.filterInbound(player.getPacketHandler(), packet)) return;
        // Only text that starts with a slash is acted on, and it goes to the command registry
        // without the slash. Other chat that passes the filters is not sent on to any player here,
        // as it would be on a live server.
        if (packet.message.startsWith("/")) CommandRegistry.dispatch(player, packet.message.substring(1));
    }

    private Player playerEntity(PlayerRef player) {
        return store.getComponent(player.getReference(), Player.getComponentType());
    }

    private void give(PlayerRef player, String[] w) {
        int quantity = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        ItemStack stack = new ItemStack(w[2], quantity, w.length > 4 ? BsonDocument.parse(w[4]) : null);
        world.execute(() -> {
            ItemStack left = Player.giveItem(stack, player.getReference(), store).getRemainder();
            player.show("received " + stack + (left != null ? ", no room for " + left.getQuantity() : ""));
        });
    }

    private void hold(PlayerRef player, int slot) {
        world.execute(() -> {
            Inventory inventory = playerEntity(player).getInventory();
            inventory.setActiveHotbarSlot(slot);
            player.show("holding slot " + slot + ": " + (inventory.getItemInHand() != null ? inventory.getItemInHand() : "empty"));
        });
    }

    private void inventory(PlayerRef player) {
        world.execute(() -> {
            Inventory inventory = playerEntity(player).getInventory();
            ItemContainer slots = inventory.getCombinedHotbarFirst();
            player.show("inventory (hand: slot " + inventory.getActiveHotbarSlot() + ")");
            for (int i = 0; i < slots.getCapacity(); i++) {
                if (slots.getItemStack(i) != null) player.show("  slot " + i + ": " + slots.getItemStack(i));
            }
        });
    }

    private void teleport(PlayerRef player, Vector3d to) {
        world.execute(() -> {
            TransformComponent old = store.getComponent(player.getReference(), TransformComponent.getComponentType());
            store.putComponent(player.getReference(), TransformComponent.getComponentType(), new TransformComponent(to, old.getRotation()));
            System.out.println("[host] " + player.getUsername() + " is at " + to.x + " " + to.y + " " + to.z);
        });
    }

    /** A world NPC: saved with its chunk when the chunk unloads. */
    private void placeNpc(String role, Vector3d at) {
        world.execute(() -> {
            int index = NPCPlugin.get().getIndex(role);
            if (index < 0) {
                System.out.println("[host] no NPC role " + role);
                return;
            }
            Ref<EntityStore> ref = NPCPlugin.get().spawnEntity(store, index, at, new Rotation3f(0, 0, 0), null, null).first();
            System.out.println("[host] placed " + describe(ref));
        });
    }

    private String describe(Ref<EntityStore> ref) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        return store.getComponent(ref, UUIDComponent.getComponentType()).getUuid().toString().substring(0, 8) + " "
                + npc.getRole().getName() + " appearance=" + npc.getAppearance() + " at " + at.x + " " + at.y + " " + at.z;
    }

    private void listEntities() {
        int count = 0;
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (store.getComponent(ref, NPCEntity.getComponentType()) == null) continue;
            System.out.println("[host] entity " + describe(ref));
            count++;
        }
        System.out.println("[host] " + count + " NPC(s)");
    }

    private Ref<EntityStore> nearestNpc(PlayerRef player) {
        Vector3d at = store.getComponent(player.getReference(), TransformComponent.getComponentType()).getPosition();
        Ref<EntityStore> nearest = null;
        double best = REACH;
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (store.getComponent(ref, NPCEntity.getComponentType()) == null) continue;
            double distance = store.getComponent(ref, TransformComponent.getComponentType()).getPosition().distance(at);
            if (distance <= best) {
                best = distance;
                nearest = ref;
            }
        }
        if (nearest == null) player.show("no NPC within " + REACH + " blocks");
        return nearest;
    }

    /** Runs the interaction actions of the nearest NPC's role with the player as the target. */
    private void interact(PlayerRef player) {
        world.execute(() -> {
            Ref<EntityStore> npc = nearestNpc(player);
            if (npc == null) return;
            System.out.println("[host] " + player.getUsername() + " uses " + describe(npc));
            for (Action action : NPCPlugin.get().buildInteractionActions(store.getComponent(npc, NPCEntity.getComponentType()).getRole())) {
                boolean ran = action.execute(npc, new ExecutionSupport(player.getReference()), null, 0, store);
                System.out.println("[host] action " + action + " -> " + ran);
            }
        });
    }

    private void kill(PlayerRef player) {
        world.execute(() -> {
            Ref<EntityStore> npc = nearestNpc(player);
            if (npc == null) return;
            String victim = describe(npc);
            DeathSystems.kill(store, npc, new Damage(new Damage.EntitySource(player.getReference())));
            System.out.println("[host] " + player.getUsername() + " killed " + victim);
        });
    }

    private void ui(PlayerRef player, String rest) {
        int eq = rest.indexOf(" = ");
        String selector = eq >= 0 ? rest.substring(0, eq).trim() : rest;
        String value = eq >= 0 ? rest.substring(eq + 3).trim() : null;
        world.execute(() -> {
            InteractiveCustomUIPage<?> page = playerEntity(player).getPageManager().getCurrentPage();
            if (page == null) player.show("no page open");
            else page.activate(selector, value);
        });
    }

    /** Another plugin calling the registered Economy provider for the named player's account. */
    private void vault(String[] w) {
        Economy economy = VaultUnlocked.services().economyProvider().orElse(null);
        if (economy == null) {
            System.out.println("[vault] no Economy provider registered");
            return;
        }
        UUID account = uuidOf(w[1]);
        String answer = switch (w[2]) {
            case "balance" -> economy.getBalance("console", account).toPlainString();
            case "has" -> String.valueOf(economy.has("console", account, new BigDecimal(w[3])));
            case "deposit" -> economy.deposit("console", account, new BigDecimal(w[3])).toString();
            case "withdraw" -> economy.withdraw("console", account, new BigDecimal(w[3])).toString();
            case "format" -> economy.format(new BigDecimal(w[3]));
            default -> "unknown call; use balance, has N, deposit N, withdraw N, format N";
        };
        System.out.println("[vault] " + economy.getName() + " " + w[2] + " " + w[1] + ": " + answer);
    }
}
