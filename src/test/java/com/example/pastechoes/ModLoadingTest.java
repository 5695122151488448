/*
 * Checks what loading the mod for a dedicated server sets up. It confirms that common setup runs
 * and that the network channel has its name, protocol version and four message types in a fixed
 * order. It also checks the echo entity type's key, size, tracking range and default attributes,
 * and that the echo capability is registered and present on a joining player.
 */
package com.example.pastechoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.capability.EchoCapabilityAttacher;
import com.example.pastechoes.network.GhostSceneDespawnS2CPacket;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;
import com.example.pastechoes.network.ZoneSummaryS2CPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @TempDir
    Path dir;

    @Test
    void loadingRegistersTheEchoTypeAttributesCapabilityAndChannel() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Loading logs through System.err, so stderr is captured only while the world starts and
        // is restored in finally even if start throws.
        System.setErr(new PrintStream(log, true));
        TestWorld world;
        try {
            world = TestWorld.server(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("HELLO FROM COMMON SETUP"), log::toString);
        SimpleChannel channel = PastEchoesNetwork.CHANNEL;
        assertEquals("pastechoes:main", channel.getName().toString());
        assertEquals("10", channel.getProtocolVersion());
        // Message types are read by index 0 to 3, so this fails if the packets are registered in
        // another order.
        assertEquals(List.of(GhostSceneSpawnS2CPacket.class, GhostSceneDespawnS2CPacket.class,
                ZoneSummaryS2CPacket.class, ZoneSetActiveC2SPacket.class),
                IntStream.range(0, 4).mapToObj(channel::getMessageType).toList());
        EntityType<?> type = EchoRegistries.ECHO_ENTITY.get();
        assertEquals("pastechoes:echo_entity", ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
        assertEquals(0.6f, type.m_20678_());
        assertEquals(1.8f, type.m_20679_());
        assertEquals(8, type.m_20681_());
        assertTrue(DefaultAttributes.m_22301_(type));
        assertTrue(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY.isRegistered());
        // Besides being registered, the capability must actually be present on a newly joined
        // player.
        assertTrue(world.join("Alex", 0, 64, 0).getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY).isPresent());
        world.stop();
    }
}
