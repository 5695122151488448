/*
 * Checks that MobEchoRecorder records a frame per tick for mobs within 96 blocks of a player, with
 * pose, name, fire, swing, hurt and entity data. It also checks that each history is capped at 400
 * frames and dropped after a long idle spell. Mobs come from spawn. Histories are read through
 * getHistory, which gives null for a mob never recorded or already purged, or through
 * getRecentEchoes.
 */
package com.example.pastechoes.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.tracker.MobEchoRecorder.BufferHistory;
import com.example.pastechoes.tracker.MobEchoRecorder.RecordedFrame;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobEchoRecorderTest {
    @TempDir
    Path dir;

    /**
     * Creates the mob from its type, places it at (x,64,0) and adds it to the level.
     */
    private static <T extends Mob> T spawn(TestWorld world, EntityType<T> type, double x) {
        T mob = type.m_20615_(world.level);
        mob.m_6034_(x, 64, 0);
        world.level.m_7967_(mob);
        return mob;
    }

    @Test
    void mobsNearAPlayerGetPoseDataSwingAndHurtFrames() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        Zombie zombie = spawn(world, EntityType.f_20501_, 3);
        zombie.m_6593_(Component.m_237113_("Bob"));
        zombie.m_146922_(90.0F);
        zombie.m_7311_(100);
        world.tick(2);
        // The zombie deals a mob attack after tick 2, and frame 3 is the one expected to show its
        // main-hand swing.
        alex.m_6469_(new DamageSource(DamageTypes.MOB_ATTACK, zombie), 1.0F);
        world.tick(1);
        // Frame 4, taken on the next tick, is the one expected to have hurt set.
        alex.m_5706_(zombie);
        world.tick(1);

        BufferHistory history = MobEchoRecorder.getHistory(zombie.m_20148_());
        assertEquals("minecraft:zombie", history.entityTypeId().toString());
        assertEquals("Bob", history.name());
        List<RecordedFrame> frames = history.frames();
        assertEquals(List.of(1, 2, 3, 4), frames.stream().map(RecordedFrame::tick).toList());
        assertEquals(List.of(false, false, true, false), frames.stream().map(f -> f.frame().swingMainHand()).toList());
        assertEquals(List.of(false, false, false, true), frames.stream().map(f -> f.frame().hurt()).toList());
        EchoTracker.PlayerEcho last = frames.get(3).frame();
        assertEquals(List.of(3.0, 90.0F, true), List.of(last.x(), last.yaw(), last.onFire()));
        // Entity-data entry 3, belonging to frame 4, must include a value with id 2 whose text
        // holds the custom name.
        assertTrue(history.entityData().get(3).stream()
                .anyMatch(v -> v.f_252469_() == 2 && v.f_252525_().toString().contains("Bob")));
        world.stop();
    }

    @Test
    void onlyMobsWithin96BlocksAreKeptTo400FramesAndPurgedAfter1200IdleTicks() {
        TestWorld world = TestWorld.server(dir);
        world.join("Steve", 0, 64, 0);
        Zombie near = spawn(world, EntityType.f_20501_, 95.5);
        // Steve is at x=0, so 95.5 blocks is inside the range and 96.5 is outside it.
        Zombie far = spawn(world, EntityType.f_20501_, 96.5);
        world.tick(405);
        assertNull(MobEchoRecorder.getHistory(far.m_20148_()));
        BufferHistory history = MobEchoRecorder.getHistory(near.m_20148_());
        // 405 frames were taken; keeping the newest 400 makes tick 405 - 400 + 1 = 6 the oldest,
        // and entity data is trimmed to the same 400.
        assertEquals(List.of(400, 400, 6, 405), List.of(history.frames().size(), history.entityData().size(),
                history.frames().get(0).tick(), history.lastTick()));

        // Moving the zombie out of range at x=200 ends its frames at tick 405. The history still
        // exists at tick 1799 and is gone at 1800.
        near.m_6034_(200, 64, 0);
        world.tick(1799 - 405);
        assertNotNull(MobEchoRecorder.getHistory(near.m_20148_()));
        world.tick(1);
        assertNull(MobEchoRecorder.getHistory(near.m_20148_()));
        world.stop();
    }

    @Test
    void anIronGolemRecordsItsAttackTicksInsteadOfASwing() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer eve = world.join("Eve", 0, 64, 0);
        IronGolem golem = spawn(world, EntityType.f_20460_, 2);
        world.tick(1);
        // With this call made before the hit, the next frame is expected to report 10 attack
        // animation ticks and no swing.
        golem.m_7822_((byte) 4);
        eve.m_6469_(new DamageSource(DamageTypes.MOB_ATTACK, golem), 1.0F);
        world.tick(1);

        EchoTracker.PlayerEcho frame = MobEchoRecorder.getRecentEchoes(golem, 1).get(0);
        assertFalse(frame.swingMainHand());
        assertEquals(10, frame.attackAnimationTicks());
        world.stop();
    }
}
