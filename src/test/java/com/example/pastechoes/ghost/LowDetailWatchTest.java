/*
 * Checks that a client watching a zone at lod 1 keeps a recorded lightning bolt but leaves out
 * recorded block changes, which lod 0 shows. Alex places a block and the block is then replaced.
 * Later a lightning bolt damages Alex. Steve's client, 100 blocks away, then requests the zone at
 * several lods through the WatchZoneTest helpers.
 */
package com.example.pastechoes.ghost;

import static com.example.pastechoes.ghost.WatchZoneTest.request;
import static com.example.pastechoes.ghost.WatchZoneTest.roles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LowDetailWatchTest {
    @TempDir
    Path dir;

    @Test
    void lod1KeepsLightningButDropsBlockEvents() {
        TestWorld world = TestWorld.withClient(dir);
        // Steve sits 100 blocks east of Alex, far enough that his client leaves the zone alone
        // until it is asked.
        world.attachClient(world.join("Steve", 108, 64, 8));
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(20);
        // A block Alex placed 50 ticks before his death (frame 349), gone from the world since.
        BlockPos pos = new BlockPos(9, 64, 9);
        world.level.placeBlock(alex, pos, Blocks.f_50069_.m_49966_());
        // The world no longer holds the block, so only the recording can bring it back.
        world.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        world.tick(50);
        LightningBolt bolt = EntityType.f_20465_.m_20615_(world.level);
        bolt.m_6034_(8, 64, 8);
        world.level.m_7967_(bolt);
        // 1000 damage is far more than a player's health, so this one hit is the death that
        // records the scene.
        alex.m_6469_(new DamageSource(DamageTypes.f_268450_, bolt, null), 1000.0F);
        world.tick(370);

        // At lod 0 the block event shows up as block#0 next to the victim.
        request(0, 0, 0);
        assertEquals(Set.of("victim", "block#0"), roles());
        // Going through lod 2 first clears the lod-0 ghosts, so the roles read after the lod-1
        // request come from that request alone.
        request(0, 0, 2);
        request(0, 0, 1);
        assertEquals(Set.of("victim"), roles());
        boolean lightning = false;
        // The bolt appears only near the end of the loop, so this polls up to 35 ticks and stops
        // at the first tick that shows a LightningBolt on the client.
        for (int i = 0; i < 35 && !lightning; i++) {
            world.tick(1);
            for (Entity e : Minecraft.m_91087_().f_91073_.m_104735_()) lightning |= e instanceof LightningBolt;
        }
        assertTrue(lightning);
        world.stop();
    }
}
