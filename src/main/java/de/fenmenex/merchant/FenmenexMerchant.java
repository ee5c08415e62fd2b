package de.fenmenex.merchant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.joml.Vector3d;

/**
 * FenmenexMerchant - Merchant NPCs with buy/sell shops and money system
 * 
 * Features:
 * - Configurable merchant types with trade lists (config.json)
 * - Buy/Sell system (buyPrice/sellPrice per item)
 * - Player balance system with gold
 * - Money HUD display
 * - /money, /money give, /shop commands
 * - Persistent merchant NPCs
 */
public class FenmenexMerchant extends JavaPlugin {

    /**
     * Static handle that ActionOpenMerchantShop reads through get(), since the NPC plugin builds
     * that action without a reference to this plugin.
     */
    private static FenmenexMerchant instance;

    /**
     * The constructor publishes this object as the static instance before setup runs, so get()
     * returns null only before the plugin is constructed.
     */
    public FenmenexMerchant(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    /**
     * Returns the most recently constructed plugin, or null before construction;
     * ActionOpenMerchantShop checks for null and then does nothing.
     */
    public static FenmenexMerchant get() {
        return instance;
    }

    // ===== CONFIG DATA =====

    MerchantConfig config;
    /** Set while config.json failed to load, so that saveConfig does not overwrite the operator's file. */
    private boolean configLoadFailed;

    /**
     * Holds every setting read from config.json. loadConfig replaces the whole object on each
     * load, so a key left out of the file falls back to the default written here on the next
     * reload.
     */
    static class MerchantConfig {
        /**
         * getBalance returns this for a player who has no stored entry, and onPlayerJoin stores it
         * on a player's first join.
         */
        long startBalance = 100;
        String currencyName = "Gold";
        String currencySymbol = "G";
        /**
         * Upper bound used by setBalance when clamping, by addBalance and transferBalance when
         * refusing, and by handleSell before an item is taken.
         */
        long maxBalance = 999999;
        boolean allowShopCommand = true;
        /**
         * Shop key to shop. Being linked keeps the file's order, so saveConfig writes the shops
         * back in that order and /merchant list shows them in it. Commands lowercase the name
         * before lookup, so they match only lowercase keys.
         */
        Map<String, MerchantType> merchants = new LinkedHashMap<>();
        /**
         * Command prefix to price. The packet filter walks the entries in this order and stops at
         * the first match, so with "gp" listed before "gp claim", typing "gp claim" is charged at
         * the "gp" price.
         */
        Map<String, PaidCommandEntry> paidCommands = new LinkedHashMap<>();
        boolean paidCommandOpExempt = true;
        /**
         * Multiplied by 1000 in the packet filter to get an expiry in milliseconds: the default 15
         * gives the player 15000 ms to type /confirm.
         */
        int paidCommandTimeout = 15; // seconds to confirm
        double killRewardFactor = 0.0; // 0 = off; gold = maxHealth × factor (rounded, min 1)
    }

    /** A paid command entry: key = command prefix, e.g. "gp claim" */
    private static class PaidCommandEntry {
        /**
         * Defaults to 0 when "cost" is absent; a cost of 0 still passes the balance check and
         * still asks for /confirm, and removeBalance then takes nothing.
         */
        long cost;             // gold cost shown to the player
        String description = ""; // optional description shown in the confirmation
    }

    /**
     * One shop: displayName titles the shop page and appearance is passed to
     * NPCEntity.setAppearance for each placed NPC. The page sends a trade's position in trades as
     * its event index, so the order of this list ties each card to its trade.
     */
    private static class MerchantType {
        String displayName = "Merchant";
        String appearance = "Kweebec_Elder";
        List<TradeEntry> trades = new ArrayList<>();
    }

    /**
     * One item offered by a shop. A price of 0 or less hides that side on the shop page and is
     * refused by handleBuy and handleSell.
     */
    private static class TradeEntry {
        String itemId;
        String displayName;
        long buyPrice;   // Shop sells to player (player pays)
        long sellPrice;  // Shop buys from player (player receives)
        /**
         * handleBuy decrements a positive stock in memory after each purchase; 0 shows the
         * sold-out overlay and binds no buy events. The decremented value is written to
         * config.json on the next saveConfig.
         */
        int stock = -1;  // -1 = unlimited
        /**
         * Each ItemStack built from this gets copyMetadata(metadata), and MerchantAddCommand
         * matches held items against it with Objects.equals after emptyToNull, so an empty
         * document and null count as the same plain item.
         */
        org.bson.BsonDocument metadata; // Item metadata (enchantments etc.) - null = plain item
        /**
         * 0 means the item keeps its registered default. MerchantAddCommand compares this field
         * with == when deciding whether the held item updates an existing trade.
         */
        double maxDurability; // >0 = item sold with a changed max durability (fully repaired)
    }

    /** A placed merchant NPC (persisted in merchants.json). */
    private static class MerchantNPCData {
        /**
         * A random UUID string set by spawnNewMerchant; it is persisted but no lookup in this
         * plugin uses it.
         */
        String id;
        String merchantType;
        /**
         * Compared with the world name in the chunk, keeper and nearest-merchant code; the chunk
         * and keeper code treat null as "default".
         */
        String worldName;
        /**
         * The stored spawn point. onChunkPreLoad floors x and z to find the block cell and chunk
         * that should hold this merchant.
         */
        double x;
        double y;
        double z;
        float yaw;
        /**
         * Set by spawnMerchantNPC from the spawned entity's UUIDComponent. It is cleared when the
         * chunk is loaded again or when merchantAlive finds the entity gone, and
         * getMerchantByEntityUuid matches on it. saveMerchantNPCs never writes it, so every
         * merchant starts untracked after a restart.
         */
        transient UUID entityUuid; // runtime only, not persisted
    }

    // ===== DATA =====

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read by the auto-save thread while commands, pages and the packet filter write it. The
     * methods that read and then write a balance are synchronized, so no update is lost.
     */
    final ConcurrentHashMap<UUID, Long> balances = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so the keeper, chunk callbacks, commands and deleteShop can loop over
     * a snapshot while others add or remove entries without a ConcurrentModificationException.
     */
    private final List<MerchantNPCData> merchantNPCs = new CopyOnWriteArrayList<>();
    /**
     * Player UUID to the HUD currently shown; updateHud looks here on every balance change and
     * onPlayerDisconnect removes the entry.
     */
    private final ConcurrentHashMap<UUID, MoneyHud> activeHuds = new ConcurrentHashMap<>();
    /**
     * Keeps the position and world from /merchant create until the player picks a skin; a second
     * create by the same player replaces the first entry.
     */
    private final ConcurrentHashMap<UUID, PendingCreate> pendingCreates = new ConcurrentHashMap<>();
    /** Pending confirmations for paid commands: playerUUID -> pending command */
    private final ConcurrentHashMap<UUID, PendingPaidCommand> pendingPaidCommands = new ConcurrentHashMap<>();
    /**
     * Kept so that shutdown can deregister the same filter object it registered.
     */
    private PacketFilter paidCommandFilter;

    /**
     * Snapshot of the creator's world, position and yaw, taken when /merchant create runs and used
     * by SkinSelectPage once a skin is picked.
     */
    private static class PendingCreate {
        final String shopName;
        final World world;
        final Vector3d pos;
        final float yaw;
        PendingCreate(String shopName, World world, Vector3d pos, float yaw) {
            this.shopName = shopName; this.world = world; this.pos = pos; this.yaw = yaw;
        }
    }
    /** Whether Vault bridge was successfully activated */
    private boolean vaultUnlockedEnabled = false;
    /** Role index des FenmenexMerchantNPC-Roles (-1 wenn nicht verfuegbar) */
    private int merchantNPCRoleIndex = -1;
    /**
     * Cancelled in shutdown before the final save.
     */
    private ScheduledFuture<?> autoSaveTask;

    // Keeper: periodically respawns merchants that have vanished while a player is near.
    private static final double KEEP_RANGE = 64.0; // re-spawn within this range of a player
    /**
     * Used with scheduleWithFixedDelay, so each keeper tick starts 2000 ms after the previous one
     * has finished, and slow ticks do not pile up.
     */
    private static final long KEEP_INTERVAL_MS = 2000L;
    /**
     * Cancelled in shutdown.
     */
    private ScheduledFuture<?> keeperTask;

    // ===== STARTUP & SHUTDOWN =====

    // A paid command awaiting confirmation
    private static class PendingPaidCommand {
        /**
         * The command text exactly as typed, without the slash and with its original case and
         * arguments; /confirm writes it back into the chat packet.
         */
        String fullCommand; // full command without "/" prefix
        long cost;
        String description;
        /**
         * Epoch milliseconds; /confirm after this moment drops the entry without charging.
         */
        long expiresAt;
    }

    /**
     * Loads the config before registering anything that reads it, then registers commands,
     * listeners, the kill reward system, the NPC action, the optional economy bridge and the paid
     * command filter.
     */
    @Override
    protected void setup() {
        // Load configuration
        loadConfig();

        // Register commands
        CommandRegistry commandRegistry = getCommandRegistry();
        // Each command object receives this plugin and reaches balances and config through it.
        commandRegistry.registerCommand(new MoneyCommand(this));
        commandRegistry.registerCommand(new MerchantCommand(this));
        commandRegistry.registerCommand(new ShopCommand(this));
        commandRegistry.registerCommand(new PayCommand(this));

        // Register events
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        // The disconnect listener only drops the player's HUD; the balance stays in the map.
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);

        // Kill rewards: gold for hostile mob kills (off by default via killRewardFactor)
        getEntityStoreRegistry().registerSystem(new KillRewards(this));

        // NPC action: OpenMerchantShop - lets NPC roles open the shop interface.
        NPCPlugin.get().registerCoreComponentType("OpenMerchantShop", BuilderActionOpenMerchantShop::new);

        // Try Vault 2 service registration (only if Vault server is installed)
        try {
            // Class.forName throws ClassNotFoundException when the named economy API is not on the
            // classpath, which skips the bridge and leaves vaultUnlockedEnabled false.
            Class.forName("net.milkbowl.vault2.economy.Economy");
            VaultBridge.register(this);
            // Set only after register returns, so shutdown unregisters only a bridge that was
            // registered.
            vaultUnlockedEnabled = true;
        } catch (ClassNotFoundException e) {
            // Vault not installed - custom command /money, /pay, etc. remain active
        }

        // Paid-command interception: when a player types a paid command, cancel the
        // chat message, display the cost, and only dispatch it after /confirm.
        paidCommandFilter = (handler, packet) -> {
            // Inbound packet filter: returning true drops the packet and false passes it on. Only
            // chat packets from game handlers that start with a slash are looked at; /confirm and
            // the configured paid commands are handled here, everything else passes.
            if (!(packet instanceof ChatMessage)) return false;
            if (!(handler instanceof GamePacketHandler)) return false;
            ChatMessage msg = (ChatMessage) packet;
            // A null or empty message passes through untouched; the empty check also keeps
            // charAt(0) on the next line from throwing.
            if (msg.message == null || msg.message.isEmpty()) return false;
            if (msg.message.charAt(0) != '/') return false;

            // A handler without a player reference cannot be charged, so its command passes
            // through.
            PlayerRef pr = ((GamePacketHandler) handler).getPlayerRef();
            if (pr == null) return false;

            // The command text without the slash, in its original case; matching lowercases a
            // copy, and this text is what gets stored for the later dispatch.
            String raw = msg.message.substring(1);

            // /confirm: execute the pending paid command
            if (raw.equalsIgnoreCase("confirm")) {
                // Only the exact word "confirm" in any case lands here; "/confirm now" falls
                // through to the paid command matching below.
                UUID uuid = pr.getUuid();
                // The entry is removed before any check, so it is used at most once: an expired or
                // unaffordable confirm is consumed and the player must type the paid command
                // again.
                PendingPaidCommand pending = pendingPaidCommands.remove(uuid);
                if (pending == null) {
                    pr.sendMessage(Message.raw("Nothing to confirm!"));
                    return true;
                }
                // Example: a 15 s timeout and a command typed at t ms give expiresAt t+15000; a
                // /confirm at t+15001 is refused here.
                if (System.currentTimeMillis() > pending.expiresAt) {
                    pr.sendMessage(Message.raw("Confirmation expired! Run the command again."));
                    return true;
                }
                // The balance is checked again at confirm time because it may have changed since
                // the prompt; removeBalance checks and subtracts under the plugin lock.
                if (!removeBalance(uuid, pending.cost)) {
                    pr.sendMessage(Message.raw("Not enough " + config.currencyName + "!"));
                    return true;
                }
                pr.sendMessage(Message.raw("Paid " + formatBalance(pending.cost) + " " + config.currencySymbol + "."));
                // Swap the packet text in place so the server's own command handling dispatches it
                msg.message = "/" + pending.fullCommand;
                // The rewritten text is now the paid command itself; passing the packet on lets
                // the server's command handling dispatch it as if the player had typed it.
                return false; // let Hytale handle it
            }

            // Check if this is a registered paid command (or subcommand)
            if (config.paidCommands.isEmpty()) return false;
            // Operators skip the charge only when paidCommandOpExempt is set; their commands then
            // pass straight through.
            if (config.paidCommandOpExempt && isOp(pr)) return false;

            // Lowercasing both sides makes the match case-insensitive, while raw keeps the case
            // for dispatch.
            String input = raw.toLowerCase();
            String matchedPrefix = null;
            PaidCommandEntry matchedEntry = null;
            for (Map.Entry<String, PaidCommandEntry> e : config.paidCommands.entrySet()) {
                String prefix = e.getKey().toLowerCase();
                // A prefix matches only as a whole word: "gp claim" matches "gp claim" and "gp
                // claim 5" but not "gp claims", because anything after the prefix must start with
                // a space.
                if (input.equals(prefix) || input.startsWith(prefix + " ")) {
                    matchedPrefix = prefix;
                    matchedEntry = e.getValue();
                    break;
                }
            }
            // Commands that match no prefix pass through untouched.
            if (matchedPrefix == null) return false; // not a paid command

            // Check balance before asking for confirmation
            long bal = getBalance(pr.getUuid());
            // Refusing early here spares a useless prompt; the actual charge still happens only at
            // /confirm.
            if (bal < matchedEntry.cost) {
                pr.sendMessage(Message.raw("This command costs " + formatBalance(matchedEntry.cost) + " "
                        + config.currencySymbol + " but you only have " + formatBalance(bal) + " "
                        + config.currencySymbol + "!"));
                return true;
            }

            // A new pending entry with the cost as it is at this moment; a later config reload
            // does not change it.
            PendingPaidCommand pending = new PendingPaidCommand();
            pending.fullCommand = raw;
            pending.cost = matchedEntry.cost;
            // An empty or missing description falls back to the typed command, so the prompt
            // always names something.
            pending.description = (matchedEntry.description != null && !matchedEntry.description.isEmpty())
                    ? matchedEntry.description : raw;
            // The long literal makes the multiplication run in long arithmetic.
            pending.expiresAt = System.currentTimeMillis() + config.paidCommandTimeout * 1000L;
            // Replaces any earlier pending entry of the same player, so only the latest paid
            // command can be confirmed.
            pendingPaidCommands.put(pr.getUuid(), pending);

            pr.sendMessage(Message.raw(pending.description + " costs " + formatBalance(matchedEntry.cost) + " "
                    + config.currencySymbol + ". Type /confirm within " + config.paidCommandTimeout + "s to proceed."));
            return true; // swallow the original command
        };
        // Registered as the last step of setup, after config.paidCommands has been loaded.
        PacketAdapters.registerInbound(paidCommandFilter);
    }

