/*
 * Pays a player currency for killing a hostile NPC, scaled by the victim's maximum health. As an
 * on-death system it runs when a DeathComponent is added to an entity. It checks the victim, finds
 * the killing player through the damage source, reads the victim's Health maximum and credits the
 * plugin's balance. Any failed check or thrown exception ends the call with no reward.
 */
package de.fenmenex.merchant;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import javax.annotation.Nonnull;

public class KillRewards extends DeathSystems.OnDeathSystem {

    private final FenmenexMerchant plugin;
    /** Index of the "Health" stat, resolved lazily from the stat asset map; -1 until found. */
    private int healthStatIndex = -1;

    public KillRewards(FenmenexMerchant plugin) {
        this.plugin = plugin;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity, so all filtering for NPCs, hostility and a player killer happens
        // inside onComponentAdded.
        return Query.any();
    }

    @Override
    public void onComponentAdded(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull DeathComponent component,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        try {
            double factor = plugin.config.killRewardFactor;
            // A configured factor of zero or below turns kill rewards off entirely.
            if (factor <= 0) return;

            if (store.getComponent(ref, NPCEntity.getComponentType()) == null) return;

            WorldSupport ws = store.getComponent(ref, WorldSupport.getComponentType());
            if (ws == null) return;
            // Only NPCs whose default attitude toward players is HOSTILE pay out; neutral or
            // friendly NPCs give nothing.
            if (ws.getDefaultPlayerAttitude() != Attitude.HOSTILE) return;

            Damage deathInfo = component.getDeathInfo();
            if (deathInfo == null) return;
            // Deaths whose damage source is not an entity give no reward, since there is no killer
            // to credit.
            if (! (deathInfo.getSource() instanceof Damage.EntitySource src)) return;

            Ref<EntityStore> killerRef = src.getRef();
            if (killerRef == null || ! killerRef.isValid()) return;

            PlayerRef killer = store.getComponent(killerRef, PlayerRef.getComponentType());
            if (killer == null) return;

            double maxHp = readMaxHealth(store, ref);
            if (maxHp <= 0) return;

            // Rounds health times factor and pays at least 1, e.g. 80 max health at factor 0.5
            // gives 40, while 1 health at factor 0.1 rounds to 0 and is raised to 1.
            long reward = Math.max(1L, Math.round(maxHp * factor));
            // The reward message is sent only when addBalance reports success.
            if (plugin.addBalance(killer.getUuid(), reward)) {
                killer.sendMessage(Message.raw("+" + FenmenexMerchant.formatBalance(reward) + " " + plugin.config.currencySymbol));
            }
        } catch (Exception ignored) {
            // Reward failures are silently ignored.
        }
    }

    private double readMaxHealth(Store<EntityStore> store, Ref<EntityStore> entityRef) {
        // The lookup is cached once it yields a non-negative index; while the index stays
        // negative, it is repeated on every call and the method returns 0.
        if (healthStatIndex < 0) {
            healthStatIndex = EntityStatType.getAssetMap().getIndex("Health");
        }
        if (healthStatIndex < 0) return 0;

        EntityStatMap statMap = store.getComponent(entityRef, EntityStatMap.getComponentType());
        if (statMap == null) return 0;

        EntityStatValue hp = statMap.get(healthStatIndex);
        return hp == null ? 0 : hp.getMax();
    }
}
