/*
 * Sends the server's state for one chunk of one dimension to the client, whose handle queues
 * ClientZoneManager.handleZoneSummary with the decoded message. The wire form starts with
 * dimension, chunk coordinates and a removed flag. Only a zone that is not removed carries its two
 * counts and an optional active scene id, so encode and decode must branch on that flag the same
 * way.
 */
package com.example.pastechoes.network;

import com.example.pastechoes.ghost.client.ClientZoneManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public final class ZoneSummaryS2CPacket {
    private final ResourceLocation dimensionId;
    private final int chunkX;
    private final int chunkZ;
    private final int deathCount;
    private final int queueSize;
    /**
     * May be null when the zone has no active scene; a presence flag on the wire records which
     * case applies.
     */
    private final UUID activeSceneId;
    private final boolean removed;

    public ZoneSummaryS2CPacket(
        ResourceLocation dimensionId,
        int chunkX,
        int chunkZ,
        int deathCount,
        int queueSize,
        UUID activeSceneId,
        boolean removed
    ) {
        this.dimensionId = dimensionId;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.deathCount = deathCount;
        this.queueSize = queueSize;
        this.activeSceneId = activeSceneId;
        this.removed = removed;
    }

    public ResourceLocation dimensionId() { return dimensionId; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
    public int deathCount() { return deathCount; }
    public int queueSize() { return queueSize; }
    public UUID activeSceneId() { return activeSceneId; }
    public boolean removed() { return removed; }

    public static void encode(ZoneSummaryS2CPacket message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimensionId);
        buf.writeInt(message.chunkX);
        buf.writeInt(message.chunkZ);
        buf.writeBoolean(message.removed);
        // A removed zone stops after the flag, so its deathCount, queueSize and activeSceneId are
        // not sent at all.
        if (message.removed) {
            return;
        }
        buf.m_130130_(message.deathCount);
        buf.m_130130_(message.queueSize);
        // Writes the presence flag first, then the id only when it is non-null.
        buf.writeBoolean(message.activeSceneId != null);
        if (message.activeSceneId != null) {
            buf.m_130077_(message.activeSceneId);
        }
    }

    public static ZoneSummaryS2CPacket decode(FriendlyByteBuf buf) {
        ResourceLocation dim = buf.m_130281_();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        boolean removed = buf.readBoolean();
        if (removed) {
            // Fills the unsent fields with defaults: a removed summary for chunk (3, -2) decodes
            // with deathCount 0, queueSize 0 and activeSceneId null, whatever the sender held.
            return new ZoneSummaryS2CPacket(dim, chunkX, chunkZ, 0, 0, null, true);
        }
        int deathCount = buf.m_130242_();
        int queueSize = buf.m_130242_();
        UUID activeSceneId = null;
        if (buf.readBoolean()) {
            activeSceneId = buf.m_130259_();
        }
        return new ZoneSummaryS2CPacket(dim, chunkX, chunkZ, deathCount, queueSize, activeSceneId, false);
    }

    public static void handle(ZoneSummaryS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientZoneManager.handleZoneSummary(message));
        context.setPacketHandled(true);
    }
}
