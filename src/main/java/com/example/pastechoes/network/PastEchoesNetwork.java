/*
 * Builds the mod's single channel and registers four message types on it, each with its encoder,
 * decoder and handler. Discriminator ids follow registration order, so init must run on both sides
 * with the same order, because the receiver picks the decoder by that id.
 */
package com.example.pastechoes.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PastEchoesNetwork {
    private PastEchoesNetwork() {}

    private static final String PROTOCOL_VERSION = "10";

    public static String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * Both acceptance predicates demand the exact string "10", so either side refuses a peer that
     * reports any other version.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("pastechoes", "main"),
        PastEchoesNetwork::getProtocolVersion,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    private static int packetId = 0;

    public static void init() {
        // Resetting here gives the ids 0 to 3 in the order below whatever ran before; reordering
        // or inserting a registration shifts every later id.
        packetId = 0;
        CHANNEL.messageBuilder(GhostSceneSpawnS2CPacket.class, packetId++)
            .encoder(GhostSceneSpawnS2CPacket::encode)
            .decoder(GhostSceneSpawnS2CPacket::decode)
            .consumerMainThread(GhostSceneSpawnS2CPacket::handle)
            .add();
        CHANNEL.messageBuilder(GhostSceneDespawnS2CPacket.class, packetId++)
            .encoder(GhostSceneDespawnS2CPacket::encode)
            .decoder(GhostSceneDespawnS2CPacket::decode)
            .consumerMainThread(GhostSceneDespawnS2CPacket::handle)
            .add();
        CHANNEL.messageBuilder(ZoneSummaryS2CPacket.class, packetId++)
            .encoder(ZoneSummaryS2CPacket::encode)
            .decoder(ZoneSummaryS2CPacket::decode)
            .consumerMainThread(ZoneSummaryS2CPacket::handle)
            .add();
        CHANNEL.messageBuilder(ZoneSetActiveC2SPacket.class, packetId++)
            .encoder(ZoneSetActiveC2SPacket::encode)
            .decoder(ZoneSetActiveC2SPacket::decode)
            .consumerMainThread(ZoneSetActiveC2SPacket::handle)
            .add();
    }
}
