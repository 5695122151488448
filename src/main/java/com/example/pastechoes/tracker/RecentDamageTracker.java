/*
 * Keeps, per server player, the last damage taken, the last damage judged combat-related, and a
 * short damage history, all filled from LivingHurtEvent. Each hurt event resolves the attacker,
 * the direct entity and, for projectiles and area effect clouds, an owner, plus a source position,
 * into a DamageInfo record. The history is pruned only when a new hit arrives for that player. All
 * three maps are cleared for a player on logout or dimension change.
 */
package com.example.pastechoes.tracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tracks recent damage taken by players.
 */
@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecentDamageTracker {
    private RecentDamageTracker() {}

    public record DamageInfo(
            int tick,
            String msgId,
            @Nullable UUID attackerUuid,
            @Nullable ResourceLocation attackerTypeId,
            @Nullable UUID directUuid,
            @Nullable ResourceLocation directTypeId,
            @Nullable UUID ownerUuid,
            @Nullable ResourceLocation ownerTypeId,
            double sourceX,
            double sourceY,
            double sourceZ
    ) {}

    /**
     * Both maps are keyed by the victim's UUID, and each new hit overwrites the previous entry.
     */
    private static final Map<UUID, DamageInfo> LAST_DAMAGE = new ConcurrentHashMap<>();
    private static final Map<UUID, DamageInfo> LAST_COMBAT_DAMAGE = new ConcurrentHashMap<>();

    // Short rolling history of damage per player.
    private static final int HISTORY_KEEP_TICKS = 900; // ~45s
    private static final Map<UUID, Deque<DamageInfo>> DAMAGE_HISTORY = new ConcurrentHashMap<>();

    @Nullable
    public static DamageInfo getLastDamage(UUID playerId) {
        return LAST_DAMAGE.get(playerId);
    }

    /**
     * Latest damage instance that is likely to represent a "combat" cause (mob/player/owner, or lightning),
     * filtering out environment damage like fall, fire, drowning, void.
     */
    @Nullable
    public static DamageInfo getLastCombatDamage(UUID playerId) {
        return LAST_COMBAT_DAMAGE.get(playerId);
    }

    /**
     * Returns entries at or after earliestTickInclusive, oldest first, as a new list; since
     * pruning runs only on new hits, entries older than HISTORY_KEEP_TICKS can still appear unless
     * the caller's bound excludes them.
     */
    public static List<DamageInfo> getDamageHistory(UUID playerId, int earliestTickInclusive) {
        Deque<DamageInfo> dq = DAMAGE_HISTORY.get(playerId);
        if (dq == null || dq.isEmpty()) return List.of();
        ArrayList<DamageInfo> out = new ArrayList<>(dq.size());
        for (DamageInfo di : dq) {
            if (di == null) continue;
            if (di.tick() < earliestTickInclusive) continue;
            out.add(di);
        }
        return out;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().f_46443_) return;

        DamageSource src = event.getSource();

        Entity attacker = src.m_7639_();
        Entity direct = src.m_7640_();

        // Resolve an owner for projectiles / area effect clouds.
        Entity owner = null;
        // Only projectiles and area effect clouds get an owner; for any other direct entity the
        // owner fields stay null.
        if (direct instanceof Projectile proj) {
            owner = proj.m_19749_();
        } else if (direct instanceof AreaEffectCloud cloud) {
            owner = cloud.m_19749_();
        }

        UUID attackerUuid = attacker == null ? null : attacker.m_20148_();
        ResourceLocation attackerTypeId = attacker == null ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        UUID directUuid = direct == null ? null : direct.m_20148_();
        ResourceLocation directTypeId = direct == null ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
        UUID ownerUuid = owner == null ? null : owner.m_20148_();
        ResourceLocation ownerTypeId = owner == null ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(owner.m_6095_());

        // Position falls back through the damage source, the direct entity, the attacker and
        // finally the victim, so hit is never null when the record is built.
        Vec3 hit = src.m_7270_();
        if (hit == null && direct != null) hit = direct.m_20182_();
        if (hit == null && attacker != null) hit = attacker.m_20182_();
        if (hit == null) hit = sp.m_20182_();

        int tick = sp.f_8924_.m_129921_();

        DamageInfo info = new DamageInfo(
                tick,
                src.m_19385_(),
                attackerUuid,
                attackerTypeId,
                directUuid,
                directTypeId,
                ownerUuid,
                ownerTypeId,
                hit.f_82479_,
                hit.f_82480_,
                hit.f_82481_
        );

        UUID victimId = sp.m_20148_();
        LAST_DAMAGE.put(victimId, info);

        // "Combat relevant" heuristics: we treat damage as combat if it has an attacker, direct entity or
        // projectile owner, or is lightning.
        boolean combatRelevant = attackerUuid != null || directUuid != null || ownerUuid != null
                || (src.m_19385_() != null && src.m_19385_().toLowerCase().contains("lightning"));
        // The msgId is lowercased first, so any casing of "lightning" matches; a hit with no
        // entities and another msgId only updates LAST_DAMAGE and the history.
        if (combatRelevant) {
            LAST_COMBAT_DAMAGE.put(victimId, info);
        }

        // The deque is created on a player's first hit; entries are appended in arrival order,
        // which lets pruning stop at the first entry that is recent enough.
        Deque<DamageInfo> hist = DAMAGE_HISTORY.computeIfAbsent(victimId, k -> new ArrayDeque<>());
        hist.addLast(info);

        // Prune old entries.
        int minTick = tick - HISTORY_KEEP_TICKS;
        // Example: at tick 1000 minTick is 100, so an entry at tick 99 is removed and one at tick
        // 100 ends the loop.
        while (!hist.isEmpty()) {
            DamageInfo first = hist.peekFirst();
            if (first == null) {
                hist.removeFirst();
                continue;
            }
            if (first.tick() >= minTick) break;
            hist.removeFirst();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_DAMAGE.remove(id);
        LAST_COMBAT_DAMAGE.remove(id);
        DAMAGE_HISTORY.remove(id);
    }

    /**
     * Clears the same state as logout, so damage taken in the previous dimension is not reported
     * afterwards.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_DAMAGE.remove(id);
        LAST_COMBAT_DAMAGE.remove(id);
        DAMAGE_HISTORY.remove(id);
    }
}
