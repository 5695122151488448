/*
 * Checks the scene made when Alex is shot dead by a stray. The test checks the creation log line,
 * the debug list line with victim, killer and owner, and the persisted extras, which must be
 * exactly the five arrows that hit him.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.TrackedEntityData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneOnDeathTest {
    @TempDir
    Path dir;

    @Test
    void strayArrowDeathMakesSceneWithStrayKillerAndArrowExtras() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(60);
        // logOf captures the log written while the shooting runs, so the creation message can be
        // checked.
        String log = TestWorld.logOf(() -> world.shootUntilDead(alex));

        assertTrue(log.contains("Created ghost scene"), log);
        // The command reply has a header line and then one line per listed entry.
        List<String> reply = world.server.runCommand("pastechoes debug list_scenes");
        assertEquals("PastEchoes scenes (1) page 1/1:", reply.get(0));
        // The killer is the shooting mob, and the stray has no owner.
        assertTrue(reply.get(1).contains(" zone=(0,0) victim=Alex killer=mob:minecraft:stray (Stray) owner=none"), reply.get(1));
        // 20 health, 4 per arrow: five arrows, all of them kept as extras.
        List<TrackedEntityData> extras = GhostScenePersistence.load(world.server).get(0).extras();
        assertEquals(5, extras.size());
        assertTrue(extras.stream().allMatch(e -> e.entityTypeId().toString().equals("minecraft:arrow")));
        world.stop();
    }
}