    /**
     * Runs after setup: loads saved balances and merchant positions, looks up the merchant role
     * index, starts the auto-save, registers chunk listeners and starts the keeper.
     */
    @Override
    protected void start() {
        // Load persistent data
        loadBalances();
        loadMerchantNPCs(); // nur Daten, KEIN Spawn

        // Role-Index des Merchant-Roles aufloesen
        merchantNPCRoleIndex = NPCPlugin.get().getIndex("FenmenexMerchantNPC");

        // Auto-save every 5 minutes
        autoSaveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Exceptions are swallowed so that a failed save does not stop the executor from
            // running later ones.
            try { saveBalances(); } catch (Exception ignored) {}
        }, 300, 300, TimeUnit.SECONDS);

        // Merchants werden NICHT beim Start gespawnt; sie spawnen lazy beim Laden ihres Chunks.
        try {
            // Only worlds present when start runs get a chunk pre-load listener; merchants
            // elsewhere are spawned only by the keeper.
            for (Map.Entry<String, World> e : Universe.get().getWorlds().entrySet()) {
                World w = e.getValue();
                // The world is captured per listener so onChunkPreLoad receives the world the
                // event belongs to.
                getEventRegistry().register(ChunkPreLoadProcessEvent.class, e.getKey(),
                    ev -> onChunkPreLoad(w, ev));
            }
        } catch (Exception ignored) {}

        // Keeper: prueft periodisch und spawnt verschwundene Merchants in Spielernaehe neu.
        keeperTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(() -> {
            // Swallowing exceptions keeps the fixed-delay task scheduled after a failing tick.
            try { keeperTick(); } catch (Exception ignored) {}
        }, KEEP_INTERVAL_MS, KEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the periodic tasks and the packet filter first, then writes balances and merchants so
     * the files hold the final state.
     */
    @Override
    protected void shutdown() {
        // cancel(false) lets a save already running finish instead of interrupting it.
        if (autoSaveTask != null) autoSaveTask.cancel(false);
        if (keeperTask != null) keeperTask.cancel(false);
        if (paidCommandFilter != null) {
            try { PacketAdapters.deregisterInbound(paidCommandFilter); } catch (Exception ignored) {}
        }

        // Unregister Vault bridge
        if (vaultUnlockedEnabled) {
            try { VaultBridge.unregister(); } catch (Exception ignored) {}
        }

        // Save data
        saveBalances();
        // Merchant entities are not removed here; each merchant keeps only its stored position,
        // and its entityUuid is not saved.
        saveMerchantNPCs();
        activeHuds.clear();
        pendingPaidCommands.clear();
    }

    // ===== CONFIG LADEN/SPEICHERN =====

    private void loadConfig() {
        // A fresh MerchantConfig means anything absent from the file reverts to defaults and old
        // shops and paid commands do not survive a reload. A missing file leads to
        // createDefaultConfig, which writes one.
        config = new MerchantConfig();
        // Reset before reading so that a successful reload lets saveConfig write again after an
        // earlier failure.
        configLoadFailed = false;
        Path configPath = getConfigPath();

        if (!Files.exists(configPath)) {
            createDefaultConfig();
            return;
        }

        // Values are applied as they are read. An exception part way through (bad JSON, a wrong
        // type, a trade without itemId) keeps what was read so far, leaves the rest at defaults,
        // is logged, and keeps saveConfig from writing the file until a load succeeds.
        try {
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(configPath))).getAsJsonObject();

            if (root.has("startBalance")) config.startBalance = root.get("startBalance").getAsLong();
            if (root.has("currencyName")) config.currencyName = root.get("currencyName").getAsString();
            if (root.has("currencySymbol")) config.currencySymbol = root.get("currencySymbol").getAsString();
            if (root.has("maxBalance")) config.maxBalance = root.get("maxBalance").getAsLong();
            if (root.has("allowShopCommand")) config.allowShopCommand = root.get("allowShopCommand").getAsBoolean();
            if (root.has("paidCommandOpExempt")) config.paidCommandOpExempt = root.get("paidCommandOpExempt").getAsBoolean();
            if (root.has("paidCommandTimeout")) config.paidCommandTimeout = root.get("paidCommandTimeout").getAsInt();
            // A negative factor is clamped to 0.
            if (root.has("killRewardFactor")) config.killRewardFactor = Math.max(0, root.get("killRewardFactor").getAsDouble());

            // Paid commands laden
            if (root.has("paidCommands")) {
                JsonObject pcmds = root.getAsJsonObject("paidCommands");
                for (Map.Entry<String, JsonElement> cmdEntry : pcmds.entrySet()) {
                    // Keys starting with "_" are skipped so that comment entries can sit among the
                    // commands.
                    if (cmdEntry.getKey().startsWith("_")) continue; // skip _comment
                    PaidCommandEntry pce = new PaidCommandEntry();
                    JsonObject pcj = cmdEntry.getValue().getAsJsonObject();
                    // A paid command without "cost" keeps cost 0.
                    if (pcj.has("cost")) pce.cost = pcj.get("cost").getAsLong();
                    if (pcj.has("description")) pce.description = pcj.get("description").getAsString();
                    config.paidCommands.put(cmdEntry.getKey(), pce);
                }
            }

            // Merchants laden
            if (root.has("merchants")) {
                JsonObject merchantsObj = root.getAsJsonObject("merchants");
                for (Map.Entry<String, JsonElement> entry : merchantsObj.entrySet()) {
                    MerchantType mt = new MerchantType();
                    JsonObject mo = entry.getValue().getAsJsonObject();

                    if (mo.has("displayName")) mt.displayName = mo.get("displayName").getAsString();
                    if (mo.has("appearance")) mt.appearance = mo.get("appearance").getAsString();

                    if (mo.has("trades")) {
                        for (JsonElement el : mo.getAsJsonArray("trades")) {
                            JsonObject tr = el.getAsJsonObject();
                            TradeEntry trade = new TradeEntry();
                            // itemId is required: without it tr.get returns null, the call throws,
                            // and the outer catch marks the load as failed.
                            trade.itemId = tr.get("itemId").getAsString();
                            if (tr.has("displayName")) trade.displayName = tr.get("displayName").getAsString();
                            if (tr.has("buyPrice")) trade.buyPrice = tr.get("buyPrice").getAsLong();
                            if (tr.has("sellPrice")) trade.sellPrice = tr.get("sellPrice").getAsLong();
                            if (tr.has("stock")) trade.stock = tr.get("stock").getAsInt();
                            // Negative durability values are clamped to 0, which means the item
                            // keeps its default.
                            if (tr.has("maxDurability")) trade.maxDurability = Math.max(0, tr.get("maxDurability").getAsDouble());
                            if (tr.has("metadata")) {
                                try {
                                    // The JSON element is turned back into text and parsed as
                                    // BSON; saveConfig writes metadata in extended JSON, so types
                                    // such as longs survive the round trip.
                                    trade.metadata = org.bson.BsonDocument.parse(tr.get("metadata").toString());
                                } catch (Exception mex) {
                                    // Invalid metadata leaves metadata null and keeps the trade,
                                    // so the item is sold without its extra data.
                                    getLogger().atWarning().log("[FenmenexMerchant] Invalid item metadata for " + trade.itemId + " - selling it as a plain item");
                                }
                            }
                            mt.trades.add(trade);
                        }
                    }

                    // Each shop is added only after all its trades were read; a shop whose trades
                    // throw part way is not added.
                    config.merchants.put(entry.getKey(), mt);
                }
            }

            // Nachruesten einer neuen Option in einer alten config.json
            if (!root.has("killRewardFactor")) saveConfig();
        } catch (Exception e) {
            // After a failure, shops and paid commands read before the bad entry stay in config
            // while later ones are missing, and saveConfig now refuses to write.
            configLoadFailed = true;
            getLogger().atWarning().log("[FenmenexMerchant] config.json could not be read, it is not overwritten until it loads: " + e.getMessage());
        }
    }

    /**
     * Builds an example shop plus ten empty shops and writes them. It runs only from loadConfig
     * when no file exists, with a fresh config and the failure flag cleared, so saveConfig will
     * write.
     */
    private void createDefaultConfig() {
        MerchantType shop = new MerchantType();
        shop.displayName = "Example Shop";
        shop.appearance = "Kweebec_Sapling_Treesinger";

        addTrade(shop, "Tool_Pickaxe_Iron", "Iron Pickaxe", 150, 30);
        addTrade(shop, "Tool_Hatchet_Iron", "Iron Hatchet", 120, 25);
        addTrade(shop, "Tool_Shovel_Iron", "Iron Shovel", 100, 20);
        addTrade(shop, "Food_Apple", "Apple", 5, 2);
        addTrade(shop, "Food_Bread", "Bread", 8, 3);
        addTrade(shop, "Ingredient_Spices", "Spices", 25, 10);
        // Buy only (can't be sold)
        addTrade(shop, "Tool_Feedbag", "Feedbag", 15, 0);
        // These three have a sell price of 0, so the shop page shows only a buy card for them.
        addTrade(shop, "Tool_Fertilizer", "Fertilizer", 10, 0);
        addTrade(shop, "Food_Cheese", "Cheese", 12, 0);
        // Sell only
        addTrade(shop, "Ingredient_Bar_Iron", "Iron Bar", 0, 35);
        addTrade(shop, "Ingredient_Bar_Copper", "Copper Bar", 0, 20);
        addTrade(shop, "Food_Beef_Raw", "Raw Beef", 0, 3);
        config.merchants.put("example", shop);

        // Leere Schablonen shop_1 .. shop_10
        for (int i = 1; i <= 10; i++) {
            // Ten empty shops with keys shop_1 to shop_10; their pages show no trades until items
            // are added with /merchant add.
            MerchantType tpl = new MerchantType();
            tpl.displayName = "Shop " + i;
            tpl.appearance = "Kweebec_Sapling";
            config.merchants.put("shop_" + i, tpl);
        }

        // Writes the file, so later loads read these values instead of building the defaults
        // again.
        saveConfig();
    }

    /**
     * The trade keeps its defaults: unlimited stock, no metadata and no durability change.
     */
    private void addTrade(MerchantType mt, String itemId, String displayName, long buy, long sell) {
        TradeEntry t = new TradeEntry();
        t.itemId = itemId;
        t.displayName = displayName;
        t.buyPrice = buy;
        t.sellPrice = sell;
        mt.trades.add(t);
    }

    /**
     * Rebuilds config.json entirely from memory, so any save, such as one from /merchant add,
     * overwrites file edits not yet loaded with /merchant reload. IO errors are swallowed and
     * leave the old file as it was.
     */
    private void saveConfig() {
        // Refusing here keeps a file that failed to parse from being replaced by the partial
        // config held in memory.
        if (configLoadFailed) {
            getLogger().atWarning().log("[FenmenexMerchant] config.json not saved: it failed to load, fix it and use /merchant reload");
            return;
        }
        try {
            JsonObject root = new JsonObject();

            // Anleitung (wird in config.json geschrieben)
            JsonObject guide = new JsonObject();
            guide.addProperty("startBalance", "Gold amount new players receive on first join");
            guide.addProperty("currencyName", "Name of the currency (displayed in messages)");
            guide.addProperty("currencySymbol", "Short symbol shown after amounts (e.g. G, $, coins)");
            guide.addProperty("maxBalance", "Maximum gold a player can have");
            guide.addProperty("allowShopCommand", "true = players can use /shop command, false = must walk to NPC");
            guide.addProperty("merchants", "Define shops below. Key = command name for /merchant spawn <key>");
            guide.addProperty("displayName", "Title shown in the shop window");
            guide.addProperty("appearance", "NPC model name (e.g. Kweebec_Sapling, Cow, Horse, Bison...)");
            guide.addProperty("buyPrice", "Price to BUY from shop. Set 0 = item cannot be bought");
            guide.addProperty("sellPrice", "Price to SELL to shop. Set 0 = item cannot be sold");
            guide.addProperty("stock", "Optional: limit stock (-1 or omit = unlimited)");
            guide.addProperty("reload", "After editing: use /merchant reload in-game");
            guide.addProperty("paidCommands", "Commands that cost gold. Key = command prefix (e.g. 'gp claim')");
            guide.addProperty("paidCommandOpExempt", "true = OPs don't pay for commands (default: true)");
            guide.addProperty("paidCommandTimeout", "Seconds player has to type /confirm (default: 15)");
            guide.addProperty("killRewardFactor", "Gold for killing hostile mobs: gold = max health of the mob x this factor (rounded, at least 1). 0 = off (default). Examples: 0.1 -> Zombie (90 HP) gives 9, Goblin (36 HP) gives 4. 1 -> Zombie gives 90. Only kills by players count; animals and other non-hostile NPCs never pay.");
            guide.addProperty("maxDurability", "Set automatically by /merchant add when the added item has a changed max durability (e.g. a durability enchantment). Buyers get the item fully repaired at this max. Remove = item default");
            guide.addProperty("metadata", "Set automatically by /merchant add: extra item data (e.g. enchantments) of the added item. Buyers get the item exactly like this. Remove = sold as plain item");
            // loadConfig reads only known keys, so this guide block is written on every save and
            // ignored on every load.
            root.add("_guide", guide);

            root.addProperty("startBalance", config.startBalance);
            root.addProperty("currencyName", config.currencyName);
            root.addProperty("currencySymbol", config.currencySymbol);
            root.addProperty("maxBalance", config.maxBalance);
            root.addProperty("allowShopCommand", config.allowShopCommand);
            root.addProperty("paidCommandOpExempt", config.paidCommandOpExempt);
            root.addProperty("paidCommandTimeout", config.paidCommandTimeout);
            root.addProperty("killRewardFactor", config.killRewardFactor);

            // Paid commands
            JsonObject pcmds = new JsonObject();
            for (Map.Entry<String, PaidCommandEntry> pce : config.paidCommands.entrySet()) {
                JsonObject pcj = new JsonObject();
                pcj.addProperty("cost", pce.getValue().cost);
                // An empty description is left out, and loadConfig then keeps the default empty
                // string.
                if (pce.getValue().description != null && !pce.getValue().description.isEmpty())
                    pcj.addProperty("description", pce.getValue().description);
                pcmds.add(pce.getKey(), pcj);
            }
            root.add("paidCommands", pcmds);

            // Merchants
            JsonObject merchants = new JsonObject();
            for (Map.Entry<String, MerchantType> entry : config.merchants.entrySet()) {
                JsonObject mo = new JsonObject();
                mo.addProperty("displayName", entry.getValue().displayName);
                mo.addProperty("appearance", entry.getValue().appearance);

                JsonArray tradesArr = new JsonArray();
                for (TradeEntry t : entry.getValue().trades) {
                    JsonObject tr = new JsonObject();
                    tr.addProperty("itemId", t.itemId);
                    if (t.displayName != null) tr.addProperty("displayName", t.displayName);
                    tr.addProperty("buyPrice", t.buyPrice);
                    tr.addProperty("sellPrice", t.sellPrice);
                    // Unlimited stock is left out; a limited stock is written with its current
                    // in-memory value, including purchases made since the load.
                    if (t.stock != -1) tr.addProperty("stock", t.stock);
                    // Only changed durability is written; 0 is left out, and loadConfig then keeps
                    // 0.
                    if (t.maxDurability > 0) tr.addProperty("maxDurability", t.maxDurability);
                    if (t.metadata != null) {
                        // The BSON document goes out as extended JSON text and is parsed back into
                        // a Gson tree, so it nests as an object instead of an escaped string.
                        tr.add("metadata", JsonParser.parseString(
                                t.metadata.toJson(JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build())));
                    }
                    tradesArr.add(tr);
                }
                mo.add("trades", tradesArr);

                merchants.add(entry.getKey(), mo);
            }
            root.add("merchants", merchants);

            Path configPath = getConfigPath();
            Files.createDirectories(configPath.getParent());
            Files.write(configPath, gson.toJson(root).getBytes());
        } catch (IOException e) {
            // Save failed
        }
    }

    private Path getConfigPath() {
        // A relative path, resolved against the server's working directory.
        return Paths.get("plugins/FenmenexMerchant/config.json");
    }

    // ===== BALANCE SYSTEM =====

    public long getBalance(UUID playerUuid) {
        // Players with no entry get startBalance without it being stored; for example with the
        // default 100 a never-seen UUID reads as 100.
        return balances.getOrDefault(playerUuid, config.startBalance);
    }

    public void setBalance(UUID playerUuid, long amount) {
        // Clamps to the range 0..maxBalance: with max 999999, 1200000 is stored as 999999 and -5
        // as 0. This method takes no lock itself; the read-then-write callers below are
        // synchronized.
        long clamped = Math.max(0, Math.min(amount, config.maxBalance));
        balances.put(playerUuid, clamped);
        // Every balance change passes through here, so an open HUD always shows the stored value.
        updateHud(playerUuid);
    }

    /**
     * Unlike setBalance this refuses instead of clamping: 999950 plus 100 gives 1000050, above
     * 999999, so it returns false and the balance stays unchanged.
     */
    public synchronized boolean addBalance(UUID playerUuid, long amount) {
        long current = getBalance(playerUuid);
        long newBalance = current + amount;
        if (newBalance > config.maxBalance) return false;
        // A negative amount may lower the balance down to 0 but not below it; a positive sum that
        // overflows long wraps negative and is also refused here.
        if (newBalance < 0) return false;
        setBalance(playerUuid, newBalance);
        return true;
    }

    public synchronized boolean removeBalance(UUID playerUuid, long amount) {
        long current = getBalance(playerUuid);
        // Never takes part of the amount: a balance of 40 asked for 50 returns false and stays 40.
        if (current < amount) return false;
        setBalance(playerUuid, current - amount);
        return true;
    }

    /**
     * Both balances are checked and written under one lock, so a concurrent add or remove cannot
     * change either side in between.
     */
    public synchronized boolean transferBalance(UUID fromUuid, UUID toUuid, long amount) {
        // Zero or negative amounts are refused, so this cannot move money backwards.
        if (amount <= 0) return false;
        long fromBalance = getBalance(fromUuid);
        if (fromBalance < amount) return false;
        long toBalance = getBalance(toUuid);
        // Example: a receiver with 999990, max 999999, and amount 20 gives 1000010, so nothing
        // moves and false is returned.
        if (toBalance + amount > config.maxBalance) return false;
        // The sender is debited first; both writes happen while the lock is held.
        setBalance(fromUuid, fromBalance - amount);
        setBalance(toUuid, toBalance + amount);
        return true;
    }

    // ===== PERSISTENCE =====

    private void loadBalances() {
        // Reads UUID-to-number pairs into balances. Values are not clamped here; an out-of-range
        // balance is clamped on its next setBalance.
        Path path = Paths.get("plugins/FenmenexMerchant/data/balances.json");
        if (!Files.exists(path)) return;
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(path))).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    // A key that is not a UUID or a value that is not a number skips only that
                    // entry.
                    UUID uuid = UUID.fromString(entry.getKey());
                    long balance = entry.getValue().getAsLong();
                    balances.put(uuid, balance);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Missing or corrupt - start empty
        }
    }

    /**
     * Called from the auto-save thread and from shutdown; the concurrent map can be iterated while
     * other threads change it, and the file is rewritten whole.
     */
    private void saveBalances() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
                root.addProperty(entry.getKey().toString(), entry.getValue());
            }
            Path path = Paths.get("plugins/FenmenexMerchant/data/balances.json");
            Files.createDirectories(path.getParent());
            Files.write(path, gson.toJson(root).getBytes());
        } catch (IOException e) {
            // Save failed
        }
    }

    /**
     * An entry missing any required field throws and stops the loop, so entries before it stay
     * loaded and later ones are dropped.
     */
    private void loadMerchantNPCs() {
        Path path = Paths.get("plugins/FenmenexMerchant/data/merchants.json");
        if (!Files.exists(path)) return;
        try {
            JsonArray arr = JsonParser.parseString(new String(Files.readAllBytes(path))).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                MerchantNPCData data = new MerchantNPCData();
                data.id = obj.get("id").getAsString();
                data.merchantType = obj.get("merchantType").getAsString();
                data.worldName = obj.get("worldName").getAsString();
                data.x = obj.get("x").getAsDouble();
                data.y = obj.get("y").getAsDouble();
                data.z = obj.get("z").getAsDouble();
                // yaw is optional and defaults to 0.
                data.yaw = obj.has("yaw") ? obj.get("yaw").getAsFloat() : 0f;
                merchantNPCs.add(data);
            }
        } catch (Exception e) {
            // Missing or corrupt - start empty
        }
    }

    /**
     * Writes every merchant's stored position; the runtime entityUuid is not included.
     */
    private void saveMerchantNPCs() {
        try {
            JsonArray arr = new JsonArray();
            for (MerchantNPCData data : merchantNPCs) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", data.id);
                obj.addProperty("merchantType", data.merchantType);
                obj.addProperty("worldName", data.worldName);
                obj.addProperty("x", data.x);
                obj.addProperty("y", data.y);
                obj.addProperty("z", data.z);
                obj.addProperty("yaw", data.yaw);
                arr.add(obj);
            }
            Path path = Paths.get("plugins/FenmenexMerchant/data/merchants.json");
            Files.createDirectories(path.getParent());
            Files.write(path, gson.toJson(arr).getBytes());
        } catch (IOException e) {
            // Save failed
        }
    }

    /**
     * Lazy spawn: when a stored chunk is loaded, remove merchant copies at the
     * stored merchant positions and spawn the merchants of this chunk near players.
     */
    void onChunkPreLoad(World world, ChunkPreLoadProcessEvent event) {
        // Neu generierte Chunks enthalten keine Merchants
        if (event.isNewlyGenerated()) return;
        // Lazy spawning: when a stored chunk loads, find the merchants whose floored x and z fall
        // in it, forget their tracked entities, then on the world thread remove merchant-role NPCs
        // loaded at those cells and spawn the merchants that have a player near and a ticking
        // section. Later passes at 1, 3 and 5 seconds remove untracked copies again and keep the
        // merchants just spawned.
        WorldChunk chunk = event.getChunk();
        if (chunk == null) return;
        String worldName = world.getName();
        int cx = chunk.getX();
        int cz = chunk.getZ();

        // Merchants dieser Welt, deren Position in diesem Chunk liegt
        List<MerchantNPCData> due = new ArrayList<>();
        Set<Long> cellKeys = new HashSet<>();
        for (MerchantNPCData data : merchantNPCs) {
            // A merchant without a world name counts as being in the world named "default".
            String wn = data.worldName != null ? data.worldName : "default";
            if (!worldName.equals(wn)) continue;
            // Math.floor before the cast keeps negative coordinates in the right cell: x = -0.5
            // gives -1, not 0.
            int bx = (int) Math.floor(data.x);
            int bz = (int) Math.floor(data.z);
            // Shifting right by 5 divides by 32 and rounds toward minus infinity: x 100.7 gives
            // block 100 and chunk 3; block -2 gives chunk -1.
            if ((bx >> 5) != cx || (bz >> 5) != cz) continue;
            due.add(data);
            // Packs the block column into one long, bx in the high 32 bits and bz in the low 32;
            // the mask keeps a negative bz from filling the high half with ones. Example: bx 3, bz
            // -1 gives 0x00000003FFFFFFFF.
            cellKeys.add(((long) bx << 32) | (bz & 0xFFFFFFFFL));
        }
        // Most chunks hold no merchant, so the role check and the scheduled work below are skipped
        // for them.
        if (due.isEmpty()) return;

        if (merchantNPCRoleIndex < 0) return; // Role noch nicht geladen
        final int roleIndex = merchantNPCRoleIndex;

        // Die bisher getrackten Entities dieses Chunks gelten als verschwunden
        for (MerchantNPCData data : due) data.entityUuid = null;

        // Entity reads and writes run on the world thread through world.execute; the step order
        // matters, since old copies are removed before new merchants are added.
        world.execute(() -> {
            try {
                // Untracked merchant-role NPCs at the cells are removed, whatever their UUID,
                // because the entityUuid fields were just cleared.
                Store<EntityStore> store = world.getEntityStore().getStore();

                // 1) Mitgeladene Merchant-Kopien an den gespeicherten Positionen entfernen
                killMerchantGhosts(store, cx, cz, cellKeys, roleIndex, false);

                // 2) Merchants in Spielernaehe spawnen, sofern ihre Section bereit ist
                List<Vector3d> players = playerPositions(world, store);
                // Merchants skipped here stay untracked, so the keeper retries them once a player
                // comes near and the section ticks.
                for (MerchantNPCData data : due) {
                    if (!anyPlayerNear(players, data)) continue;
                    if (!sectionReady(world, data)) continue; // Keeper versucht es spaeter erneut
                    spawnMerchantNPC(data, world, store);
                }
            } catch (Exception ignored) {}
        });

        // Spaetere Nachpruefungen: ungetrackte Kopien entfernen, getrackte Merchants bleiben
        for (int delay : new int[]{1000, 3000, 5000}) {
            // Each later pass goes through the scheduler and then to the world thread, and runs
            // with keepTracked so that merchants spawned by this handler or the keeper stay.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    try {
                        killMerchantGhosts(world.getEntityStore().getStore(), cx, cz, cellKeys, roleIndex, true);
                    } catch (Exception ignored) {}
                });
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Removes merchant-role NPCs in chunk (cx, cz) standing on one of the given block
     * cells. With keepTracked, NPCs whose UUID belongs to a known merchant are kept.
     */
    private void killMerchantGhosts(Store<EntityStore> store, int cx, int cz, Set<Long> cellKeys, int roleIndex,
                                    boolean keepTracked) {
        // Collects matching refs during iteration and removes them afterwards, so the store is not
        // changed while forEachChunk walks it. An NPC matches when its role index equals roleIndex
        // and its floored position lies in chunk (cx, cz) on one of the given cells.
        List<Ref<EntityStore>> doomed = new ArrayList<>();
        // Walks every archetype chunk of the store, not only the world chunk being loaded; the
        // position checks below narrow it down.
        store.forEachChunk((chunk, buffer) -> {
            int size = chunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    Role role = npc.getRole();
                    // Only NPCs using the merchant role are candidates, so other NPCs standing on
                    // a merchant's cell are left alone.
                    if (role == null || role.getRoleIndex() != roleIndex) continue;
                    if (keepTracked) {
                        UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                        // getMerchantByEntityUuid scans every stored merchant, so a merchant
                        // tracked anywhere is kept.
                        if (uc != null && getMerchantByEntityUuid(uc.getUuid()) != null) continue;
                    }
                    TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (t == null) continue;
                    Vector3d p = t.getPosition();
                    int bx = (int) Math.floor(p.x());
                    int bz = (int) Math.floor(p.z());
                    // The chunk test is a cheap check before the set lookup; the same floor and
                    // shift as onChunkPreLoad keep both sides consistent.
                    if ((bx >> 5) != cx || (bz >> 5) != cz) continue;
                    if (!cellKeys.contains(((long) bx << 32) | (bz & 0xFFFFFFFFL))) continue;
                    Ref<EntityStore> r = chunk.getReferenceTo(i);
                    if (r != null && r.isValid()) doomed.add(r);
                } catch (Exception ignored) {}
            }
        });
        // isValid is checked again because an entity may be gone by the time removal runs.
        for (Ref<EntityStore> r : doomed) {
            try {
                if (r.isValid()) store.removeEntity(r, RemoveReason.REMOVE);
            } catch (Exception ignored) {}
        }
    }

    /** Spielerpositionen dieser Welt (EntityStore-Thread) fuer die Nah-Pruefung. */
    private List<Vector3d> playerPositions(World world, Store<EntityStore> store) {
        // Needs the world thread because it reads components from the store. Positions are copied
        // into new vectors, and a player whose read fails is skipped.
        List<Vector3d> out = new ArrayList<>();
        try {
            for (PlayerRef pr : world.getPlayerRefs()) {
                try {
                    Ref<EntityStore> pRef = pr.getReference();
                    if (pRef == null || !pRef.isValid()) continue;
                    TransformComponent t = store.getComponent(pRef, TransformComponent.getComponentType());
                    if (t != null) out.add(new Vector3d(t.getPosition()));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** true, wenn mind. ein Spieler innerhalb KEEP_RANGE des Merchants steht. */
    private boolean anyPlayerNear(List<Vector3d> players, MerchantNPCData m) {
        // Compares squared distances to avoid a square root; range 64 gives 4096. Example: dx 40,
        // dy 10, dz 40 gives 3300, which counts as near. Height counts too, and an empty list
        // gives false.
        double r2 = KEEP_RANGE * KEEP_RANGE;
        for (Vector3d p : players) {
            double dx = p.x() - m.x, dy = p.y() - m.y, dz = p.z() - m.z;
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    /** true, wenn der Merchant noch als gueltige Entity existiert. Stale UUID -> false. */
    private boolean merchantAlive(World world, MerchantNPCData m) {
        // Returns false for an untracked merchant. A stale UUID is cleared here as a side effect,
        // so the caller respawns it; when the lookup throws, true is returned so no second copy is
        // spawned.
        if (m.entityUuid == null) return false;
        try {
            Ref<EntityStore> ref = world.getEntityRef(m.entityUuid);
            if (ref != null && ref.isValid()) return true;
            m.entityUuid = null; // verwaiste Referenz loeschen -> Respawn
            return false;
        } catch (Exception ignored) {
            // kein belastbares Ergebnis -> nicht respawnen (sichere Seite gegen Duplikate)
            return true;
        }
    }

    /**
     * Sektions-Bereitschaftspruefung: true nur, wenn die Chunk-Section des
     * Merchants geladen ist und tickt.
     */
    private boolean sectionReady(World world, MerchantNPCData m) {
        // Looks up the chunk section holding the merchant's stored x, y and z and reports whether
        // it is loaded and lacks the non-ticking marker. A missing or invalid section gives false,
        // and a failed check gives true.
        try {
            ChunkStore cs = world.getChunkStore();
            Ref<ChunkStore> sec = cs.getChunkSectionReference(
                ChunkUtil.chunkCoordinate(m.x), ChunkUtil.chunkCoordinate(m.y), ChunkUtil.chunkCoordinate(m.z));
            if (sec == null || !sec.isValid()) return false;
            com.hypixel.hytale.component.Archetype<ChunkStore> arch = cs.getStore().getArchetype(sec);
            // A loaded section carrying the non-ticking component is treated as not ready.
            return !arch.contains(ChunkStore.REGISTRY.getNonTickingComponentType());
        } catch (Exception ignored) {
            return true; // nicht pruefbar -> optimistisch spawnen
        }
    }

    /**
     * Keeper-Tick: gruppiert die Merchants nach Welt und prueft in jeder Welt mit
     * Spielern im Welt-Thread, ob verschwundene Merchants neu gespawnt werden muessen.
     */
    private void keeperTick() {
        // Runs on the scheduler thread and only groups the merchants by world name, treating null
        // as "default"; the real checks run on each world's thread.
        Map<String, List<MerchantNPCData>> byWorld = new HashMap<>();
        for (MerchantNPCData m : merchantNPCs) {
            byWorld.computeIfAbsent(m.worldName != null ? m.worldName : "default",
                k -> new ArrayList<>()).add(m);
        }
        for (Map.Entry<String, List<MerchantNPCData>> e : byWorld.entrySet()) {
            World world = Universe.get().getWorld(e.getKey());
            // Unknown worlds and worlds without players are skipped, so nothing is looked up or
            // spawned where nobody could see it.
            if (world == null || world.getPlayerCount() == 0) continue;
            List<MerchantNPCData> ms = e.getValue();
            // Each world gets its own task holding its own list of merchants.
            world.execute(() -> keepMerchants(world, ms));
        }
    }

    /**
     * For each merchant in this world, respawns it if it is still listed, not alive, has a player
     * within KEEP_RANGE and its section ticks. Positions are read once per run.
     */
    private void keepMerchants(World world, List<MerchantNPCData> ms) {
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            List<Vector3d> players = playerPositions(world, store);
            if (players.isEmpty()) return;
            for (MerchantNPCData m : ms) {
                // The list was grouped on another thread, so a merchant removed in between is
                // skipped instead of spawned again.
                if (!merchantNPCs.contains(m)) continue;       // gerade entfernt -> nicht neu spawnen
                if (merchantAlive(world, m)) continue;          // noch da
                if (!anyPlayerNear(players, m)) continue;       // kein Spieler in Reichweite
                if (!sectionReady(world, m)) continue;          // Section nicht bereit
                spawnMerchantNPC(m, world, store);              // Respawn
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reapplies each tracked merchant's appearance from the current config on its world's thread;
     * onPlayerJoin calls it three seconds after a join. Untracked merchants and shops no longer in
     * the config are skipped.
     */
    private void refreshMerchantAppearances() {
        for (MerchantNPCData data : merchantNPCs) {
            if (data.entityUuid == null) continue;
            MerchantType mt = config.merchants.get(data.merchantType);
            if (mt == null) continue;
            try {
                World world = Universe.get().getWorld(data.worldName);
                if (world == null) continue;
                // The UUID is captured now because the field may be cleared or replaced before the
                // world task runs.
                UUID targetUuid = data.entityUuid;
                world.execute(() -> {
                    try {
                        Ref<EntityStore> ref = world.getEntityRef(targetUuid);
                        if (ref == null || !ref.isValid()) return;
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        NPCEntity.setAppearance(ref, mt.appearance, store);
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
    }

    // ===== NPC SPAWNING =====

    /** Spawns a merchant NPC on the world thread. */
    private void spawnMerchantNPC(MerchantNPCData data, World world) {
        // For callers off the world thread: the spawn itself is queued with world.execute, so
        // entityUuid stays null until that task has run.
        if (world == null) return;
        // Entity placement / component writes nur im Welt-Thread
        world.execute(() -> {
            try {
                spawnMerchantNPC(data, world, world.getEntityStore().getStore());
            } catch (Exception ignored) {}
        });
    }

    /**
     * Spawns the merchant NPC with the merchant role, marks it non-serialized,
     * records its UUID and applies the shop's appearance (again after 500 ms).
     */
    private void spawnMerchantNPC(MerchantNPCData data, World world, Store<EntityStore> store) {
        // A merchant whose shop was removed from the config is not spawned, and neither is any
        // merchant while the role index is unresolved.
        MerchantType mt = config.merchants.get(data.merchantType);
        if (mt == null) return;

        if (merchantNPCRoleIndex < 0) return;

        NPCPlugin npcPlugin = NPCPlugin.get();
        Vector3d pos = new Vector3d(data.x, data.y, data.z);
        Rotation3f rot = new Rotation3f(0, data.yaw, 0);
        try {
            // Spawns an NPC of the merchant role at the stored position and yaw; a null result
            // leaves the merchant untracked for the keeper to retry.
            Pair<Ref<EntityStore>, ?> spawned =
                npcPlugin.spawnEntity(store, merchantNPCRoleIndex, pos, rot, null, null);
            if (spawned == null) return;
            Ref<EntityStore> ref = spawned.first();
            try {
                // Marks the entity with the non-serialized component; a failure here still lets
                // the NPC keep its appearance and tracking.
                store.putComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get());
            } catch (Exception ignored) {}

            // Merchant-UUID merken und Aussehen setzen
            UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
            // Tracking is recorded right away so getMerchantByEntityUuid and killMerchantGhosts
            // see the new entity as the merchant.
            if (uc != null) data.entityUuid = uc.getUuid();
            try { NPCEntity.setAppearance(ref, mt.appearance, store); } catch (Exception ignored) {}

            // Aussehen kurz nach dem Spawn erneut setzen
            UUID spawnedUuid = data.entityUuid;
            // A second setAppearance 500 ms later, on the world thread, found again by UUID; it
            // does nothing if the entity is gone or no UUID was recorded.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    try {
                        Ref<EntityStore> later = spawnedUuid != null ? world.getEntityRef(spawnedUuid) : null;
                        if (later == null || !later.isValid()) return;
                        NPCEntity.setAppearance(later, mt.appearance, world.getEntityStore().getStore());
                    } catch (Exception ignored) {}
                });
            }, 500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Skip this merchant
        }
    }

    /** Spawn a new merchant NPC and return the data. */
    public MerchantNPCData spawnNewMerchant(String merchantType, World world, Vector3d pos, float yaw) {
        // An unknown shop key returns null, which /merchant spawn reports as a failure.
        MerchantType mt = config.merchants.get(merchantType);
        if (mt == null) return null;

        MerchantNPCData data = new MerchantNPCData();
        data.id = UUID.randomUUID().toString();
        data.merchantType = merchantType;
        data.worldName = world.getName();
        data.x = pos.x();
        data.y = pos.y();
        data.z = pos.z();
        data.yaw = yaw;

        // Added and saved at once; the entity itself is spawned later on the world thread.
        merchantNPCs.add(data);
        spawnMerchantNPC(data, world);
        // Persisted before the spawn has run, so the merchant survives a restart even if that
        // spawn fails.
        saveMerchantNPCs();

        return data;
    }

    /** Remove a merchant NPC by data. */
    public boolean removeMerchant(MerchantNPCData data, World world) {
        // The despawn is queued on the world thread, while the list removal and the save happen
        // immediately; since keepMerchants checks membership, the keeper will not bring it back.
        if (data.entityUuid != null) despawnEntity(data.entityUuid, world);
        merchantNPCs.remove(data);
        saveMerchantNPCs();
        return true;
    }

    /**
     * Deletes a merchant type (shop) completely: despawns all of its
     * NPCs, drops its trades from the config and saves both.
     */
    public int deleteShop(String merchantType) {
        // Removes every placed merchant of the type, despawning those that are tracked and in a
        // known world, then drops the shop from config and saves both files. Looping over the
        // copy-on-write list sees a snapshot, so removing inside the loop is allowed. Returns how
        // many placed merchants were removed.
        int removed = 0;
        for (MerchantNPCData m : merchantNPCs) {
            if (!merchantType.equals(m.merchantType)) continue;
            World w = null;
            try { w = Universe.get().getWorld(m.worldName); } catch (Exception ignored) {}
            // Untracked merchants, for example in unloaded chunks, are only removed from the list.
            if (m.entityUuid != null && w != null) {
                despawnEntity(m.entityUuid, w);
            }
            merchantNPCs.remove(m);
            removed++;
        }
        config.merchants.remove(merchantType);
        saveMerchantNPCs();
        saveConfig();
        return removed;
    }

    /**
     * Returns the item's max durability if it differs from its registered default
     * (e.g. via a durability enchantment),
     * 0 when it is unchanged or not determinable.
     */
    static double changedMaxDurability(ItemStack stack) {
        // Returns the stack's max durability only when it differs from the item's default by more
        // than 1e-6: a default of 200 and a stack max of 300 give 300, while 200.0000001 gives 0.
        // A non-positive max, a missing item or any exception gives 0.
        try {
            double cur = stack.getMaxDurability();
            if (cur <= 0 || stack.getItem() == null) return 0;
            return Math.abs(cur - stack.getItem().getMaxDurability()) > 1e-6 ? cur : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Null for null/empty documents so trade lookups match plain items. */
    static org.bson.BsonDocument emptyToNull(org.bson.BsonDocument doc) {
        // MerchantAddCommand and MerchantRemoveTradeCommand pass held metadata through this so
        // that an item with empty metadata matches trades stored with null.
        return (doc == null || doc.isEmpty()) ? null : doc;
    }

    /**
     * Shop grid slot (ItemGridSlot) for a trade entry.
     * Shows the real item. For items with metadata (e.g. enchantments) the
     * description from the item's display metadata is set on the slot.
     */
    static ItemGridSlot shopSlot(TradeEntry t) {
        // The slot shows a one-item stack of the plain item ID; metadata only adds a description
        // below.
        ItemGridSlot slot = new ItemGridSlot(new ItemStack(t.itemId, 1));
        if (t.metadata == null) return slot; // tooltip shows the name alone
        try {
            // A throwaway stack carries the metadata only so the display metadata can be read from
            // it; a decoding failure leaves the slot without a description.
            ItemStack item = new ItemStack(t.itemId, 1, copyMetadata(t.metadata));
            ItemDisplayMetadata dm = item.getFromMetadataOrNull(ItemDisplayMetadata.KEYED_CODEC);
            String desc = dm != null ? plainText(dm.getDescription()) : null;
            if (desc != null && !desc.isBlank()) slot.setDescription(desc);
        } catch (Exception ignored) {}
        return slot;
    }

    /** Item name + description for a trade card row. */
    static void setCardTexts(UICommandBuilder cmd, String row, TradeEntry t) {
        // Sets the card's name and description fields; an exception while building the stack
        // leaves the ID fallback and an empty description.
        Message name = null;
        String desc = "";
        try {
            ItemStack item = new ItemStack(t.itemId, 1, copyMetadata(t.metadata));
            // A missing item keeps name null, which leads to the ID fallback below.
            if (item.getItem() != null) name = item.getItem().getTranslationMessage();
            ItemDisplayMetadata dm = t.metadata != null
                ? item.getFromMetadataOrNull(ItemDisplayMetadata.KEYED_CODEC) : null;
            String d = dm != null ? plainText(dm.getDescription()) : null;
            if (d != null) desc = d;
        } catch (Exception ignored) {}
        // Card name passes the item translation key via Message (localized
        // client-side); fall back to the item ID only if the key is missing.
        if (name != null && name.getMessageId() != null
                && (name.getChildren() == null || name.getChildren().isEmpty())) {
            // A plain translation key is sent so the client shows the name in its own language.
            cmd.set(row + " #ItemName.Text", Message.translation(name.getMessageId()));
        } else {
            // The fallback turns underscores into spaces: "Tool_Pickaxe_Iron" becomes "Tool
            // Pickaxe Iron".
            cmd.set(row + " #ItemName.Text", t.itemId.replace("_", " "));
        }
        cmd.set(row + " #ItemDesc.Text", desc);
    }

    /** Flattens a Message tree into plain text. */
    static String plainText(Message m) {
        // Depth-first: a node's raw text, then each child's text in order. Null input and a tree
        // with no raw text at all both give null, so callers treat them alike; a translation-only
        // message therefore yields null.
        if (m == null) return null;
        StringBuilder sb = new StringBuilder();
        if (m.getRawText() != null) sb.append(m.getRawText());
        List<Message> kids = m.getChildren();
        if (kids != null) {
            for (Message child : kids) {
                String t = plainText(child);
                if (t != null) sb.append(t);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Gives each ItemStack its own copy of the trade's metadata. */
    static org.bson.BsonDocument copyMetadata(org.bson.BsonDocument meta) {
        // Null stays null, so plain trades build ItemStacks without metadata.
        return meta == null ? null : meta.clone();
    }

    // ===== ENTITY REMOVAL (Hytale API) =====

    /** Remove a spawned NPC entity from the world. */
    private void despawnEntity(UUID entityUuid, World world) {
        // Queues the removal on the world thread and resolves the UUID there; an entity already
        // gone is a no-op.
        if (entityUuid == null || world == null) return;
        try {
            world.execute(() -> {
                try {
                    Ref<EntityStore> ref = world.getEntityRef(entityUuid);
                    if (ref == null || !ref.isValid()) return;
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    store.removeEntity(ref, RemoveReason.REMOVE);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Find nearest merchant NPC in the world within a radius of the given position. */
    public MerchantNPCData findNearestMerchant(World world, Vector3d pos, double radius) {
        // Works from stored positions, not live entities, so it also finds merchants whose NPC is
        // not spawned at the moment.
        MerchantNPCData nearest = null;
        // The squared radius is the starting best, so only merchants strictly inside count: radius
        // 8 gives 64, and a merchant exactly 8 blocks away is not returned.
        double closestDist = radius * radius;

        for (MerchantNPCData data : merchantNPCs) {
            if (!data.worldName.equals(world.getName())) continue;
            double dx = data.x - pos.x();
            double dy = data.y - pos.y();
            double dz = data.z - pos.z();
            double dist = dx * dx + dy * dy + dz * dz;
            // Strict less-than keeps the first merchant found when two are the same distance away.
            if (dist < closestDist) {
                closestDist = dist;
                nearest = data;
            }
        }
        return nearest;
    }

    /** Find the MerchantNPCData for a given entity UUID (used by NPC action callbacks). */
    public MerchantNPCData getMerchantByEntityUuid(UUID entityUuid) {
        // A linear scan over the merchant list; null never matches, even though untracked
        // merchants carry null.
        if (entityUuid == null) return null;
        for (MerchantNPCData data : merchantNPCs) {
            if (entityUuid.equals(data.entityUuid)) return data;
        }
        return null;
    }

    // ===== HUD =====

    private void showHud(PlayerRef playerRef, Store<EntityStore> playerStore, Ref<EntityStore> playerEntityRef) {
        // Must run on the world thread because it reads the Player component from the store. The
        // HUD is put in activeHuds before it is attached, so balance updates reach it from then
        // on.
        try {
            long balance = getBalance(playerRef.getUuid());
            MoneyHud hud = new MoneyHud(playerRef, balance, config.currencySymbol);
            activeHuds.put(playerRef.getUuid(), hud);

            Player playerComp = playerStore.getComponent(playerEntityRef, Player.getComponentType());
            if (playerComp != null) {
                playerComp.getHudManager().addCustomHud(playerRef, hud);
            }
        } catch (Exception e) {
            // HUD display failed
        }
    }

    private void updateHud(UUID playerUuid) {
        // Players without a HUD, such as those not yet shown one, are skipped quietly.
        MoneyHud hud = activeHuds.get(playerUuid);
        if (hud == null) return;
        hud.updateBalance(getBalance(playerUuid));
    }

    private void removeHud(UUID playerUuid) {
        // Only forgets the HUD; nothing is sent to the client.
        activeHuds.remove(playerUuid);
    }

    /** Shows the HUD if the player's entity is found in a world; returns whether it was found. */
    private boolean tryShowHud(UUID uuid) {
        // Returns true as soon as the show is queued on the world holding the player's entity,
        // without waiting for it to run; an offline player or one found in no world gives false.
        PlayerRef found = Universe.get().getPlayer(uuid);
        if (found == null) return false;
        // Each world is asked for the UUID in turn, and the first valid ref wins.
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> entRef = world.getEntityRef(uuid);
            if (entRef != null && entRef.isValid()) {
                world.execute(() -> {
                    try { showHud(found, world.getEntityStore().getStore(), entRef); } catch (Exception ignored) {}
                });
                return true;
            }
        }
        return false;
    }

    // ===== MONEY HUD =====

    /**
     * Custom HUD shown in the top right showing the player's current balance.
     * Updated when balances change.
     */
    public static class MoneyHud extends CustomUIHud {
        /**
         * The last value handed in; build uses it when the HUD is built.
         */
        private long balance;
        private final String symbol;

        /**
         * The symbol is fixed at creation, so a changed currencySymbol shows only on HUDs made
         * after a reload.
         */
        public MoneyHud(PlayerRef playerRef, long balance, String symbol) {
            super(playerRef, "fenmenexMerchantMoneyHud");
            this.balance = balance;
            this.symbol = symbol;
        }

        @Override
        protected void build(UICommandBuilder builder) {
            // Builds the whole HUD as inline UI markup. escapeUI keeps a quote in the symbol from
            // ending the Text string early.
            builder.appendInline(null, "Group #MoneyHud { " +
                "Anchor: (Right: 10, Top: 55, Width: 180, Height: 28); " +
                "Background: #0a0e12(0.6); " +
                "Padding: (Horizontal: 8, Vertical: 4); " +
                "LayoutMode: Right; " +
                "Label #BalanceLabel { " +
                    "Style: (FontSize: 15, TextColor: #E8A93B, RenderBold: true, " +
                    "HorizontalAlignment: End, VerticalAlignment: Center); " +
                    "Text: \"" + escapeUI(formatBalance(balance) + " " + symbol) + "\"; " +
                "} " +
            "}");
        }

        /**
         * Sends only the label text, not a full rebuild.
         */
        public void updateBalance(long balance) {
            this.balance = balance;
            String text = formatBalance(balance) + " " + symbol;
            UICommandBuilder builder = new UICommandBuilder();
            builder.set("#BalanceLabel.Text", text);
            update(false, builder);
        }
    }

    // ===== UI EVENT DATA =====

    public static class ShopEventData {
        /**
         * Decodes page events: "Action" selects buy or sell and "Index" carries the trade position
         * as a string, parsed with Integer.parseInt, so a non-numeric index throws while decoding.
         * Fields absent from an event keep "buy" and 0.
         */
        public static final BuilderCodec<ShopEventData> CODEC = BuilderCodec.builder(ShopEventData.class, ShopEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Index", Codec.STRING), (d, v) -> d.index = Integer.parseInt(v), d -> String.valueOf(d.index)).add()
                .build();

        private String action = "buy";
        private int index = 0;

        public String getAction() { return action; }
        public int getIndex() { return index; }
    }

    // ===== MERCHANT SHOP PAGE =====

    /**
     * Interactive shop page showing merchant inventory.
     * Uses MerchantPage.ui + FenmenexMerchantTradeRow.ui.
     */
    public static class MerchantShopPage extends InteractiveCustomUIPage<ShopEventData> {

        /**
         * An open page keeps the MerchantType it was given, so a reload that replaces the config
         * does not change pages already open.
         */
        private final FenmenexMerchant plugin;
        private final MerchantType merchantType;
        private final UUID playerUuid;

        /**
         * The player UUID is taken once for all balance reads of this page.
         */
        public MerchantShopPage(PlayerRef playerRef, FenmenexMerchant plugin, MerchantType merchantType) {
            super(playerRef, CustomPageLifetime.CanDismiss, ShopEventData.CODEC);
            this.plugin = plugin;
            this.merchantType = merchantType;
            this.playerUuid = playerRef.getUuid();
        }

        /**
         * Lists all buyable trades first, then all sellable ones, so a trade with both prices gets
         * two cards. Card positions come from rowIdx, while events carry the trade's list index i.
         * Example: trades A(buy 10), B(sell 5), C(buy 8, sell 3) give cards A-buy, C-buy, B-sell,
         * C-sell with event indices 0, 2, 1, 2.
         */
        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder event, Store<EntityStore> store) {
            long balance = plugin.getBalance(playerUuid);
            String sym = plugin.config.currencySymbol;

            cmd.append("Pages/MerchantPage.ui");
            cmd.set("#ShopTitle.Text", merchantType.displayName + "  |  " + formatBalance(balance) + " " + sym);
            cmd.set("#RefreshTimer.Text", "");
            cmd.clear("#TradeGrid");

            // Read live from the shop object, so stock decremented by earlier purchases shows on
            // the next build.
            List<TradeEntry> trades = merchantType.trades;
            // Laufender Kartenindex ueber Kauf- und Verkaufskarten
            int rowIdx = 0;

            // Buy items - use FenmenexMerchantTradeRow.ui
            for (int i = 0; i < trades.size(); i++) {
                TradeEntry t = trades.get(i);
                // A buy price of 0 or less gets no buy card.
                if (t.buyPrice <= 0) continue; // nur kaufbare Eintraege
                String row = "#TradeGrid[" + rowIdx + "]";
                cmd.append("#TradeGrid", "Pages/FenmenexMerchantTradeRow.ui");
                // Set output as ItemGridSlot (like crafting page)
                cmd.set(row + " #OutputGrid.Slots", new ItemGridSlot[]{
                    shopSlot(t)
                });
                cmd.set(row + " #OutputQuantity.Text", formatBalance(t.buyPrice) + " " + sym);
                cmd.set(row + " #CostLabel.Text", "Buy");
                setCardTexts(cmd, row, t);
                // Hinweis, ob der Spieler es sich leisten kann
                boolean canAfford = balance >= t.buyPrice;
                // Computed from the balance at build time; updateShopUI refreshes it after each
                // trade.
                cmd.set(row + " #HaveNeedLabel.Text", canAfford ? "" : "Not enough");
                // Lagerbestand
                if (t.stock >= 0) {
                    cmd.set(row + " #Stock.Text", "Stock: " + t.stock);
                } else {
                    cmd.set(row + " #Stock.Text", "");
                }
                // A sold-out card still shows, covered by the overlay, but receives no buy events.
                if (t.stock == 0) {
                    cmd.set(row + " #OutOfStockOverlay.Visible", true);
                }
                // Bind buy button
                if (t.stock != 0) {
                    // Both the button and a click on the item slot send the same buy event
                    // carrying the trade index.
                    event.addEventBinding(CustomUIEventBindingType.Activating,
                        row + " #TradeButton",
                        EventData.of("Action", "buy").append("Index", String.valueOf(i)), false);
                    event.addEventBinding(CustomUIEventBindingType.SlotClicking,
                        row + " #OutputGrid",
                        EventData.of("Action", "buy").append("Index", String.valueOf(i)), false);
                }
                // rowIdx advances only for cards actually added, so the sell loop continues after
                // the last buy card.
                rowIdx++;
            }

            // Sell items - use FenmenexMerchantTradeRow.ui with different color
            for (int i = 0; i < trades.size(); i++) {
                // Shown in a second pass; the rows carry no affordability or stock text.
                TradeEntry t = trades.get(i);
                if (t.sellPrice <= 0) continue; // nur verkaufbare Eintraege
                String row = "#TradeGrid[" + rowIdx + "]";
                cmd.append("#TradeGrid", "Pages/FenmenexMerchantTradeRow.ui");
                cmd.set(row + " #OutputGrid.Slots", new ItemGridSlot[]{
                    shopSlot(t)
                });
                cmd.set(row + " #OutputQuantity.Text", formatBalance(t.sellPrice) + " " + sym);
                cmd.set(row + " #CostLabel.Text", "Sell");
                setCardTexts(cmd, row, t);
                cmd.set(row + " #HaveNeedLabel.Text", "");
                cmd.set(row + " #Stock.Text", "");
                // Colours the slot border of sell cards to set them apart from buy cards.
                cmd.set(row + " #OutputSlotBorder.Background", "#1a3050");
                // Bind sell button
                event.addEventBinding(CustomUIEventBindingType.Activating,
                    row + " #TradeButton",
                    EventData.of("Action", "sell").append("Index", String.valueOf(i)), false);
                event.addEventBinding(CustomUIEventBindingType.SlotClicking,
                    row + " #OutputGrid",
                    EventData.of("Action", "sell").append("Index", String.valueOf(i)), false);
                // The running card count across both passes feeds the padding below.
                rowIdx++;
            }

            // Letzte Reihe mit Platzhaltern auf 3 Karten auffuellen
            int lastRem = rowIdx % 3;
            // Pads the last row to three cards: four cards give a remainder of 1, so two spacers
            // are added.
            if (lastRem > 0) {
                for (int k = 0; k < 3 - lastRem; k++) cmd.append("#TradeGrid", "Pages/BarterGridSpacer.ui");
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, ShopEventData data) {
            // The index comes from the client, so it is bounds-checked against the current trade
            // list; unknown actions are ignored.
            String action = data.getAction();
            int idx = data.getIndex();

            // An out-of-range index, such as one from a page built before trades were removed, is
            // dropped without a message.
            if (idx < 0 || idx >= merchantType.trades.size()) return;
            TradeEntry trade = merchantType.trades.get(idx);

            if ("buy".equals(action)) {
                handleBuy(ref, store, trade, idx);
            } else if ("sell".equals(action)) {
                handleSell(ref, store, trade, idx);
            }
        }

        /**
         * Checks the price, stock and balance, gives the item first and charges only after the
         * give succeeds, so a failed give costs nothing. Then it decrements limited stock and
         * refreshes the page.
         */
        private void handleBuy(Ref<EntityStore> ref, Store<EntityStore> store,
                                TradeEntry trade, int index) {
            if (trade.buyPrice <= 0) return; // Cannot be bought
            if (trade.stock == 0) return; // Ausverkauft

            // A first check for a clear message; removeBalance checks again when it charges.
            long balance = plugin.getBalance(playerUuid);
            if (balance < trade.buyPrice) {
                sendNotification("Not enough " + plugin.config.currencyName + "!");
                return;
            }

            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) return;

                // The item gets its own copy of the trade metadata.
                ItemStack toGive = new ItemStack(trade.itemId, 1, copyMetadata(trade.metadata));
                // A changed max durability is applied to both the max and the current value, so
                // the item arrives fully repaired at that max.
                if (trade.maxDurability > 0) {
                    toGive = toGive.withMaxDurability(trade.maxDurability).withDurability(trade.maxDurability);
                }
                // Whatever does not fit in the inventory is dropped at the player's position
                // instead of being lost.
                ItemStack remainder = Player.giveItem(toGive, ref, store).getRemainder();
                if (remainder != null && !remainder.isEmpty()) {
                    ItemUtils.dropItem(ref, remainder, store);
                }
            } catch (Exception e) {
                sendNotification("Could not give item!");
                return;
            }

            plugin.removeBalance(playerUuid, trade.buyPrice);
            // Unlimited stock (-1) is left alone; a stock of 1 drops to 0 and the item shows as
            // sold out.
            if (trade.stock > 0) trade.stock--;

            sendNotification("Bought " + getDisplayName(trade) + " for " + formatBalance(trade.buyPrice) + plugin.config.currencySymbol);
            updateShopUI(ref, store);
        }

        /**
         * Checks the balance cap, takes exactly one matching item from the hotbar-first combined
         * container, then credits the price and refreshes the page.
         */
        private void handleSell(Ref<EntityStore> ref, Store<EntityStore> store,
                                 TradeEntry trade, int index) {
            if (trade.sellPrice <= 0) return; // Cannot be sold
            // The credit must fit under maxBalance before the item is taken, else addBalance would
            // refuse it after the item is gone.
            if (plugin.getBalance(playerUuid) + trade.sellPrice > plugin.config.maxBalance) {
                // Example: max 999999, balance 999990 and a sell price of 20 would give 1000010,
                // so the sale is refused before the item is touched.
                sendNotification("Cannot sell, max balance reached!");
                return;
            }

            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) return;

                // One container over hotbar and inventory, searched hotbar first.
                ItemContainer c = player.getInventory().getCombinedHotbarFirst();
                ItemStack toRemove = new ItemStack(trade.itemId, 1, copyMetadata(trade.metadata));

                // The probe is a one-item stack with the trade's metadata, so the item must be
                // stackable with that exact form.
                if (!c.containsItemStacksStackableWith(toRemove)) {
                    sendNotification("You don't have this item!");
                    return;
                }

                // A non-empty remainder means the single item could not be taken.
                ItemStack remainder = c.removeItemStack(toRemove).getRemainder();
                if (remainder != null && !remainder.isEmpty()) {
                    sendNotification("You don't have this item!");
                    return;
                }
            } catch (Exception e) {
                sendNotification("Could not take item!");
                return;
            }

            // The item is already gone at this point; the cap check above keeps this credit within
            // maxBalance.
            plugin.addBalance(playerUuid, trade.sellPrice);

            sendNotification("Sold " + getDisplayName(trade) + " for " + formatBalance(trade.sellPrice) + plugin.config.currencySymbol);
            updateShopUI(ref, store);
        }

        /**
         * Sends only the title and the buy cards' price, affordability and stock after a trade,
         * walking the trades in the same order as build so rowIdx addresses the same cards; sell
         * cards have no balance-dependent text.
         */
        private void updateShopUI(Ref<EntityStore> ref, Store<EntityStore> store) {
            long balance = plugin.getBalance(playerUuid);
            String sym = plugin.config.currencySymbol;

            UICommandBuilder cmd = new UICommandBuilder();
            cmd.set("#ShopTitle.Text", merchantType.displayName + "  |  " + formatBalance(balance) + " " + sym);

            // Update price, affordability and stock of the buy rows
            List<TradeEntry> trades = merchantType.trades;
            int rowIdx = 0;

            for (int i = 0; i < trades.size(); i++) {
                TradeEntry t = trades.get(i);
                if (t.buyPrice <= 0) continue;
                String row = "#TradeGrid[" + rowIdx + "]";
                cmd.set(row + " #OutputQuantity.Text", formatBalance(t.buyPrice) + " " + sym);
                boolean canAfford = balance >= t.buyPrice;
                cmd.set(row + " #HaveNeedLabel.Text", canAfford ? "" : "Not enough");
                // Unlimited stock keeps the empty text set by build.
                if (t.stock >= 0) {
                    cmd.set(row + " #Stock.Text", "Stock: " + t.stock);
                }
                if (t.stock == 0) {
                    cmd.set(row + " #OutOfStockOverlay.Visible", true);
                }
                rowIdx++;
            }

            // An incremental update, not a rebuild of the page.
            sendUpdate(cmd, false);
        }

        private void sendNotification(String message) {
            try {
                playerRef.sendMessage(Message.raw(message));
            } catch (Exception ignored) {}
        }

        /**
         * Falls back to the ID with spaces when no name is set, matching the card name fallback.
         */
        private String getDisplayName(TradeEntry t) {
            return (t.displayName != null && !t.displayName.isEmpty())
                ? t.displayName : t.itemId.replace("_", " ");
        }
    }

    // ===== EVENT LISTENERS =====

    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        // Stores the start balance on a first join, then schedules an appearance refresh of all
        // merchants after 3 s and a HUD show after 2 s, retried once 5 s later if the player's
        // entity was not found.
        try {
            PlayerRef playerRef = event.getHolder().getComponent(PlayerRef.getComponentType());
            if (playerRef == null) return;

            UUID playerUuid = playerRef.getUuid();

            // Set starting balance for new players
            if (!balances.containsKey(playerUuid)) {
                // Stored now so that later reads do not depend on the current startBalance; a
                // player seen before keeps the saved balance.
                balances.put(playerUuid, config.startBalance);
            }

            // Refresh merchant appearances after a short delay
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // Reapplies the appearance of every tracked merchant, not just those near this
                // player.
                try { refreshMerchantAppearances(); } catch (Exception ignored) {}
            }, 3, TimeUnit.SECONDS);

            // Show HUD after a delay, retry once if the player is not found yet
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    // The retry makes the HUD attempt 7 s after the event; a failure then leaves
                    // the player without a HUD.
                    if (!tryShowHud(playerUuid)) {
                        // Try again in 5 seconds
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            try { tryShowHud(playerUuid); } catch (Exception ignored) {}
                        }, 5, TimeUnit.SECONDS);
                    }
                } catch (Exception ignored) {}
            }, 2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Event error
        }
    }

    /**
     * The balance stays in memory and is written by the next save.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            if (playerRef == null) return;
            removeHud(playerRef.getUuid());
        } catch (Exception e) {
            // Event error
        }
    }

    // ===== /money COMMAND =====

    public static class MoneyCommand extends AbstractPlayerCommand {
        /**
         * /money shows the caller's own balance; requireNoPermission lets every player use it, and
         * the give and take subcommands check operator rights themselves.
         */
        private final FenmenexMerchant plugin;

        public MoneyCommand(FenmenexMerchant plugin) {
            super("money", "Check balance or manage money");
            // No permission node is required, so anyone can run /money.
            this.requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new MoneyGiveCommand(plugin));
            this.addSubCommand(new MoneyTakeCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            long balance = plugin.getBalance(playerRef.getUuid());
            context.sendMessage(Message.raw("Balance: " + formatBalance(balance) + " " + plugin.config.currencySymbol));
        }
    }

    /**
     * Operator-only: checks the "*" permission itself, parses a positive amount, finds the target
     * by exact name ignoring case, and credits with addBalance.
     */
    public static class MoneyGiveCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> amountArg;

        public MoneyGiveCommand(FenmenexMerchant plugin) {
            super("give", "Give money to a player (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
            this.amountArg = withRequiredArg("amount", "Amount of money", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The same check as isOp.
            if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("Only operators can use this command!"));
                return;
            }

            String targetName = playerArg.get(context);
            String amountStr = amountArg.get(context);

            long amount;
            try {
                // Amounts come in as strings and are parsed here so invalid input gets a readable
                // message.
                amount = Long.parseLong(amountStr);
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid amount!"));
                return;
            }

            if (amount <= 0) {
                context.sendMessage(Message.raw("Amount must be positive!"));
                return;
            }

            // The target must be online, since lookup goes by username among connected players.
            PlayerRef target = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                context.sendMessage(Message.raw("Player '" + targetName + "' not found!"));
                return;
            }

            // addBalance refuses instead of clamping: giving 100 to a player at 999950 with max
            // 999999 changes nothing.
            if (!plugin.addBalance(target.getUuid(), amount)) {
                context.sendMessage(Message.raw("Could not add money (max balance reached)!"));
                return;
            }

            context.sendMessage(Message.raw("Gave " + formatBalance(amount) + " " + plugin.config.currencySymbol + " to " + target.getUsername()));
            target.sendMessage(Message.raw("You received " + formatBalance(amount) + " " + plugin.config.currencySymbol + " from an operator"));
        }
    }

    /**
     * Operator-only removal; removeBalance takes nothing when the target has less than the amount.
     */
    public static class MoneyTakeCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> amountArg;

        public MoneyTakeCommand(FenmenexMerchant plugin) {
            super("take", "Take money from a player (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
            this.amountArg = withRequiredArg("amount", "Amount of money", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("Only operators can use this command!"));
                return;
            }

            String targetName = playerArg.get(context);
            String amountStr = amountArg.get(context);

            long amount;
            try {
                amount = Long.parseLong(amountStr);
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid amount!"));
                return;
            }

            if (amount <= 0) {
                context.sendMessage(Message.raw("Amount must be positive!"));
                return;
            }

            PlayerRef target = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                context.sendMessage(Message.raw("Player '" + targetName + "' not found!"));
                return;
            }

            // No partial take: a target with 30 asked for 50 keeps 30.
            if (!plugin.removeBalance(target.getUuid(), amount)) {
                context.sendMessage(Message.raw("Player doesn't have enough money!"));
                return;
            }

            context.sendMessage(Message.raw("Took " + formatBalance(amount) + " " + plugin.config.currencySymbol + " from " + target.getUsername()));
            target.sendMessage(Message.raw(formatBalance(amount) + " " + plugin.config.currencySymbol + " was taken by an operator"));
        }
    }

    // ===== /pay COMMAND =====

    public static class PayCommand extends AbstractPlayerCommand {
        /**
         * /pay: moves money from the caller to another online player through transferBalance,
         * which checks the sender's funds and the receiver's cap under one lock.
         */
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> amountArg;

        public PayCommand(FenmenexMerchant plugin) {
            super("pay", "Send money to another player");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
            this.amountArg = withRequiredArg("amount", "Amount of money", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            String targetName = playerArg.get(context);
            String amountStr = amountArg.get(context);

            long amount;
            try {
                amount = Long.parseLong(amountStr);
            } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid amount!"));
                return;
            }

            if (amount <= 0) {
                context.sendMessage(Message.raw("Amount must be positive!"));
                return;
            }

            PlayerRef target = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                context.sendMessage(Message.raw("Player '" + targetName + "' not found!"));
                return;
            }

            // Paying oneself is refused before any balance is touched.
            if (target.getUuid().equals(playerRef.getUuid())) {
                context.sendMessage(Message.raw("You can't pay yourself!"));
                return;
            }

            // transferBalance returns false both when the sender is short and when the receiver
            // would exceed the cap.
            if (!plugin.transferBalance(playerRef.getUuid(), target.getUuid(), amount)) {
                long myBalance = plugin.getBalance(playerRef.getUuid());
                context.sendMessage(Message.raw("Not enough money! You have " + formatBalance(myBalance) + " " + plugin.config.currencySymbol));
                return;
            }

            String sym = plugin.config.currencySymbol;
            context.sendMessage(Message.raw("Sent " + formatBalance(amount) + " " + sym + " to " + target.getUsername()));
            target.sendMessage(Message.raw("Received " + formatBalance(amount) + " " + sym + " from " + playerRef.getUsername()));
        }
    }

    // ===== /shop COMMAND =====

    public static class ShopCommand extends AbstractPlayerCommand {
        /**
         * /shop opens the shop of the nearest placed merchant within 8 blocks; the variant with a
         * type argument opens a shop by key. With allowShopCommand off only operators can use
         * either form.
         */
        private final FenmenexMerchant plugin;

        public ShopCommand(FenmenexMerchant plugin) {
            super("shop", "Open a merchant shop");
            this.requireNoPermission();
            this.plugin = plugin;
            // Usage variant for opening specific shop types
            this.addUsageVariant(new ShopTypeCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Prüfe, ob der Befehl erlaubt ist
            if (!plugin.config.allowShopCommand && !PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("Shop command disabled. Walk to a merchant NPC instead!"));
                return;
            }

            // Finde nächsten Händler
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            // The caller's position is needed to find the nearest merchant.
            if (tc == null) { context.sendMessage(Message.raw("Could not get your position!")); return; }

            // Measures against stored merchant positions, so a merchant counts even if its NPC is
            // not spawned right now.
            MerchantNPCData nearest = plugin.findNearestMerchant(world, tc.getPosition(), 8.0);
            if (nearest == null) {
                context.sendMessage(Message.raw("No merchant within 8 blocks!"));
                context.sendMessage(Message.raw("Use /shop <type> to open directly."));
                context.sendMessage(Message.raw("Available: " + String.join(", ", plugin.config.merchants.keySet())));
                return;
            }

            // A merchant whose shop key is no longer in the config opens nothing and sends no
            // message.
            MerchantType mt = plugin.config.merchants.get(nearest.merchantType);
            if (mt == null) return;

            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    MerchantShopPage shopPage = new MerchantShopPage(playerRef, plugin, mt);
                    player.getPageManager().openCustomPage(ref, store, shopPage);
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw("Error opening shop!"));
            }
        }
    }

    /**
     * /shop <type>: the key is lowercased before lookup, and a miss lists every configured key.
     */
    public static class ShopTypeCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> typeArg;

        public ShopTypeCommand(FenmenexMerchant plugin) {
            super("Open a specific shop by type");
            this.requireNoPermission();
            this.plugin = plugin;
            this.typeArg = withRequiredArg("type", "Merchant type from config", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.config.allowShopCommand && !PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("Shop command disabled. Walk to a merchant NPC instead!"));
                return;
            }

            // Lowercasing means only lowercase config keys can be opened this way.
            String type = typeArg.get(context).toLowerCase();
            MerchantType mt = plugin.config.merchants.get(type);
            if (mt == null) {
                context.sendMessage(Message.raw("Unknown merchant type: " + type));
                context.sendMessage(Message.raw("Available: " + String.join(", ", plugin.config.merchants.keySet())));
                return;
            }

            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    MerchantShopPage shopPage = new MerchantShopPage(playerRef, plugin, mt);
                    player.getPageManager().openCustomPage(ref, store, shopPage);
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw("Error opening shop!"));
            }
        }
    }

    // ===== /merchant COMMANDS (OP) =====

    public static class MerchantCommand extends CommandBase {
        /**
         * /merchant with no subcommand prints the help text; each subcommand checks operator
         * rights itself.
         */
        private final FenmenexMerchant plugin;

        public MerchantCommand(FenmenexMerchant plugin) {
            super("merchant", "Manage merchant NPCs (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            addSubCommand(new MerchantCreateCommand(plugin));
            addSubCommand(new MerchantAddCommand(plugin));
            addSubCommand(new MerchantRemoveTradeCommand(plugin));
            addSubCommand(new MerchantDeleteCommand(plugin));
            addSubCommand(new MerchantDeleteShopCommand(plugin));
            addSubCommand(new MerchantListCommand(plugin));
            addSubCommand(new MerchantSpawnCommand(plugin));
            addSubCommand(new MerchantReloadCommand(plugin));
        }

        /**
         * The bare command only prints help and needs no player, so it runs synchronously from any
         * sender.
         */
        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            context.sendMessage(Message.raw("=== FenmenexMerchant ==="));
            context.sendMessage(Message.raw("/merchant create <name> [filter] - Create shop + pick skin"));
            context.sendMessage(Message.raw("/merchant add <name> buy <price> - Add item in hand as buy"));
            context.sendMessage(Message.raw("/merchant add <name> sell <price> - Add item in hand as sell"));
            context.sendMessage(Message.raw("/merchant remove <name> - Remove item in hand from shop"));
            context.sendMessage(Message.raw("/merchant delete - Delete nearest merchant NPC (the shop stays)"));
            context.sendMessage(Message.raw("/merchant deleteshop <name> - Delete a shop completely (all its NPCs + trades)"));
            context.sendMessage(Message.raw("/merchant list - List all shops"));
            context.sendMessage(Message.raw("/merchant spawn <name> - Spawn existing shop NPC"));
            context.sendMessage(Message.raw("/merchant reload - Reload config"));
        }
    }

    /** OP check - player has the "*" permission. */
    private static boolean isOp(PlayerRef p) {
        // Operator means holding the "*" permission.
        return PermissionsModule.get().hasPermission(p.getUuid(), "*");
    }

    /**
     * Starts shop creation: remembers the caller's position and yaw, then opens the skin picker;
     * the shop is added to the config only when a skin is chosen there.
     */
    public static class MerchantCreateCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> nameArg;

        public MerchantCreateCommand(FenmenexMerchant plugin) {
            super("create", "Create a new merchant shop");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Shop name, or name:filter (e.g. myshop:cow)", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            // The argument is lowercased first, so the shop key and filter are both lowercase.
            String raw = nameArg.get(context).toLowerCase();
            String name;
            String filter = "";
            // Split at the first colon only: "myshop:cow" gives name "myshop" and filter "cow",
            // and "a:b:c" gives "a" and "b:c".
            if (raw.contains(":")) {
                String[] parts = raw.split(":", 2);
                name = parts[0];
                filter = parts[1];
            } else {
                name = raw;
            }

            // Existing shops are not overwritten here; the check happens before the picker opens.
            if (plugin.config.merchants.containsKey(name)) {
                context.sendMessage(Message.raw("Shop '" + name + "' already exists! Use /merchant spawn " + name));
                return;
            }

            // Merke Spawn-Position für nachher
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) { context.sendMessage(Message.raw("Could not get your position!")); return; }
            // The position at command time is kept, so moving while picking a skin does not move
            // the spawn.
            Vector3d pos = tc.getPosition();
            float yaw = tc.getRotation().yaw();
            // Stage für Skin-Auswahl
            plugin.pendingCreates.put(playerRef.getUuid(), new PendingCreate(name, world, pos, yaw));

            // UI öffnen
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    player.getPageManager().openCustomPage(ref, store, new SkinSelectPage(playerRef, plugin, name, filter));
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw("Error opening skin selection!"));
            }
        }
    }

    /**
     * Adds the held item to a shop at a price for one side, or updates that side of an existing
     * trade for the same item. Operator only; the price must be a positive whole number.
     */
    public static class MerchantAddCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<String> modeArg;
        private final RequiredArg<String> priceArg;

        public MerchantAddCommand(FenmenexMerchant plugin) {
            super("add", "Add item in hand to a shop");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("shop", "Shop name", ArgTypes.STRING);
            this.modeArg = withRequiredArg("mode", "buy or sell", ArgTypes.STRING);
            this.priceArg = withRequiredArg("price", "Price in gold", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            String shopName = nameArg.get(context).toLowerCase();
            String mode = modeArg.get(context).toLowerCase();
            String priceStr = priceArg.get(context);

            long price;
            try { price = Long.parseLong(priceStr); } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid price!")); return;
            }
            // Zero and negative prices are refused, so a trade's other side can be set to 0 only
            // by editing the file.
            if (price <= 0) { context.sendMessage(Message.raw("Price must be positive!")); return; }
            if (!"buy".equals(mode) && !"sell".equals(mode)) {
                context.sendMessage(Message.raw("Mode must be 'buy' or 'sell'!")); return;
            }

            MerchantType mt = plugin.config.merchants.get(shopName);
            if (mt == null) { context.sendMessage(Message.raw("Shop '" + shopName + "' not found!")); return; }

            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;

            // The item in hand defines the trade, including its metadata and changed durability.
            ItemStack held = player.getInventory().getItemInHand();
            if (held == null || held.isEmpty()) { context.sendMessage(Message.raw("You must hold an item in your hand!")); return; }

            String itemId = held.getItemId();
            // Item-Daten (etwa Verzauberungen) uebernehmen; leere Metadaten zaehlen als keine
            org.bson.BsonDocument itemMeta = emptyToNull(held.getMetadata());
            // 0 when the durability is unchanged, so plain items match plain trades below.
            double itemMaxDur = changedMaxDurability(held);

            // Vorhandenen Eintrag mit demselben Gegenstand+Metadaten aktualisieren
            for (TradeEntry t : mt.trades) {
                // A trade is the same only when item ID, metadata and max durability all match; an
                // enchanted sword and a plain sword stay separate trades. Only the side named by
                // mode changes.
                if (t.itemId.equals(itemId) && Objects.equals(t.metadata, itemMeta)
                        && t.maxDurability == itemMaxDur) {
                    if ("buy".equals(mode)) t.buyPrice = price;
                    else t.sellPrice = price;
                    plugin.saveConfig();
                    context.sendMessage(Message.raw("Updated " + itemId.replace("_", " ")
                        + " in " + shopName + ": " + mode + " price = " + price + plugin.config.currencySymbol));
                    return;
                }
            }

            // Neuen Eintrag hinzufügen
            TradeEntry entry = new TradeEntry();
            entry.itemId = itemId;
            // Default-Anzeigename aus der ID
            entry.displayName = itemId.replace("_", " ");
            entry.metadata = copyMetadata(itemMeta);
            entry.maxDurability = itemMaxDur;
            // A new trade gets the other side at 0, so it shows only on the chosen side.
            if ("buy".equals(mode)) { entry.buyPrice = price; entry.sellPrice = 0; }
            else { entry.buyPrice = 0; entry.sellPrice = price; }
            // Appended at the end, which keeps the event indices of existing cards on open pages
            // unchanged.
            mt.trades.add(entry);
            plugin.saveConfig();

            context.sendMessage(Message.raw("Added " + itemId.replace("_", " ") + " to " + shopName
                + " (" + mode + ": " + price + plugin.config.currencySymbol + ")"
                + ((itemMeta != null || itemMaxDur > 0) ? " - with its item data (e.g. enchantments)" : "")));
        }
    }

    /**
     * Removes trades for the held item: first those whose metadata matches exactly, and only if
     * none matched, every trade with that item ID.
     */
    public static class MerchantRemoveTradeCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> nameArg;

        public MerchantRemoveTradeCommand(FenmenexMerchant plugin) {
            super("remove", "Remove item in hand from a shop");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("shop", "Shop name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            String shopName = nameArg.get(context).toLowerCase();
            MerchantType mt = plugin.config.merchants.get(shopName);
            if (mt == null) { context.sendMessage(Message.raw("Shop '" + shopName + "' not found!")); return; }

            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;

            ItemStack held = player.getInventory().getItemInHand();
            if (held == null || held.isEmpty()) { context.sendMessage(Message.raw("You must hold an item in your hand!")); return; }

            String itemId = held.getItemId();
            // Zuerst Eintraege mit denselben Metadaten entfernen; sonst alle Eintraege dieser Item-ID
            org.bson.BsonDocument itemMeta = emptyToNull(held.getMetadata());
            // removeIf can remove several entries in one call, for example both an enchanted and a
            // plain version if both have the same metadata.
            boolean removed = mt.trades.removeIf(t -> t.itemId.equals(itemId)
                && Objects.equals(t.metadata, itemMeta));
            // The fallback removes every variant of the item ID at once.
            if (!removed) removed = mt.trades.removeIf(t -> t.itemId.equals(itemId));

            if (removed) {
                plugin.saveConfig();
                context.sendMessage(Message.raw("Removed " + itemId.replace("_", " ") + " from " + shopName));
            } else {
                context.sendMessage(Message.raw("Item not found in shop " + shopName + "!"));
            }
        }
    }

    /**
     * Removes the placed merchant nearest to the caller within 10 blocks; the shop and its trades
     * stay in the config.
     */
    public static class MerchantDeleteCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;

        public MerchantDeleteCommand(FenmenexMerchant plugin) {
            super("delete", "Delete nearest merchant NPC");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }

            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;

            // Stored positions are used, so untracked merchants can be deleted too.
            MerchantNPCData nearest = plugin.findNearestMerchant(world, tc.getPosition(), 10.0);
            if (nearest == null) {
                context.sendMessage(Message.raw("No merchant within 10 blocks!"));
                return;
            }

            String typeName = nearest.merchantType;
            // The returned boolean is always true and is not checked.
            plugin.removeMerchant(nearest, world);
            context.sendMessage(Message.raw("Deleted merchant NPC (" + typeName + ")"));
        }
    }

    /**
     * Deletes a shop and every merchant placed for it, reporting how many merchants were removed.
     */
    public static class MerchantDeleteShopCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> nameArg;

        public MerchantDeleteShopCommand(FenmenexMerchant plugin) {
            super("deleteshop", "Delete a shop completely (all its NPCs and trades)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("shop", "Shop name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            String shopName = nameArg.get(context).toLowerCase();
            if (!plugin.config.merchants.containsKey(shopName)) {
                context.sendMessage(Message.raw("Shop '" + shopName + "' not found! See /merchant list"));
                return;
            }
            // deleteShop saves both merchants.json and config.json.
            int removed = plugin.deleteShop(shopName);
            context.sendMessage(Message.raw("Deleted shop '" + shopName + "' and " + removed + " merchant NPC(s)"));
        }
    }

    /**
     * Lists each shop with counts of buy and sell cards, then each placed merchant's type and
     * truncated position.
     */
    public static class MerchantListCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;

        public MerchantListCommand(FenmenexMerchant plugin) {
            super("list", "List all shops");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }

            context.sendMessage(Message.raw("=== Merchant Shops ==="));
            for (Map.Entry<String, MerchantType> entry : plugin.config.merchants.entrySet()) {
                MerchantType mt = entry.getValue();
                // A trade with both prices counts in both totals.
                int buy = (int) mt.trades.stream().filter(t -> t.buyPrice > 0).count();
                int sell = (int) mt.trades.stream().filter(t -> t.sellPrice > 0).count();
                context.sendMessage(Message.raw("  " + entry.getKey() + " - " + mt.displayName
                    + " (" + mt.appearance + ") " + buy + " buy, " + sell + " sell"));
            }

            if (!plugin.merchantNPCs.isEmpty()) {
                context.sendMessage(Message.raw("=== Spawned NPCs ==="));
                // The int cast truncates toward zero, so -3.7 is shown as -3.
                for (MerchantNPCData npc : plugin.merchantNPCs) {
                    context.sendMessage(Message.raw("  " + npc.merchantType + " @ "
                        + (int) npc.x + ", " + (int) npc.y + ", " + (int) npc.z));
                }
            }
        }
    }

    /**
     * Places one more merchant of an existing shop at the caller's position, facing the caller's
     * yaw.
     */
    public static class MerchantSpawnCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;
        private final RequiredArg<String> nameArg;

        public MerchantSpawnCommand(FenmenexMerchant plugin) {
            super("spawn", "Spawn NPC for existing shop");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Shop name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            String name = nameArg.get(context).toLowerCase();
            if (!plugin.config.merchants.containsKey(name)) {
                context.sendMessage(Message.raw("Shop '" + name + "' not found! Use /merchant create " + name));
                return;
            }
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            Vector3d pos = tc.getPosition();
            float yaw = tc.getRotation().yaw();

            // Returns as soon as the merchant is listed and saved; the NPC itself appears later on
            // the world thread.
            MerchantNPCData data = plugin.spawnNewMerchant(name, world, pos, yaw);
            if (data != null) {
                context.sendMessage(Message.raw("Spawned " + plugin.config.merchants.get(name).displayName + "!"));
            } else {
                context.sendMessage(Message.raw("Failed to spawn merchant!"));
            }
        }
    }

    /**
     * Reloads config.json and clears pending paid confirmations; placed merchants keep their
     * current appearance until refreshMerchantAppearances next runs.
     */
    public static class MerchantReloadCommand extends AbstractPlayerCommand {
        private final FenmenexMerchant plugin;

        public MerchantReloadCommand(FenmenexMerchant plugin) {
            super("reload", "Reload config");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("Only operators can use this command!")); return;
            }
            // A failed load still replaces config with whatever was read before the error, so
            // shops and paid commands may be partly missing until the file is fixed.
            plugin.loadConfig();
            if (plugin.configLoadFailed) context.sendMessage(Message.raw("config.json has an error (see the server log) and is not overwritten until it loads!"));
            // Confirmations prompted under the old costs are dropped, so the next /confirm says
            // there is nothing to confirm.
            plugin.pendingPaidCommands.clear(); // reset pending confirms
            context.sendMessage(Message.raw("Config reloaded! " + plugin.config.merchants.size()
                + " shops, " + plugin.config.paidCommands.size() + " paid commands."));
        }
    }

    // ===== SKIN SELECTION PAGE =====

    public static class SkinSelectEventData {
        /**
         * Both keys are optional, so an event carries either a search text or a chosen skin and
         * the other field stays null.
         */
        public static final BuilderCodec<SkinSelectEventData> CODEC = BuilderCodec.builder(SkinSelectEventData.class, SkinSelectEventData::new)
                .append(new KeyedCodec<>("@SearchQuery", Codec.STRING, true), (d, v) -> d.searchQuery = v, d -> d.searchQuery).add()
                .append(new KeyedCodec<>("Skin", Codec.STRING, true), (d, v) -> d.skin = v, d -> d.skin).add()
                .build();
        private String searchQuery;
        private String skin;
    }

    /** Lade alle NPC-Role-Namen aus dem NPCPlugin als moegliche Appearances. */
    private static List<String> loadAllSkins() {
        // Collects NPC role names as possible appearances: through the
        // getRoleTemplateNames(boolean) method found by reflection, called with false, or when
        // that method does not exist, by reading names by index until a lookup throws, for at most
        // 2000 indices. The result is filtered and sorted case-insensitively.
        List<String> out = new ArrayList<>();
        try {
            NPCPlugin np = NPCPlugin.get();
            try {
                // Reflection finds the method at run time; any other failure falls to the outer
                // catch and leaves the list empty.
                List<String> templates = (List<String>) np.getClass().getMethod("getRoleTemplateNames", boolean.class)
                    .invoke(np, false);
                out.addAll(templates);
            } catch (NoSuchMethodException e) {
                // Fallback: Role-Indizes durchlaufen, bis der Lookup fehlschlaegt
                for (int i = 0; i < 2000; i++) {
                    // The loop stops at the first index whose lookup throws; null or empty names
                    // are skipped.
                    try { String n = np.getName(i); if (n != null && !n.isEmpty()) out.add(n); }
                    catch (Exception ex) { break; }
                }
            }
        } catch (Exception ignored) {}
        // Schablonen- und Hilfs-Roles herausfiltern
        out.removeIf(s -> s.startsWith("Template_") || s.startsWith("Component_") ||
                         s.startsWith("Test_") || s.startsWith("Empty_") ||
                         s.startsWith("Wander_") || s.contains("BlankTemplate") ||
                         s.endsWith("_Static"));
        // A case-insensitive sort places "cow" and "Cow_Calf" together.
        java.util.Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Skin picker for a shop being created; the role name list is loaded once when the page is
     * made, and the current filter is kept across rebuilds.
     */
    public static class SkinSelectPage extends InteractiveCustomUIPage<SkinSelectEventData> {
        private final FenmenexMerchant plugin;
        private final String shopName;
        private String currentFilter = "";
        private final List<String> allSkins;

        public SkinSelectPage(PlayerRef playerRef, FenmenexMerchant plugin, String shopName, String filter) {
            super(playerRef, CustomPageLifetime.CanDismiss, SkinSelectEventData.CODEC);
            this.plugin = plugin;
            this.shopName = shopName;
            this.currentFilter = filter != null ? filter : "";
            // Loaded per page, so roles added later show on the next picker opened.
            this.allSkins = loadAllSkins();
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder event, Store<EntityStore> store) {
            buildSkinList(cmd, event, currentFilter);
        }

        /**
         * Reuses the shop page layout with the search field shown and one row per matching role
         * name, filtered by a case-insensitive substring and cut off after 200 rows.
         */
        private void buildSkinList(UICommandBuilder cmd, UIEventBuilder event, String filter) {
            cmd.append("Pages/MerchantPage.ui");
            cmd.set("#ShopTitle.Text", "Select Skin for: " + shopName);
            cmd.set("#RefreshTimer.Text", "");
            cmd.clear("#TradeGrid");
            // Search field: each change reports its value as @SearchQuery
            cmd.set("#SearchInput.Visible", true);
            event.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                EventData.of("@SearchQuery", "#SearchInput.Value"), false);

            // An empty filter shows every name, up to the cap.
            String fl = filter.toLowerCase();
            int idx = 0;
            for (String skin : allSkins) {
                if (!fl.isEmpty() && !skin.toLowerCase().contains(fl)) continue;
                String row = "#TradeGrid[" + idx + "]";
                cmd.append("#TradeGrid", "Pages/BarterTradeRow.ui");
                // Felder leeren
                cmd.set(row + " #OutputQuantity.Text", "");
                cmd.set(row + " #CostLabel.Text", "");
                cmd.set(row + " #InputQuantity.Text", "");
                // Skin-Name in HaveNeedLabel (gut lesbar)
                cmd.set(row + " #HaveNeedLabel.Text", skin);
                cmd.set(row + " #HaveNeedLabel.Style.FontSize", 18);
                cmd.set(row + " #Stock.Text", "");
                // Skin wird durch den ausgewaehlten Klick-Button bestimmt
                event.addEventBinding(CustomUIEventBindingType.Activating,
                    row + " #TradeButton",
                    EventData.of("Skin", skin), false);
                idx++;
                // The cap is checked after adding, so exactly 200 rows at most.
                if (idx >= 200) break; // Zeige hoechstens 200 Skins
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, SkinSelectEventData data) {
            // A search change rebuilds the page with the trimmed text as the new filter; a chosen
            // skin creates the shop, places its merchant and closes the page.
            if (data.searchQuery != null) {
                // Filter geändert - UI neu aufbauen
                currentFilter = data.searchQuery.trim();
                // rebuild calls build again, which appends the layout from scratch with the new
                // filter.
                rebuild();
                return;
            }
            // An empty skin name is ignored and the page stays open.
            if (data.skin != null && !data.skin.isEmpty()) {
                // Skin ausgewählt - Händler erstellen
                MerchantType mt = new MerchantType();
                // Capitalises the first letter of the key: "myshop" becomes "Myshop".
                mt.displayName = shopName.substring(0, 1).toUpperCase() + shopName.substring(1);
                mt.appearance = data.skin;
                // put replaces any shop that took the key after /merchant create checked it.
                plugin.config.merchants.put(shopName, mt);
                plugin.saveConfig();

                // Spawne den Händler an der ursprünglichen Position
                PendingCreate pc = plugin.pendingCreates.remove(playerRef.getUuid());
                // Without a pending entry, for example after a second create by the same player,
                // the shop is saved but no merchant is placed.
                if (pc != null) {
                    plugin.spawnNewMerchant(shopName, pc.world, pc.pos, pc.yaw);
                }

                playerRef.sendMessage(Message.raw("Created shop '" + shopName + "' with skin "
                    + data.skin + "!"));
                playerRef.sendMessage(Message.raw("Now add items: hold item + /merchant add "
                    + shopName + " buy <price>"));
                // Closing is the last step, after the config is saved and the spawn is queued.
                close();
            }
        }
    }

    // ===== NPC ACTION: OpenMerchantShop =====

    /**
     * Builder for {@link ActionOpenMerchantShop} - opens the shop page of the merchant
     * the NPC belongs to (looked up via its UUID in the plugin's merchant list).
     */
    public static class BuilderActionOpenMerchantShop extends BuilderActionBase {
        /**
         * Default key when the role config gives no "Shop"; readConfig overwrites it.
         */
        protected String shopId = "general";

        @Nonnull
        @Override
        public String getShortDescription() {
            return "Open a FenmenexMerchant shop";
        }

        @Nonnull
        @Override
        public String getLongDescription() {
            return getShortDescription();
        }

        @Nonnull
        @Override
        public BuilderDescriptorState getBuilderDescriptorState() {
            return BuilderDescriptorState.Stable;
        }

        @Nonnull
        @Override
        public Action build(@Nonnull BuilderSupport builderSupport) {
            // Each build creates a new action holding the key read by readConfig.
            return new ActionOpenMerchantShop(this);
        }

        @Nonnull
        @Override
        public BuilderActionOpenMerchantShop readConfig(@Nonnull JsonElement config) {
            // Only a JSON object with a "Shop" member changes the key; any other form keeps
            // "general".
            if (config.isJsonObject() && config.getAsJsonObject().has("Shop")) {
                this.shopId = config.getAsJsonObject().get("Shop").getAsString();
            }
            return this;
        }
    }

    /**
     * NPC-Action, wenn ein Spieler mit dem Merchant-NPC interagiert.
     * Primary: matches the NPC's own UUID against registered merchant entities.
     * Fallback: the configured static shop key.
     */
    public static class ActionOpenMerchantShop extends ActionBase {
        /**
         * Used only when the NPC's UUID matches no placed merchant.
         */
        @Nonnull
        private final String shopTypeKey;

        public ActionOpenMerchantShop(@Nonnull BuilderActionOpenMerchantShop builder) {
            super(builder);
            // Guards against a null key, so the lookup below always gets a string.
            this.shopTypeKey = builder.shopId != null ? builder.shopId : "general";
        }

        @Override
        public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport support,
                               InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
            // The base behaviour runs first; the result is decided below.
            super.execute(ref, support, sensorInfo, dt, store);
            // The player being interacted with; without one, or without PlayerRef and Player
            // components, nothing opens and false is returned.
            Ref<EntityStore> targetRef = support.getStateSupport().getInteractionIterationTarget();
            if (targetRef == null) return false;

            PlayerRef playerRefComp = store.getComponent(targetRef, PlayerRef.getComponentType());
            if (playerRefComp == null) return false;
            Player player = store.getComponent(targetRef, Player.getComponentType());
            if (player == null) return false;

            FenmenexMerchant plugin = FenmenexMerchant.get();
            if (plugin == null) return false;

            // Shop-Typ über die Entity-UUID des NPCs bestimmen
            MerchantType mt = null;
            // The NPC's own UUID is matched against tracked merchants, so each placed merchant
            // opens its own shop.
            UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uuidComp != null) {
                MerchantNPCData data = plugin.getMerchantByEntityUuid(uuidComp.getUuid());
                if (data != null) {
                    mt = plugin.config.merchants.get(data.merchantType);
                }
            }

            // Fallback: statischer Key aus der Aktionskonfiguration
            if (mt == null) mt = plugin.config.merchants.get(shopTypeKey);
            // False when neither the tracked merchant's shop nor the fallback key exists in the
            // current config.
            if (mt == null) return false;

            MerchantShopPage shopPage = new MerchantShopPage(playerRefComp, plugin, mt);
            player.getPageManager().openCustomPage(targetRef, store, shopPage);
            return true;
        }
    }

    // ===== HELPERS =====

    static String formatBalance(long amount) {
        // Integer grouping with US separators: 1234567 becomes "1,234,567" and -5 becomes "-5".
        return NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    private static String escapeUI(String text) {
        // Escapes double quotes only: G"x becomes G\"x inside the UI string literal.
        return text.replace("\"", "\\\"");
    }
}
