package com.example.pastechoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.capability.EchoCapabilityAttacher;

import java.nio.file.Path;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @TempDir
    Path dir;

    @Test
    void loadingRegistersTheEchoTypeAttributesAndCapability() {
        TestWorld world = TestWorld.server(dir);
        EntityType<?> type = EchoRegistries.ECHO_ENTITY.get();
        assertEquals("pastechoes:echo_entity", ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
        assertEquals(0.6f, type.m_20678_());
        assertEquals(1.8f, type.m_20679_());
        assertEquals(8, type.m_20681_());
        assertTrue(DefaultAttributes.m_22301_(type));
        assertTrue(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY.isRegistered());
        assertTrue(world.join("Alex", 0, 64, 0).getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY).isPresent());
        world.stop();
    }
}
