/*
 * Exercises client-side playback of a received scene through EchoEntity. seekToFrame picks a
 * frame, and each playbackTick then applies that frame's position, rotation, pose and flags, plus
 * the equipment and effect keyframes in force at that point. Before every test a fresh client
 * world gets a 400-frame scene for Alex, and the world is stopped after each test. Tests step
 * playback by hand with play rather than through world ticks, so each call shows exactly one
 * frame.
 */
package com.example.pastechoes.entity;

import static com.example.pastechoes.TestWorld.ghosts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.EffectEntry;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.EffectsKeyframe;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.EquipmentKeyframe;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.PlayerActorData;
import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoEntityTest {
    @TempDir
    Path dir;
    TestWorld world;
    /**
     * Kept so assertions compare the echo against the very frames that were sent.
     */
    List<PlayerEcho> frames = new ArrayList<>();
    EchoEntity echo;

    /** Alex's recorded scene reaches Steve's client: a bow from frame 250, speed II from frame 260. */
    @BeforeEach
    void receiveScene() {
        world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 1005.5, 64, 0.5);
        world.attachClient(steve);
        // Frames 10 to 14 take the flag sets in poses in order. Frames 290 to 310 are crouching,
        // burning and using, and frame 300 adds hurt and swing. All other frames carry no flags.
        String[] poses = {"crouch swim", "swim fly", "fly sleep", "crouch", ""};
        for (int k = 0; k < 400; k++) {
            frames.add(TestWorld.frame(k, k >= 10 && k < 15 ? poses[k - 10]
                    : k >= 290 && k <= 310 ? "crouch fire use" + (k == 300 ? " hurt swing" : "") : ""));
        }
        ItemStack none = ItemStack.f_41583_;
        ItemStack bow = new ItemStack(Items.BOW);
        // The only equipment keyframe puts a bow in the first slot at frame 250, and the only
        // effects keyframe adds speed at amplifier 1 from frame 260.
        TestWorld.sendScene(steve, new PlayerActorData("Alex", UUID.randomUUID(), "", "", false, none, none, none, none, none,
                none, List.of(new EquipmentKeyframe(250, bow, none, none, none, none, none)), List.of(),
                List.of(new EffectsKeyframe(260, List.of(new EffectEntry(new ResourceLocation("minecraft", "speed"), 1, false, true, true)))),
                frames), List.of());
        // Takes the first ghost tagged victim on the client, the echo of Alex.
        echo = (EchoEntity) ghosts("victim").get(0);
    }

    @AfterEach
    void stop() {
        world.stop();
    }

    private void play(int ticks) {
        // Calls playbackTick directly, so the frame shown depends only on the number of calls.
        for (int i = 0; i < ticks; i++) echo.playbackTick();
    }

    @Test
    void afterASeekEachTickShowsTheNextFrame() {
        echo.seekToFrame(245); // the ticks pass the keyframes at 250 and 260
        play(56);
        PlayerEcho f = frames.get(300);
        // After a seek to 245 the first tick shows frame 245, so 56 ticks end on frame 300 and
        // leave the index at 301, the next frame to show.
        assertEquals(301, echo.getPlaybackIndex());
        assertEquals(f.x(), echo.m_20185_());
        // The previous x equals frame 299, so motion is interpolated between consecutive frames.
        assertEquals(frames.get(299).x(), echo.f_19854_);
        assertEquals(f.yaw(), echo.m_146908_());
        assertEquals(f.pitch(), echo.m_146909_());
        assertEquals(f.bodyYaw(), echo.f_20883_);
        assertEquals(f.headYaw(), echo.m_6080_());
        assertEquals(Pose.CROUCHING, echo.m_20089_());
        // Frame 300's hurt flag sets this timer to 10.
        assertEquals(10, echo.f_20916_, "hurt");
        assertTrue(echo.m_6060_());
        assertTrue(echo.m_6117_());
        assertEquals(InteractionHand.MAIN_HAND, echo.m_7655_());
        assertEquals(100, echo.m_21212_());
        assertTrue(echo.f_20911_, "swinging");
        assertEquals(Items.BOW, echo.m_6844_(EquipmentSlot.MAINHAND).m_41720_());
        // Amplifier 1 is speed II, the effect given at frame 260.
        MobEffectInstance speed = echo.m_21220_().iterator().next();
        assertEquals(MobEffects.MOVEMENT_SPEED, speed.m_19544_());
        assertEquals(1, speed.m_19564_());

        echo.seekToFrame(240); // back before both keyframes
        play(1);
        assertEquals(frames.get(240).x(), echo.m_20185_());
        // Seeking backwards undoes keyframe state: pose, flags, the bow and speed all return to
        // what frame 240 holds.
        assertEquals(Pose.STANDING, echo.m_20089_());
        assertFalse(echo.m_6060_() || echo.m_6117_());
        assertTrue(echo.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        assertTrue(echo.m_21220_().isEmpty());
    }

    @Test
    void poseFollowsSleepThenFlyThenSwimThenCrouch() {
        // Frames 10 to 14 hold crouch swim, swim fly, fly sleep, crouch and nothing. Each tick
        // therefore shows which pose wins a pair: swim over crouch, fly over swim, sleep over fly.
        echo.seekToFrame(10);
        play(1);
        assertEquals(Pose.SWIMMING, echo.m_20089_());
        play(1);
        assertEquals(Pose.FALL_FLYING, echo.m_20089_());
        assertTrue(echo.m_21255_());
        play(1);
        assertEquals(Pose.SLEEPING, echo.m_20089_());
        assertTrue(echo.m_5803_());
        play(1);
        assertEquals(Pose.CROUCHING, echo.m_20089_());
        // Dropping back to crouch clears the sleeping, flying and swimming states, not just the
        // pose.
        assertFalse(echo.m_5803_() || echo.m_21255_() || echo.m_6069_());
        play(1);
        assertEquals(Pose.STANDING, echo.m_20089_());
    }

    @Test
    void afterTheLastFrameItHidesFiveTicksThenStartsOver() {
        // Frame 399 is the last, so the tick after it starts the hidden gap.
        echo.seekToFrame(399);
        play(1);
        assertTrue(echo.m_20145_());
        // Forty particles of one type appear in the client world as the echo hides.
        assertEquals(40, Minecraft.m_91087_().f_91073_.particles.stream().filter(p -> p.particle() == ParticleTypes.f_123759_).count());
        play(4);
        assertTrue(echo.m_20145_());
        // Five hidden ticks in all; the sixth shows frame 0 and the next shows frame 1, so the
        // loop restarts from the start of the recording.
        play(1);
        assertFalse(echo.m_20145_());
        assertEquals(frames.get(0).x(), echo.m_20185_());
        play(1);
        assertEquals(frames.get(1).x(), echo.m_20185_());
    }
}
