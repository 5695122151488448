/*
 * Sends a client's request about one chunk of one dimension, plus a lod byte, to the server. The
 * four fields go on the wire in one fixed order. handle passes the decoded message and its sending
 * player to GhostSceneManager.handleZoneSetActive on the work queue.
 */
package com.example.pastechoes.network;

import com.example.pastechoes.ghost.GhostSceneManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ZoneSetActiveC2SPacket {
    private final ResourceLocation dimensionId;
    private final int chunkX;
    private final int chunkZ;
    /**
     * Passed through unchanged; this class puts no limit on it beyond what a byte can hold.
     */
    private final byte lod;

    public ZoneSetActiveC2SPacket(ResourceLocation dimensionId, int chunkX, int chunkZ, byte lod) {
        this.dimensionId = dimensionId;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.lod = lod;
    }

    public ResourceLocation dimensionId() { return dimensionId; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
    public byte lod() { return lod; }

    /**
     * The order is dimension, chunkX, chunkZ, lod, and decode must read in exactly this order or
     * every later field is misread.
     */
    public static void encode(ZoneSetActiveC2SPacket message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimensionId);
        buf.writeInt(message.chunkX);
        buf.writeInt(message.chunkZ);
        buf.writeByte(message.lod);
    }

    public static ZoneSetActiveC2SPacket decode(FriendlyByteBuf buf) {
        ResourceLocation dim = buf.m_130281_();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        byte lod = buf.readByte();
        return new ZoneSetActiveC2SPacket(dim, chunkX, chunkZ, lod);
    }

    public static void handle(ZoneSetActiveC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Drops the request when the context has no sending player, so the manager never
            // receives a null sender.
            if (sender != null) {
                GhostSceneManager.handleZoneSetActive(sender, message);
            }
        });
        context.setPacketHandled(true);
    }
}
