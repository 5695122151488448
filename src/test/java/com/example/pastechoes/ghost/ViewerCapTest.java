/*
 * Checks that one player can watch at most 16 zones at a time. Alex dies in 17 zones. Steve's
 * client asks for all 17 at lod 1 and gets 16. Releasing one zone with lod 2 frees a slot that the
 * refused zone can then take.
 */
package com.example.pastechoes.ghost;

import static com.example.pastechoes.ghost.WatchZoneTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerCapTest {
    @TempDir
    Path dir;

    @Test
    void playerWatchesAtMost16ZonesUntilOneIsReleased() {
        TestWorld world = TestWorld.withClient(dir);
        world.attachClient(world.join("Steve", 8, 64, 8));
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        // 17 zones 5 to 10 chunks east of Steve: in his view, beyond his client's own lod 1 distance.
        for (int i = 0; i < 17; i++) {
            // i % 6 gives chunk x 5 to 10 and i / 6 gives chunk z 0 to 2. For example, i = 7 dies
            // in chunk (6, 1).
            alex.m_6034_((5 + i % 6) * 16 + 8, 64, (i / 6) * 16 + 8);
            alex = world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        }
        // The 17th request, for chunk (9, 2), finds all 16 slots taken and shows nothing.
        for (int i = 0; i < 17; i++) request(5 + i % 6, i / 6, 1);
        assertEquals(16, TestWorld.ghosts("").size());

        request(5, 0, 2);
        assertEquals(15, TestWorld.ghosts("").size());
        // 16 % 6 = 4 and 16 / 6 = 2, so this asks again for chunk (9, 2), the zone that was
        // refused.
        request(5 + 16 % 6, 16 / 6, 1);
        assertEquals(16, TestWorld.ghosts("").size());
        world.stop();
    }
}
