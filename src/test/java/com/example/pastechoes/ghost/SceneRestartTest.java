/*
 * Checks that scenes survive a server restart on the same world directory and do not leak into
 * another world. The test records one death, stops the server and clears the scenes in memory. It
 * then starts a new server on the same world directory, which must list the scene again, and
 * another on a fresh directory, which must list none.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneRestartTest {
    @TempDir
    Path dir;

    @Test
    void newServerOnSameWorldHasTheSceneAgain() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.tick(60);
        world.shootUntilDead(alex);
        // Taken before the stop, so the restarted list can be compared line for line.
        List<String> scenes = GhostSceneManager.debugListScenes();
        world.stop();
        // Forget the scene in memory only: the stopped server saves nothing more.
        world.server.runCommand("pastechoes debug clear_scenes");
        assertEquals(List.of(), GhostSceneManager.debugListScenes());

        // This server sees the scene again only if it loads it from the world directory.
        MinecraftServer restarted = new MinecraftServer(world.server.getWorldDir()).start();
        assertEquals(1, scenes.size());
        assertEquals(scenes, GhostSceneManager.debugListScenes());
        restarted.stop();

        // A fresh directory under the temporary folder stands for a different world.
        MinecraftServer otherWorld = new MinecraftServer(dir.resolve("other")).start();
        assertEquals(List.of(), GhostSceneManager.debugListScenes(), "another world has none of its scenes");
        otherWorld.stop();
    }
}
