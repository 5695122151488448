/*
 * Checks the scene limits: each zone keeps 16 scenes and the server keeps 256, and the oldest
 * scene is dropped first. When the last scene of a zone is dropped, a client tracking that zone
 * hears about it. dieInChunk kills Alex in the middle of a chunk and returns the newest persisted
 * id. savedIds reads back every persisted id. When zone A empties, Steve's client must answer with
 * exactly one ZoneSetActiveC2SPacket.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneCapsTest {
    @TempDir
    Path dir;
    private TestWorld world;
    private ServerPlayer alex;

    @Test
    void zoneKeeps16AndServer256DroppingOldestAndAnnouncingEmptiedZone() {
        world = TestWorld.withClient(dir);
        // Steve's client tracks only chunk 0 (zone A) of the death chunks, from 100 blocks away.
        world.attachClient(world.join("Steve", -92, 64, 8));
        alex = world.join("Alex", 8, 64, 8);

        // Zone A gets its one scene first, so it stays the oldest scene on the server.
        UUID zoneA = dieInChunk(0);
        UUID firstOfB = dieInChunk(11);
        // Chunk 11 gets 17 deaths, one over the zone cap of 16. Its first scene is dropped, which
        // leaves 1 + 16 = 17 saved.
        for (int i = 0; i < 16; i++) dieInChunk(11);
        assertFalse(savedIds().contains(firstOfB));
        assertEquals(17, savedIds().size());

        // Chunks 12 to 26 add 15 × 16 = 240 deaths, for 257 in all. Before the very last one, 17 +
        // 239 = 256 are saved, so zone A is still there and no release has been sent.
        for (int chunk = 12; chunk <= 26; chunk++) {
            for (int i = 0; i < 16; i++) {
                if (chunk == 26 && i == 15) {
                    assertTrue(savedIds().contains(zoneA));
                    assertEquals(0, SimpleChannel.deliveredCount(ZoneSetActiveC2SPacket.class));
                }
                dieInChunk(chunk);
            }
        }
        assertEquals(256, savedIds().size());
        assertFalse(savedIds().contains(zoneA));
        List<String> zones = GhostSceneManager.debugListScenes();
        // Chunks 11 to 26 make 16 zones, and the debug list has one line per zone.
        assertEquals(16, zones.size());
        assertTrue(zones.stream().noneMatch(l -> l.contains(" zone=(0,0) ")));
        // The removed summary reached Steve's client, which released the zone in reply.
        assertEquals(1, SimpleChannel.deliveredCount(ZoneSetActiveC2SPacket.class));
        world.stop();
    }

    private UUID dieInChunk(int chunkX) {
        // chunkX * 16 + 8 is the middle block of the chunk, so chunk 11 puts Alex at x = 184.
        alex.m_6034_(chunkX * 16 + 8, 64, 8);
        alex = world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        world.tick(1);
        List<GhostScenePersistence.PersistedScene> saved = GhostScenePersistence.load(world.server);
        // The last persisted entry is taken as the newest scene.
        return saved.get(saved.size() - 1).sceneId();
    }

    private List<UUID> savedIds() {
        return GhostScenePersistence.load(world.server).stream().map(GhostScenePersistence.PersistedScene::sceneId).toList();
    }
}
