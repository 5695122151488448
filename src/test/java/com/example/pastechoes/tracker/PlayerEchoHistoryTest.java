/*
 * Checks the EchoStorage capability each player carries: a frame per tick with position, yaw,
 * sneaking, swing and hurt marks, plus parallel equipment and effect snapshots, each capped at the
 * newest 400. It also checks that the three histories survive a leave-and-join through the saved
 * capability, are emptied once the join finishes, and are cleared on a dimension change. Frame
 * indexes in the expectations are tick numbers minus one, since the first frame is taken on the
 * first tick.
 */
package com.example.pastechoes.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.capability.EchoCapabilityAttacher;
import com.example.pastechoes.capability.EchoStorage;
import com.example.pastechoes.capability.EchoStorage.EffectSnapshot;
import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerEchoHistoryTest {
    @TempDir
    Path dir;

    /**
     * Casts the player's capability to EchoStorage; it gives null when the player has none, which
     * then fails on the first call made on it.
     */
    private static EchoStorage storage(Player player) {
        return (EchoStorage) player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY).orElse(null);
    }

    @Test
    void ticksRecordPoseEquipmentEffectsAndMarksSavedAsNbtAndClearedOnLogin() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 2, 64, 3);
        alex.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        alex.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        alex.m_7292_(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 1));
        alex.m_20124_(Pose.CROUCHING);
        alex.m_146922_(45.0F);
        // Two ticks give frames 0 and 1; the attack right after marks frame 2, taken on the next
        // tick.
        world.tick(2);
        Zombie zombie = EntityType.f_20501_.m_20615_(world.level);
        zombie.m_6034_(4, 64, 3);
        world.level.m_7967_(zombie);
        alex.m_5706_(zombie);
        // The hurt comes after 12 ticks, so frame 12 is marked, and five more ticks bring the
        // total to 17 frames, indexes 0 to 16.
        world.tick(10);
        alex.m_6469_(new DamageSource(DamageTypes.MOB_ATTACK, zombie), 2.0F);
        world.tick(5);

        List<PlayerEcho> frames = storage(alex).getRecentEchoes(400);
        assertEquals(17, frames.size());
        PlayerEcho last = frames.get(16);
        assertEquals(List.of(2.0, 64.0, 3.0, 45.0F, true), List.of(last.x(), last.y(), last.z(), last.yaw(), last.sneaking()));
        assertTrue(frames.get(2).swingMainHand());
        assertTrue(frames.get(12).hurt());
        // getRecentEquipment(1) and getRecentEffects(1) return only the newest snapshot.
        EchoStorage.EquipmentSnapshot gear = storage(alex).getRecentEquipment(1).get(0);
        assertEquals(List.of(Items.IRON_SWORD, Items.IRON_HELMET), List.of(gear.mainHand().m_41720_(), gear.head().m_41720_()));
        assertEquals(List.of(new EffectSnapshot(new ResourceLocation("minecraft", "speed"), 1, false, true, true)),
                storage(alex).getRecentEffects(1).get(0));

        // The host saves the capability on leaving and reads it back on joining, before the login.
        List<Object> saved = List.of(frames, storage(alex).getRecentEffects(400), storage(alex).getRecentEquipment(400).toString());
        List<Object> loaded = new ArrayList<>();
        // Captures the histories of any player at the moment it joins the level; equality with
        // saved shows they were restored intact.
        MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getEntity() instanceof Player p) {
                loaded.addAll(List.of(storage(p).getRecentEchoes(400), storage(p).getRecentEffects(400),
                        storage(p).getRecentEquipment(400).toString()));
            }
        });
        world.server.m_6846_().leave(alex);
        ServerPlayer back = world.server.m_6846_().join("Alex");
        assertEquals(saved, loaded);
        // After join returns, the frames are expected empty again.
        assertTrue(storage(back).getRecentEchoes(400).isEmpty());
        world.stop();
    }

    @Test
    void aSwingMarksOneFrameAndAHurtAlsoTheNewestSoAFatalHitShows() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer steve = world.join("Steve", 0, 64, 0);
        Zombie zombie = EntityType.f_20501_.m_20615_(world.level);
        world.level.m_7967_(zombie);
        world.tick(3);
        // Steve causes this arrow damage with no direct entity, which marks only frame 3, the
        // frame of the next tick.
        zombie.m_6469_(new DamageSource(DamageTypes.ARROW, null, steve), 1.0F);
        world.tick(3);
        // Steve is hurt after six ticks, when frame 5 is the newest. Both frame 5 and frame 6 are
        // marked, so the hit shows even if no later frame were taken.
        steve.m_6469_(new DamageSource(DamageTypes.MOB_ATTACK, zombie), 1.0F);
        world.tick(3);

        List<PlayerEcho> frames = storage(steve).getRecentEchoes(400);
        assertEquals(List.of(3), indexes(frames, PlayerEcho::swingMainHand));
        assertEquals(List.of(5, 6), indexes(frames, PlayerEcho::hurt));
        world.stop();
    }

    @Test
    void historyKeepsTheNewest400FramesAndClearsOnDimensionChange() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer eve = world.join("Eve", 0, 64, 0);
        // Eve is moved to x=i before tick i, so frame i holds x=i; of 405 frames the newest 400
        // run from x=6 to x=405.
        for (int i = 1; i <= 405; i++) {
            eve.m_6034_(i, 64, 0);
            world.tick(1);
        }
        EchoStorage storage = storage(eve);
        List<PlayerEcho> frames = storage.getRecentEchoes(1000);
        assertEquals(List.of(400, 6.0, 405.0), List.of(frames.size(), frames.get(0).x(), frames.get(399).x()));
        // Equipment and effect snapshots are trimmed to the same 400 as the frames.
        assertEquals(400, storage.getRecentEquipment(1000).size());
        assertEquals(400, storage.getRecentEffects(1000).size());

        // The change clears all three lists of the same storage object read before it.
        world.server.m_6846_().changeDimension(eve, Level.f_46429_);
        assertEquals(List.of(0, 0, 0), List.of(storage.getRecentEchoes(400).size(),
                storage.getRecentEquipment(400).size(), storage.getRecentEffects(400).size()));
        world.stop();
    }

    /**
     * Lists the positions of frames that match the mark, so marks can be checked by frame index.
     */
    private static List<Integer> indexes(List<PlayerEcho> frames, Predicate<PlayerEcho> mark) {
        return IntStream.range(0, frames.size()).filter(i -> mark.test(frames.get(i))).boxed().toList();
    }
}
