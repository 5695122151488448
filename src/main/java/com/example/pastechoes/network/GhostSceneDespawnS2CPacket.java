/*
 * Carries one scene UUID from server to client; encode and decode write and read just that id, and
 * handle queues ClientGhostSceneManager.despawnScene for it on the context's work queue before
 * marking the packet handled.
 */
package com.example.pastechoes.network;

import com.example.pastechoes.ghost.client.ClientGhostSceneManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class GhostSceneDespawnS2CPacket {
    /**
     * Id of the scene to remove; it is the only data on the wire, so decode rebuilds the message
     * from it alone.
     */
    private final UUID sceneId;

    public GhostSceneDespawnS2CPacket(UUID sceneId) {
        this.sceneId = sceneId;
    }

    public UUID sceneId() {
        return sceneId;
    }

    public static void encode(GhostSceneDespawnS2CPacket message, FriendlyByteBuf buf) {
        buf.m_130077_(message.sceneId);
    }

    public static GhostSceneDespawnS2CPacket decode(FriendlyByteBuf buf) {
        return new GhostSceneDespawnS2CPacket(buf.m_130259_());
    }

    public static void handle(GhostSceneDespawnS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientGhostSceneManager.despawnScene(message.sceneId));
        context.setPacketHandled(true);
    }
}
