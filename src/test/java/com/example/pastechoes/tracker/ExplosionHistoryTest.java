/*
 * Checks how long BlockActionRecorder keeps explosion and action records, and that they do not
 * carry over to a new server. Records made at tick 1 are still there at tick 1219 and all gone at
 * tick 1220. A second server on a sibling folder then finds only its own explosion.
 */
package com.example.pastechoes.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExplosionHistoryTest {
    @TempDir
    Path dir;

    /**
     * Returns the explosion counts for Level.f_46428_ and Level.f_46429_ and the player's action
     * count, each over ticks 0 to 10000, so one list covers all three stores.
     */
    private static List<Integer> sizes(ServerPlayer player) {
        return List.of(BlockActionRecorder.getExplosions(Level.f_46428_, 0, 10_000).size(),
                BlockActionRecorder.getExplosions(Level.f_46429_, 0, 10_000).size(),
                BlockActionRecorder.getActions(player.m_20148_(), 0, 10_000).size());
    }

    @Test
    void explosionsAreKeptOncePerDimensionAndForgottenWithActionsAfter1200TicksOrOnANewServer() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        ServerLevel nether = world.server.m_129880_(Level.f_46429_);
        world.tick(1);
        world.level.m_7731_(new BlockPos(0, 60, 0), Blocks.f_50069_.m_49966_(), 3);
        world.level.explode(null, 0.5, 60.5, 0.5, 1.5F);
        // A second explosion at the same point and tick in the same dimension is expected to leave
        // one record there, while the nether one makes its own. The place adds two actions: the
        // place and its swing.
        world.level.explode(null, 0.5, 60.5, 0.5, 1.5F);
        nether.explode(null, 0.5, 60.5, 0.5, 1.5F);
        world.level.placeBlock(alex, new BlockPos(5, 64, 0), Blocks.f_50069_.m_49966_());
        assertEquals(List.of(1, 1, 2), sizes(alex));

        // 1 + 1218 ticks brings the clock to 1219 with the tick-1 records kept; the next tick, to
        // 1220, clears all three counts.
        world.tick(1218);
        assertEquals(List.of(1, 1, 2), sizes(alex));
        world.tick(1);
        assertEquals(List.of(0, 0, 0), sizes(alex));
        world.level.explode(null, 0.5, 60.5, 0.5, 1.5F);
        world.stop();

        // A separate server on its own folder; its explosion at its first tick is the only one
        // found in ticks 0 to 10.
        MinecraftServer next = new MinecraftServer(dir.resolve("next")).start();
        next.tick();
        next.m_129783_().explode(null, 0.5, 60.5, 0.5, 1.5F);
        assertEquals(1, BlockActionRecorder.getExplosions(Level.f_46428_, 0, 10).size(), "the new server's own explosion");
        next.stop();
    }
}
