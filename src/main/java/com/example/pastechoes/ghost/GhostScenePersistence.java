/*
 * Saves and restores a server's queued ghost scenes in a SavedData kept on the overworld, so the
 * queue outlives a world reload. Callers use load, store and clear, and each goes through
 * getSavedData, which fetches or creates the GhostScenesSavedData under DATA_ID. On save,
 * writeScene turns each PersistedScene into a compound tag that keeps a few header fields as plain
 * tags and packs the rest, through encodePayload, as an encoded GhostSceneSpawnS2CPacket byte
 * blob. On load, read walks the stored list and readScene rebuilds each scene by decoding that
 * blob, dropping any entry that cannot be rebuilt.
 */
package com.example.pastechoes.ghost;

import com.example.pastechoes.network.GhostSceneSpawnS2CPacket;
import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Persists queued ghost scenes in an overworld SavedData so they survive server restarts
 * (SinglePlayer/LAN world reloads, etc.).
 * <p>
 * Server-side only.
 */
public final class GhostScenePersistence
{
    private GhostScenePersistence() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    static final String DATA_ID = "pastechoes_ghost_scenes";
    /**
     * Every save writes this value; read accepts it or 0 and only logs a warning for any other
     * value.
     */
    private static final int SCHEMA_VERSION = 1;

    private static final String TAG_SCHEMA_VERSION = "schemaVersion";
    private static final String TAG_SCENES = "scenes";

    private static final String TAG_SCENE_ID = "sceneId";
    private static final String TAG_DIMENSION_ID = "dimensionId";
    private static final String TAG_ANCHOR_X = "anchorX";
    private static final String TAG_ANCHOR_Y = "anchorY";
    private static final String TAG_ANCHOR_Z = "anchorZ";
    private static final String TAG_CHUNK_X = "chunkX";
    private static final String TAG_CHUNK_Z = "chunkZ";
    private static final String TAG_CREATED_GAME_TIME = "createdGameTime";
    private static final String TAG_LOCAL_WINDOW_FRAMES = "localWindowFrames";
    private static final String TAG_PAYLOAD = "payload";

    public record PersistedScene(
            UUID sceneId,
            ResourceLocation dimensionId,
            BlockPos anchorPos,
            ChunkPos anchorChunk,
            long createdGameTime,
            int localWindowFrames,
            GhostSceneSpawnS2CPacket.GhostActorData victim,
            GhostSceneSpawnS2CPacket.GhostActorData killer,
            GhostSceneSpawnS2CPacket.GhostActorData killerOwner,
            List<GhostSceneSpawnS2CPacket.GhostActorData> crowd,
            List<GhostSceneSpawnS2CPacket.TrackedEntityData> extras,
            List<GhostSceneSpawnS2CPacket.SceneEvent> events
    ) {}

    /**
     * The returned list is unmodifiable on every path: List.of() when there is no server or
     * overworld, otherwise a copy made by read or setScenes.
     */
    public static List<PersistedScene> load(MinecraftServer server)
    {
        if (server == null)
        {
            return List.of();
        }

        GhostScenesSavedData data = getSavedData(server);
        if (data == null)
        {
            return List.of();
        }
        return data.scenes();
    }

    /**
     * Replaces the whole stored list and merges nothing. Without a server or overworld the call
     * does nothing, so those scenes are not kept.
     */
    public static void store(MinecraftServer server, List<PersistedScene> scenes)
    {
        if (server == null)
        {
            return;
        }

        GhostScenesSavedData data = getSavedData(server);
        if (data == null)
        {
            return;
        }
        data.setScenes(scenes);
    }

    public static void clear(MinecraftServer server)
    {
        store(server, List.of());
    }

    private static GhostScenesSavedData getSavedData(MinecraftServer server)
    {
        ServerLevel overworld = server.m_129783_(); // getLevel(OVERWORLD)
        if (overworld == null)
        {
            return null;
        }

        // Loads the saved entry from the overworld's storage if it exists, otherwise creates an
        // empty one. Scenes from every dimension share this single entry, and each scene carries
        // its own dimension id.
        return overworld.m_8895_().m_164861_(
                GhostScenesSavedData::load,
                GhostScenesSavedData::new,
                DATA_ID
        );
    }

