/*
 * Checks that a watched zone always shows its newest scene and that the viewer loses it when the
 * zone leaves its view. A second death in the same zone must replace the shown scene. A request
 * made out of view unsubscribes at once, and the same request back in view subscribes again.
 * Without any request, the periodic refresh despawns the scene once the viewer has moved away.
 */
package com.example.pastechoes.ghost;

import static com.example.pastechoes.ghost.WatchZoneTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.GhostSceneDespawnS2CPacket;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerRefreshTest {
    @TempDir
    Path dir;

    @Test
    void viewerFollowsNewestSceneAndIsDespawnedOutOfView() {
        TestWorld world = TestWorld.withClient(dir);
        // x = 108 puts Steve 100 blocks from Alex, inside his chunk view.
        ServerPlayer steve = world.join("Steve", 108, 64, 8);
        world.attachClient(steve);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(5);
        alex = world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        request(0, 0, 1);
        assertEquals(Set.of(newestScene(world)), shownScenes());

        // A new death in the subscribed zone has to swap the shown scene without a new request.
        world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        assertEquals(Set.of(newestScene(world)), shownScenes());

        // Out of view, a request unsubscribes at once; back in view it subscribes again.
        steve.m_6034_(1000, 64, 8);
        request(0, 0, 1);
        assertEquals(Set.of(), shownScenes());
        steve.m_6034_(108, 64, 8);
        request(0, 0, 1);
        assertEquals(Set.of(newestScene(world)), shownScenes());

        // Out of view again without asking: the 20-tick refresh despawns it.
        int despawns = SimpleChannel.deliveredCount(GhostSceneDespawnS2CPacket.class);
        steve.m_6034_(1000, 64, 8);
        world.tick(20);
        assertEquals(despawns + 1, SimpleChannel.deliveredCount(GhostSceneDespawnS2CPacket.class));
        assertEquals(Set.of(), shownScenes());
        world.stop();
    }

    private static UUID newestScene(TestWorld world) {
        // The last persisted scene is taken to be the newest one.
        List<GhostScenePersistence.PersistedScene> saved = GhostScenePersistence.load(world.server);
        return saved.get(saved.size() - 1).sceneId();
    }

    private static Set<UUID> shownScenes() {
        // Each ghost carries its scene id in the PastEchoesSceneId tag. Collecting into a set
        // turns all actors of one scene into a single id.
        return TestWorld.ghosts("").stream().map(e -> e.getPersistentData().m_128342_("PastEchoesSceneId")).collect(Collectors.toSet());
    }
}
