package com.example.pastechoes.ghost.client;

import com.example.pastechoes.network.PastEchoesNetwork;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;
import com.example.pastechoes.network.ZoneSummaryS2CPacket;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Client-only zone state cache + LOD policy.
 * <p>
 * Zones are chunk=area. The server keeps authoritative zone state and streams a summary to clients.
 * The client uses that summary to:
 * <ul>
 *   <li>render lightweight markers for distant zones</li>
 *   <li>push intent to server via {@link ZoneSetActiveC2SPacket} (requests/releases detailed)</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class ClientZoneManager
{
    private ClientZoneManager() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    // LOD distances (squared) in blocks.
    private static final int LOD0_DISTANCE_BLOCKS = 32;
    private static final int LOD1_DISTANCE_BLOCKS = 64;
    private static final int LOD0_DISTANCE_SQ = LOD0_DISTANCE_BLOCKS * LOD0_DISTANCE_BLOCKS;
    private static final int LOD1_DISTANCE_SQ = LOD1_DISTANCE_BLOCKS * LOD1_DISTANCE_BLOCKS;

    /**
     * At most 8 zones at LOD0, and at most 16 at LOD0 and LOD1 together. Locked zones count toward
     * both limits but may push the totals past them.
     */
    private static final int MAX_LOD0_ZONES = 8;
    private static final int MAX_ACTIVE_ZONES = 16;

    /**
     * Minimum number of ticks between LOD requests for one zone, so a camera moving back and forth
     * over a distance threshold does not flood the server.
     */
    private static final int SEND_COOLDOWN_TICKS = 10;

    private static final int STALE_FORGET_TICKS = 20 * 15; // 15s
    private static final int LOD0_LOCK_TICKS = 20 * 20;    // 20s

    /**
     * The dimension is reduced to a name-based UUID of its id, so the same dimension always yields
     * the same key.
     */
    private record ZoneKey(UUID dimensionKey, int chunkX, int chunkZ)
    {
    }

    private static final class ClientZoneState
    {
        private int deathCount;
        private int queueSize;
        private UUID activeSceneId;

        // Client-only marker entity (TextDisplay) used for Zone LOD2 markers. Not replicated to the server.
        private int markerEntityId = -1;

        // LOD desired by client and last sent to server.
        private byte desiredLod = 2;
        /**
         * Starts at 2, so a zone that stays at LOD2 never sends a request.
         */
        private byte sentLod = 2;
        private int lastSentTick;

        // A new state counts as updated when it is made, so a zone locked before any summary is
        // not at once taken for stale.
        private int lastUpdateTick = clientTickCounter;

        // LOD0 lock.
        private UUID lod0LockSceneId;
        private int lod0LockUntilTick;
    }


    // Reflective handle to Display.TextDisplay.setText(Component).
    private static final Method TEXT_DISPLAY_SET_TEXT = resolveTextDisplaySetText();

    private static Method resolveTextDisplaySetText()
    {
        try
        {
            Method m = Display.TextDisplay.class.getDeclaredMethod("setText", Component.class);
            m.setAccessible(true);
            return m;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    private static void setText(Display.TextDisplay display, Component text)
    {
        if (display == null || text == null)
        {
            return;
        }
        try
        {
            if (TEXT_DISPLAY_SET_TEXT != null)
            {
                TEXT_DISPLAY_SET_TEXT.invoke(display, text);
            }
        }
        catch (Throwable ignored)
        {
            // Best-effort; marker will keep its previous text if reflection failed.
        }
    }

    /**
     * Used only from client tick and packet handlers, so it has no synchronization.
     */
    private static final Map<ZoneKey, ClientZoneState> ZONES = new HashMap<>();

    // Client-only entity ID allocator for marker displays.
    // We never add these to a replicated entity world; we only poke them into ClientLevel.
    // Counting down from a high positive range is unlikely to collide with vanilla sequential IDs.
    private static int nextMarkerEntityId = 2146983647;

    private static int clientTickCounter;

    private static ClientLevel lastLevel;

    private static ZoneKey toKey(ClientLevel level, int chunkX, int chunkZ)
    {
        if (level == null)
        {
            return null;
        }
        UUID dimKey = UUID.nameUUIDFromBytes(
                level.m_46472_()
                        .m_135782_()
                        .toString()
                        .getBytes(StandardCharsets.UTF_8)
        );
        return new ZoneKey(dimKey, chunkX, chunkZ);
    }

    private static int allocateMarkerEntityId()
    {
        // Decrement to avoid interfering with normal vanilla-assigned IDs.
        return nextMarkerEntityId--;
    }

    private static void putClientSideEntity(ClientLevel level, int desiredEntityId, Entity entity)
    {
        if (level == null || entity == null)
        {
            return;
        }

        try
        {
            entity.m_20234_(desiredEntityId);
        }
        catch (Throwable ignored)
        {
            // If ID assignment fails, we still add the entity. Collision is unlikely thanks to our range.
        }

        // The entity is added under desiredEntityId even if setting its own id failed.
        level.m_104627_(desiredEntityId, entity);
    }

    private static void removeClientSideEntity(ClientLevel level, int entityId)
    {
        if (level == null || entityId == -1)
        {
            return;
        }
        var existing = level.m_6815_(entityId);
        if (existing != null && !existing.m_213877_())
        {
            level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
        }
    }

    public static void handleZoneSummary(ZoneSummaryS2CPacket message)
    {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || message == null)
        {
            return;
        }

        if (!level.m_46472_().m_135782_().equals(message.dimensionId()))
        {
            return;
        }

        ZoneKey key = toKey(level, message.chunkX(), message.chunkZ());
        if (key == null)
        {
            return;
        }

        // The summary packet signals removal; the marker is taken away and detail is released at
        // once, skipping the send cooldown.
        if (message.removed())
        {
            ClientZoneState removed = ZONES.remove(key);
            if (removed != null && removed.markerEntityId != -1)
            {
                removeClientSideEntity(level, removed.markerEntityId);
            }
            // Best-effort: tell server to idle this zone right away.
            PastEchoesNetwork.CHANNEL.sendToServer(new ZoneSetActiveC2SPacket(
                    message.dimensionId(),
                    message.chunkX(),
                    message.chunkZ(),
                    (byte) 2
            ));
            return;
        }

        ClientZoneState state = ZONES.computeIfAbsent(key, ignored -> new ClientZoneState());
        state.deathCount = message.deathCount();
        state.queueSize = message.queueSize();

        // When the active scene changes, a lock held for a different scene is cleared, so a lock
        // does not outlast its scene.
        if (state.activeSceneId == null || !state.activeSceneId.equals(message.activeSceneId()))
        {
            state.activeSceneId = message.activeSceneId();

            // If playback ended/promoted, clear LOD0 lock for this zone.
            if (state.lod0LockSceneId != null && (state.activeSceneId == null || !state.lod0LockSceneId.equals(state.activeSceneId)))
            {
                state.lod0LockSceneId = null;
                state.lod0LockUntilTick = 0;
            }
        }
        state.lastUpdateTick = clientTickCounter;
    }

    /**
     * Client-side LOD0 lock for a scene. This prevents the zone from being downgraded
     * until the lock expires or the zone's active scene changes.
     */
    public static void lockLod0(ResourceLocation dimensionId, int chunkX, int chunkZ, UUID sceneId)
    {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || dimensionId == null || sceneId == null)
        {
            return;
        }
        if (!level.m_46472_().m_135782_().equals(dimensionId))
        {
            return;
        }

        ZoneKey key = toKey(level, chunkX, chunkZ);
        if (key == null)
        {
            return;
        }

        ClientZoneState state = ZONES.computeIfAbsent(key, ignored -> new ClientZoneState());
        state.activeSceneId = sceneId;
        state.lod0LockSceneId = sceneId;
        // The lock lasts 400 ticks, 20 s at 20 ticks per second. The rank pass only honours it
        // while the zone is within LOD1 distance.
        state.lod0LockUntilTick = clientTickCounter + LOD0_LOCK_TICKS;
        state.desiredLod = 0;
    }

    public static void clientPreTick()
    {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        if (level == null)
        {
            ZONES.clear();
            lastLevel = null;
            return;
        }

        // A different level instance, for example after a dimension change or reconnect, makes
        // every cached zone invalid. Markers are not removed here because they belonged to the old
        // level.
        if (lastLevel != null && lastLevel != level)
        {
            ZONES.clear();
        }
        lastLevel = level;
    }

    public static void clientTick()
    {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        if (level == null)
        {
            // Client-only state; clear to avoid leaking across worlds.
            ZONES.clear();
            lastLevel = null;
            return;
        }

        // Clear on level change (double safety).
        if (lastLevel != null && lastLevel != level)
        {
            ZONES.clear();
        }
        lastLevel = level;

        // Counts only ticks that have a level. All tick fields are relative to it, and it is never
        // reset between levels.
        clientTickCounter++;

        if (ZONES.isEmpty())
        {
            return;
        }

        // Keep zones only while the target chunk is loaded and summaries keep arriving.
        // Forget stale zones (e.g., client moved out of range and chunk unloaded).
        for (Map.Entry<ZoneKey, ClientZoneState> entry : new ArrayList<>(ZONES.entrySet()))
        {
            ZoneKey key = entry.getKey();
            ClientZoneState state = entry.getValue();
            if (key == null || state == null)
            {
                continue;
            }

            // Checks only the chunk's corner block, which is enough to tell if the chunk is
            // loaded.
            BlockPos chunkOrigin = new BlockPos(key.chunkX * 16, 0, key.chunkZ * 16);
            boolean chunkLoaded = level.m_46805_(chunkOrigin);

            // 300 ticks without a summary, 15 s, counts as stale.
            if (!chunkLoaded || (clientTickCounter - state.lastUpdateTick) > STALE_FORGET_TICKS)
            {
                if (state.markerEntityId != -1)
                {
                    removeClientSideEntity(level, state.markerEntityId);
                }

                // Best-effort: if we previously requested detail, release it.
                if (state.sentLod < 2 && (clientTickCounter - state.lastSentTick) >= SEND_COOLDOWN_TICKS)
                {
                    PastEchoesNetwork.CHANNEL.sendToServer(new ZoneSetActiveC2SPacket(
                            level.m_46472_().m_135782_(),
                            key.chunkX,
                            key.chunkZ,
                            (byte) 2
                    ));
                }
                ZONES.remove(key);
            }
        }

        if (ZONES.isEmpty())
        {
            return;
        }

        var cameraEntity = mc.m_91288_();
        if (cameraEntity == null)
        {
            return;
        }
        Vec3 camPos = cameraEntity.m_20182_();

        // Rank zones.
        record Candidate(ZoneKey key, ClientZoneState state, double distSq, byte baseLod, boolean lockedLod0) {}
        List<Candidate> candidates = new ArrayList<>(ZONES.size());

        for (var entry : ZONES.entrySet())
        {
            ZoneKey key = entry.getKey();
            ClientZoneState state = entry.getValue();
            if (key == null || state == null)
            {
                continue;
            }

            // Use chunk center for distance.
            var chunkPos = new ChunkPos(key.chunkX, key.chunkZ);
            // This uses the chunk's minimum block coordinate plus 0.5, not the middle of the
            // chunk, so distances are measured from the corner block.
            double cx = chunkPos.m_151390_() + 0.5;
            double cz = chunkPos.m_151393_() + 0.5;

            double dx = camPos.f_82479_ - cx;
            double dz = camPos.f_82481_ - cz;
            double distSq = dx * dx + dz * dz;

            byte baseLod;
            if (distSq <= LOD0_DISTANCE_SQ)
            {
                baseLod = 0;
            }
            else if (distSq <= LOD1_DISTANCE_SQ)
            {
                baseLod = 1;
            }
            else
            {
                baseLod = 2;
            }

            boolean locked = false;
            // A lock only counts at LOD0 or LOD1 distance; beyond 64 blocks the zone drops
            // normally even if its lock is still active.
            if (baseLod < 2 && state.lod0LockSceneId != null && state.activeSceneId != null)
            {
                // Only keep the lock if the scene ID still matches the zone's active scene.
                locked = state.lod0LockSceneId.equals(state.activeSceneId) && clientTickCounter < state.lod0LockUntilTick;
            }

            candidates.add(new Candidate(key, state, distSq, baseLod, locked));
        }

        // Nearer zones take the limited LOD slots first.
        candidates.sort(Comparator.comparingDouble(Candidate::distSq));

        // Enforce caps: max LOD0 and max (LOD0+LOD1). Locked zones are always allowed.
        int usedLod0 = 0;
        int usedActive = 0;

        // First pass: apply locks.
        for (Candidate c : candidates)
        {
            if (!c.lockedLod0())
            {
                continue;
            }
            // Locks are applied first so they always take budget ahead of any unlocked zone.
            c.state().desiredLod = 0;
            usedLod0++;
            usedActive++;
        }

        // Second pass: fill remaining budget in distance order.
        for (Candidate c : candidates)
        {
            if (c.lockedLod0())
            {
                continue;
            }

            byte lod = c.baseLod();

            if (lod == 0)
            {
                if (usedLod0 >= MAX_LOD0_ZONES)
                {
                    // A LOD0 zone over the LOD0 limit drops to LOD1 and then still competes for an
                    // active slot.
                    lod = 1;
                }
                else
                {
                    usedLod0++;
                }
            }

            if (lod < 2)
            {
                if (usedActive >= MAX_ACTIVE_ZONES)
                {
                    lod = 2;
                }
                else
                {
                    usedActive++;
                }
            }

            c.state().desiredLod = lod;
        }

        // Apply marker updates + optional LOD requests.
        for (Candidate c : candidates)
        {
            ZoneKey key = c.key();
            ClientZoneState state = c.state();
            if (key == null || state == null)
            {
                continue;
            }

            // Markers are only for LOD2. Keep this client-only and never replicate to the server.
            if (state.desiredLod >= 2)
            {
                ensureMarker(level, key, state);
            }
            else if (state.markerEntityId != -1)
            {
                removeClientSideEntity(level, state.markerEntityId);
                state.markerEntityId = -1;
            }

            // Only one pending change is sent at a time; if the cooldown blocks it, it is retried
            // on a later tick with whatever LOD is wanted then.
            if (state.sentLod != state.desiredLod)
            {
                if ((clientTickCounter - state.lastSentTick) >= SEND_COOLDOWN_TICKS)
                {
                    PastEchoesNetwork.CHANNEL.sendToServer(new ZoneSetActiveC2SPacket(
                            level.m_46472_().m_135782_(),
                            key.chunkX,
                            key.chunkZ,
                            state.desiredLod
                    ));
                    state.sentLod = state.desiredLod;
                    state.lastSentTick = clientTickCounter;
                }
            }
        }
    }

    private static void ensureMarker(ClientLevel level, ZoneKey key, ClientZoneState state)
    {
        if (level == null || key == null || state == null)
        {
            return;
        }

        int deathCount = Math.max(0, state.deathCount);
        ChunkPos chunkPos = new ChunkPos(key.chunkX, key.chunkZ);
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        // Used as the height if the heightmap query throws.
        int y = 80;
        try
        {
            // Keeps the marker at least 2 blocks above the world's minimum height and 2 above the
            // top motion-blocking block.
            y = Math.max(level.m_141937_() + 2, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 2);
        }
        catch (Throwable ignored)
        {
            // If heightmap query fails, keep fallback Y.
        }
        // If marker exists and is still valid, update it.
        if (state.markerEntityId != -1)
        {
            var existing = level.m_6815_(state.markerEntityId);
            // If the old marker was removed or is not a text display, a new one is spawned under a
            // new id.
            if (existing instanceof Display.TextDisplay display && !existing.m_213877_())
            {
                display.m_6034_(x + 0.5, y, z + 0.5);
                setText(display, Component.m_237113_("☠ " + deathCount));

                // Keep marker stable.
                existing.f_19794_ = true;
                existing.m_20242_(true);
                existing.m_6842_(false);
                return;
            }
        }

        // Spawn a fresh marker entity.
        var e = EntityType.f_268607_.m_20615_(level);
        if (!(e instanceof Display.TextDisplay display))
        {
            return;
        }

        // The id is taken only after the spawn succeeds, so a failed spawn uses up no id.
        int entityId = allocateMarkerEntityId();

        // Place the marker floating over the chunk.
        display.m_6034_(x + 0.5, y, z + 0.5);
        display.f_19794_ = true;
        display.m_20242_(true);
        display.m_20331_(true);
        display.m_20225_(true);

        display.m_146915_(false);

        setText(display, Component.m_237113_("☠ " + deathCount));

        putClientSideEntity(level, entityId, display);
        state.markerEntityId = entityId;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Spawned zone marker: dim={} chunk=({}, {}) deathCount={}",
                    level.m_46472_().m_135782_(),
                    key.chunkX,
                    key.chunkZ,
                    deathCount);
        }
    }
}