    /**
     * SavedData container storing serialized ghost scene list.
     */
    static final class GhostScenesSavedData extends SavedData
    {
        private List<PersistedScene> scenes = List.of();

        static GhostScenesSavedData load(CompoundTag tag)
        {
            GhostScenesSavedData data = new GhostScenesSavedData();
            data.read(tag);
            return data;
        }

        List<PersistedScene> scenes()
        {
            return scenes;
        }

        void setScenes(List<PersistedScene> newScenes)
        {
            // The copy keeps later changes to the caller's list out of the saved data. The next
            // call flags the data as changed so the next world save writes it.
            scenes = (newScenes == null) ? List.of() : List.copyOf(newScenes);
            this.m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag)
        {
            tag.m_128405_(TAG_SCHEMA_VERSION, SCHEMA_VERSION);
            ListTag list = new ListTag();
            // Scenes that writeScene rejects are skipped, so a save can hold fewer scenes than are
            // in memory.
            for (PersistedScene scene : scenes)
            {
                CompoundTag sceneTag = writeScene(scene);
                if (sceneTag != null)
                {
                    list.add(sceneTag);
                }
            }
            tag.m_128365_(TAG_SCENES, list);
            return tag;
        }

        private void read(CompoundTag tag)
        {
            int schemaVersion = tag.m_128451_(TAG_SCHEMA_VERSION);
            // A missing key reads as 0 and is treated as data with no version. Any other mismatch
            // still loads, scene by scene, as far as readScene manages.
            if (schemaVersion != 0 && schemaVersion != SCHEMA_VERSION)
            {
                LOGGER.warn("GhostScenesSavedData: unsupported schemaVersion={} (expected={}), attempting best-effort load.",
                        schemaVersion, SCHEMA_VERSION);
            }

            // Only compound entries (type 10) are taken from the list.
            ListTag list = tag.m_128437_(TAG_SCENES, 10); // Tag.TAG_COMPOUND
            List<PersistedScene> loaded = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++)
            {
                CompoundTag sceneTag = list.m_128728_(i);
                PersistedScene scene = readScene(sceneTag);
                if (scene != null)
                {
                    loaded.add(scene);
                }
            }
            scenes = List.copyOf(loaded);
        }
    }

    /**
     * Returns null, which drops the scene from the save, when any required field or the victim is
     * null, or when the payload fails to encode or comes out empty.
     */
    private static CompoundTag writeScene(PersistedScene scene)
    {
        if (scene == null || scene.sceneId() == null || scene.dimensionId() == null || scene.anchorPos() == null || scene.anchorChunk() == null
                || scene.victim() == null)
        {
            return null;
        }

        // Encode the full packet payload as a byte blob.
        byte[] payload = encodePayload(scene);
        if (payload == null || payload.length == 0)
        {
            return null;
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128362_(TAG_SCENE_ID, scene.sceneId());
        tag.m_128359_(TAG_DIMENSION_ID, scene.dimensionId().toString());

        // Anchor position and chunk.
        tag.m_128405_(TAG_ANCHOR_X, scene.anchorPos().m_123341_());
        tag.m_128405_(TAG_ANCHOR_Y, scene.anchorPos().m_123342_());
        tag.m_128405_(TAG_ANCHOR_Z, scene.anchorPos().m_123343_());
        tag.m_128405_(TAG_CHUNK_X, scene.anchorChunk().f_45578_);
        tag.m_128405_(TAG_CHUNK_Z, scene.anchorChunk().f_45579_);

        tag.m_128356_(TAG_CREATED_GAME_TIME, scene.createdGameTime());
        tag.m_128405_(TAG_LOCAL_WINDOW_FRAMES, scene.localWindowFrames());

        tag.m_128382_(TAG_PAYLOAD, payload);
        return tag;
    }

    /**
     * Rebuilds a scene or returns null to drop it. The id and a decodable payload are required;
     * the dimension and anchor chunk may come from the payload when the header lacks them.
     */
    private static PersistedScene readScene(CompoundTag tag)
    {
        if (tag == null)
        {
            return null;
        }

        UUID sceneId = tag.m_128403_(TAG_SCENE_ID) ? tag.m_128342_(TAG_SCENE_ID) : null;
        if (sceneId == null)
        {
            return null;
        }

        ResourceLocation dimensionId = null;
        String dimStr = tag.m_128461_(TAG_DIMENSION_ID);
        if (dimStr != null && !dimStr.isEmpty())
        {
            dimensionId = ResourceLocation.m_135820_(dimStr);
        }

        int ax = tag.m_128451_(TAG_ANCHOR_X);
        int ay = tag.m_128451_(TAG_ANCHOR_Y);
        int az = tag.m_128451_(TAG_ANCHOR_Z);
        // Missing anchor fields read as 0, so a damaged entry is anchored at 0,0,0 rather than
        // dropped.
        BlockPos anchorPos = new BlockPos(ax, ay, az);

        ChunkPos anchorChunk = new ChunkPos(tag.m_128451_(TAG_CHUNK_X), tag.m_128451_(TAG_CHUNK_Z));
        long createdGameTime = tag.m_128454_(TAG_CREATED_GAME_TIME);
        int localWindowFrames = tag.m_128451_(TAG_LOCAL_WINDOW_FRAMES);

        byte[] payload = tag.m_128463_(TAG_PAYLOAD);
        GhostSceneSpawnS2CPacket packet = decodePayload(payload);
        if (packet == null)
        {
            return null;
        }

        // The header's dimension wins; the packet's copy is used only when the header string was
        // missing or empty.
        if (dimensionId == null)
        {
            dimensionId = packet.dimensionId();
        }

        if (dimensionId == null)
        {
            return null;
        }

        // Fall back to packet chunk if anchorChunk is missing/garbled.
        if (anchorChunk.f_45578_ == 0 && anchorChunk.f_45579_ == 0 && (packet.chunkX() != 0 || packet.chunkZ() != 0))
        {
            // A stored chunk of (0,0) is taken as missing when the packet names another chunk. For
            // example, header (0,0) with packet chunk (3,-2) gives anchor (3,-2); a real (0,0)
            // anchor is kept only when the packet also says (0,0).
            anchorChunk = new ChunkPos(packet.chunkX(), packet.chunkZ());
        }

        return new PersistedScene(
                sceneId,
                dimensionId,
                anchorPos,
                anchorChunk,
                createdGameTime,
                localWindowFrames,
                packet.victim(),
                packet.killer(),
                packet.killerOwner(),
                packet.crowd(),
                packet.extras(),
                packet.events()
        );
    }

    /**
     * Packs the scene into a spawn packet and encodes it. The constructor takes extras and events
     * before crowd, unlike the record's order, and decodePayload relies on decode reading back
     * exactly what encode writes.
     */
    private static byte[] encodePayload(PersistedScene scene)
    {
        GhostSceneSpawnS2CPacket packet = new GhostSceneSpawnS2CPacket(
                scene.sceneId(),
                scene.dimensionId(),
                scene.anchorChunk().f_45578_,
                scene.anchorChunk().f_45579_,
                0,
                scene.victim(),
                scene.killer(),
                scene.killerOwner(),
                scene.extras(),
                scene.events(),
                scene.crowd()
        );

        ByteBuf byteBuf = Unpooled.buffer();
        try
        {
            FriendlyByteBuf buf = new FriendlyByteBuf(byteBuf);
            GhostSceneSpawnS2CPacket.encode(packet, buf);
            // The bytes are copied out before the finally block releases the buffer, so the
            // returned array stays valid.
            byte[] out = new byte[byteBuf.readableBytes()];
            byteBuf.getBytes(0, out);
            return out;
        }
        catch (Exception e)
        {
            LOGGER.warn("Failed to encode ghost scene payload for persistence: sceneId={}", scene.sceneId(), e);
            return null;
        }
        finally
        {
            byteBuf.release();
        }
    }

    private static GhostSceneSpawnS2CPacket decodePayload(byte[] payload)
    {
        if (payload == null || payload.length == 0)
        {
            return null;
        }

        // Wraps the array without copying. Any decode exception is logged and becomes null, so
        // readScene drops that scene.
        ByteBuf byteBuf = Unpooled.wrappedBuffer(payload);
        try
        {
            FriendlyByteBuf buf = new FriendlyByteBuf(byteBuf);
            return GhostSceneSpawnS2CPacket.decode(buf);
        }
        catch (Exception e)
        {
            LOGGER.warn("Failed to decode persisted ghost scene payload ({} bytes).", payload.length, e);
            return null;
        }
        finally
        {
            byteBuf.release();
        }
    }
}
