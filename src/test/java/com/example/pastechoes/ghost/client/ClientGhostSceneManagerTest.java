/*
 * Drives the client side of ghost scenes through full playback passes. It checks the victim's name
 * and skin, one frame per tick, the cooldown before a pass restarts, and the killer appearing only
 * in the recorded tail. It also checks that arrows move frame by frame and that ghosts are removed
 * when the viewer walks away. Other tests cover sonic boom charge particles, an arrow that
 * vanished near the victim showing as stuck, fire on sent extras, and placed blocks as overlays.
 * overlayTicksInOnePass counts block ghosts tick by tick for one pass.
 */
package com.example.pastechoes.ghost.client;

import static com.example.pastechoes.TestWorld.ghosts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.entity.EchoEntity;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.EntityFrame;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket.TrackedEntityData;
import com.mojang.authlib.properties.Property;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientGhostSceneManagerTest {
    @TempDir
    Path dir;

    @Test
    void deathNearTheClientIsReplayedInLoopsUntilItWalksAway() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer alex = world.join("Alex", 0.5, 64, 0.5);
        String skin = TestWorld.skin("alex", true);
        // The skin goes into the profile's textures property before the death, so the echo can
        // copy it.
        alex.m_36316_().getProperties().put("textures", new Property("textures", skin, null));
        ServerPlayer steve = world.join("Steve", 6.5, 64, 3.5);
        world.attachClient(steve);
        world.tick(40);
        world.shootUntilDead(alex);

        EchoEntity echo = (EchoEntity) ghosts("victim").get(0);
        assertEquals("Alex", echo.m_7755_().getString());
        assertEquals("Alex", echo.getSkinProfile().getName());
        // The echo's profile must carry the same textures value, not just the name.
        assertEquals(skin, echo.getSkinProfile().getProperties().get("textures").iterator().next().getValue());

        // One pass: frame i is shown when the next index is i + 1; the Stray only in the recorded tail.
        TreeSet<Integer> killerFrames = new TreeSet<>();
        Map<Entity, Set<Double>> arrowSpots = new HashMap<>();
        int hidden = 0;
        // 420 ticks cover the 400-frame pass and the 5-tick cooldown, with some margin left over.
        for (int t = 0; t < 420; t++) {
            // The index is read before the tick. After the tick it must be one higher, because the
            // frame shown in that tick is "before".
            int before = echo.getPlaybackIndex();
            world.tick(1);
            // Hidden ticks are the cooldown between passes and are only counted.
            if (echo.m_20145_()) {
                hidden++;
                continue;
            }
            // The first visible tick after the cooldown ends the loop, so exactly one pass is
            // checked.
            if (hidden > 0) {
                assertEquals(1, echo.getPlaybackIndex(), "frame 0 again after the cooldown");
                break;
            }
            assertEquals(before + 1, echo.getPlaybackIndex(), "one frame per tick");
            for (Entity killer : ghosts("killer")) {
                assertTrue(killer instanceof Stray);
                // The frame is recorded once per visible killer. The set keeps it only once if
                // several killers show.
                killerFrames.add(before);
            }
            for (Entity e : ghosts("extra")) {
                // Each visible arrow ghost gathers its distinct x positions, which counts how
                // often it moved.
                if (e instanceof Arrow && !e.m_20145_()) arrowSpots.computeIfAbsent(e, k -> new HashSet<>()).add(e.m_20185_());
            }
        }
        assertEquals(5, hidden, "hidden for the 5-tick cooldown after frame 399");
        int first = killerFrames.first();
        assertTrue(first > 300, "the Stray shows only in the recorded tail, from " + first);
        // Up to the end of the pass (the last frame poofs every actor in its own tick).
        assertEquals(399 - first, killerFrames.size());
        assertTrue(killerFrames.contains(398));
        assertEquals(5, arrowSpots.size());
        // At least 3 distinct x values per arrow show that it is replayed along its path and not
        // fixed in one spot.
        arrowSpots.values().forEach(xs -> assertTrue(xs.size() >= 3, "arrow moves frame by frame: " + xs));

        // Captured before Steve leaves, so the removed entities can still be checked afterwards.
        List<Entity> scene = ghosts("");
        // x = 120.5 puts Steve 114 blocks east of the scene.
        steve.m_6034_(120.5, 64, 3.5);
        world.tick(20);
        assertTrue(ghosts("").isEmpty());
        scene.forEach(e -> assertTrue(e.m_213877_()));
        world.stop();
    }

    @Test
    void sonicBoomChargeDrawsParticlesUntilTheBoom() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer alex = world.join("Alex", 5000.5, 64, 0.5);
        world.attachClient(world.join("Steve", 5004.5, 64, 0.5));
        world.tick(60);
        // The source position is 10 blocks east of Alex, and its entities are both null.
        alex.m_6469_(new DamageSource(DamageTypes.f_268679_, null, null, new Vec3(5010.5, 64, 0.5)), 1000.0F);
        // 405 ticks cover one 400-frame pass plus the 5-tick cooldown.
        world.tick(405);
        List<Level.ParticleRecord> charge = Minecraft.m_91087_().f_91073_.particles.stream()
                .filter(p -> p.particle() == ParticleTypes.f_235898_).toList();
        // 4 a tick over the 34 frames from the charge to the boom, at the warden's chest.
        assertEquals(4 * 34, charge.size());
        charge.forEach(p -> assertEquals(65.4, p.y(), 1e-9));
        world.stop();
    }

    @Test
    void arrowVanishingFiveBlocksFromTheVictimSticksToIt() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer alex = world.join("Alex", 2000.5, 64, 0.5);
        world.attachClient(world.join("Steve", 2003.5, 64, 3.5));
        Stray stray = EntityType.f_20481_.m_20615_(world.level);
        stray.m_6034_(2014.5, 64, 0.5);
        world.level.m_7967_(stray);
        world.tick(20);
        Arrow arrow = new Arrow(world.level, stray);
        // The arrow starts 13 blocks from Alex at x = 2013.5.
        arrow.m_6034_(2013.5, 65.08, 0.5);
        world.level.m_7967_(arrow);
        // Each tick moves the arrow 2 blocks closer, so its last recorded spot is x = 2005.5.
        for (double x : new double[] {2011.5, 2009.5, 2007.5, 2005.5}) {
            arrow.m_6034_(x, 65.08, 0.5);
            world.tick(1);
        }
        arrow.m_146870_(); // gone 5 blocks short of Alex's chest
        // Five more ticks pass before the death, so the arrow is gone well before the recording
        // ends.
        world.tick(5);
        alex.m_6469_(new DamageSource(DamageTypes.GENERIC), 1000.0F);
        world.tick(2);
        EchoEntity echo = (EchoEntity) ghosts("victim").get(0);
        // The count starts at 0 at the start of playback.
        assertEquals(0, echo.m_21234_());
        // Plays on to frame 398, the last frame before the pass ends, by which point the count
        // must be 1.
        for (int t = 0; t < 400 && echo.getPlaybackIndex() < 398; t++) world.tick(1);
        assertEquals(1, echo.m_21234_(), "stuck arrows shown on the victim");
        world.stop();
    }

    @Test
    void soughtGhostsBurnAsRecordedExceptEndCrystals() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 1004.5, 64, 0.5);
        world.attachClient(steve);
        ItemStack none = ItemStack.f_41583_;
        List<TrackedEntityData> extras = new ArrayList<>();
        for (String type : new String[] {"end_crystal", "arrow"}) {
            extras.add(new TrackedEntityData(new ResourceLocation("minecraft", type), none, List.of(), List.of(),
                    Collections.nCopies(400, new EntityFrame(1002.5, 64, 0.5, 0, 0, true, true))));
        }
        // The scene goes straight to Steve's client without a server-side death.
        TestWorld.sendScene(steve, TestWorld.actor("Alex", "", false, none, none, List.of(TestWorld.frame(0, ""))), extras);
        // Sought on arrival (no playback tick yet).
        assertEquals(2, ghosts("extra").size());
        // Every extra except the end crystal must report m_6060_ true.
        ghosts("extra").forEach(e -> assertEquals(!(e instanceof EndCrystal), e.m_6060_(), e.toString()));
        world.stop();
    }

    @Test
    void placedBlockShowsAsOverlayUntilBrokenUnlessTheWorldHasOne() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer alex = world.join("Alex", 4000.5, 64, 0.5);
        world.attachClient(world.join("Steve", 4003.5, 64, 3.5));
        BlockPos spot = new BlockPos(4002, 64, 2);
        world.tick(20);
        // The block stands for 20 ticks and is then broken, 20 ticks before the death.
        world.level.placeBlock(alex, spot, Blocks.f_50069_.m_49966_());
        world.tick(20);
        world.level.breakBlock(alex, spot);
        world.tick(20);
        alex.m_6469_(new DamageSource(DamageTypes.GENERIC), 1000.0F);
        world.tick(1);
        // The 20 recorded ticks the block stood give 20 overlay ticks in one pass.
        assertEquals(20, overlayTicksInOnePass(world, spot));
        // Once the world holds the same block at the spot again, the overlay is left out entirely.
        world.level.m_7731_(spot, Blocks.f_50069_.m_49966_(), 3);
        assertEquals(0, overlayTicksInOnePass(world, spot));
        world.stop();
    }

    private static int overlayTicksInOnePass(TestWorld world, BlockPos spot) {
        int ticks = 0;
        // 405 ticks cover one 400-frame pass and the 5-tick cooldown, so one pass's overlays are
        // all counted.
        for (int t = 0; t < 405; t++) {
            world.tick(1);
            for (Entity e : ghosts("block")) {
                // Every block ghost must sit exactly at the recorded spot with the recorded block.
                // Each one counts once per tick.
                assertEquals(spot, e.m_20183_());
                assertEquals(Blocks.f_50069_, ((Display.BlockDisplay) e).getBlockState().m_60734_());
                ticks++;
            }
        }
        return ticks;
    }
}
