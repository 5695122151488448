/*
 * Checks what each lod shows for a zone. Lod 1 shows only the victim, lod 0 shows the whole scene
 * with the stray killer and the five arrow extras, and lod 2 removes everything. Playback must
 * also be in step with game time. The request and roles helpers are shared with other tests in the
 * package.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.entity.EchoEntity;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Stray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchZoneTest {
    @TempDir
    Path dir;

    @Test
    void lod1ShowsVictimOnlyLod0FullSceneLod2Despawns() {
        TestWorld world = TestWorld.withClient(dir);
        // 100 blocks away: Steve's chunk view covers the zone, his client's own policy leaves it at lod 2.
        world.attachClient(world.join("Steve", 108, 64, 8));
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(60);
        // The five arrows of this death become extra#0 to extra#4.
        world.shootUntilDead(alex);
        // Near the end of the 400-frame loop, where the Stray was recorded.
        world.tick(380);

        request(0, 0, 1);
        assertEquals(Set.of("victim"), roles());
        request(0, 0, 0);
        assertEquals(Set.of("victim", "killer", "extra#0", "extra#1", "extra#2", "extra#3", "extra#4"), roles());
        assertTrue(TestWorld.ghosts("killer").get(0) instanceof Stray);
        long created = GhostScenePersistence.load(world.server).get(0).createdGameTime();
        EchoEntity victim = (EchoEntity) TestWorld.ghosts("victim").get(0);
        // The playback index is the game time since creation wrapped at 400. A scene created at
        // game time 1000 and read at 1390 must be at frame 390.
        assertEquals((int) ((world.level.m_46467_() - created) % 400), victim.getPlaybackIndex());
        request(0, 0, 2);
        assertEquals(Set.of(), roles());
        world.stop();
    }

    static void request(int chunkX, int chunkZ, int lod) {
        // The lod travels as a byte, and the dimension is fixed to the overworld.
        PastEchoesNetwork.CHANNEL.sendToServer(new ZoneSetActiveC2SPacket(new ResourceLocation("minecraft", "overworld"), chunkX, chunkZ, (byte) lod));
    }

    static Set<String> roles() {
        Set<String> out = new TreeSet<>();
        // Roles such as "victim" and "extra#2" come from each ghost's PastEchoesRole tag. The
        // sorted set keeps each role only once.
        for (Entity e : TestWorld.ghosts("")) out.add(e.getPersistentData().m_128461_("PastEchoesRole"));
        return out;
    }
}
