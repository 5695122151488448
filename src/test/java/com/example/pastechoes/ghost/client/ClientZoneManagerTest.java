package com.example.pastechoes.ghost.client;

import static com.example.pastechoes.TestWorld.ghosts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.network.ZoneSetActiveC2SPacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientZoneManagerTest {
    @TempDir
    Path dir;

    /** The zone markers ("☠ N" text displays) in the client level. */
    private static List<Display.TextDisplay> markers() {
        List<Display.TextDisplay> out = new ArrayList<>();
        for (Entity e : Minecraft.m_91087_().f_91073_.m_104735_()) {
            if (e instanceof Display.TextDisplay marker) out.add(marker);
        }
        return out;
    }

    /** Steve kills a new player standing in the middle of the chunk. */
    private static void killIn(TestWorld world, ServerPlayer steve, String name, int chunkX, int chunkZ) {
        ServerPlayer victim = world.join(name, chunkX * 16 + 8.5, 64, chunkZ * 16 + 8.5);
        world.tick(2);
        // A thousand damage with Steve as attacker makes Steve the killer.
        victim.m_6469_(new DamageSource(DamageTypes.PLAYER_ATTACK, steve), 1000.0F);
    }

    private static int requests() {
        return SimpleChannel.deliveredCount(ZoneSetActiveC2SPacket.class);
    }

    @Test
    void nearZoneIsWatchedAndFarZoneGetsADeathMarker() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 20.5, 64, 0.5);
        world.attachClient(steve);
        world.tick(20);
        int before = requests();
        killIn(world, steve, "Alex", 0, 0);
        world.tick(1);
        // The near zone is asked for once, a tick after the death.
        assertEquals(before + 1, requests());
        assertEquals("Alex", ghosts("victim").get(0).m_7755_().getString());
        assertEquals("Steve", ghosts("killer").get(0).m_7755_().getString());

        steve.m_6034_(100.5, 64, 0.5);
        world.tick(9);
        assertEquals(before + 1, requests(), "10-tick cooldown between requests for a zone");
        assertEquals(2, ghosts("").size());
        // The tenth tick allows the request that releases the zone.
        world.tick(1);
        assertEquals(before + 2, requests());
        assertTrue(ghosts("").isEmpty());
        Display.TextDisplay marker = markers().get(0);
        assertEquals("☠ 1", marker.getText().getString());
        assertEquals(7.5, marker.m_20185_(), "over the middle block of the chunk");
        assertEquals(7.5, marker.m_20189_());
        // Another death in the far zone raises the same marker to 2, without making a second one.
        killIn(world, steve, "Bob", 0, 0);
        world.tick(1);
        assertEquals(List.of(marker), markers());
        assertEquals("☠ 2", marker.getText().getString());
        assertEquals(before + 2, requests(), "a zone that stays far asks for nothing");
        world.stop();
    }

    @Test
    void capsLimitDetailZonesAndFarZonesDropToMarkers() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 10007.5, 64, 7.5);
        world.attachClient(steve);
        // Around Steve's chunk: 9 chunks within 32 blocks of their middles, 8 at 36 and one at 48.
        killAll(world, steve, 10000, new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1},
                {-1, -1}, {2, 1}, {2, -1}, {-2, 1}, {-2, -1}, {1, 2}, {-1, 2}, {1, -2}, {-1, -2}, {3, 0}});
        world.tick(1);
        // At most 8 zones at lod 0 (full scene, with the killer), 16 watched, the rest marked.
        assertEquals(8, ghosts("killer").size());
        assertEquals(16, ghosts("victim").size());
        // Eighteen zones: 16 are watched and the other 2 get markers.
        assertEquals(2, markers().size());

        // 40 blocks east, the 4 zones beyond 64 blocks drop to markers too.
        steve.m_6034_(10047.5, 64, 7.5);
        world.tick(40);
        // For example, chunk (-2,1) is √(72² + 16²) ≈ 74 blocks away and chunk (-1,2) is √(56² +
        // 32²) ≈ 64.5.
        assertEquals(4, markers().size());
        world.stop();
    }

    @Test
    void lod0LocksHoldTheirSlotsAgainstNearerZones() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer steve = world.join("Steve", 20007.5, 64, 7.5);
        world.attachClient(steve);
        // 8 chunks within 23 blocks (lod 0, locked by their full scenes) and 3 at 48-50 blocks (lod 1).
        killAll(world, steve, 20000, new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1},
                {3, 0}, {3, 1}, {3, -1}});
        world.tick(1);
        List<Entity> killers = ghosts("killer");
        assertEquals(8, killers.size());
        assertEquals(11, ghosts("victim").size());

        // 40 blocks east the 3 lod-1 zones are within 18 blocks, the locked ones within 64: no slot frees.
        steve.m_6034_(20047.5, 64, 7.5);
        // Twelve ticks pass the 10-tick request cooldown.
        world.tick(12);
        // The same killer entities remain, so the lod-0 zones kept their full scenes.
        assertEquals(new HashSet<>(killers), new HashSet<>(ghosts("killer")));
        assertEquals(11, ghosts("victim").size());
        world.stop();
    }

    @Test
    void zonesAreForgottenOutOfViewAndWhenSummariesStop() {
        TestWorld world = TestWorld.withClient(dir);
        // Steve is 92 blocks from the zone's middle, so the zone gets a marker rather than a
        // scene.
        ServerPlayer steve = world.join("Steve", 30100.5, 64, 0.5);
        world.attachClient(steve);
        killAll(world, steve, 30000, new int[][] {{0, 0}});
        world.tick(1);
        assertEquals(1, markers().size());
        steve.m_6034_(30300.5, 64, 0.5); // beyond the 10-chunk view distance: the chunk unloads
        world.tick(1);
        assertTrue(markers().isEmpty());
        steve.m_6034_(30100.5, 64, 0.5);
        world.tick(40); // the next summary brings the zone back
        assertEquals(1, markers().size());

        // Clearing the server's scenes stops the summaries, while the client's marker lingers.
        world.server.runCommand("pastechoes debug clear_scenes");
        // A zone is forgotten 300 ticks (15 s) after its last summary: still there at 255 ticks,
        // gone by 305.
        world.tick(255);
        assertEquals(1, markers().size());
        world.tick(50); // 15 s without a summary
        assertTrue(markers().isEmpty());
        world.stop();
    }

    /** Players join in the middles of the chunks (offset by x0 blocks), get recorded, then Steve kills them all at once. */
    private static void killAll(TestWorld world, ServerPlayer steve, int x0, int[][] chunks) {
        List<ServerPlayer> victims = new ArrayList<>();
        for (int[] c : chunks) {
            // Names built from the chunk offsets keep each victim distinct, e.g. V-1_2.
            victims.add(world.join("V" + c[0] + "_" + c[1], x0 + 16 * c[0] + 8.5, 64, 16 * c[1] + 8.5));
        }
        world.tick(20);
        victims.forEach(v -> v.m_6469_(new DamageSource(DamageTypes.PLAYER_ATTACK, steve), 1000.0F));
    }
}
