/*
 * Checks that loading saved scenes survives one entry whose payload cannot be decoded. The test
 * records one real scene, stops the server and inserts a bad entry at the front of the saved list.
 * It then starts a new server on the same world folder and compares the log and the loaded scenes
 * with what existed before.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DamagedSaveTest {
    @TempDir
    Path dir;

    @Test
    void undecodableEntryIsSkippedWithWarningAndTheRestLoads() throws Exception {
        TestWorld world = TestWorld.server(dir);
        world.killAndRespawn(world.join("Alex", 8, 64, 8), new DamageSource(DamageTypes.FALL));
        // Snapshot of the good scene's listing, compared after the restart.
        List<String> scenes = GhostSceneManager.debugListScenes();
        world.stop();
        // Clearing after stop empties only the scenes in memory, so whatever is listed after the
        // restart must come from the file.
        world.server.runCommand("pastechoes debug clear_scenes");

        Path file = world.server.getWorldDir().resolve("data/pastechoes_ghost_scenes.dat");
        CompoundTag root = NbtIo.readCompressed(file);
        // The bad entry has a valid id and dimension, so only its three-byte payload fails to
        // decode.
        CompoundTag bad = new CompoundTag();
        bad.m_128362_("sceneId", UUID.randomUUID());
        bad.m_128359_("dimensionId", "minecraft:overworld");
        bad.m_128382_("payload", new byte[] {1, 2, 3});
        // Inserted at index 0, so the good entry after it must still load once the bad one is
        // skipped.
        root.m_128469_("data").m_128437_("scenes", 10).add(0, bad);
        NbtIo.writeCompressed(root, file);

        MinecraftServer[] restarted = new MinecraftServer[1];
        String log = TestWorld.logOf(() -> restarted[0] = new MinecraftServer(world.server.getWorldDir()).start());
        assertTrue(log.contains("WARN com.example.pastechoes.ghost.GhostScenePersistence - Failed to decode persisted ghost scene payload (3 bytes)"), log);
        assertTrue(log.contains("Loaded 1 persisted ghost scene(s)."), log);
        // The restored list equals the one taken before stop, so the bad entry leaves no trace in
        // it.
        assertEquals(scenes, GhostSceneManager.debugListScenes());
        restarted[0].stop();
    }
}
