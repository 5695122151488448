/*
 * Drives the pastechoes debug command tree through a test server and checks the text each
 * subcommand replies with and the state it leaves behind. A console run returns its reply lines as
 * a list. A player run returns a count and puts its replies in that player's system messages, so
 * the permission test reads both. Scene commands are checked against
 * GhostSceneManager.debugListScenes and against the saved data file. The list and loop-radius
 * tests clear scenes first, so their counts and indexes start from zero.
 */
package com.example.pastechoes.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.ghost.GhostSceneManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugCommandsTest {
    /**
     * JUnit gives each test a fresh folder, so each server's world and saved data start empty.
     */
    @TempDir
    Path dir;

    @Test
    void consoleCommandsReplyAndChangeSettings() {
        MinecraftServer server = TestWorld.server(dir).server;
        // Each reply echoes the value after the change. Toggle flips the current value, so the
        // off-then-toggle pair proves toggle reads the state left by the line before.
        assertEquals(List.of("Set logs=false"), server.runCommand("pastechoes debug logs off"));
        assertEquals(List.of("Set logs=true"), server.runCommand("pastechoes debug logs toggle"));
        assertEquals(List.of("Set chat=true"), server.runCommand("pastechoes debug chat on"));
        assertEquals(List.of("Set chat=false"), server.runCommand("pastechoes debug chat toggle"));
        assertEquals(List.of("Set logs=true"), server.runCommand("pastechoes debug logs on"));
        assertEquals(List.of("Set chat=false"), server.runCommand("pastechoes debug chat off"));
        // Status reports every flag at once; verbose is never set in this test and reads false.
        assertEquals(List.of("PastEchoes debug: logs=true chat=false verbose=false"), server.runCommand("pastechoes debug status"));
        assertEquals(List.of("PastEchoes version=1.0.0 protocol=10 debugCompiledIn=true"), server.runCommand("pastechoes debug version"));

        // The radius is an integer bounded to 4..256 and checked when the argument is parsed. The
        // two rejected values leave the setting at 16, as the bare query below then shows. The
        // error lines are matched by prefix because more text follows them.
        assertEquals(List.of("Set localLoopRadiusBlocks=16"), server.runCommand("pastechoes debug loop_radius 16"));
        assertTrue(server.runCommand("pastechoes debug loop_radius 3").get(0).startsWith("Integer must not be less than 4, found 3"));
        assertTrue(server.runCommand("pastechoes debug loop_radius 257").get(0).startsWith("Integer must not be more than 256, found 257"));
        // With no argument the command only reports the current value.
        assertEquals(List.of("localLoopRadiusBlocks=16"), server.runCommand("pastechoes debug loop_radius"));
        server.stop();
    }

    @Test
    void onlyPermissionLevel2MayRunThem() {
        // Op levels 1, 2 and 4 sit on both sides of the level-2 threshold, and Dana at 4 is there
        // to receive the operator broadcast.
        TestWorld world = TestWorld.server(dir);
        ServerPlayer bob = world.join("Bob", 0, 64, 0);
        ServerPlayer carl = world.join("Carl", 0, 64, 0);
        ServerPlayer dana = world.join("Dana", 0, 64, 0);
        world.server.m_6846_().setOpLevel(bob.m_20148_(), 1);
        world.server.m_6846_().setOpLevel(carl.m_20148_(), 2);
        world.server.m_6846_().setOpLevel(dana.m_20148_(), 4);

        // For a player source the result is a count. A count of 0 plus an unknown-command message
        // shows the tree is hidden below level 2, not merely refused.
        assertEquals(0, world.server.runCommand(bob.m_20203_(), "pastechoes debug status"));
        assertTrue(bob.systemMessages.get(0).startsWith("Unknown or incomplete command"));
        assertEquals(1, world.server.runCommand(carl.m_20203_(), "pastechoes debug logs on"));
        assertEquals(List.of("Set logs=true"), carl.systemMessages);
        // Higher operators see Carl's change echoed in brackets with his name.
        assertEquals(List.of("[Carl: Set logs=true]"), dana.systemMessages);
        world.stop();
    }

    @Test
    void listScenesPagesByTenAndClampsToLastPage() {
        TestWorld world = TestWorld.server(dir);
        // Clearing first makes the empty listing and the count of 11 below exact, whatever earlier
        // tests left.
        world.server.runCommand("pastechoes debug clear_scenes");
        // Even with no scenes the header says page 1/1, so the page count never drops below one.
        assertEquals(List.of("PastEchoes scenes (0) page 1/1:", "  (none)"), world.server.runCommand("pastechoes debug list_scenes"));
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        // The x argument chunk * 16 + 8 places the eleven deaths at x = 8, 24, ... 168, one per
        // 16-block column, giving one more scene than a page holds.
        for (int chunk = 0; chunk < 11; chunk++) {
            alex.m_6034_(chunk * 16 + 8, 64, 8);
            alex = world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        }
        List<String> first = world.server.runCommand("pastechoes debug list_scenes");
        assertEquals("PastEchoes scenes (11) page 1/2:", first.get(0));
        // Page 1 is a header plus ten entries, so 11 lines.
        assertEquals(11, first.size());
        // Asking for page 3 of 2 is clamped to page 2. That page holds only the eleventh scene,
        // index 10 of the full list, indented by two spaces.
        List<String> last = world.server.runCommand("pastechoes debug list_scenes 3");
        assertEquals("PastEchoes scenes (11) page 2/2:", last.get(0));
        assertEquals(List.of("  " + GhostSceneManager.debugListScenes().get(10)), last.subList(1, last.size()));
        world.stop();
    }

    @Test
    void loopRadiusSetsTheWindowOfTheNextScene() {
        TestWorld world = TestWorld.server(dir);
        world.server.runCommand("pastechoes debug clear_scenes");
        world.server.runCommand("pastechoes debug loop_radius 4");
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        // 0.25 blocks a tick: the last 17 frames lie within 4 blocks of the death spot.
        for (int i = 0; i < 40; i++) {
            alex.m_6034_(alex.m_20185_() + 0.25, 64, 8);
            world.tick(1);
        }
        world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        // The entry reports kept frames over the recorded total; 17 is the count the 4-block
        // radius, set before Alex joined, allows at this speed.
        assertTrue(GhostSceneManager.debugListScenes().get(0).contains(" window=17/400 "), GhostSceneManager.debugListScenes().get(0));
        world.stop();
    }

    @Test
    void clearScenesEmptiesZonesAndSavedData() throws Exception {
        TestWorld world = TestWorld.server(dir);
        world.killAndRespawn(world.join("Alex", 8, 64, 8), new DamageSource(DamageTypes.FALL));
        // Saving first puts the scene in the data file, so the test proves clearing also empties
        // what was already written.
        world.server.save();
        assertEquals(List.of("Cleared all PastEchoes scenes."), world.server.runCommand("pastechoes debug clear_scenes"));
        assertEquals(List.of(), GhostSceneManager.debugListScenes());
        world.stop();
        // After stop, the file's data compound must hold an empty scenes list. The 10 passed below
        // is the NBT type id for compound entries.
        Path file = world.server.getWorldDir().resolve("data/pastechoes_ghost_scenes.dat");
        assertEquals(0, NbtIo.readCompressed(file).m_128469_("data").m_128437_("scenes", 10).size());
    }
}
