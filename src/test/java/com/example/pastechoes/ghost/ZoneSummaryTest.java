/*
 * Checks when zone summaries reach a client that tracks a zone. No summary is sent before any
 * death and one is sent at the death. After that a summary follows every 40 ticks while the zone
 * is in view, and none once a shorter view distance leaves it out.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.ZoneSummaryS2CPacket;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneSummaryTest {
    @TempDir
    Path dir;

    @Test
    void trackingPlayerGetsSummaryOnDeathThenEvery40TicksWhileInView() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 108, 64, 8);
        world.attachClient(steve);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(5);
        // Five ticks with no death send no summary.
        assertEquals(0, summaries());

        world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        // The death sends its summary at once, without waiting for the 40-tick beat.
        assertEquals(1, summaries());
        world.tick(40);
        assertEquals(2, summaries());
        world.tick(40);
        assertEquals(3, summaries());

        // Steve is 6 chunks from the zone: a view distance of 5 no longer covers it.
        world.server.m_6846_().setViewDistance(5);
        world.tick(80);
        // 80 ticks cover two beats, and neither sends anything while the zone is out of view.
        assertEquals(3, summaries());
        world.stop();
    }

    private static int summaries() {
        return SimpleChannel.deliveredCount(ZoneSummaryS2CPacket.class);
    }
}
