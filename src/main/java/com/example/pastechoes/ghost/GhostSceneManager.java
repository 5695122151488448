/*
 * Builds looping ghost replays of player deaths, keeps them per chunk zone, and streams them to
 * nearby players. On a player death it resolves a killer and optional owner, and gathers recorded
 * histories for the victim, killer, owner, nearby mobs, tracked extra entities and world events.
 * It then crops all of them to one local window and pads them to a fixed 400-frame loop. Scenes
 * are queued in zones held in the static ZONES map, capped per zone and overall, and written
 * through GhostScenePersistence after every death. The tick handler and handleZoneSetActive keep
 * each zone's viewer map in step with the players tracking its chunk.
 */
package com.example.pastechoes.ghost;

import com.example.pastechoes.capability.EchoCapabilityAttacher;
import com.example.pastechoes.capability.EchoStorage;
import com.example.pastechoes.debug.PastEchoesDebug;
import com.example.pastechoes.network.GhostSceneDespawnS2CPacket;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;
import com.example.pastechoes.network.ZoneSummaryS2CPacket;
import com.example.pastechoes.tracker.BlockActionRecorder;
import com.example.pastechoes.tracker.EchoTracker;
import com.example.pastechoes.tracker.ExtraEntityRecorder;
import com.example.pastechoes.tracker.MobEchoRecorder;
import com.example.pastechoes.tracker.RecentDamageTracker;
import com.example.pastechoes.util.ReplayMath;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GhostSceneManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every replay loop has exactly SCENE_FRAMES frames (20 × 20 = 400). Padding, frame-index
     * mapping, event wrap-around and the viewer start offset all use this length, so changing it
     * changes every loop.
     */
    private static final int SCENE_SECONDS = 20;
    private static final int SCENE_FRAMES = SCENE_SECONDS * 20;

    // Radius (blocks, 3D distance) used to size the local replay window before death.
    private static int localLoopRadiusBlocks = 48;
    /**
     * onServerTick reconciles viewers when serverTickCounter is a multiple of 20 and rebroadcasts
     * zone summaries when it is a multiple of 40, so every second summary pass coincides with a
     * viewer pass.
     */
    private static final int ZONE_VIEWER_REFRESH_TICKS = 20;
    private static final int ZONE_SUMMARY_REFRESH_TICKS = 40;

    /**
     * Global cap across all zone queues, enforced after each death by trimZones and on load by
     * keeping only the newest 256 persisted scenes.
     */
    private static final int MAX_SCENES = 256;
    /**
     * Enforced inside ZoneController.enqueue, which drops the oldest scene of that zone once a
     * 17th is added.
     */
    private static final int MAX_QUEUE_PER_ZONE = 16;
    /**
     * Checked only when a player asks to view a zone they are not already viewing, so lod changes
     * on existing viewers are never blocked.
     */
    private static final int MAX_ACTIVE_ZONES_PER_PLAYER = 16;

    /**
     * Event type codes carried in SceneEvent.type(). Low-detail viewers (lod 1) receive only types
     * 1, 2, 3 and 6; block and swing events are full-detail only.
     */
    private static final byte EVENT_TYPE_LIGHTNING = 1;
    private static final byte EVENT_TYPE_WARDEN_SONIC_BOOM = 2;
    private static final byte EVENT_TYPE_EXPLOSION = 3;
    private static final byte EVENT_TYPE_BLOCK_PLACE = 4;
    private static final byte EVENT_TYPE_BLOCK_BREAK = 5;
    private static final byte EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE = 6;
    private static final byte EVENT_TYPE_SWING_MAIN = 7;
    private static final byte EVENT_TYPE_SWING_OFF = 8;
    /**
     * Explosion-broken blocks are re-placed this many frames after their last break frame. A
     * restore that passes frame 400 wraps to the start of the loop.
     */
    private static final int EXPLOSION_BLOCK_RESTORE_DELAY_TICKS = 40;

    /**
     * Counts END-phase server ticks since class load. It only drives the modulo checks in
     * onServerTick, so its absolute value has no other meaning.
     */
    private static int serverTickCounter;

    /**
     * Increases by one per handled player death and appears only in debug log and chat lines,
     * which lets the lines of one death be matched together.
     */
    private static long deathSeq;
    /**
     * Zones keyed by dimension and chunk. Insertion order matters: trimZones scans in this order
     * and keeps the first zone on equal creation times.
     */
    private static final Map<ZoneKey, ZoneController> ZONES = new LinkedHashMap<>();

    private GhostSceneManager() {
    }

    /**
     * Entry point for scene creation. Everything from killer resolution to persistence and the
     * first viewer refresh happens synchronously inside this handler.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        LivingEntity died = event.getEntity();
        // Only ServerPlayer deaths produce scenes; mob deaths return here.
        if (!(died instanceof ServerPlayer victim)) {
            return;
        }
        // Returns when the level's f_46443_ flag is set, before deathSeq advances, so such deaths
        // consume no sequence number.
        if (victim.m_9236_().f_46443_) {
            return;
        }

        // Incremented before resolveKillerParent runs, so that method's debug lines already carry
        // this death's number.
        deathSeq++;

        DamageSource source = event.getSource();
        ServerLevel level = victim.m_284548_();
        int deathTick = level.m_7654_().m_129921_();
        long createdGameTime = level.m_46467_();

        // lastDamage is dropped when it is more than SCENE_FRAMES ticks older than the death. With
        // deathTick 1000, damage at tick 599 gives 401 > 400 and is cleared, while damage at tick
        // 600 gives exactly 400 and is kept.
        RecentDamageTracker.DamageInfo lastDamage = RecentDamageTracker.getLastCombatDamage(victim.m_20148_());
        if (lastDamage != null && deathTick - lastDamage.tick() > SCENE_FRAMES) {
            lastDamage = null;
        }

        LivingEntity killer = null;
        // Both entities go through unwrapMultipartEntity, so a hit from a dragon part is treated
        // as coming from the whole entity when resolving the killer and extras.
        Entity trueAttackerRaw = unwrapMultipartEntity(source == null ? null : source.m_7639_());
        Entity directRaw = unwrapMultipartEntity(source == null ? null : source.m_7640_());

        boolean badRespawnPoint = false;
        // Each damage-type test on source runs inside a try block, so a throwing lookup leaves the
        // flag at its default instead of aborting scene creation.
        try {
            badRespawnPoint = source != null && source.m_276093_(DamageTypes.f_268650_);
        } catch (Throwable ignored) {
            badRespawnPoint = false;
        }
        // Fallback test by message id, also using lastDamage. This catches bad-respawn-point
        // deaths that the type check did not report.
        if (!badRespawnPoint && isBadRespawnPointExplosion(source, lastDamage)) {
            badRespawnPoint = true;
        }

        // explosionLike starts from badRespawnPoint and is widened by two further damage types. A
        // failure inside the try keeps whatever value it already had.
        boolean explosionLike = badRespawnPoint;
        try {
            explosionLike = explosionLike
                    || (source != null && (source.m_276093_(DamageTypes.f_268565_) || source.m_276093_(DamageTypes.f_268448_)));
        } catch (Throwable ignored) {
        }

        // First choice of killer is the true attacker when it is living and not the victim. In
        // explosion-like deaths, attacking players are skipped so the blast, not the player, is
        // shown as the cause.
        if (trueAttackerRaw instanceof LivingEntity living) {
            if (living != victim) {
                // For explosion-like deaths (bad respawn point, explosions), attacking players are not treated as killers.
                if (!(explosionLike && living instanceof ServerPlayer)) {
                    killer = living;
                }
            }
        }
        // Fallback when no true attacker qualified: the owner of a projectile or of an area-effect
        // cloud that dealt the hit. The same victim and explosion-like player exclusions apply.
        if (killer == null) {
            if (directRaw instanceof Projectile projectile) {
                Entity owner = projectile.m_19749_();
                if (owner instanceof LivingEntity living && living != victim) {
                    if (!(explosionLike && owner instanceof ServerPlayer)) {
                        killer = living;
                    }
                }
            } else if (directRaw instanceof AreaEffectCloud cloud) {
                LivingEntity owner = cloud.m_19749_();
                if (owner != null && owner != victim) {
                    if (!(explosionLike && owner instanceof ServerPlayer)) {
                        killer = owner;
                    }
                }
            }
        }

        // Debug-only summary of how the killer was resolved. ignoredLastAttacker just repeats
        // explosionLike, because that flag is what drops player attackers above.
        if (PastEchoesDebug.onLogs()) {
            String typeId = "unknown";
            try {
                if (source != null && source.m_19385_() != null) {
                    typeId = source.m_19385_();
                }
            } catch (Throwable ignored) {
            }
            String killerSummary = killer == null ? "none" : killer.m_6095_().m_147048_();
            PastEchoesDebug.dbgLog(LOGGER, "DeathResolve: type={} explosionLike={} badRespawnPoint={} killer={} ignoredLastAttacker={}",
                    typeId, explosionLike, badRespawnPoint, killerSummary, explosionLike);
        }

        // Returns the killer's owner, if any, so that both the summoned entity and whoever
        // controls it can appear in the replay. It is null when there is no killer or no
        // qualifying owner.
        LivingEntity killerOwnerEntity = resolveKillerParent(level, victim, killer);

        BlockPos deathPos = victim.m_20183_();
        ChunkPos deathChunk = new ChunkPos(deathPos);
        // Zones are one chunk wide. Every death in the same chunk of the same dimension shares one
        // queue and one viewer map, whatever its exact block position.
        ZoneKey zoneKey = new ZoneKey(level.m_46472_(), deathChunk.f_45578_, deathChunk.f_45579_);
        // Zones are created lazily on the first death in a chunk and removed only by trimZones,
        // clearAllScenes or a reload.
        ZoneController zone = ZONES.computeIfAbsent(zoneKey, ZoneController::new);

        // Build full histories first, then crop the replay payload to the local window.
        GhostSceneSpawnS2CPacket.GhostActorData victimActor = buildPlayerActor(victim);

        // Player killers get a full player actor with skin, equipment and effect keyframes; any
        // other living killer is built from mob recordings.
        GhostSceneSpawnS2CPacket.GhostActorData killerActor = null;
        if (killer instanceof ServerPlayer serverKiller) {
            killerActor = buildPlayerActor(serverKiller);
        } else if (killer != null) {
            killerActor = buildMobActor(killer);
        }

        GhostSceneSpawnS2CPacket.GhostActorData killerOwnerActor = null;
        if (killerOwnerEntity instanceof ServerPlayer serverOwner) {
            killerOwnerActor = buildPlayerActor(serverOwner);
        } else if (killerOwnerEntity != null) {
            killerOwnerActor = buildMobActor(killerOwnerEntity);
        }

        // Frame counts before trimming, kept only for the verbose log below.
        int victimFramesOriginal = victimActor.frames().size();
        int killerFramesOriginal = killerActor == null ? 0 : killerActor.frames().size();
        int killerOwnerFramesOriginal = killerOwnerActor == null ? 0 : killerOwnerActor.frames().size();

        // Compute local-loop window length from the victim's recorded history.
        int victimLocalWindow = computeLocalWindowFrames(victimActor.frames());
        // The window comes from the victim's own path and is clamped to 1..400. A window of 400
        // means nothing was cut; anything smaller also triggers the chat notice below.
        int localWindowFrames = Mth.m_14045_(victimLocalWindow, 1, SCENE_FRAMES);
        // Operator chat notice that the victim's pre-death history was shortened by the loop
        // radius. The text names the debug command that raises the radius.
        if (victimLocalWindow < SCENE_FRAMES && PastEchoesDebug.onChat()) {
            PastEchoesDebug.dbgChatOps(level, Component.m_237113_("death#" + deathSeq + " TRIMMED (loop_radius=" + localLoopRadiusBlocks + "b): kept " + victimLocalWindow + "/" + SCENE_FRAMES + " frames near death. Increase with /pastechoes debug loop_radius <blocks> if you want more pre-death trajectory."));
        }

        // Use the same local-loop window for killer/killerOwner.
        victimActor = trimActorToLastFrames(victimActor, localWindowFrames);
        // The victim is trimmed first and then padded. Its window came from its own frames, so
        // trimming never asks for more than it has.
        victimActor = padActorToAtLeastFrames(victimActor, SCENE_FRAMES);
        if (killerActor != null) {
            // Pad, trim, pad keeps exactly localWindowFrames of killer history even when the
            // killer has fewer frames. Example: 100 recorded frames and a window of 250 are padded
            // to 250, trimming keeps all 250, and the final pad brings the loop to 400.
            killerActor = padActorToAtLeastFrames(killerActor, localWindowFrames);
            killerActor = trimActorToLastFrames(killerActor, localWindowFrames);
            killerActor = padActorToAtLeastFrames(killerActor, SCENE_FRAMES);
            // Special-case: mobs only show their movements while they were present/recently seen.
            if (killer != null) {
                // Narrows the killer's lastPresentFrameIndex so a mob that left or stopped being
                // recorded disappears from the replay at that point. Player actors pass through
                // unchanged.
                killerActor = applyMobPresenceWindow(killerActor, killer, deathTick, localWindowFrames);
            }
        }
        if (killerOwnerActor != null) {
            killerOwnerActor = padActorToAtLeastFrames(killerOwnerActor, localWindowFrames);
            killerOwnerActor = trimActorToLastFrames(killerOwnerActor, localWindowFrames);
            killerOwnerActor = padActorToAtLeastFrames(killerOwnerActor, SCENE_FRAMES);
            // Same presence logic for the owner (summoner) if we chose them.
            if (killerOwnerEntity != null) {
                // Same presence narrowing for the owner actor.
                killerOwnerActor = applyMobPresenceWindow(killerOwnerActor, killerOwnerEntity, deathTick, localWindowFrames);
            }
        }
        if (PastEchoesDebug.onVerbose()) {
            PastEchoesDebug.dbgLog(LOGGER, "death#{} TRIM localLoopRadius={} windowFrames={} victimOriginal={} killerOriginal={} killerOwnerOriginal={}",
                    deathSeq, localLoopRadiusBlocks, localWindowFrames, victimFramesOriginal, killerFramesOriginal, killerOwnerFramesOriginal);
        }

        // Cramming-style deaths capture more extras and a tighter but larger crowd snapshot.
        boolean wantsCrammingSnapshot = source != null && (source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268612_));

        // Deaths whose source matches either of the two types tested above get up to 32 extras
        // instead of 24. The crowd radius and limit below are chosen by the same flag.
        int maxExtras = wantsCrammingSnapshot ? 32 : 24;
        // Extras are non-living tracked entities such as items, crystals or falling blocks,
        // cropped to the same window as the actors.
        List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras = buildExtras(level, deathTick, localWindowFrames, maxExtras,
                directRaw, lastDamage, victim.m_20148_(),
                killer == null ? null : killer.m_20148_(),
                killerOwnerEntity == null ? null : killerOwnerEntity.m_20148_(),
                deathPos);
        // World events (block changes, swings, explosions, lightning, sonic booms) mapped onto
        // frame indexes of the loop.
        List<GhostSceneSpawnS2CPacket.SceneEvent> events = buildSceneEvents(level, victim, deathTick, localWindowFrames,
                source, directRaw, lastDamage);

        // The first case queries 8 blocks around the victim for up to 16 mobs. Otherwise it uses
        // 32 blocks and up to 12 mobs. History-based crowd members are searched within at least 64
        // blocks either way.
        double crowdRadius = wantsCrammingSnapshot ? 8.0 : 32.0;
        int crowdLimit = wantsCrammingSnapshot ? 16 : 12;
        List<GhostSceneSpawnS2CPacket.GhostActorData> crowd = buildNearbyCrowd(level, victim, killer, killerOwnerEntity, deathTick, localWindowFrames, crowdRadius, crowdLimit);

        // Random id per scene. Viewers and despawn packets refer to scenes only by this id.
        UUID sceneId = UUID.randomUUID();
        ChunkPos anchorChunk = new ChunkPos(deathPos);
        GhostScene scene = new GhostScene(
                sceneId,
                level.m_46472_(),
                deathPos,
                anchorChunk,
            createdGameTime,
            localWindowFrames,
                victimActor,
                killerActor,
                killerOwnerActor,
            crowd,
            extras,
            events
        );

        // enqueue makes this scene the zone's active one. trimZones may then evict the oldest
        // scene anywhere, and persistZones rewrites the whole scene set, not just the new scene.
        zone.enqueue(scene);
        // Runs after enqueue, so the new scene counts toward MAX_SCENES. With 256 scenes stored
        // before this death, the oldest one overall is evicted.
        trimZones(level.m_7654_());
        // Persistence is rewritten on every death. A crash between deaths loses nothing already
        // created.
        persistZones(level.m_7654_());

        LOGGER.info("Created ghost scene: sceneId={} victim={} dim={} pos=({}, {}, {}) zoneChunk=({}, {}) killer={}",
                sceneId,
                victim.m_36316_().getName(),
                level.m_46472_().m_135782_(),
                deathPos.m_123341_(),
                deathPos.m_123342_(),
                deathPos.m_123343_(),
            zoneKey.chunkX(),
            zoneKey.chunkZ(),
                killer == null ? "none" : killer.m_6095_().m_147048_());

        if (PastEchoesDebug.onChat() && victim.m_20310_(2)) {
            victim.m_213846_(Component.m_237113_("[PE-DBG] Scene spawned at " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " " + deathPos.m_123343_()));
        }

        // Compact summary line for debugging.
        String killerSummary = killer == null ? "none" : killer.m_6095_().m_147048_();
        String killerOwnerSummary = killerOwnerEntity == null ? "none" : killerOwnerEntity.m_6095_().m_147048_();
        int victimFrames = victimActor.frames().size();
        int killerFrames = killerActor == null ? 0 : killerActor.frames().size();
        int killerOwnerFrames = killerOwnerActor == null ? 0 : killerOwnerActor.frames().size();
        PastEchoesDebug.dbgLog(LOGGER, "death#{} CREATED scene={} dim={} pos=({}, {}, {}) zoneChunk=({}, {}) victim={} killer={} killerOwner={} frames(victim)={} frames(killer)={} frames(owner)={} scenesTotal={}",
                deathSeq,
                sceneId.toString().substring(0, 8),
                level.m_46472_().m_135782_(),
                deathPos.m_123341_(),
                deathPos.m_123342_(),
                deathPos.m_123343_(),
            zoneKey.chunkX(),
            zoneKey.chunkZ(),
                victim.m_36316_().getName(),
                killerSummary,
                killerOwnerSummary,
                victimFrames,
                killerFrames,
                killerOwnerFrames,
                countTotalScenes());

        PastEchoesDebug.dbgChatOps(level, Component.m_237113_("death#" + deathSeq
            + " CREATED scene=" + sceneId.toString().substring(0, 8)
            + " zone=(" + zoneKey.chunkX() + "," + zoneKey.chunkZ() + ")"
            + " victim=" + victim.m_36316_().getName()
            + " killer=" + killerSummary
            + " owner=" + killerOwnerSummary
            + " frames(v)=" + victimFrames
            + " frames(k)=" + killerFrames
            + " frames(o)=" + killerOwnerFrames
            + " scenes=" + countTotalScenes()));

        // Players tracking the chunk get the new death count and active id right away, without
        // waiting for the 40-tick summary pass.
        broadcastZoneSummary(level, zone);
        // Existing viewers of this zone are switched to the new active scene now: the old one is
        // despawned and the new one sent.
        refreshZoneViewers(level.m_7654_(), zone);
    }

    /**
     * Restores persisted scenes as soon as the server has started, before any death of this
     * session is handled.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (event == null) {
            return;
        }
        // loadPersistedScenes clears ZONES first, so state left over from an earlier server in the
        // same process does not leak in.
        loadPersistedScenes(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, on the END phase only; without this check the counter would advance
        // twice per tick and the refresh rates would double.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Advances even when no zones exist, so refresh timing stays aligned to the server tick
        // count.
        serverTickCounter++;

        // Skips the server lookup entirely while there is nothing to refresh.
        if (ZONES.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Iterates over a snapshot of the zone values, so the refresh calls cannot disturb
        // iteration of ZONES.
        if (serverTickCounter % ZONE_VIEWER_REFRESH_TICKS == 0) {
            for (ZoneController zone : new ArrayList<>(ZONES.values())) {
                refreshZoneViewers(server, zone);
            }
        }

        // Summaries reach every player tracking each zone's chunk, viewers or not, so clients
        // learn about zones before they ask to view them.
        if (serverTickCounter % ZONE_SUMMARY_REFRESH_TICKS == 0) {
            for (ZoneController zone : new ArrayList<>(ZONES.values())) {
                broadcastZoneSummary(server, zone);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        // Drops the player from every zone without sending despawn packets, since the player has
        // left.
        for (ZoneController zone : ZONES.values()) {
            zone.viewers.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        // Dimension changes clear all of the player's viewer entries without despawn packets. The
        // player must request zones again through handleZoneSetActive.
        for (ZoneController zone : ZONES.values()) {
            zone.viewers.remove(playerId);
        }
    }

    /**
     * Handles a client request to view or hide one zone at a level of detail. lod 0 is full
     * detail, lod 1 is reduced, and 2 or more means hidden.
     */
    public static void handleZoneSetActive(ServerPlayer player, ZoneSetActiveC2SPacket message) {
        if (player == null || message == null) {
            return;
        }

        Level playerLevel = player.m_9236_();
        if (!(playerLevel instanceof ServerLevel level)) {
            return;
        }

        // Requests for zones in another dimension than the player's current level are ignored
        // outright.
        if (!level.m_46472_().m_135782_().equals(message.dimensionId())) {
            return;
        }

        ZoneKey key = new ZoneKey(level.m_46472_(), message.chunkX(), message.chunkZ());
        // Nothing is sent for unknown zones or zones whose queue has emptied.
        ZoneController zone = ZONES.get(key);
        if (zone == null || zone.active == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        ChunkPos chunkPos = key.chunkPos();
        // Only players in the tracking list for the zone's chunk may view it. Others are removed
        // as viewers and told to despawn whatever scene they had.
        List<ServerPlayer> tracking = level.m_7726_().f_8325_.m_183262_(chunkPos, false);
        boolean trackingChunk = tracking.contains(player);

        if (!trackingChunk) {
            ViewerState removed = zone.viewers.remove(playerId);
            if (removed != null && removed.sceneId() != null) {
                PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GhostSceneDespawnS2CPacket(removed.sceneId()));
            }
            return;
        }

        byte lod = message.lod();
        // lod 2 or more hides the zone. The stored scene is despawned on the client and the viewer
        // entry removed, so no entry with lod ≥ 2 is ever stored.
        if (lod >= 2) {
            ViewerState removed = zone.viewers.remove(playerId);
            if (removed != null && removed.sceneId() != null) {
                PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GhostSceneDespawnS2CPacket(removed.sceneId()));
            }
            return;
        }

        // Existing viewers bypass the zone cap, so changing lod or receiving a newer scene never
        // fails for them.
        ViewerState existing = zone.viewers.get(playerId);

        // Cap the number of zones a player can actively view.
        if (existing == null && countActiveZonesForPlayer(playerId) >= MAX_ACTIVE_ZONES_PER_PLAYER) {
            // A new viewer already counted in 16 zones is silently ignored. No packet is sent
            // back.
            return;
        }
        // Viewers always receive the zone's active scene, which is its newest one.
        UUID activeSceneId = zone.active.sceneId;

        // If the viewer holds an older scene id, it is despawned before the new one is sent, so
        // the client never keeps two scenes of one zone.
        if (existing != null) {
            if (existing.sceneId() != null && !existing.sceneId().equals(activeSceneId)) {
                PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GhostSceneDespawnS2CPacket(existing.sceneId()));
            }
            // Repeating the same lod for the same scene is a no-op. A different lod re-sends the
            // same scene without a despawn first.
            if (existing.sceneId() != null && existing.sceneId().equals(activeSceneId) && existing.lod() == lod) {
                return;
            }
        }

        // The viewer entry is written before sending, so refreshZoneViewers sees it as current and
        // does not send it again.
        zone.viewers.put(playerId, new ViewerState(lod, activeSceneId));
        sendSceneToViewer(level, player, zone.active, lod);
    }

    /**
     * Sums queue sizes over all zones, so it counts every stored scene, not only the active ones.
     */
    private static int countTotalScenes() {
        int total = 0;
        for (ZoneController zone : ZONES.values()) {
            if (zone == null) {
                continue;
            }
            total += zone.queueSize();
        }
        return total;
    }

    /**
     * Counts the zones where this player has a viewer entry with lod below 2. Compared against
     * MAX_ACTIVE_ZONES_PER_PLAYER in handleZoneSetActive.
     */
    private static int countActiveZonesForPlayer(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        int count = 0;
        for (ZoneController zone : ZONES.values()) {
            if (zone == null) {
                continue;
            }
            ViewerState state = zone.viewers.get(playerId);
            if (state != null && state.lod() < 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resolves the zone's dimension to a loaded level; if none is loaded, no summary is sent.
     */
    private static void broadcastZoneSummary(MinecraftServer server, ZoneController zone) {
        if (server == null || zone == null) {
            return;
        }
        ServerLevel level = server.m_129880_(zone.key.dimension);
        if (level == null) {
            return;
        }
        broadcastZoneSummary(level, zone);
    }

    /**
     * Sends one summary per tracking player. deathCount can exceed queueSize, because it counts
     * every death enqueued in the zone, including those since dropped by the per-zone cap.
     */
    private static void broadcastZoneSummary(ServerLevel level, ZoneController zone) {
        if (level == null || zone == null) {
            return;
        }

        ChunkPos chunkPos = zone.key.chunkPos();
        List<ServerPlayer> tracking = level.m_7726_().f_8325_.m_183262_(chunkPos, false);
        if (tracking == null || tracking.isEmpty()) {
            return;
        }

        // A null active id is sent when the zone has no active scene. The removed flag stays false
        // here.
        UUID activeSceneId = zone.active == null ? null : zone.active.sceneId;
        ZoneSummaryS2CPacket packet = new ZoneSummaryS2CPacket(
            level.m_46472_().m_135782_(),
            zone.key.chunkX(),
            zone.key.chunkZ(),
            zone.deathCount,
            zone.queueSize(),
            activeSceneId,
            false
        );

        for (ServerPlayer player : tracking) {
            PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Tells tracking players that the zone is gone: both counts are zero, the scene id is null and
     * the removed flag is true. trimZones calls it after dropping an emptied zone.
     */
    private static void broadcastZoneSummaryRemoved(MinecraftServer server, ZoneKey key) {
        if (server == null || key == null) {
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension);
        if (level == null) {
            return;
        }
        ChunkPos chunkPos = key.chunkPos();
        List<ServerPlayer> tracking = level.m_7726_().f_8325_.m_183262_(chunkPos, false);
        if (tracking == null || tracking.isEmpty()) {
            return;
        }
        ZoneSummaryS2CPacket packet = new ZoneSummaryS2CPacket(level.m_46472_().m_135782_(), key.chunkX(), key.chunkZ(), 0, 0, null, true);
        for (ServerPlayer player : tracking) {
            PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Brings every viewer entry of one zone in line with its active scene. Offline or off-level
     * viewers are dropped, viewers no longer tracking the chunk get a despawn, and viewers holding
     * an older scene get the new one.
     */
    private static void refreshZoneViewers(MinecraftServer server, ZoneController zone) {
        if (server == null || zone == null) {
            return;
        }

        ServerLevel level = server.m_129880_(zone.key.dimension);
        if (level == null) {
            // If the zone's dimension is not loaded, entries are cleared without packets, since no
            // viewer can be in that level.
            zone.viewers.clear();
            return;
        }

        GhostScene active = zone.active;
        // A zone without an active scene despawns its scene on every viewer's client and clears
        // the map.
        if (active == null) {
            despawnZoneFromAllViewers(server, zone);
            return;
        }

        ChunkPos chunkPos = zone.key.chunkPos();
        // Player ids are collected into a set so each viewer check below is a single lookup.
        List<ServerPlayer> tracking = level.m_7726_().f_8325_.m_183262_(chunkPos, false);
        Set<UUID> trackingIds = new HashSet<>();
        if (tracking != null) {
            for (ServerPlayer p : tracking) {
                trackingIds.add(p.m_20148_());
            }
        }

        // Iterates over a copy because entries are removed or replaced during the loop.
        for (Map.Entry<UUID, ViewerState> entry : new ArrayList<>(zone.viewers.entrySet())) {
            UUID viewerId = entry.getKey();
            ViewerState state = entry.getValue();
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
            // Viewers who are no longer online are removed without any packet.
            if (viewer == null) {
                zone.viewers.remove(viewerId);
                continue;
            }

            Level viewerLevelRaw = viewer.m_9236_();
            // A viewer now in a different level is removed silently. onPlayerChangedDimension
            // normally removes these first.
            if (!(viewerLevelRaw instanceof ServerLevel viewerLevel) || viewerLevel != level) {
                zone.viewers.remove(viewerId);
                continue;
            }

            // A viewer who stopped tracking the chunk still has the scene on the client, so a
            // despawn is sent as the entry is dropped.
            if (!trackingIds.contains(viewerId)) {
                zone.viewers.remove(viewerId);
                if (state != null && state.sceneId() != null) {
                    PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new GhostSceneDespawnS2CPacket(state.sceneId()));
                }
                continue;
            }

            // Viewers already holding the active scene need nothing. A null state is also skipped.
            if (state == null || (state.sceneId() != null && state.sceneId().equals(active.sceneId))) {
                continue;
            }

            // The stale scene is despawned before the new one is sent, keeping one scene per zone
            // on the client.
            if (state.sceneId() != null) {
                PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new GhostSceneDespawnS2CPacket(state.sceneId()));
            }

            // Keeps the viewer's chosen lod and records the new scene id before sending.
            zone.viewers.put(viewerId, new ViewerState(state.lod(), active.sceneId));
            sendSceneToViewer(level, viewer, active, state.lod());
        }
    }

    /**
     * Sends one scene to one player. Low detail strips the payload first, and the start frame is
     * chosen so every viewer sees the loop at the same phase.
     */
    private static void sendSceneToViewer(ServerLevel level, ServerPlayer player, GhostScene scene, byte lod) {
        if (level == null || player == null || scene == null) {
            return;
        }

        // startFrameIndex is derived from the game time elapsed since creation, modulo 400.
        // Created at 1000 and sent at 1850 gives 850 mod 400 = 50. floorMod keeps the result in
        // 0..399 even if the elapsed time is negative.
        long nowGameTime = level.m_46467_();
        // Start frame follows the game time elapsed since the scene was created.
        int startFrameIndex = Math.floorMod(nowGameTime - scene.createdGameTime, SCENE_FRAMES);
        GhostSceneSpawnS2CPacket.GhostActorData victim = scene.victim;
        GhostSceneSpawnS2CPacket.GhostActorData killer = scene.killer;
        GhostSceneSpawnS2CPacket.GhostActorData killerOwner = scene.killerOwner;
        List<GhostSceneSpawnS2CPacket.GhostActorData> crowd = scene.crowd;
        List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras = scene.extras;
        List<GhostSceneSpawnS2CPacket.SceneEvent> events = scene.events;

        // Low detail keeps only the victim. The event list is rebuilt with just lightning, sonic
        // boom charge and fire, and explosion events.
        if (lod == 1) {
            // Low detail: drop killer, owner, crowd and extras.
            // Keep only lightning, sonic boom and explosion events.
            killer = null;
            killerOwner = null;
            crowd = List.of();
            extras = List.of();

            if (events != null && !events.isEmpty()) {
                List<GhostSceneSpawnS2CPacket.SceneEvent> filtered = new ArrayList<>();
                for (GhostSceneSpawnS2CPacket.SceneEvent e : events) {
                    if (e == null) {
                        continue;
                    }
                    if (e.type() == EVENT_TYPE_LIGHTNING
                            || e.type() == EVENT_TYPE_WARDEN_SONIC_BOOM
                            || e.type() == EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE
                            || e.type() == EVENT_TYPE_EXPLOSION) {
                        filtered.add(e);
                    }
                }
                // An empty filter result becomes List.of(), so the packet never carries a mutable
                // list.
                events = filtered.isEmpty() ? List.of() : List.copyOf(filtered);
            } else {
                events = List.of();
            }
        }

        // The packet carries the anchor chunk, not the death block, plus the start frame and the
        // possibly reduced actor, extra and event lists.
        PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GhostSceneSpawnS2CPacket(
                scene.sceneId,
                scene.dimension.m_135782_(),
                scene.anchorChunk.f_45578_,
                scene.anchorChunk.f_45579_,
            startFrameIndex,
                victim,
                killer,
                killerOwner,
                extras,
                events,
                crowd
        ));
    }

    /**
     * Builds the victim or a player killer from the echo capability: position frames plus
     * per-frame equipment and effects, aligned to the frame count and reduced to a base state and
     * change keyframes.
     */
    private static GhostSceneSpawnS2CPacket.PlayerActorData buildPlayerActor(ServerPlayer player) {
        String name = player.m_36316_().getName();
        UUID profileId = player.m_36316_().getId();
        // Falls back to the entity UUID when the profile has no id, so profileId is never null.
        if (profileId == null) {
            profileId = player.m_20148_();
        }

        boolean leftHanded = false;
        try {
            // Handedness lookup is guarded. Any failure leaves the actor right-handed.
            leftHanded = player.m_5737_() == HumanoidArm.LEFT;
        } catch (Throwable ignored) {
        }

        String texturesValue = "";
        String texturesSignature = "";
        // Takes the first textures property of the profile, if any. Without one, value and
        // signature stay empty strings, and a null signature also becomes an empty string.
        Property textures = player.m_36316_().getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures != null) {
            texturesValue = textures.getValue();
            texturesSignature = textures.getSignature() == null ? "" : textures.getSignature();
        }

        // Asks the capability for up to SCENE_FRAMES recent echoes. A player without the
        // capability gets an empty list and takes the synthetic-frame branch below.
        List<EchoTracker.PlayerEcho> frames = player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
            .map(tracker -> tracker.getRecentEchoes(SCENE_FRAMES))
                .orElse(List.of());

        // A snapshot of the equipment worn at death. It fills every frame when no equipment
        // history exists and is the base when the aligned list is empty.
        EchoStorage.EquipmentSnapshot fallbackEquipment = new EchoStorage.EquipmentSnapshot(
            player.m_21205_().m_41777_(),
            player.m_21206_().m_41777_(),
            player.m_6844_(EquipmentSlot.HEAD).m_41777_(),
            player.m_6844_(EquipmentSlot.CHEST).m_41777_(),
            player.m_6844_(EquipmentSlot.LEGS).m_41777_(),
            player.m_6844_(EquipmentSlot.FEET).m_41777_()
        );

        // Equipment and effect histories are read only when the capability is an EchoStorage.
        // Other implementations yield empty lists, which the align calls then fill.
        List<EchoStorage.EquipmentSnapshot> equipmentFrames = player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
            .map(tracker -> {
                if (tracker instanceof EchoStorage storage) {
                    return storage.getRecentEquipment(SCENE_FRAMES);
                }
                return List.<EchoStorage.EquipmentSnapshot>of();
            })
            .orElse(List.of());

        List<List<EchoStorage.EffectSnapshot>> effectFrames = player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
            .map(tracker -> {
                if (tracker instanceof EchoStorage storage) {
                    return storage.getRecentEffects(SCENE_FRAMES);
                }
                return List.<List<EchoStorage.EffectSnapshot>>of();
            })
            .orElse(List.of());

        // With no recorded echoes, one frame is synthesized from the player's current state,
        // including any sleeping position. The actor is never sent without frames.
        if (frames.isEmpty()) {
            BlockPos sleepingPos = null;
            if (player.m_5803_()) {
                try {
                    Optional<BlockPos> optionalSleepingPos = player.m_21257_();
                    if (optionalSleepingPos != null && optionalSleepingPos.isPresent()) {
                        // Store an immutable copy of the sleeping position.
                        sleepingPos = optionalSleepingPos.get().m_7949_();
                    }
                } catch (Throwable ignored) {
                    sleepingPos = null;
                }
            }
            // The swing-hand byte encodes 1 for main hand, 2 for off hand and 0 for anything else,
            // the same encoding used in buildMobActor.
            frames = List.of(new EchoTracker.PlayerEcho(
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_(),
                    player.f_20883_,
                    player.m_6080_(), player.m_6047_(), false, false, false,
                    player.m_6060_(), player.m_6069_(), player.m_21255_(), player.m_5803_(), sleepingPos,
                    (byte) 0,
                    0,
                    player.f_267362_.m_267731_(),
                    player.f_267362_.m_267756_(),
                    player.f_20921_,
                    player.f_20912_ == InteractionHand.MAIN_HAND
                        ? (byte) 1
                        : (player.f_20912_ == InteractionHand.OFF_HAND ? (byte) 2 : (byte) 0),
                    0
            ));
        }

        // Both side lists are forced to exactly frames.size() entries, so keyframe indexes line up
        // with position frames. Short lists repeat their first entry at the front, and long lists
        // keep their tail.
        equipmentFrames = alignEquipmentFrames(equipmentFrames, frames.size(), fallbackEquipment);
        effectFrames = alignEffectFrames(effectFrames, frames.size());

        // Frame 0 becomes the base state and every later change becomes a keyframe, so an actor
        // with constant gear sends no equipment keyframes.
        EchoStorage.EquipmentSnapshot baseEquipment = equipmentFrames.isEmpty() ? fallbackEquipment : equipmentFrames.get(0);
        List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> equipmentKeyframes = buildEquipmentKeyframes(equipmentFrames);
        List<GhostSceneSpawnS2CPacket.EffectEntry> baseEffects = effectFrames.isEmpty() ? List.of() : convertEffects(effectFrames.get(0));
        List<GhostSceneSpawnS2CPacket.EffectsKeyframe> effectKeyframes = buildEffectKeyframes(effectFrames);

        return new GhostSceneSpawnS2CPacket.PlayerActorData(
                name,
                profileId,
                texturesValue,
                texturesSignature,
                leftHanded,
            baseEquipment.mainHand(),
            baseEquipment.offHand(),
            baseEquipment.head(),
            baseEquipment.chest(),
            baseEquipment.legs(),
            baseEquipment.feet(),
            equipmentKeyframes,
            baseEffects,
            effectKeyframes,
                frames
        );
    }

    /**
     * Builds a mob actor from MobEchoRecorder history. Equipment is the entity's current gear, not
     * per frame, and presence covers every frame.
     */
    private static GhostSceneSpawnS2CPacket.MobActorData buildMobActor(LivingEntity entity) {
        String name = entity.m_7755_().getString();
        ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityTypeId == null) {
            // Entities whose type is not registered are shown as minecraft:pig, so the client
            // always has a type to spawn.
            entityTypeId = new ResourceLocation("minecraft", "pig");
        }

        // Positions and synced entity data are fetched separately, and both are capped at
        // SCENE_FRAMES entries.
        List<EchoTracker.PlayerEcho> frames = MobEchoRecorder.getRecentEchoes(entity, SCENE_FRAMES);
        List<List<SynchedEntityData.DataValue<?>>> entityDataFrames = MobEchoRecorder.getRecentEntityData(entity, SCENE_FRAMES);
        // A mob with no recorded frames gets one synthetic frame of its current state. Its
        // entity-data history is discarded so it cannot be aligned against that single frame.
        if (frames.isEmpty()) {
            frames = List.of(new EchoTracker.PlayerEcho(
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    entity.m_146908_(), entity.m_146909_(),
                    entity.f_20883_,
                    entity.m_6080_(), false, false, false, false,
                    entity.m_6060_(), entity.m_6069_(), entity.m_21255_(), false, null,
                    (byte) 0,
                    0,
                    entity.f_267362_.m_267731_(),
                    entity.f_267362_.m_267756_(),
                    entity.f_20921_,
                    entity.f_20912_ == InteractionHand.MAIN_HAND
                        ? (byte) 1
                        : (entity.f_20912_ == InteractionHand.OFF_HAND ? (byte) 2 : (byte) 0),
                    0
            ));
            // An empty data list becomes frames.size() empty entries in alignEntityDataFrames, so
            // a one-frame mob carries no entity-data keyframes.
            entityDataFrames = List.of();
        }

        // Each slot's stack is read through m_41777_ into its own local, one per slot.
        ItemStack mainHand = entity.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
        ItemStack offHand = entity.m_6844_(EquipmentSlot.OFFHAND).m_41777_();
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD).m_41777_();
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST).m_41777_();
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS).m_41777_();
        ItemStack feet = entity.m_6844_(EquipmentSlot.FEET).m_41777_();

        // Data frames are aligned to the position frame count before diffing, so each keyframe
        // index matches a position frame.
        entityDataFrames = alignEntityDataFrames(entityDataFrames, frames.size());
        List<SynchedEntityData.DataValue<?>> baseEntityData = entityDataFrames.isEmpty() ? List.of() : entityDataFrames.get(0);
        List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes = buildEntityDataKeyframes(entityDataFrames);

        // Presence spans 0..frames.size()-1. frames is never empty at this point, so the -1 branch
        // is not reached from this method.
        return new GhostSceneSpawnS2CPacket.MobActorData(
                name,
                entityTypeId,
            0,
            frames.isEmpty() ? -1 : (frames.size() - 1),
                mainHand,
                offHand,
                head,
                chest,
                legs,
                feet,
            baseEntityData,
            entityDataKeyframes,
                frames
        );
    }

    /**
     * Builds a 400-frame mob actor purely from stored history, for mobs that may no longer exist.
     * Padding and window cropping are done inline rather than with the pad and trim helpers.
     */
    private static GhostSceneSpawnS2CPacket.MobActorData buildMobActorFromHistory(MobEchoRecorder.BufferHistory history, int deathTick, int localWindowFrames) {
        if (history == null || history.frames() == null || history.frames().isEmpty()) {
            return null;
        }

        // The window is clamped to 1..400. Frames 0..padFrames-1 all show the earliest kept tick,
        // and the remaining frames step one tick at a time up to deathTick.
        int safeLocalWindow = Mth.m_14045_(localWindowFrames, 1, SCENE_FRAMES);
        int padFrames = SCENE_FRAMES - safeLocalWindow;
        int earliestKeptTick = deathTick - safeLocalWindow + 1;

        List<MobEchoRecorder.RecordedFrame> recordedFrames = history.frames();
        List<List<SynchedEntityData.DataValue<?>>> recordedData = history.entityData() == null ? List.of() : history.entityData();

        // Maps each recorded tick to its list index. With duplicate ticks the later entry wins,
        // and null entries are skipped.
        Map<Integer, Integer> idxByTick = new HashMap<>(recordedFrames.size());
        for (int i = 0; i < recordedFrames.size(); i++) {
            MobEchoRecorder.RecordedFrame f = recordedFrames.get(i);
            if (f == null) {
                continue;
            }
            idxByTick.put(f.tick(), i);
        }

        // Frames with no recording hold the last seen pose. Before the first hit in the window,
        // that pose is the first recorded frame of the whole history.
        EchoTracker.PlayerEcho lastFrame = recordedFrames.get(0).frame();
        List<SynchedEntityData.DataValue<?>> lastData = List.of();
        int firstPresentFrameIndex = -1;
        int lastPresentFrameIndex = -1;

        List<EchoTracker.PlayerEcho> frames = new ArrayList<>(SCENE_FRAMES);
        List<List<SynchedEntityData.DataValue<?>>> dataFrames = new ArrayList<>(SCENE_FRAMES);

        // Example with window 100 and deathTick 1000: padFrames is 300 and earliestKeptTick 901.
        // Frames 0..299 ask for tick 901, and frames 300..399 ask for ticks 901..1000.
        for (int frameIndex = 0; frameIndex < SCENE_FRAMES; frameIndex++) {
            int tickWanted = frameIndex < padFrames
                    ? earliestKeptTick
                    : (earliestKeptTick + (frameIndex - padFrames));

            Integer recIdx = idxByTick.get(tickWanted);
            // Only recorded ticks with a non-null frame count toward presence. Because the padded
            // prefix asks for the earliest tick, a recording at that tick makes
            // firstPresentFrameIndex 0.
            if (recIdx != null) {
                MobEchoRecorder.RecordedFrame rec = recordedFrames.get(recIdx);
                if (rec != null && rec.frame() != null) {
                    lastFrame = rec.frame();
                    if (firstPresentFrameIndex < 0) {
                        firstPresentFrameIndex = frameIndex;
                    }
                    lastPresentFrameIndex = frameIndex;
                }
                // Data entries are matched by the same index as frames. An index past the data
                // list or a null entry yields an empty list, which then carries forward like the
                // pose.
                lastData = (recIdx >= recordedData.size())
                        ? List.of()
                        : (recordedData.get(recIdx) == null ? List.of() : recordedData.get(recIdx));
            }

            // Guards against a null lastFrame by reusing the first recorded frame, so every one of
            // the 400 entries holds a frame.
            frames.add(lastFrame == null ? recordedFrames.get(0).frame() : lastFrame);
            dataFrames.add(lastData);
        }

        // A history with no recorded tick inside the window returns null, and the caller leaves it
        // out of the crowd.
        if (firstPresentFrameIndex < 0 || lastPresentFrameIndex < firstPresentFrameIndex) {
            return null;
        }

        List<SynchedEntityData.DataValue<?>> baseEntityData = dataFrames.isEmpty() ? List.of() : dataFrames.get(0);
        List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes = buildEntityDataKeyframes(dataFrames);

        ResourceLocation entityTypeId = history.entityTypeId() == null ? new ResourceLocation("minecraft", "pig") : history.entityTypeId();
        // A blank stored name falls back to the path part of the entity type id.
        String name = (history.name() == null || history.name().isBlank()) ? entityTypeId.m_135815_() : history.name();

        // History-built mobs have no equipment data, so every slot is sent as ItemStack.f_41583_.
        return new GhostSceneSpawnS2CPacket.MobActorData(
                name,
                entityTypeId,
                firstPresentFrameIndex,
                lastPresentFrameIndex,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
            baseEntityData,
            entityDataKeyframes,
                frames
        );
    }

    /**
     * Builds up to 8 non-player crowd members within 3 blocks of the victim's bounding box,
     * nearest first. They go through the same pad, trim, pad and presence steps as the killer.
     */
    private static List<GhostSceneSpawnS2CPacket.GhostActorData> buildCrammingCrowd(ServerLevel level, ServerPlayer victim, LivingEntity killer, LivingEntity killerOwner, int deathTick, int localWindowFrames) {
        if (level == null || victim == null) {
            return List.of();
        }

        double radius = 3.0;
        Set<UUID> exclude = new HashSet<>();
        exclude.add(victim.m_20148_());
        if (killer != null) {
            exclude.add(killer.m_20148_());
        }
        if (killerOwner != null) {
            exclude.add(killerOwner.m_20148_());
        }

        // Players are excluded, as are the victim, killer and owner, who already have their own
        // actor slots.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class,
                victim.m_20191_().m_82400_(radius),
                e -> e != null
                        && e.m_6084_()
                    && !exclude.contains(e.m_20148_())
                    && !(e instanceof ServerPlayer)
        );

        if (nearby.isEmpty()) {
            return List.of();
        }

        // Sorted by squared distance to the victim, so the 8-member limit keeps the closest.
        nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(victim)));
        int limit = 8;
        List<GhostSceneSpawnS2CPacket.GhostActorData> out = new ArrayList<>();
        for (LivingEntity e : nearby) {
            if (out.size() >= limit) {
                break;
            }
            GhostSceneSpawnS2CPacket.GhostActorData actor = buildMobActor(e);
            actor = padActorToAtLeastFrames(actor, localWindowFrames);
            actor = trimActorToLastFrames(actor, localWindowFrames);
            actor = padActorToAtLeastFrames(actor, SCENE_FRAMES);
            actor = applyMobPresenceWindow(actor, e, deathTick, localWindowFrames);
            if (actor != null) {
                out.add(actor);
            }
        }

        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Builds the crowd in two passes: living non-player entities near the victim now, then stored
     * mob histories that were near the victim during the window, until the limit is reached.
     */
    private static List<GhostSceneSpawnS2CPacket.GhostActorData> buildNearbyCrowd(ServerLevel level, ServerPlayer victim,
                                                                                  LivingEntity killer, LivingEntity killerOwner,
                                                                                  int deathTick, int localWindowFrames,
                                                                                  double radius, int limit) {
        if (level == null || victim == null) {
            return List.of();
        }

        Set<UUID> exclude = new HashSet<>();
        exclude.add(victim.m_20148_());
        if (killer != null) {
            exclude.add(killer.m_20148_());
        }
        if (killerOwner != null) {
            exclude.add(killerOwner.m_20148_());
        }

        // The limit is clamped to 0..32; zero or less returns an empty crowd without any world
        // query.
        int safeLimit = Mth.m_14045_(limit, 0, 32);
        if (safeLimit <= 0) {
            return List.of();
        }

        // Live pass: alive, non-player living entities inside the victim's box inflated by radius,
        // minus the three main actors.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class,
                victim.m_20191_().m_82400_(radius),
                e -> e != null && e.m_6084_() && !exclude.contains(e.m_20148_()) && !(e instanceof ServerPlayer)
        );

        // Nearest first, so the closest live entities fill the limit before farther ones.
        nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(victim)));

        List<GhostSceneSpawnS2CPacket.GhostActorData> out = new ArrayList<>();
        // Tracks every UUID already added, so a mob found live is not added again from its
        // history.
        Set<UUID> used = new HashSet<>();

        // First: currently-nearby living entities.
        for (LivingEntity e : nearby) {
            if (out.size() >= safeLimit) {
                break;
            }
            // used.add returns false for a UUID already taken, which skips duplicates.
            if (e == null || !used.add(e.m_20148_())) {
                continue;
            }

            // Live crowd members get the same pad, trim, pad and presence treatment as the killer,
            // so their window matches the victim's.
            GhostSceneSpawnS2CPacket.GhostActorData actor = buildMobActor(e);
            actor = padActorToAtLeastFrames(actor, localWindowFrames);
            actor = trimActorToLastFrames(actor, localWindowFrames);
            actor = padActorToAtLeastFrames(actor, SCENE_FRAMES);
            actor = applyMobPresenceWindow(actor, e, deathTick, localWindowFrames);
            if (actor != null) {
                out.add(actor);
            }
        }

        // Second: include nearby histories that are relevant to the cropped scene window.
        // This covers mobs that may no longer exist when the scene is built.
        int earliestKeptTick = deathTick - Math.max(1, localWindowFrames) + 1;
        // History candidates are searched within at least 64 blocks even when the live radius is 8
        // or 32, so mobs that left or died can still be found.
        double historyRadius = Math.max(radius, 64.0);
        double historyRadiusSq = historyRadius * historyRadius;

        List<MobHistoryCandidate> historyCandidates = new ArrayList<>();
        // Summaries with -1 tick bounds are treated as unknown and are not rejected on that bound.
        // The out.size() check only stops the scan when the live pass already filled the limit.
        for (MobEchoRecorder.BufferSummary summary : MobEchoRecorder.getBufferSummaries()) {
            if (out.size() >= safeLimit) {
                break;
            }
            if (summary == null || summary.entityId() == null) {
                continue;
            }
            // Skips the three main actors and mobs already added in the live pass.
            if (exclude.contains(summary.entityId()) || used.contains(summary.entityId())) {
                continue;
            }

            // Quick reject: this record has no overlap with our replay window.
            if (summary.lastTick() != -1 && summary.lastTick() < earliestKeptTick) {
                // No recorded tick after the window start means the mob left before the window.
                continue;
            }
            if (summary.firstTick() != -1 && summary.firstTick() > deathTick) {
                // A first tick after deathTick means the mob appeared only after the death.
                continue;
            }

            // The full history is fetched only for summaries that pass the cheap tick-range
            // checks.
            MobEchoRecorder.BufferHistory history = MobEchoRecorder.getHistory(summary.entityId());
            if (history == null || history.frames() == null || history.frames().isEmpty()) {
                continue;
            }

            // The closest approach during the window decides. A history with no frames in the
            // window yields infinity and is rejected by the isFinite check.
            double minDistSq = computeMobHistoryDistanceSq(history, victim, earliestKeptTick, deathTick);
            if (!Double.isFinite(minDistSq) || minDistSq > historyRadiusSq) {
                continue;
            }

            historyCandidates.add(new MobHistoryCandidate(summary.entityId(), history, summary.lastTick(), minDistSq));
        }

        // Closest approach first, ties broken by the more recent lastTick.
        historyCandidates.sort(Comparator
            .comparingDouble(MobHistoryCandidate::minDistSq)
            .thenComparing(MobHistoryCandidate::lastTick, Comparator.reverseOrder()));

        // Second-pass members fill only the slots the live pass left free.
        for (MobHistoryCandidate candidate : historyCandidates) {
            if (out.size() >= safeLimit) {
                break;
            }
            if (candidate == null || candidate.entityId() == null) {
                continue;
            }
            if (!used.add(candidate.entityId())) {
                continue;
            }

            // A null result means the history has no recorded tick inside the window; the
            // candidate is dropped without taking a slot.
            GhostSceneSpawnS2CPacket.GhostActorData actor = buildMobActorFromHistory(candidate.history(), deathTick, localWindowFrames);
            if (actor != null) {
                out.add(actor);
            }
        }

        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Returns the smallest squared distance between any frame recorded in [earliestKeptTick,
     * deathTick] and the victim's mid-height point, or infinity when no such frame exists.
     */
    private static double computeMobHistoryDistanceSq(MobEchoRecorder.BufferHistory history, ServerPlayer victim, int earliestKeptTick, int deathTick) {
        if (history == null || history.frames() == null || history.frames().isEmpty() || victim == null) {
            return Double.POSITIVE_INFINITY;
        }

        // The reference point is the victim's x/z at half its height above its y, so vertical
        // offsets are measured from the body's centre.
        double cx = victim.m_20185_();
        double cy = victim.m_20186_() + victim.m_20206_() * 0.5;
        double cz = victim.m_20189_();

        double minDistSq = Double.POSITIVE_INFINITY;
        for (MobEchoRecorder.RecordedFrame recorded : history.frames()) {
            if (recorded == null || recorded.frame() == null) {
                continue;
            }

            // Frames outside the window are ignored, even when they came closer.
            int t = recorded.tick();
            if (t < earliestKeptTick || t > deathTick) {
                continue;
            }

            EchoTracker.PlayerEcho frame = recorded.frame();
            double dx = frame.x() - cx;
            double dy = frame.y() - cy;
            double dz = frame.z() - cz;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < minDistSq) {
                minDistSq = distSq;
            }

            // Small early-out: already inside "touching" distance.
            if (minDistSq <= 4.0) {
                // Stops scanning once within 2 blocks (4.0 squared). The result can then be above
                // the true minimum, which still passes any radius check used here.
                break;
            }
        }

        return minDistSq;
    }

    /**
     * Makes the equipment list exactly targetFrames long, matching position frames one to one.
     */
    private static List<EchoStorage.EquipmentSnapshot> alignEquipmentFrames(List<EchoStorage.EquipmentSnapshot> equipmentFrames,
                                                                            int targetFrames,
                                                                            EchoStorage.EquipmentSnapshot fallback) {
        int target = Math.max(0, targetFrames);
        if (target == 0) {
            return List.of();
        }

        // No history at all: every frame uses the fallback snapshot.
        if (equipmentFrames == null || equipmentFrames.isEmpty()) {
            List<EchoStorage.EquipmentSnapshot> filled = new ArrayList<>(target);
            for (int i = 0; i < target; i++) {
                filled.add(fallback);
            }
            return filled;
        }

        // Longer histories keep their last target entries, the ones nearest the death.
        if (equipmentFrames.size() > target) {
            return List.copyOf(equipmentFrames.subList(equipmentFrames.size() - target, equipmentFrames.size()));
        }

        // Shorter histories repeat their first entry at the front. Example: [a, b, c] with target
        // 5 becomes [a, a, a, b, c], so recorded entries stay aligned with the end of the frames.
        if (equipmentFrames.size() < target) {
            int pad = target - equipmentFrames.size();
            List<EchoStorage.EquipmentSnapshot> padded = new ArrayList<>(target);
            EchoStorage.EquipmentSnapshot first = equipmentFrames.get(0);
            for (int i = 0; i < pad; i++) {
                padded.add(first);
            }
            padded.addAll(equipmentFrames);
            return padded;
        }

        // Equal length returns the input list itself, not a copy.
        return equipmentFrames;
    }

    /**
     * Same fit-to-length rules as alignEquipmentFrames: empty gives empty frames, long keeps the
     * tail and short repeats the first entry at the front.
     */
    private static List<List<SynchedEntityData.DataValue<?>>> alignEntityDataFrames(List<List<SynchedEntityData.DataValue<?>>> entityDataFrames,
                                                                                   int targetFrames) {
        int target = Math.max(0, targetFrames);
        if (target == 0) {
            return List.of();
        }

        if (entityDataFrames == null || entityDataFrames.isEmpty()) {
            List<List<SynchedEntityData.DataValue<?>>> filled = new ArrayList<>(target);
            for (int i = 0; i < target; i++) {
                filled.add(List.of());
            }
            return filled;
        }

        if (entityDataFrames.size() > target) {
            return List.copyOf(entityDataFrames.subList(entityDataFrames.size() - target, entityDataFrames.size()));
        }

        if (entityDataFrames.size() < target) {
            int pad = target - entityDataFrames.size();
            List<List<SynchedEntityData.DataValue<?>>> padded = new ArrayList<>(target);
            List<SynchedEntityData.DataValue<?>> first = entityDataFrames.get(0);
            for (int i = 0; i < pad; i++) {
                padded.add(first);
            }
            padded.addAll(entityDataFrames);
            return padded;
        }

        return entityDataFrames;
    }

    /**
     * Same fit-to-length rules for effect lists. Missing history becomes empty effect lists, not a
     * fallback snapshot.
     */
    private static List<List<EchoStorage.EffectSnapshot>> alignEffectFrames(List<List<EchoStorage.EffectSnapshot>> effectFrames,
                                                                            int targetFrames) {
        int target = Math.max(0, targetFrames);
        if (target == 0) {
            return List.of();
        }

        if (effectFrames == null || effectFrames.isEmpty()) {
            List<List<EchoStorage.EffectSnapshot>> filled = new ArrayList<>(target);
            for (int i = 0; i < target; i++) {
                filled.add(List.of());
            }
            return filled;
        }

        if (effectFrames.size() > target) {
            return List.copyOf(effectFrames.subList(effectFrames.size() - target, effectFrames.size()));
        }

        if (effectFrames.size() < target) {
            int pad = target - effectFrames.size();
            List<List<EchoStorage.EffectSnapshot>> padded = new ArrayList<>(target);
            List<EchoStorage.EffectSnapshot> first = effectFrames.get(0);
            for (int i = 0; i < pad; i++) {
                padded.add(first);
            }
            padded.addAll(effectFrames);
            return padded;
        }

        return effectFrames;
    }

    /**
     * Produces one keyframe at each index whose snapshot differs, by equals, from the last change.
     * Frame 0 is never a keyframe because the caller sends it as the base.
     */
    private static List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> buildEquipmentKeyframes(List<EchoStorage.EquipmentSnapshot> equipmentFrames) {
        if (equipmentFrames == null || equipmentFrames.isEmpty()) {
            return List.of();
        }
        List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> keyframes = new ArrayList<>();
        EchoStorage.EquipmentSnapshot prev = equipmentFrames.get(0);
        for (int i = 1; i < equipmentFrames.size(); i++) {
            EchoStorage.EquipmentSnapshot snap = equipmentFrames.get(i);
            // prev moves only on a change, so each keyframe compares against the state the client
            // currently shows.
            if (!snap.equals(prev)) {
                keyframes.add(new GhostSceneSpawnS2CPacket.EquipmentKeyframe(
                    i,
                    snap.mainHand(),
                    snap.offHand(),
                    snap.head(),
                    snap.chest(),
                    snap.legs(),
                    snap.feet()
                ));
                prev = snap;
            }
        }
        return List.copyOf(keyframes);
    }

    /**
     * Copies each effect's id, amplifier and display flags into packet entries; any other snapshot
     * data is not sent.
     */
    private static List<GhostSceneSpawnS2CPacket.EffectEntry> convertEffects(List<EchoStorage.EffectSnapshot> effects) {
        if (effects == null || effects.isEmpty()) {
            return List.of();
        }
        List<GhostSceneSpawnS2CPacket.EffectEntry> out = new ArrayList<>(effects.size());
        for (EchoStorage.EffectSnapshot snap : effects) {
            out.add(new GhostSceneSpawnS2CPacket.EffectEntry(
                    snap.effectId(),
                    snap.amplifier(),
                    snap.ambient(),
                    snap.showParticles(),
                    snap.showIcon()
            ));
        }
        return List.copyOf(out);
    }

    /**
     * Effect keyframes follow the same change-only rule as equipment, each with the complete
     * effect list at that frame.
     */
    private static List<GhostSceneSpawnS2CPacket.EffectsKeyframe> buildEffectKeyframes(List<List<EchoStorage.EffectSnapshot>> effectFrames) {
        if (effectFrames == null || effectFrames.isEmpty()) {
            return List.of();
        }
        List<GhostSceneSpawnS2CPacket.EffectsKeyframe> keyframes = new ArrayList<>();
        List<EchoStorage.EffectSnapshot> prev = effectFrames.get(0);
        for (int i = 1; i < effectFrames.size(); i++) {
            List<EchoStorage.EffectSnapshot> snap = effectFrames.get(i);
            if (!snap.equals(prev)) {
                keyframes.add(new GhostSceneSpawnS2CPacket.EffectsKeyframe(
                        i,
                        convertEffects(snap)
                ));
                prev = snap;
            }
        }
        return List.copyOf(keyframes);
    }

    /**
     * Diffs synced entity data by id between consecutive frames. A keyframe holds changed or new
     * values plus default resets for ids that disappeared. Fewer than two frames give no
     * keyframes.
     */
    private static List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> buildEntityDataKeyframes(List<List<SynchedEntityData.DataValue<?>>> entityDataFrames) {
        if (entityDataFrames == null || entityDataFrames.size() <= 1) {
            return List.of();
        }
        // Values are keyed by their f_252469_ id, so later entries with the same id in one frame
        // replace earlier ones.
        Map<Integer, SynchedEntityData.DataValue<?>> prev = new HashMap<>();
        for (SynchedEntityData.DataValue<?> value : entityDataFrames.get(0)) {
            prev.put(value.f_252469_(), value);
        }
        List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> keyframes = new ArrayList<>();
        for (int frameIndex = 1; frameIndex < entityDataFrames.size(); frameIndex++) {
            List<SynchedEntityData.DataValue<?>> currentList = entityDataFrames.get(frameIndex);
            Map<Integer, SynchedEntityData.DataValue<?>> current = new HashMap<>();
            for (SynchedEntityData.DataValue<?> value : currentList) {
                current.put(value.f_252469_(), value);
            }
            List<SynchedEntityData.DataValue<?>> updates = new ArrayList<>();
            for (Map.Entry<Integer, SynchedEntityData.DataValue<?>> entry : current.entrySet()) {
                SynchedEntityData.DataValue<?> old = prev.get(entry.getKey());
                if (old == null || !old.equals(entry.getValue())) {
                    updates.add(entry.getValue());
                }
            }
            // An id present before but missing now is reset to a default value. Serializers
            // defaultEntityDataValue does not know are dropped, and the client keeps the old value
            // for them.
            for (Map.Entry<Integer, SynchedEntityData.DataValue<?>> entry : prev.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    SynchedEntityData.DataValue<?> reset = defaultEntityDataValue(entry.getValue());
                    if (reset != null) {
                        updates.add(reset);
                    }
                }
            }
            if (!updates.isEmpty()) {
                keyframes.add(new GhostSceneSpawnS2CPacket.EntityDataKeyframe(frameIndex, List.copyOf(updates)));
            }
            // The next frame is compared against this frame's full map, not against accumulated
            // keyframes.
            prev = current;
        }
        return List.copyOf(keyframes);
    }

    /**
     * Picks a zero-like value for the serializer of a removed entry: 0 for numbers, false, empty
     * string, empty Optional or OptionalInt, or BlockPos.f_121853_. Other serializers return null.
     */
    private static SynchedEntityData.DataValue<?> defaultEntityDataValue(SynchedEntityData.DataValue<?> prev) {
        EntityDataSerializer<?> serializer = prev.f_252511_();
        Object def = null;
        if (serializer == EntityDataSerializers.f_135027_) {
            def = (byte) 0;
        } else if (serializer == EntityDataSerializers.f_135028_) {
            def = 0;
        } else if (serializer == EntityDataSerializers.f_244073_) {
            def = 0L;
        } else if (serializer == EntityDataSerializers.f_135029_) {
            def = 0f;
        } else if (serializer == EntityDataSerializers.f_135035_) {
            def = false;
        } else if (serializer == EntityDataSerializers.f_135030_) {
            def = "";
        } else if (serializer == EntityDataSerializers.f_135041_) {
            def = Optional.empty();
        } else if (serializer == EntityDataSerializers.f_135039_) {
            def = Optional.empty();
        } else if (serializer == EntityDataSerializers.f_135032_) {
            def = Optional.empty();
        } else if (serializer == EntityDataSerializers.f_135044_) {
            def = OptionalInt.empty();
        } else if (serializer == EntityDataSerializers.f_135038_) {
            def = BlockPos.f_121853_;
        }
        // Returning null tells buildEntityDataKeyframes to skip the reset.
        if (def == null) {
            return null;
        }
        return new SynchedEntityData.DataValue(prev.f_252469_(), serializer, def);
    }

    /**
     * Delegates to ReplayMath with the current localLoopRadiusBlocks, so a radius change affects
     * only scenes built afterwards.
     */
    private static int computeLocalWindowFrames(List<EchoTracker.PlayerEcho> frames) {
        return ReplayMath.computeLocalWindowFrames3D(frames, localLoopRadiusBlocks);
    }

    /**
     * Sort rank for extras, lower first: item 0, end_crystal 1, tnt or falling_block 2, other
     * known types 3, missing type 4. Only the id path is compared, so any namespace with these
     * paths ranks the same.
     */
    private static int extraPriority(ExtraEntityRecorder.BufferHistory history) {
        if (history == null || history.entityTypeId() == null) {
            return 4;
        }
        String path = history.entityTypeId().m_135815_();
        if ("item".equals(path)) {
            return 0;
        } else if ("end_crystal".equals(path)) {
            return 1;
        } else if ("tnt".equals(path) || "falling_block".equals(path)) {
            return 2;
        }
        return 3;
    }

    /**
     * Picks up to maxExtras tracked non-living entities in three tiers. First come the entities
     * that directly dealt the hits, then recorded entities owned by anyone in the kill chain, then
     * other recorded entities near the death position during the window.
     */
    private static List<GhostSceneSpawnS2CPacket.TrackedEntityData> buildExtras(ServerLevel level,
                                                                                 int deathTick,
                                                                                 int localWindowFrames,
                                                                                 int maxExtras,
                                                                                 Entity directEntity,
                                                                                 RecentDamageTracker.DamageInfo lastDamage,
                                                                                 UUID victimUuid,
                                                                                 UUID killerUuid,
                                                                                 UUID killerOwnerUuid,
                                                                                 BlockPos deathPos) {
        // Insertion-ordered set: the current direct entity comes before the last recorded direct
        // entity, and the same UUID is not repeated.
        LinkedHashSet<UUID> candidates = new LinkedHashSet<>();

        if (directEntity != null) {
            candidates.add(directEntity.m_20148_());
        }
        if (lastDamage != null && lastDamage.directUuid() != null) {
            candidates.add(lastDamage.directUuid());
        }

        int safeLocalWindow = Mth.m_14045_(localWindowFrames, 1, SCENE_FRAMES);
        int earliestKeptTick = deathTick - safeLocalWindow + 1;

        // The cap is clamped to 0..64; a cap of zero returns an empty list after the first tier's
        // size checks.
        int safeMaxExtras = Mth.m_14045_(maxExtras, 0, 64);
        List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras = new ArrayList<>();
        Set<UUID> used = new HashSet<>();

        // Priority 1: explicitly relevant (direct entities).
        for (UUID id : candidates) {
            // Tier one skips the tick-range and proximity filters. A direct hit always qualifies
            // if its history has a frame inside the window.
            if (extras.size() >= safeMaxExtras) {
                break;
            }
            if (id == null || used.contains(id)) {
                continue;
            }
            ExtraEntityRecorder.BufferHistory history = ExtraEntityRecorder.getHistory(id);
            if (history == null) {
                continue;
            }
            // A null result means no recorded frame falls inside the window; the entity is then
            // not marked as used and may be rejected again later.
            GhostSceneSpawnS2CPacket.TrackedEntityData tracked = buildTrackedEntityData(history, deathTick, safeLocalWindow);
            if (tracked != null) {
                extras.add(tracked);
                used.add(id);
            }
        }

        // Full after tier one: the owner scan is skipped.
        if (extras.size() >= safeMaxExtras) {
            return List.copyOf(extras);
        }

        // Priority 2: owned by relevant players/mobs (owner/attacker/killer chain).
        Set<UUID> relevantOwners = new HashSet<>();
        // Owners that count as relevant: victim, killer, killer's owner, and the attacker and
        // owner recorded with the last damage.
        if (victimUuid != null) {
            relevantOwners.add(victimUuid);
        }
        if (killerUuid != null) {
            relevantOwners.add(killerUuid);
        }
        if (killerOwnerUuid != null) {
            relevantOwners.add(killerOwnerUuid);
        }
        if (lastDamage != null) {
            if (lastDamage.attackerUuid() != null) {
                relevantOwners.add(lastDamage.attackerUuid());
            }
            if (lastDamage.ownerUuid() != null) {
                relevantOwners.add(lastDamage.ownerUuid());
            }
        }

        // The proximity limit is at least 96 blocks. With the default radius 48, 48 + 32 = 80 is
        // raised to 96, while radius 100 gives 132.
        double maxDistBlocks = Math.max(96.0, localLoopRadiusBlocks + 32.0);
        double maxDistSq = maxDistBlocks * maxDistBlocks;

        // Candidates are split by ownership, so every owned candidate is considered before any
        // unowned one, however close the unowned ones are.
        List<ExtraCandidate> ownedCandidates = new ArrayList<>();
        List<ExtraCandidate> nearbyCandidates = new ArrayList<>();

        // The size check only matters when tier one already filled the cap; this loop adds nothing
        // to extras.
        for (ExtraEntityRecorder.BufferSummary summary : ExtraEntityRecorder.getBufferSummaries()) {
            if (extras.size() >= safeMaxExtras) {
                break;
            }
            if (summary == null || summary.entityId() == null) {
                continue;
            }
            UUID id = summary.entityId();
            if (used.contains(id)) {
                continue;
            }

            // Overlap filter: only keep extras that have data within the replay window.
            int lastTick = summary.lastTick();
            int firstTick = summary.firstTick();
            // Same -1-means-unknown tick-range rejection as the crowd history pass.
            if (lastTick != -1 && lastTick < earliestKeptTick) {
                continue;
            }
            if (firstTick != -1 && firstTick > deathTick) {
                continue;
            }

            ExtraEntityRecorder.BufferHistory history = ExtraEntityRecorder.getHistory(id);
            if (history == null || history.frames() == null || history.frames().isEmpty()) {
                continue;
            }

            // Proximity filter: keep history-based extras only if they were near the death position during the window.
            double minDistSqObserved = Double.POSITIVE_INFINITY;
            // Distance is measured from the centre of the death block, not from the victim's body.
            double cx = deathPos.m_123341_() + 0.5;
            double cy = deathPos.m_123342_() + 0.5;
            double cz = deathPos.m_123343_() + 0.5;
            for (ExtraEntityRecorder.RecordedFrame f : history.frames()) {
                if (f == null) {
                    continue;
                }
                int t = f.tick();
                if (t < earliestKeptTick || t > deathTick) {
                    continue;
                }
                double dx = f.x() - cx;
                double dy = f.y() - cy;
                double dz = f.z() - cz;
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq < minDistSqObserved) {
                    minDistSqObserved = distSq;
                }
                if (minDistSqObserved <= 4.0) {
                    break;
                }
            }
            // Rejected when no frame falls in the window or the closest approach exceeds the
            // limit.
            if (!Double.isFinite(minDistSqObserved) || minDistSqObserved > maxDistSq) {
                continue;
            }

            // Ownership is checked against history.ownerId(). A null owner always sorts the
            // candidate into the nearby list.
            ExtraCandidate candidate = new ExtraCandidate(id, history, lastTick, minDistSqObserved);
            if (history.ownerId() != null && relevantOwners.contains(history.ownerId())) {
                ownedCandidates.add(candidate);
            } else {
                nearbyCandidates.add(candidate);
            }
        }

        // Within each tier: type rank first, then closest approach, then the more recent lastTick.
        // A far item beats a near unranked entity.
        Comparator<ExtraCandidate> byPriorityDistanceThenRecency = Comparator
            .comparingInt((ExtraCandidate c) -> extraPriority(c.history()))
            .thenComparingDouble(ExtraCandidate::minDistSq)
            .thenComparing(ExtraCandidate::lastTick, Comparator.reverseOrder());
        ownedCandidates.sort(byPriorityDistanceThenRecency);
        nearbyCandidates.sort(byPriorityDistanceThenRecency);

        // Owned candidates take slots first; nearby candidates only get what remains.
        for (ExtraCandidate c : ownedCandidates) {
            if (extras.size() >= safeMaxExtras) {
                break;
            }
            if (c == null || c.entityId() == null || used.contains(c.entityId())) {
                continue;
            }
            GhostSceneSpawnS2CPacket.TrackedEntityData tracked = buildTrackedEntityData(c.history(), deathTick, safeLocalWindow);
            if (tracked != null) {
                extras.add(tracked);
                used.add(c.entityId());
            }
        }

        // Final tier; the result is an immutable copy, or List.of() when nothing qualified.
        for (ExtraCandidate c : nearbyCandidates) {
            if (extras.size() >= safeMaxExtras) {
                break;
            }
            if (c == null || c.entityId() == null || used.contains(c.entityId())) {
                continue;
            }
            GhostSceneSpawnS2CPacket.TrackedEntityData tracked = buildTrackedEntityData(c.history(), deathTick, safeLocalWindow);
            if (tracked != null) {
                extras.add(tracked);
                used.add(c.entityId());
            }
        }

        return extras.isEmpty() ? List.of() : List.copyOf(extras);
    }

    /**
     * Turns an extra's history into exactly 400 EntityFrames for the cropped window. Recorded
     * ticks are visible, and gaps hold the last pose as invisible. Falling blocks get their block
     * state attached to the item.
     */
    private static GhostSceneSpawnS2CPacket.TrackedEntityData buildTrackedEntityData(ExtraEntityRecorder.BufferHistory history, int deathTick, int localWindowFrames) {
        if (history == null || history.frames() == null || history.frames().isEmpty()) {
            return null;
        }

        ResourceLocation entityTypeId = history.entityTypeId();
        // A missing type id gives an empty path, so neither the item nor the falling-block rule
        // applies.
        String typePath = entityTypeId == null ? "" : entityTypeId.m_135815_();
        boolean isItem = "item".equals(typePath);
        boolean isFallingBlock = "falling_block".equals(typePath);

        // Same window mapping as buildMobActorFromHistory: the first 400 - window frames all show
        // the earliest kept tick.
        int safeLocalWindow = Mth.m_14045_(localWindowFrames, 1, SCENE_FRAMES);
        int padFrames = SCENE_FRAMES - safeLocalWindow;
        int earliestKeptTick = deathTick - safeLocalWindow + 1;

        List<ExtraEntityRecorder.RecordedFrame> recordedFrames = history.frames();
        List<List<SynchedEntityData.DataValue<?>>> recordedData = history.entityData() == null ? List.of() : history.entityData();

        // Ticks are indexed without null checks, so the history is expected to contain no null
        // frames; duplicate ticks keep the later index.
        Map<Integer, Integer> idxByTick = new HashMap<>(recordedFrames.size());
        for (int i = 0; i < recordedFrames.size(); i++) {
            idxByTick.put(recordedFrames.get(i).tick(), i);
        }

        List<GhostSceneSpawnS2CPacket.EntityFrame> frames = new ArrayList<>(SCENE_FRAMES);
        List<List<SynchedEntityData.DataValue<?>>> dataFrames = new ArrayList<>(SCENE_FRAMES);

        boolean anyPresent = false;
        boolean hasLast = false;
        double lastX = 0;
        double lastY = 0;
        double lastZ = 0;
        float lastYaw = 0;
        float lastPitch = 0;
        List<SynchedEntityData.DataValue<?>> lastData = List.of();

        for (int frameIndex = 0; frameIndex < SCENE_FRAMES; frameIndex++) {
            int tickWanted;
            // Example with window 50 and deathTick 2000: frames 0..349 ask for tick 1951 and
            // frames 350..399 ask for ticks 1951..2000.
            if (frameIndex < padFrames) {
                tickWanted = earliestKeptTick;
            } else {
                tickWanted = earliestKeptTick + (frameIndex - padFrames);
            }

            Integer recIdx = idxByTick.get(tickWanted);
            // A recorded tick yields a visible frame with its own fire flag, and its data becomes
            // the value carried into later gaps.
            if (recIdx != null) {
                ExtraEntityRecorder.RecordedFrame rec = recordedFrames.get(recIdx);
                anyPresent = true;
                hasLast = true;
                lastX = rec.x();
                lastY = rec.y();
                lastZ = rec.z();
                lastYaw = rec.yaw();
                lastPitch = rec.pitch();
                List<SynchedEntityData.DataValue<?>> values = (recIdx >= recordedData.size())
                        ? List.of()
                        : (recordedData.get(recIdx) == null ? List.of() : recordedData.get(recIdx));
                lastData = values;
                frames.add(new GhostSceneSpawnS2CPacket.EntityFrame(rec.x(), rec.y(), rec.z(), rec.yaw(), rec.pitch(), true, rec.onFire()));
                dataFrames.add(values);
                continue;
            }

            // Gaps after a recording keep the last position but are marked not present and not on
            // fire. Gaps before any recording sit at the origin, also not present.
            if (hasLast) {
                frames.add(new GhostSceneSpawnS2CPacket.EntityFrame(lastX, lastY, lastZ, lastYaw, lastPitch, false, false));
            } else {
                frames.add(new GhostSceneSpawnS2CPacket.EntityFrame(0, 0, 0, 0, 0, false, false));
            }
            dataFrames.add(lastData);
        }

        // An entity with no recorded tick inside the window is left out entirely.
        if (!anyPresent) {
            return null;
        }

        List<SynchedEntityData.DataValue<?>> baseEntityData = dataFrames.isEmpty() ? List.of() : dataFrames.get(0);
        List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes = buildEntityDataKeyframes(dataFrames);

        // The stored item is read through m_41777_ before it may be modified below; a missing item
        // starts as ItemStack.f_41583_.
        ItemStack item = history.item() == null ? ItemStack.f_41583_ : history.item().m_41777_();
        // Falling blocks with a non-zero extraData carry a block state id. It is resolved to a
        // BlockState, used to make an item when the stack is empty, and stored on the stack under
        // "PastEchoesBlockStateId". Each step is guarded, so failures leave the item as it was.
        if (isFallingBlock && history.extraData() != 0) {
            int stateId = history.extraData();
            BlockState state = Block.m_49803_(stateId);
            if (state != null) {
                if (item.m_41619_()) {
                    try {
                        item = new ItemStack(state.m_60734_().m_5456_());
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    item.m_41784_().m_128405_("PastEchoesBlockStateId", stateId);
                } catch (Throwable ignored) {
                }
            }
        }
        return new GhostSceneSpawnS2CPacket.TrackedEntityData(history.entityTypeId(), item, baseEntityData, entityDataKeyframes, frames);
    }

    /**
     * Collects every world event of the scene as frame-indexed SceneEvents: the victim's block
     * actions and swings, hazard and campfire blocks, recorded explosions with their broken
     * blocks, and lightning, sonic boom and explosion markers derived from damage.
     */
    private static List<GhostSceneSpawnS2CPacket.SceneEvent> buildSceneEvents(
            ServerLevel level,
            ServerPlayer victim,
            int deathTick,
            int localWindowFrames,
            DamageSource source,
            Entity directEntity,
            RecentDamageTracker.DamageInfo lastDamage) {
        // All events are mapped through mapTickToReplayFrameIndex; a negative result means the
        // tick falls outside the kept window and the event is skipped.
        int safeLocalWindow = Mth.m_14045_(localWindowFrames, 1, SCENE_FRAMES);
        int earliestKeptTick = deathTick - safeLocalWindow + 1;
        List<GhostSceneSpawnS2CPacket.SceneEvent> events = new ArrayList<>();
        // Per block key, the earliest frame with an event. A key present at frame 0 means the
        // block already has an initial state, so no second frame-0 placement is added.
        Map<Long, Integer> earliestBlockEventFrame = new HashMap<>();
        // Blocks the victim changed or that mark the hazard or campfire. Explosion timelines skip
        // these keys so two sources never fight over one block.
        Set<Long> explicitBlockEventKeys = new HashSet<>();

        if (victim != null) {
            // Only actions of the victim within [earliestKeptTick, deathTick] are read.
            for (BlockActionRecorder.BlockAction action : BlockActionRecorder.getActions(victim.m_20148_(), earliestKeptTick, deathTick)) {
                if (action == null) {
                    continue;
                }

                // Actions outside the replay window map to a negative frame and are skipped.
                int frameIndex = mapTickToReplayFrameIndex(action.tick(), deathTick, safeLocalWindow);
                if (frameIndex < 0) {
                    continue;
                }

                // Action types: 2 = break, 3 = main-hand swing, 4 = off-hand swing.
                if (action.actionType() == 3
                    || action.actionType() == 4) {
                    // Swings without a position use the victim's final block position and never
                    // touch the block maps.
                    BlockPos swingPos = action.pos() == null ? victim.m_20183_() : action.pos();
                    if (swingPos == null) {
                        continue;
                    }
                    events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                        frameIndex,
                        action.actionType() == 4
                            ? EVENT_TYPE_SWING_OFF
                            : EVENT_TYPE_SWING_MAIN,
                        swingPos.m_123341_(),
                        swingPos.m_123342_(),
                        swingPos.m_123343_(),
                        0
                    ));
                    continue;
                }

                // From here on the action is a block change; without a position it cannot be
                // placed and is skipped.
                if (action.pos() == null) {
                    continue;
                }

                // Block positions are reduced to a single long key so the maps can compare them
                // cheaply.
                long blockKey = action.pos().m_121878_();
                // A break with no earlier event at that block first places the block at frame 0,
                // so the loop shows it standing until the break frame.
                if (action.actionType() == 2
                    && !earliestBlockEventFrame.containsKey(blockKey)) {
                    events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                            0,
                            EVENT_TYPE_BLOCK_PLACE,
                            action.pos().m_123341_(),
                            action.pos().m_123342_(),
                            action.pos().m_123343_(),
                            action.blockStateId()
                    ));
                    earliestBlockEventFrame.put(blockKey, 0);
                }

                // Type 2 becomes a break; any other remaining action type becomes a place.
                byte type = action.actionType() == 2
                        ? EVENT_TYPE_BLOCK_BREAK
                        : EVENT_TYPE_BLOCK_PLACE;
                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                        frameIndex,
                        type,
                        action.pos().m_123341_(),
                        action.pos().m_123342_(),
                        action.pos().m_123343_(),
                        action.blockStateId()
                ));
                // Keeps the minimum frame per block key, so later actions cannot move its earliest
                // event forward.
                earliestBlockEventFrame.merge(blockKey, frameIndex, Math::min);
                explicitBlockEventKeys.add(blockKey);
            }

            // For hazard deaths the block found near the victim is placed at frame 0, but only
            // when that block is present in the world right now.
            if (source != null && isHazardDamage(source)) {
                BlockPos hazardPos = resolveHazardBlockPos(level, victim);
                if (hazardPos != null) {
                    BlockState hazardState = level.m_8055_(hazardPos);
                    if (hazardState != null && !hazardState.m_60795_()) {
                        events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                                0,
                                EVENT_TYPE_BLOCK_PLACE,
                                hazardPos.m_123341_(),
                                hazardPos.m_123342_(),
                                hazardPos.m_123343_(),
                                Block.m_49956_(hazardState)
                        ));
                        earliestBlockEventFrame.putIfAbsent(hazardPos.m_121878_(), 0);
                        explicitBlockEventKeys.add(hazardPos.m_121878_());
                    }
                }
            }

            // Campfire-type deaths place the matching block at frame 0 when one of the two block
            // types is found next to the victim.
            if (source != null && isCampfireDamage(source)) {
                BlockPos campfirePos = resolveCampfireBlockPos(level, victim);
                if (campfirePos != null) {
                    BlockState state = level.m_8055_(campfirePos);
                    if (state != null && (state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_))) {
                        events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                                0,
                                EVENT_TYPE_BLOCK_PLACE,
                                campfirePos.m_123341_(),
                                campfirePos.m_123342_(),
                                campfirePos.m_123343_(),
                                Block.m_49956_(state)
                        ));
                        earliestBlockEventFrame.putIfAbsent(campfirePos.m_121878_(), 0);
                        explicitBlockEventKeys.add(campfirePos.m_121878_());
                    }
                }
            }
        }

        // The victim's position is used when available; explosions are judged relevant by their
        // distance to this point.
        BlockPos explosionFocusPos = resolveExplosionSceneFocusPos(victim, directEntity, lastDamage);
        // Ordered by first sighting, so restore events come out in the order the blocks were first
        // met.
        Map<Long, ExplosionBlockTimeline> synthesizedExplosionBlocks = new LinkedHashMap<>();
        // Explosions are read per dimension for the kept tick range; without a level none are
        // read.
        List<BlockActionRecorder.ExplosionRecord> recordedExplosions = level == null
            ? List.of()
            : BlockActionRecorder.getExplosions(level.m_46472_(), earliestKeptTick, deathTick);

        // Each relevant explosion in the window adds one explosion event plus break tracking for
        // its blocks.
        for (BlockActionRecorder.ExplosionRecord explosion : recordedExplosions) {
            if (explosion == null || !isExplosionRelevantToScene(explosion, explosionFocusPos)) {
                continue;
            }

            int frameIndex = mapTickToReplayFrameIndex(explosion.tick(), deathTick, safeLocalWindow);
            if (frameIndex < 0) {
                continue;
            }

            // The explosion event carries the recorder's powerScaled value unchanged as its data
            // field.
            events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                frameIndex,
                EVENT_TYPE_EXPLOSION,
                explosion.x(),
                explosion.y(),
                explosion.z(),
                explosion.powerScaled()
            ));

            if (explosion.blocks() == null || explosion.blocks().isEmpty()) {
                continue;
            }

            for (BlockActionRecorder.ExplosionBlock block : explosion.blocks()) {
                // Entries without a position or with a state id of zero or less are skipped, since
                // there is nothing to show.
                if (block == null || block.pos() == null || block.blockStateId() <= 0) {
                    continue;
                }

                long blockKey = block.pos().m_121878_();
                // Blocks already driven by the victim's actions or by hazard and campfire events
                // are left to those events.
                if (explicitBlockEventKeys.contains(blockKey)) {
                    continue;
                }

                // One timeline per block across all explosions, widened to span the first and last
                // frames at which it broke.
                ExplosionBlockTimeline timeline = synthesizedExplosionBlocks.computeIfAbsent(
                    blockKey,
                    ignored -> new ExplosionBlockTimeline(block.pos(), block.blockStateId())
                );
                timeline.includeBreakFrame(frameIndex);
            }
        }

        // Each timeline becomes up to three events: an optional frame-0 place, a break at the
        // first break frame, and a restore place 40 frames after the last break.
        for (ExplosionBlockTimeline timeline : synthesizedExplosionBlocks.values()) {
            if (timeline == null || timeline.firstBreakFrame == Integer.MAX_VALUE) {
                continue;
            }

            BlockPos pos = timeline.pos;
            long blockKey = pos.m_121878_();
            // Example: a last break at frame 300 restores at 340 with no wrap. A last break at 380
            // gives 420, which wraps to frame 20.
            int restoreFrameRaw = timeline.lastBreakFrame + EXPLOSION_BLOCK_RESTORE_DELAY_TICKS;
            boolean restoreWrapsLoop = restoreFrameRaw >= SCENE_FRAMES;
            // The frame-0 place is added only when the restore stays in this pass of the loop.
            // With a wrapping restore the block reappears at the wrapped frame instead, so it is
            // absent at the start until then.
            if (!restoreWrapsLoop && !earliestBlockEventFrame.containsKey(blockKey)) {
                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                    0,
                    EVENT_TYPE_BLOCK_PLACE,
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_(),
                    timeline.blockStateId
                ));
                earliestBlockEventFrame.put(blockKey, 0);
            }

            // The break uses the first break frame, so a block hit by several explosions vanishes
            // at the earliest one.
            events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                timeline.firstBreakFrame,
                EVENT_TYPE_BLOCK_BREAK,
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_(),
                timeline.blockStateId
            ));

            // The wrapped restore is reduced with floorMod into 0..399.
            if (restoreFrameRaw > timeline.lastBreakFrame) {
                int restoreFrame = restoreWrapsLoop
                    ? Math.floorMod(restoreFrameRaw, SCENE_FRAMES)
                    : restoreFrameRaw;
                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                    restoreFrame,
                    EVENT_TYPE_BLOCK_PLACE,
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_(),
                    timeline.blockStateId
                ));
            }
        }

        // Lightning counts when the death source has the lightning type or lastDamage looks like
        // lightning; lastDamage supplies the tick and position when it matched.
        boolean lightningFromSource = source != null && source.m_276093_(DamageTypes.f_268450_);
        boolean lightningFromLastDamage = lastDamage != null && isLightningDamage(lastDamage);
        if (lightningFromSource || lightningFromLastDamage) {
            // The strike tick is the damage tick when known, otherwise the death tick, which maps
            // to the final frame.
            int strikeTick = lightningFromLastDamage ? lastDamage.tick() : deathTick;
            int frameIndex = mapTickToReplayFrameIndex(strikeTick, deathTick, safeLocalWindow);
            if (frameIndex >= 0) {
                double x;
                double y;
                double z;
                // Position falls back from the recorded source point to the direct entity, then to
                // 0, 0, 0.
                if (lightningFromLastDamage) {
                    x = lastDamage.sourceX();
                    y = lastDamage.sourceY();
                    z = lastDamage.sourceZ();
                } else if (directEntity != null) {
                    x = directEntity.m_20185_();
                    y = directEntity.m_20186_();
                    z = directEntity.m_20189_();
                } else {
                    x = 0;
                    y = 0;
                    z = 0;
                }

                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(frameIndex, EVENT_TYPE_LIGHTNING, x, y, z, 0));
            }
        }

        // Sonic booms are read first from the victim's damage history; the source and lastDamage
        // flags only matter when that history gave none.
        boolean sonicFromSource = source != null && source.m_276093_(DamageTypes.f_268679_);
        boolean sonicFromLastDamage = lastDamage != null && isSonicBoomDamage(lastDamage);

        // Set once any boom is recorded from history, which suppresses the fallback boom below.
        boolean recordedAnySonicBoom = false;
        if (victim != null) {
            // Keep at most one sonic boom event per tick.
            Set<Integer> seenTicks = new HashSet<>();
            // The history is requested from earliestKeptTick; the tick range is checked again on
            // each entry anyway.
            for (RecentDamageTracker.DamageInfo info : RecentDamageTracker.getDamageHistory(victim.m_20148_(), earliestKeptTick)) {
                if (info == null || info.tick() < earliestKeptTick || info.tick() > deathTick) {
                    continue;
                }
                if (!isSonicBoomDamage(info)) {
                    continue;
                }
                // Only the first sonic boom entry of each tick produces events.
                if (!seenTicks.add(info.tick())) {
                    continue;
                }

                int boomTick = info.tick();
                int fireFrameIndex = mapTickToReplayFrameIndex(boomTick, deathTick, safeLocalWindow);
                if (fireFrameIndex < 0) {
                    continue;
                }

                double x = info.sourceX();
                double y = info.sourceY();
                double z = info.sourceZ();

                // Emit a charge event starting up to 34 ticks before the boom.
                int chargeStartTick = Math.max(earliestKeptTick, boomTick - 34);
                // The charge starts 34 ticks before the boom, or at the window start if that is
                // later. Its data field is the charge length in frames.
                int chargeFrameIndex = mapTickToReplayFrameIndex(chargeStartTick, deathTick, safeLocalWindow);
                // A charge is added only if it starts strictly before the fire frame, so a boom at
                // the very first kept frame fires without a charge.
                if (chargeFrameIndex >= 0 && chargeFrameIndex < fireFrameIndex) {
                    events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                            chargeFrameIndex,
                            EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE,
                            x,
                            y,
                            z,
                            fireFrameIndex - chargeFrameIndex
                    ));
                }

                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(fireFrameIndex, EVENT_TYPE_WARDEN_SONIC_BOOM, x, y, z, 0));
                recordedAnySonicBoom = true;
            }
        }
        // Fallback single boom when history gave none but the death source or lastDamage indicates
        // one, with the same charge rule and position fallbacks.
        if (!recordedAnySonicBoom && (sonicFromSource || sonicFromLastDamage)) {
            int boomTick = sonicFromLastDamage ? lastDamage.tick() : deathTick;
            int fireFrameIndex = mapTickToReplayFrameIndex(boomTick, deathTick, safeLocalWindow);
            if (fireFrameIndex >= 0) {
                double x;
                double y;
                double z;
                if (sonicFromLastDamage) {
                    x = lastDamage.sourceX();
                    y = lastDamage.sourceY();
                    z = lastDamage.sourceZ();
                } else if (directEntity != null) {
                    x = directEntity.m_20185_();
                    y = directEntity.m_20186_();
                    z = directEntity.m_20189_();
                } else {
                    x = 0;
                    y = 0;
                    z = 0;
                }

                int chargeStartTick = Math.max(earliestKeptTick, boomTick - 34);
                int chargeFrameIndex = mapTickToReplayFrameIndex(chargeStartTick, deathTick, safeLocalWindow);
                if (chargeFrameIndex >= 0 && chargeFrameIndex < fireFrameIndex) {
                    events.add(new GhostSceneSpawnS2CPacket.SceneEvent(
                            chargeFrameIndex,
                            EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE,
                            x,
                            y,
                            z,
                            fireFrameIndex - chargeFrameIndex
                    ));
                }

                events.add(new GhostSceneSpawnS2CPacket.SceneEvent(fireFrameIndex, EVENT_TYPE_WARDEN_SONIC_BOOM, x, y, z, 0));
            }
        }

        // Explosion markers come from three source types, the same ones used for explosionLike
        // plus badRespawnPoint, or from lastDamage looking like an explosion.
        boolean explosionFromSource = source != null && (source.m_276093_(DamageTypes.f_268565_)
            || source.m_276093_(DamageTypes.f_268448_)
            || source.m_276093_(DamageTypes.f_268650_));
        boolean explosionFromLastDamage = lastDamage != null && isExplosionDamage(lastDamage);
        if (explosionFromSource || explosionFromLastDamage) {
            // The tick and position come from lastDamage when it matched, otherwise from the death
            // tick with the direct entity, victim or origin position.
            int boomTick = explosionFromLastDamage ? lastDamage.tick() : deathTick;
            int frameIndex = mapTickToReplayFrameIndex(boomTick, deathTick, safeLocalWindow);
            if (frameIndex >= 0) {
                double x;
                double y;
                double z;
                if (explosionFromLastDamage) {
                    x = lastDamage.sourceX();
                    y = lastDamage.sourceY();
                    z = lastDamage.sourceZ();
                } else if (directEntity != null) {
                    x = directEntity.m_20185_();
                    y = directEntity.m_20186_();
                    z = directEntity.m_20189_();
                } else if (victim != null) {
                    x = victim.m_20185_();
                    y = victim.m_20186_();
                    z = victim.m_20189_();
                } else {
                    x = 0;
                    y = 0;
                    z = 0;
                }

                // Power is scaled ×100 and rounded, so an estimate of 4.0 is sent as 400.
                float power = estimateExplosionPower(source, directEntity, lastDamage);
                int powerScaled = Math.round(power * 100.0F);

                // Skipped when a recorded explosion already sits on the same frame within 6
                // blocks, so a recorded blast is not shown twice.
                if (!hasExplosionEvent(events, frameIndex, x, y, z)) {
                    events.add(new GhostSceneSpawnS2CPacket.SceneEvent(frameIndex, EVENT_TYPE_EXPLOSION, x, y, z, powerScaled));
                }
            }
        }

        return events.isEmpty() ? List.of() : List.copyOf(events);
    }

    /**
     * Tests for an explosion event on exactly this frame whose centre is within 6 blocks (36
     * squared) of the given point.
     */
    private static boolean hasExplosionEvent(List<GhostSceneSpawnS2CPacket.SceneEvent> events,
                                             int frameIndex,
                                             double x,
                                             double y,
                                             double z) {
        if (events == null || events.isEmpty()) {
            return false;
        }

        for (GhostSceneSpawnS2CPacket.SceneEvent event : events) {
            if (event == null || event.type() != EVENT_TYPE_EXPLOSION || event.frameIndex() != frameIndex) {
                continue;
            }
            double dx = event.x() - x;
            double dy = event.y() - y;
            double dz = event.z() - z;
            // Squared distance is compared, so no square root is needed.
            if ((dx * dx + dy * dy + dz * dz) <= 36.0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the point explosions are measured from: victim position, else direct entity position,
     * else lastDamage's source point, else null.
     */
    private static BlockPos resolveExplosionSceneFocusPos(ServerPlayer victim,
                                                          Entity directEntity,
                                                          RecentDamageTracker.DamageInfo lastDamage) {
        if (victim != null) {
            return victim.m_20183_();
        }
        if (directEntity != null) {
            return directEntity.m_20183_();
        }
        if (lastDamage != null) {
            return BlockPos.m_274561_(lastDamage.sourceX(), lastDamage.sourceY(), lastDamage.sourceZ());
        }
        return null;
    }

    /**
     * An explosion counts when its centre or any of its broken blocks lies within max(16, radius +
     * 8) blocks of the focus. A null focus accepts every explosion.
     */
    private static boolean isExplosionRelevantToScene(BlockActionRecorder.ExplosionRecord explosion, BlockPos focusPos) {
        if (explosion == null) {
            return false;
        }
        if (focusPos == null) {
            return true;
        }

        // With the default radius 48 the limit is 56 blocks, or 3136 squared; radius 4 still gives
        // 16 blocks.
        double maxDistanceSq = Math.pow(Math.max(16.0, localLoopRadiusBlocks + 8.0), 2.0);
        if (focusPos.m_203198_(explosion.x(), explosion.y(), explosion.z()) <= maxDistanceSq) {
            return true;
        }

        if (explosion.blocks() == null || explosion.blocks().isEmpty()) {
            return false;
        }

        // Block positions are compared against the centre of the focus block, catching large
        // blasts whose centre is far but whose damage reached the scene.
        for (BlockActionRecorder.ExplosionBlock block : explosion.blocks()) {
            if (block == null || block.pos() == null) {
                continue;
            }
            if (block.pos().m_203198_(focusPos.m_123341_() + 0.5, focusPos.m_123342_() + 0.5, focusPos.m_123343_() + 0.5) <= maxDistanceSq) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches when the message id contains "lightning" in any case, or when either recorded type
     * id is minecraft:lightning_bolt.
     */
    private static boolean isLightningDamage(RecentDamageTracker.DamageInfo info) {
        if (info == null) {
            return false;
        }

        String msgId = info.msgId();
        if (msgId != null && msgId.toLowerCase().contains("lightning")) {
            return true;
        }

        ResourceLocation lightningId = new ResourceLocation("minecraft", "lightning_bolt");
        return lightningId.equals(info.directTypeId()) || lightningId.equals(info.attackerTypeId());
    }

    /**
     * Decided by the message id whenever one exists. The warden attacker test runs only when msgId
     * is null, so a warden melee hit with an id is not a boom.
     */
    private static boolean isSonicBoomDamage(RecentDamageTracker.DamageInfo info) {
        if (info == null) {
            return false;
        }

        String msgId = info.msgId();
        // Matches "sonic_boom" or any id containing both "sonic" and "boom".
        if (msgId != null) {
            String lower = msgId.toLowerCase();
            return lower.contains("sonic_boom") || (lower.contains("sonic") && lower.contains("boom"));
        }

        ResourceLocation wardenId = new ResourceLocation("minecraft", "warden");
        return wardenId.equals(info.attackerTypeId());
    }

    /**
     * Matches explosion or bad-respawn-point message ids, or a direct entity whose type path
     * contains tnt, creeper, wither_skull, fireball or end_crystal.
     */
    private static boolean isExplosionDamage(RecentDamageTracker.DamageInfo info) {
        if (info == null) {
            return false;
        }

        String msgId = info.msgId();
        if (msgId != null) {
            String lower = msgId.toLowerCase();
            if (lower.contains("explosion") || lower.contains("badrespawnpoint") || lower.contains("bad_respawn_point")) {
                return true;
            }
        }

        ResourceLocation direct = info.directTypeId();
        if (direct != null) {
            String p = direct.m_135815_();
            // Substring matching, so paths such as tnt_minecart also count.
            if (p.contains("tnt") || p.contains("creeper") || p.contains("wither_skull") || p.contains("fireball") || p.contains("end_crystal")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks in order: lastDamage message id, lastDamage direct type, the current direct entity's
     * type, one source type, then the 4.0 default. The first match wins.
     */
    private static float estimateExplosionPower(DamageSource source, Entity directEntity, RecentDamageTracker.DamageInfo lastDamage) {
        if (lastDamage != null) {
            String msgId = lastDamage.msgId();
            if (msgId != null) {
                String lower = msgId.toLowerCase();
                if (lower.contains("badrespawnpoint") || lower.contains("bad_respawn_point")) {
                    // Vanilla bed/anchor explosions are ~5.0 power.
                    return 5.0F;
                }
            }
            ResourceLocation direct = lastDamage.directTypeId();
            if (direct != null) {
                String p = direct.m_135815_();
                if (p.contains("tnt")) {
                    return 4.0F;
                }
                if (p.contains("creeper")) {
                    return 3.0F;
                }
                if (p.contains("end_crystal")) {
                    return 6.0F;
                }
            }
        }

        // The current direct entity is consulted only when lastDamage gave no match or was absent.
        if (directEntity != null) {
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(directEntity.m_6095_());
            if (typeId != null) {
                String p = typeId.m_135815_();
                if (p.contains("tnt")) {
                    return 4.0F;
                }
                if (p.contains("creeper")) {
                    return 3.0F;
                }
                if (p.contains("end_crystal")) {
                    return 6.0F;
                }
            }
        }

        // This source type yields 5.0 only after the entity-based checks found nothing.
        if (source != null && source.m_276093_(DamageTypes.f_268448_)) {
            return 5.0F;
        }

        return 4.0F;
    }

    /**
     * Five damage types count as hazards; one of them is also one of the two types that enable the
     * larger crowd snapshot.
     */
    private static boolean isHazardDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268434_)
            || source.m_276093_(DamageTypes.f_268585_)
            || source.m_276093_(DamageTypes.f_268469_)
            || source.m_276093_(DamageTypes.f_268444_)
            || source.m_276093_(DamageTypes.f_268612_);
    }

    /**
     * Two damage types count as campfire damage and select the campfire block search.
     */
    private static boolean isCampfireDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268631_)
            || source.m_276093_(DamageTypes.f_268468_);
    }

    /**
     * Returns the first of ten positions holding either of the two tested block types, or null.
     */
    private static BlockPos resolveCampfireBlockPos(ServerLevel level, ServerPlayer victim) {
        if (level == null || victim == null) {
            return null;
        }

        BlockPos feet = victim.m_20183_();
        BlockPos below = feet.m_7495_();

        // Search order: feet, the block below, the four neighbours at feet height, then the four
        // neighbours below. The first match wins.
        BlockPos[] candidates = new BlockPos[] {
            feet,
            below,
            feet.m_122012_(),
            feet.m_122019_(),
            feet.m_122029_(),
            feet.m_122024_(),
            below.m_122012_(),
            below.m_122019_(),
            below.m_122029_(),
            below.m_122024_()
        };

        // Every candidate is read from the world at the moment of death.
        for (BlockPos pos : candidates) {
            if (pos == null) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state == null) {
                continue;
            }
            if (state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)) {
                return pos;
            }
        }

        return null;
    }

    /**
     * True when the death source's message id or lastDamage's contains "badrespawnpoint" or
     * "bad_respawn_point" in any case.
     */
    private static boolean isBadRespawnPointExplosion(DamageSource source, RecentDamageTracker.DamageInfo lastDamage) {
        String msgId = null;
        try {
            if (source != null) {
                msgId = source.m_19385_();
            }
        } catch (Throwable ignored) {
        }

        if (msgId != null) {
            String lower = msgId.toLowerCase();
            if (lower.contains("badrespawnpoint") || lower.contains("bad_respawn_point")) {
                return true;
            }
        }

        if (lastDamage != null && lastDamage.msgId() != null) {
            String lower = lastDamage.msgId().toLowerCase();
            return lower.contains("badrespawnpoint") || lower.contains("bad_respawn_point");
        }

        return false;
    }

    /**
     * For an EnderDragonPart, returns its f_31010_ field when that is non-null; any other entity,
     * null included, is returned unchanged.
     */
    private static Entity unwrapMultipartEntity(Entity entity) {
        if (!(entity instanceof EnderDragonPart dragonPart)) {
            return entity;
        }
        try {
            return dragonPart.f_31010_ == null ? entity : dragonPart.f_31010_;
        } catch (Throwable ignored) {
            return entity;
        }
    }

    /**
     * Same ten candidates as resolveCampfireBlockPos, returning the first whose state has m_60795_
     * false.
     */
    private static BlockPos resolveHazardBlockPos(ServerLevel level, ServerPlayer victim) {
        if (level == null || victim == null) {
            return null;
        }

        BlockPos feet = victim.m_20183_();
        BlockPos below = feet.m_7495_();

        BlockPos[] candidates = new BlockPos[] {
            feet,
            below,
            feet.m_122012_(),
            feet.m_122019_(),
            feet.m_122029_(),
            feet.m_122024_(),
            below.m_122012_(),
            below.m_122019_(),
            below.m_122029_(),
            below.m_122024_()
        };

        for (BlockPos pos : candidates) {
            if (pos == null) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state == null) {
                continue;
            }
            if (!state.m_60795_()) {
                return pos;
            }
        }

        // If no candidate qualifies, the feet position is returned, so the result is null only for
        // null inputs.
        return feet;
    }

    /**
     * Delegates with the fixed 400-frame loop length; callers treat negative results as outside
     * the kept window.
     */
    private static int mapTickToReplayFrameIndex(int tick, int deathTick, int localWindowFrames) {
        return ReplayMath.mapTickToReplayFrameIndex(tick, deathTick, localWindowFrames, SCENE_FRAMES);
    }

    /**
     * Narrows a mob actor's lastPresentFrameIndex to the last tick the recorder saw the entity,
     * mapped into the window; player actors and null entities are returned as they are.
     */
    private static GhostSceneSpawnS2CPacket.GhostActorData applyMobPresenceWindow(GhostSceneSpawnS2CPacket.GhostActorData actor, LivingEntity entity, int deathTick, int localWindowFrames) {
        if (!(actor instanceof GhostSceneSpawnS2CPacket.MobActorData mobActor)) {
            return actor;
        }
        if (entity == null) {
            return actor;
        }

        // -1 means no recording, and the entity is then treated as present until death.
        int lastTick = MobEchoRecorder.getLastRecordedFrameTick(entity);
        if (lastTick == -1) {
            lastTick = deathTick;
        }
        // A mob recorded within the last 2 ticks before death is treated as still present.
        if ((deathTick - lastTick) <= 2) {
            // A mob recorded within 2 ticks of the death counts as present at death, so small
            // recording gaps do not make it vanish early. Example: last tick 998 with death 1000
            // becomes 1000.
            lastTick = deathTick;
        }

        // A last tick before the window maps negative, which is stored as -1.
        int mappedLast = mapTickToReplayFrameIndex(lastTick, deathTick, localWindowFrames);
        int lastPresentFrameIndex = mappedLast < 0 ? -1 : mappedLast;

        int maxFrame = (mobActor.frames() == null || mobActor.frames().isEmpty()) ? -1 : (mobActor.frames().size() - 1);
        // Clamped to the final frame, so the index cannot point past the frame list.
        if (maxFrame >= 0 && lastPresentFrameIndex > maxFrame) {
            lastPresentFrameIndex = maxFrame;
        }

        int firstPresentFrameIndex = mobActor.firstPresentFrameIndex();
        // A last frame before the first frame means no presence in the window, marked with -1.
        if (lastPresentFrameIndex >= 0 && lastPresentFrameIndex < firstPresentFrameIndex) {
            // Entity was no longer present in the victim's recent window.
            lastPresentFrameIndex = -1;
        }

        // When the index is unchanged, the same instance is returned and no new record is made.
        if (lastPresentFrameIndex == mobActor.lastPresentFrameIndex()) {
            return actor;
        }

        return new GhostSceneSpawnS2CPacket.MobActorData(
            mobActor.name(),
            mobActor.entityTypeId(),
            firstPresentFrameIndex,
            lastPresentFrameIndex,
            mobActor.mainHand(),
            mobActor.offHand(),
            mobActor.head(),
            mobActor.chest(),
            mobActor.legs(),
            mobActor.feet(),
            mobActor.baseEntityData() == null ? List.of() : mobActor.baseEntityData(),
            mobActor.entityDataKeyframes() == null ? List.of() : mobActor.entityDataKeyframes(),
            mobActor.frames() == null ? List.of() : mobActor.frames()
        );
    }

    /**
     * Keeps the last windowFrames frames. Keyframes at or before the cut are folded into the base
     * state, and later keyframes are shifted down by fromIndex.
     */
    private static GhostSceneSpawnS2CPacket.GhostActorData trimActorToLastFrames(GhostSceneSpawnS2CPacket.GhostActorData actor, int windowFrames) {
        if (actor == null) {
            return null;
        }

        List<EchoTracker.PlayerEcho> frames = actor.frames();
        if (frames == null || frames.isEmpty()) {
            return actor;
        }

        int safeWindowFrames = Math.max(1, windowFrames);
        // Example: 400 frames and a window of 100 give fromIndex 300, so frames 300..399 are kept.
        int fromIndex = Math.max(0, frames.size() - safeWindowFrames);
        List<EchoTracker.PlayerEcho> trimmedFrames = List.copyOf(frames.subList(fromIndex, frames.size()));

        // For players, base equipment and effects become the state in force at the cut point.
        if (actor instanceof GhostSceneSpawnS2CPacket.PlayerActorData playerActor) {
            ItemStack baseMainHand = playerActor.mainHand();
            ItemStack baseOffHand = playerActor.offHand();
            ItemStack baseHead = playerActor.head();
            ItemStack baseChest = playerActor.chest();
            ItemStack baseLegs = playerActor.legs();
            ItemStack baseFeet = playerActor.feet();

            List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> keyframes = playerActor.equipmentKeyframes() == null
                    ? List.of()
                    : playerActor.equipmentKeyframes();

            // Keyframes with frameIndex ≤ fromIndex are applied in order to the base. With
            // fromIndex 300, a keyframe at 250 is folded and one at 300 is folded too, because its
            // frame is the new frame 0.
            int cursor = 0;
            while (cursor < keyframes.size()) {
                GhostSceneSpawnS2CPacket.EquipmentKeyframe kf = keyframes.get(cursor);
                if (kf.frameIndex() > fromIndex) {
                    break;
                }
                baseMainHand = kf.mainHand();
                baseOffHand = kf.offHand();
                baseHead = kf.head();
                baseChest = kf.chest();
                baseLegs = kf.legs();
                baseFeet = kf.feet();
                cursor++;
            }

            List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> trimmedKeyframes = new ArrayList<>();
            // Remaining keyframes move down by fromIndex: 320 becomes 20.
            for (int i = cursor; i < keyframes.size(); i++) {
                GhostSceneSpawnS2CPacket.EquipmentKeyframe kf = keyframes.get(i);
                int newIndex = kf.frameIndex() - fromIndex;
                if (newIndex <= 0) {
                    continue;
                }
                trimmedKeyframes.add(new GhostSceneSpawnS2CPacket.EquipmentKeyframe(
                    newIndex,
                    kf.mainHand(),
                    kf.offHand(),
                    kf.head(),
                    kf.chest(),
                    kf.legs(),
                    kf.feet()
                ));
            }

            // Effects use the same fold-then-shift rule as equipment.
            List<GhostSceneSpawnS2CPacket.EffectEntry> baseEffects = playerActor.baseEffects() == null ? List.of() : playerActor.baseEffects();
            List<GhostSceneSpawnS2CPacket.EffectsKeyframe> effectKeyframes = playerActor.effectKeyframes() == null
                    ? List.of()
                    : playerActor.effectKeyframes();

            int effCursor = 0;
            while (effCursor < effectKeyframes.size()) {
                GhostSceneSpawnS2CPacket.EffectsKeyframe kf = effectKeyframes.get(effCursor);
                if (kf.frameIndex() > fromIndex) {
                    break;
                }
                baseEffects = kf.effects() == null ? List.of() : kf.effects();
                effCursor++;
            }

            List<GhostSceneSpawnS2CPacket.EffectsKeyframe> trimmedEffectKeyframes = new ArrayList<>();
            for (int i = effCursor; i < effectKeyframes.size(); i++) {
                GhostSceneSpawnS2CPacket.EffectsKeyframe kf = effectKeyframes.get(i);
                int newIndex = kf.frameIndex() - fromIndex;
                if (newIndex <= 0) {
                    continue;
                }
                trimmedEffectKeyframes.add(new GhostSceneSpawnS2CPacket.EffectsKeyframe(
                        newIndex,
                        kf.effects() == null ? List.of() : kf.effects()
                ));
            }

            return new GhostSceneSpawnS2CPacket.PlayerActorData(
                    playerActor.name(),
                    playerActor.profileId(),
                    playerActor.texturesValue(),
                    playerActor.texturesSignature(),
                    playerActor.leftHanded(),
                    baseMainHand,
                    baseOffHand,
                    baseHead,
                    baseChest,
                    baseLegs,
                    baseFeet,
                    List.copyOf(trimmedKeyframes),
                    List.copyOf(baseEffects),
                    List.copyOf(trimmedEffectKeyframes),
                    trimmedFrames
            );
        } else if (actor instanceof GhostSceneSpawnS2CPacket.MobActorData mobActor) {
            // Presence indexes shift down by fromIndex. The first is clamped at 0; the last
            // becomes -1 if it falls before the cut and is capped at the new final frame.
            int firstPresentFrameIndex = Math.max(0, mobActor.firstPresentFrameIndex() - fromIndex);
            int lastPresentFrameIndex = mobActor.lastPresentFrameIndex();
            // A lastPresentFrameIndex of -1 stays -1 (never present).
            if (lastPresentFrameIndex >= 0) {
                lastPresentFrameIndex = lastPresentFrameIndex - fromIndex;
                if (lastPresentFrameIndex < 0) {
                    lastPresentFrameIndex = -1;
                }
                if (lastPresentFrameIndex >= trimmedFrames.size()) {
                    lastPresentFrameIndex = trimmedFrames.size() - 1;
                }
            }

            List<SynchedEntityData.DataValue<?>> baseEntityData = mobActor.baseEntityData() == null ? List.of() : mobActor.baseEntityData();
            List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes = mobActor.entityDataKeyframes() == null
                    ? List.of()
                    : mobActor.entityDataKeyframes();

            // Base entity data and folded keyframes are merged by id, so each id keeps its latest
            // value at the cut point.
            Map<Integer, SynchedEntityData.DataValue<?>> baseMap = new HashMap<>();
            for (SynchedEntityData.DataValue<?> value : baseEntityData) {
                baseMap.put(value.f_252469_(), value);
            }

            // Keyframes up to fromIndex only update baseMap; later ones are shifted like equipment
            // keyframes.
            int cursor = 0;
            while (cursor < entityDataKeyframes.size()) {
                GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(cursor);
                if (kf.frameIndex() > fromIndex) {
                    break;
                }
                if (kf.values() != null) {
                    for (SynchedEntityData.DataValue<?> value : kf.values()) {
                        baseMap.put(value.f_252469_(), value);
                    }
                }
                cursor++;
            }

            // The new base list is sorted by id so the result does not depend on HashMap iteration
            // order.
            List<SynchedEntityData.DataValue<?>> trimmedBase = new ArrayList<>(baseMap.values());
            trimmedBase.sort((a, b) -> Integer.compare(a.f_252469_(), b.f_252469_()));

            List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> trimmedKeyframes = new ArrayList<>();
            for (int i = cursor; i < entityDataKeyframes.size(); i++) {
                GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(i);
                int newIndex = kf.frameIndex() - fromIndex;
                if (newIndex <= 0) {
                    continue;
                }
                trimmedKeyframes.add(new GhostSceneSpawnS2CPacket.EntityDataKeyframe(
                    newIndex,
                    kf.values() == null ? List.of() : kf.values()
                ));
            }

            return new GhostSceneSpawnS2CPacket.MobActorData(
                mobActor.name(),
                mobActor.entityTypeId(),
                firstPresentFrameIndex,
                lastPresentFrameIndex,
                mobActor.mainHand(),
                mobActor.offHand(),
                mobActor.head(),
                mobActor.chest(),
                mobActor.legs(),
                mobActor.feet(),
                List.copyOf(trimmedBase),
                List.copyOf(trimmedKeyframes),
                trimmedFrames
            );
        }

        return actor;
    }

    /**
     * Extends an actor to at least minFrames using ReplayMath.padFramesLooping. Actors with no
     * frames, or already long enough, are returned unchanged.
     */
    private static GhostSceneSpawnS2CPacket.GhostActorData padActorToAtLeastFrames(GhostSceneSpawnS2CPacket.GhostActorData actor, int minFrames) {
        if (actor == null) {
            return null;
        }
        List<EchoTracker.PlayerEcho> frames = actor.frames();
        if (frames == null || frames.isEmpty()) {
            return actor;
        }
        // The target is at least 1, and padding is added only when the actor is shorter than that.
        int target = Math.max(1, minFrames);
        if (frames.size() >= target) {
            return actor;
        }

        int pad = target - frames.size();
        // pad frames are added; the keyframe and presence shifts below assume the original frames
        // sit after the padding.
        List<EchoTracker.PlayerEcho> padded = ReplayMath.padFramesLooping(frames, target);

        // loopSource and loopLen feed only the verbose log line.
        List<EchoTracker.PlayerEcho> loopSource = frames.size() > 1 ? frames.subList(0, frames.size() - 1) : frames;
        int loopLen = Math.max(1, loopSource.size());
        if (PastEchoesDebug.onVerbose()) {
            PastEchoesDebug.dbgLog(LOGGER, "padActor actor={} had {} frames, padded +{} to {} (loopLen={})",
                actor.name(), frames.size(), pad, target, loopLen);
        }

        // Example: 100 frames padded to 400 adds 300, so an equipment keyframe at 10 moves to 310.
        // The player's base equipment and effects are not changed.
        if (actor instanceof GhostSceneSpawnS2CPacket.PlayerActorData playerActor) {
            List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> keyframes = playerActor.equipmentKeyframes() == null ? List.of() : playerActor.equipmentKeyframes();
            List<GhostSceneSpawnS2CPacket.EquipmentKeyframe> shiftedKeyframes = new ArrayList<>(keyframes.size());
            for (GhostSceneSpawnS2CPacket.EquipmentKeyframe kf : keyframes) {
                shiftedKeyframes.add(new GhostSceneSpawnS2CPacket.EquipmentKeyframe(
                    kf.frameIndex() + pad,
                    kf.mainHand(),
                    kf.offHand(),
                    kf.head(),
                    kf.chest(),
                    kf.legs(),
                    kf.feet()
                ));
            }

            List<GhostSceneSpawnS2CPacket.EffectEntry> baseEffects = playerActor.baseEffects() == null ? List.of() : playerActor.baseEffects();
            List<GhostSceneSpawnS2CPacket.EffectsKeyframe> effectKeyframes = playerActor.effectKeyframes() == null ? List.of() : playerActor.effectKeyframes();
            List<GhostSceneSpawnS2CPacket.EffectsKeyframe> shiftedEffectKeyframes = new ArrayList<>(effectKeyframes.size());
            for (GhostSceneSpawnS2CPacket.EffectsKeyframe kf : effectKeyframes) {
                shiftedEffectKeyframes.add(new GhostSceneSpawnS2CPacket.EffectsKeyframe(
                    kf.frameIndex() + pad,
                    kf.effects() == null ? List.of() : kf.effects()
                ));
            }

            return new GhostSceneSpawnS2CPacket.PlayerActorData(
                    playerActor.name(),
                    playerActor.profileId(),
                    playerActor.texturesValue(),
                    playerActor.texturesSignature(),
                    playerActor.leftHanded(),
                    playerActor.mainHand(),
                    playerActor.offHand(),
                    playerActor.head(),
                    playerActor.chest(),
                    playerActor.legs(),
                    playerActor.feet(),
                    List.copyOf(shiftedKeyframes),
                    List.copyOf(baseEffects),
                    List.copyOf(shiftedEffectKeyframes),
                    padded
            );
        }

        // Presence indexes shift by pad and are capped at the last frame; -1 stays -1.
        if (actor instanceof GhostSceneSpawnS2CPacket.MobActorData mobActor) {
            int firstPresentFrameIndex = mobActor.firstPresentFrameIndex();
            if (firstPresentFrameIndex >= 0) {
                firstPresentFrameIndex = Math.min(padded.size() - 1, firstPresentFrameIndex + pad);
            }
            int lastPresentFrameIndex = mobActor.lastPresentFrameIndex();
            if (lastPresentFrameIndex >= 0) {
                lastPresentFrameIndex = Math.min(padded.size() - 1, lastPresentFrameIndex + pad);
            }

            List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> keyframes = mobActor.entityDataKeyframes() == null ? List.of() : mobActor.entityDataKeyframes();
            List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> shiftedKeyframes = new ArrayList<>(keyframes.size());
            for (GhostSceneSpawnS2CPacket.EntityDataKeyframe kf : keyframes) {
                shiftedKeyframes.add(new GhostSceneSpawnS2CPacket.EntityDataKeyframe(
                    kf.frameIndex() + pad,
                    kf.values() == null ? List.of() : kf.values()
                ));
            }

            return new GhostSceneSpawnS2CPacket.MobActorData(
                    mobActor.name(),
                    mobActor.entityTypeId(),
                firstPresentFrameIndex,
                lastPresentFrameIndex,
                    mobActor.mainHand(),
                    mobActor.offHand(),
                    mobActor.head(),
                    mobActor.chest(),
                    mobActor.legs(),
                    mobActor.feet(),
                    mobActor.baseEntityData() == null ? List.of() : mobActor.baseEntityData(),
                    List.copyOf(shiftedKeyframes),
                    padded
            );
        }

        return actor;
    }

    /**
     * Finds whoever controls the killer: first the owner as a TraceableEntity, then the owner as
     * an OwnableEntity. The victim is never chosen, and null means no owner.
     */
    private static LivingEntity resolveKillerParent(ServerLevel level, ServerPlayer victim, LivingEntity killer) {
        if (killer == null) {
            return null;
        }

        LivingEntity parent = null;
        // A traceable owner must be living and not the victim.
        if (killer instanceof TraceableEntity traceable) {
            Entity owner = traceable.m_19749_();
            if (owner instanceof LivingEntity livingOwner && livingOwner != victim) {
                parent = livingOwner;
            }
        }

        // The OwnableEntity owner is tried only when the TraceableEntity check found none.
        if (parent == null && killer instanceof OwnableEntity ownable) {
            LivingEntity owner = ownable.m_269323_();
            if (owner != null && owner != victim) {
                parent = owner;
            }
        }

        if (parent != null) {
            PastEchoesDebug.dbgLog(LOGGER, "death#{} killerParent resolved {} -> {}", deathSeq, killer.m_6095_().m_147048_(), parent.m_6095_().m_147048_());
            PastEchoesDebug.dbgChatOps(level, Component.m_237113_("death#" + deathSeq + " killerParent " + killer.m_6095_().m_147048_() + " -> " + parent.m_6095_().m_147048_()));
            return parent;
        }

        return null;
    }

    private static void updateViewers(MinecraftServer server, GhostScene scene) {
        // No-op; viewers are tracked per zone in refreshZoneViewers.
    }

    /**
     * Evicts the oldest scene overall, judged by the head of each zone queue, until no more than
     * 256 remain, fixing each affected zone as it goes.
     */
    private static void trimZones(MinecraftServer server) {
        if (server == null) {
            return;
        }

        int totalScenes = countTotalScenes();
        // Each pass removes one scene, so one death over the cap normally costs one pass.
        while (totalScenes > MAX_SCENES) {
            ZoneController oldestZone = null;
            GhostScene oldestScene = null;
            for (ZoneController zone : ZONES.values()) {
                if (zone == null || zone.queue.isEmpty()) {
                    continue;
                }
                GhostScene candidate = zone.queue.peekFirst();
                if (candidate == null) {
                    continue;
                }
                // Compares only queue heads, since each queue holds its oldest scene first. Equal
                // times keep the earlier zone in map order.
                if (oldestScene == null || candidate.createdGameTime < oldestScene.createdGameTime) {
                    oldestScene = candidate;
                    oldestZone = zone;
                }
            }

            if (oldestZone == null || oldestScene == null) {
                break;
            }

            // The head is removed, not the candidate looked up by identity; both are the same
            // element.
            GhostScene removed = oldestZone.queue.pollFirst();
            if (removed == null) {
                break;
            }

            totalScenes--;

            // If the evicted scene was active, the newest remaining one takes over and viewers are
            // switched at once. An emptied queue leaves active null, and the refresh then despawns
            // everything.
            if (oldestZone.active != null && oldestZone.active.sceneId.equals(removed.sceneId)) {
                oldestZone.active = oldestZone.queue.peekLast();
                oldestZone.activeIndex = Math.max(0, oldestZone.queue.size() - 1);
                refreshZoneViewers(server, oldestZone);
            }

            // An empty zone is despawned, removed from ZONES and announced as removed to tracking
            // players.
            if (oldestZone.queue.isEmpty()) {
                despawnZoneFromAllViewers(server, oldestZone);
                ZONES.remove(oldestZone.key);
                broadcastZoneSummaryRemoved(server, oldestZone.key);
            }
        }
    }

    /**
     * Sends a despawn to every online viewer holding a scene id, then clears the whole map,
     * offline entries included.
     */
    private static void despawnZoneFromAllViewers(MinecraftServer server, ZoneController zone) {
        if (server == null || zone == null) {
            return;
        }

        for (Map.Entry<UUID, ViewerState> entry : new ArrayList<>(zone.viewers.entrySet())) {
            UUID viewerId = entry.getKey();
            ViewerState state = entry.getValue();
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
            if (viewer == null) {
                continue;
            }
            if (state != null && state.sceneId() != null) {
                PastEchoesNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new GhostSceneDespawnS2CPacket(state.sceneId()));
            }
        }

        // Cleared even for viewers that got no packet, so the zone holds no stale entries.
        zone.viewers.clear();
    }

    /**
     * Removes every zone after despawning scenes on viewers' clients, then stores the now empty
     * set. No removal summaries are broadcast.
     */
    public static void clearAllScenes(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ZoneController zone : new ArrayList<>(ZONES.values())) {
            despawnZoneFromAllViewers(server, zone);
        }

        // ZONES is emptied before persistZones runs, so the stored set becomes empty.
        ZONES.clear();
        persistZones(server);
    }

    /**
     * The count is taken before clearing, since clearAllScenes empties the zones it counts.
     */
    public static int clearPersistedScenes(MinecraftServer server) {
        if (server == null) {
            return 0;
        }

        int removed = countTotalScenes();
        clearAllScenes(server);
        GhostScenePersistence.clear(server);
        return removed;
    }

    /**
     * Flattens all zone queues into one list ordered by creation time, oldest first, and stores it
     * as a whole.
     */
    private static void persistZones(MinecraftServer server) {
        if (server == null) {
            return;
        }

        List<GhostScene> allScenes = new ArrayList<>(countTotalScenes());
        for (ZoneController zone : ZONES.values()) {
            if (zone == null || zone.queue.isEmpty()) {
                continue;
            }
            allScenes.addAll(zone.queue);
        }

        // Ascending order matters on load: the last 256 entries are kept, and addLast rebuilds
        // each zone with its newest scene last and active.
        allScenes.sort(Comparator.comparingLong(scene -> scene == null ? 0L : scene.createdGameTime));

        List<GhostScenePersistence.PersistedScene> persisted = new ArrayList<>(allScenes.size());
        for (GhostScene scene : allScenes) {
            if (scene == null) {
                continue;
            }
            persisted.add(new GhostScenePersistence.PersistedScene(
                    scene.sceneId,
                    scene.dimension.m_135782_(),
                    scene.anchorPos,
                    scene.anchorChunk,
                    scene.createdGameTime,
                    scene.localWindowFrames,
                    scene.victim,
                    scene.killer,
                    scene.killerOwner,
                    scene.crowd,
                    scene.extras,
                    scene.events
            ));
        }

        // The whole list replaces the stored data, so removals are stored as well.
        GhostScenePersistence.store(server, persisted);
    }

    /**
     * Rebuilds ZONES from stored scenes, keeping at most the newest 256 and making each zone's
     * last scene active.
     */
    private static void loadPersistedScenes(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Scenes of a world opened earlier in this process are dropped even when this one has none.
        ZONES.clear();
        List<GhostScenePersistence.PersistedScene> persisted = GhostScenePersistence.load(server);
        if (persisted.isEmpty()) {
            return;
        }

        // Example: 300 stored scenes give startIndex 44, so indexes 44..299 are kept.
        int startIndex = Math.max(0, persisted.size() - MAX_SCENES);
        int loaded = 0;
        for (int i = startIndex; i < persisted.size(); i++) {
            GhostScenePersistence.PersistedScene p = persisted.get(i);
            GhostScene scene = sceneFromPersisted(p);
            if (scene == null) {
                continue;
            }

            ZoneKey key = new ZoneKey(scene.dimension, scene.anchorChunk.f_45578_, scene.anchorChunk.f_45579_);
            ZoneController zone = ZONES.computeIfAbsent(key, ZoneController::new);
            zone.queue.addLast(scene);
            // deathCount restarts at the number of loaded scenes; earlier deaths already dropped
            // from the queue are not counted.
            zone.deathCount = zone.queue.size();
            zone.activeIndex = Math.max(0, zone.queue.size() - 1);
            zone.active = zone.queue.peekLast();
            loaded++;
        }

        if (loaded > 0) {
            LOGGER.info("Loaded {} persisted ghost scene(s).", loaded);
        }
    }

    /**
     * Returns null for entries missing an id, dimension, anchor or victim; the loader skips them.
     */
    private static GhostScene sceneFromPersisted(GhostScenePersistence.PersistedScene scene) {
        if (scene == null
                || scene.sceneId() == null
                || scene.dimensionId() == null
                || scene.anchorPos() == null
                || scene.anchorChunk() == null
                || scene.victim() == null) {
            return null;
        }

        // The dimension key is rebuilt from the stored id. Scenes whose level is not loaded stay
        // queued but are never sent.
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, scene.dimensionId());
        int localWindowFrames = scene.localWindowFrames();
        localWindowFrames = Mth.m_14045_(localWindowFrames, 1, SCENE_FRAMES);

        return new GhostScene(
                scene.sceneId(),
                dimension,
                scene.anchorPos(),
                scene.anchorChunk(),
                scene.createdGameTime(),
                localWindowFrames,
                scene.victim(),
                scene.killer(),
                scene.killerOwner(),
                scene.crowd(),
                scene.extras(),
                scene.events()
        );
    }

    public static int getLocalLoopRadiusBlocks() {
        return localLoopRadiusBlocks;
    }

    /**
     * Only deaths after a change use the new radius. It also affects the explosion relevance and
     * extra-entity distance limits of those deaths.
     */
    public static void setLocalLoopRadiusBlocks(int blocks) {
        // Clamp to 4..256 blocks.
        localLoopRadiusBlocks = Mth.m_14045_(blocks, 4, 256);
    }

    /**
     * One line per zone describing only its active scene, not the rest of its queue. Zones with no
     * active scene are left out.
     */
    public static List<String> debugListScenes() {
        List<String> lines = new ArrayList<>(countTotalScenes());
        for (Map.Entry<ZoneKey, ZoneController> entry : ZONES.entrySet()) {
            ZoneKey key = entry.getKey();
            ZoneController zone = entry.getValue();
            GhostScene scene = zone == null ? null : zone.active;
            if (scene == null) {
                continue;
            }

            String killerSummary = "none";
            if (scene.killer instanceof GhostSceneSpawnS2CPacket.PlayerActorData playerActor) {
                killerSummary = "player:" + playerActor.name();
            } else if (scene.killer instanceof GhostSceneSpawnS2CPacket.MobActorData mobActor) {
                killerSummary = "mob:" + mobActor.entityTypeId() + " (" + mobActor.name() + ")";
            }

            String ownerSummary = "none";
            if (scene.killerOwner instanceof GhostSceneSpawnS2CPacket.PlayerActorData playerActor) {
                ownerSummary = "player:" + playerActor.name();
            } else if (scene.killerOwner instanceof GhostSceneSpawnS2CPacket.MobActorData mobActor) {
                ownerSummary = "mob:" + mobActor.entityTypeId() + " (" + mobActor.name() + ")";
            }

            // Each line holds the first 8 characters of the scene id plus anchor, zone, actors,
            // viewer count, window and list sizes.
            lines.add(scene.sceneId.toString().substring(0, 8)
                    + " dim=" + scene.dimension.m_135782_()
                    + " pos=" + scene.anchorPos.m_123341_() + " " + scene.anchorPos.m_123342_() + " " + scene.anchorPos.m_123343_()
                    + " zone=(" + key.chunkX() + "," + key.chunkZ() + ")"
                    + " victim=" + scene.victim.name()
                    + " killer=" + killerSummary
                    + " owner=" + ownerSummary
                    + " viewers=" + (zone == null ? 0 : zone.viewers.size())
                    + " window=" + scene.localWindowFrames + "/" + SCENE_FRAMES
                    + " extras=" + (scene.extras == null ? 0 : scene.extras.size())
                    + " events=" + (scene.events == null ? 0 : scene.events.size()));
        }
        return lines;
    }

    /**
     * Per-chunk state: the scene queue, the active scene and the viewers of that zone.
     */
    private static final class ZoneController {
        private final ZoneKey key;
        /**
         * Oldest scene first, newest last. trimZones reads the head, and active points at the
         * newest after enqueue.
         */
        private final Deque<GhostScene> queue = new ArrayDeque<>();
        /**
         * Counts every scene enqueued in this zone, including those later dropped; summaries send
         * it alongside the queue size.
         */
        private int deathCount;
        private int activeIndex;
        private GhostScene active;
        /**
         * Player UUID to the lod and scene id last sent. Entries are added only with lod below 2.
         */
        private final Map<UUID, ViewerState> viewers = new HashMap<>();

        private ZoneController(ZoneKey key) {
            this.key = key;
        }

        private int queueSize() {
            return queue.size();
        }

        /**
         * A new scene always becomes active, even if the cap then drops older ones.
         */
        private void enqueue(GhostScene scene) {
            queue.addLast(scene);
            deathCount++;
            activeIndex = Math.max(0, queue.size() - 1);
            active = scene;
            // Example: with 16 queued, the 17th add drops the oldest, leaving 16 with the new
            // scene last and active.
            while (queue.size() > MAX_QUEUE_PER_ZONE) {
                queue.removeFirst();
                activeIndex = Math.max(0, queue.size() - 1);
            }
        }
    }

    /**
     * Identifies a zone by dimension and chunk coordinates. Record equality lets it work as a map
     * key.
     */
    private record ZoneKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ChunkPos chunkPos() {
            return new ChunkPos(chunkX, chunkZ);
        }
    }

    /**
     * What a viewer currently holds: its detail level and the scene id last sent.
     */
    private record ViewerState(byte lod, UUID sceneId) {
    }

    /**
     * Tracks one block's break frames across all relevant explosions of a scene.
     */
    private static final class ExplosionBlockTimeline {
        private final BlockPos pos;
        private final int blockStateId;
        /**
         * The sentinels mean no break recorded yet. A first break frame still at MAX_VALUE makes
         * the timeline skipped.
         */
        private int firstBreakFrame = Integer.MAX_VALUE;
        private int lastBreakFrame = Integer.MIN_VALUE;

        private ExplosionBlockTimeline(BlockPos pos, int blockStateId) {
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.blockStateId = blockStateId;
        }

        /**
         * Widens the span to include frameIndex; order of calls does not matter.
         */
        private void includeBreakFrame(int frameIndex) {
            this.firstBreakFrame = Math.min(this.firstBreakFrame, frameIndex);
            this.lastBreakFrame = Math.max(this.lastBreakFrame, frameIndex);
        }
    }

    /**
     * One stored death replay. crowd, extras and events are copied on construction, and actor data
     * is kept as passed in.
     */
    private static final class GhostScene {
        private final UUID sceneId;
        private final ResourceKey<Level> dimension;
        private final BlockPos anchorPos;
        private final ChunkPos anchorChunk;
        private final long createdGameTime;
        private final int localWindowFrames;
        private final GhostSceneSpawnS2CPacket.GhostActorData victim;
        private final GhostSceneSpawnS2CPacket.GhostActorData killer;
        private final GhostSceneSpawnS2CPacket.GhostActorData killerOwner;
        private final List<GhostSceneSpawnS2CPacket.GhostActorData> crowd;
        private final List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras;
        private final List<GhostSceneSpawnS2CPacket.SceneEvent> events;

        private GhostScene(UUID sceneId,
               ResourceKey<Level> dimension,
               BlockPos anchorPos,
               ChunkPos anchorChunk,
               long createdGameTime,
               int localWindowFrames,
               GhostSceneSpawnS2CPacket.GhostActorData victim,
               GhostSceneSpawnS2CPacket.GhostActorData killer,
               GhostSceneSpawnS2CPacket.GhostActorData killerOwner,
               List<GhostSceneSpawnS2CPacket.GhostActorData> crowd,
               List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras,
               List<GhostSceneSpawnS2CPacket.SceneEvent> events) {
            this.sceneId = sceneId;
            this.dimension = dimension;
            this.anchorPos = anchorPos;
            this.anchorChunk = anchorChunk;
            this.createdGameTime = createdGameTime;
            this.localWindowFrames = localWindowFrames;
            this.victim = victim;
            this.killer = killer;
            this.killerOwner = killerOwner;
            // Null lists become List.of(), so readers never see null here.
            this.crowd = crowd == null ? List.of() : List.copyOf(crowd);
            this.extras = extras == null ? List.of() : List.copyOf(extras);
            this.events = events == null ? List.of() : List.copyOf(events);
        }
    }

    /**
     * Sort key holder for history crowd candidates: closest approach first, then most recent
     * lastTick.
     */
    private static final class MobHistoryCandidate {
        private final UUID entityId;
        private final MobEchoRecorder.BufferHistory history;
        private final int lastTick;
        private final double minDistSq;

        private MobHistoryCandidate(UUID entityId, MobEchoRecorder.BufferHistory history, int lastTick, double minDistSq) {
            this.entityId = entityId;
            this.history = history;
            this.lastTick = lastTick;
            this.minDistSq = minDistSq;
        }

        private UUID entityId() {
            return entityId;
        }

        private MobEchoRecorder.BufferHistory history() {
            return history;
        }

        private int lastTick() {
            return lastTick;
        }

        private double minDistSq() {
            return minDistSq;
        }
    }

    /**
     * Sort key holder for extra candidates, ordered by type rank, closest approach, then recency.
     */
    private static final class ExtraCandidate {
        private final UUID entityId;
        private final ExtraEntityRecorder.BufferHistory history;
        private final int lastTick;
        private final double minDistSq;

        private ExtraCandidate(UUID entityId, ExtraEntityRecorder.BufferHistory history, int lastTick, double minDistSq) {
            this.entityId = entityId;
            this.history = history;
            this.lastTick = lastTick;
            this.minDistSq = minDistSq;
        }

        private UUID entityId() {
            return entityId;
        }

        private ExtraEntityRecorder.BufferHistory history() {
            return history;
        }

        private int lastTick() {
            return lastTick;
        }

        private double minDistSq() {
            return minDistSq;
        }
    }
}
