/*
 * Checks where debug output goes for a death once the logs and chat flags are set by command.
 * TestWorld.logOf captures the log text written while its action runs, and each player's
 * systemMessages holds chat lines. Each test kills a player and reads one or both of these. The
 * [PE-DBG] prefix marks debug lines in both places.
 */
package com.example.pastechoes.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugOutputTest {
    @TempDir
    Path dir;

    @Test
    void logsToggleSwitchesPeDbgLogLines() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        world.server.runCommand("pastechoes debug logs on");
        // A one-slot array lets the lambda store the respawned player, which the second death
        // needs.
        ServerPlayer[] victim = {alex};
        String on = TestWorld.logOf(() -> victim[0] = world.killAndRespawn(victim[0], new DamageSource(DamageTypes.FALL)));
        assertTrue(on.contains("[PE-DBG] DeathResolve: type=fall explosionLike=false"), on);
        assertTrue(on.matches("(?s).*\\[PE-DBG] death#\\d+ CREATED scene=.*"), on);

        world.server.runCommand("pastechoes debug logs off");
        String off = TestWorld.logOf(() -> world.killAndRespawn(victim[0], new DamageSource(DamageTypes.FALL)));
        // The plain creation line is logged whatever the flag, so only the prefixed lines depend
        // on logs.
        assertTrue(off.contains("Created ghost scene"), off);
        assertFalse(off.contains("[PE-DBG]"), off);
        world.stop();
    }

    @Test
    void chatToggleSendsDebugLinesToOpsInTheDeathLevelOnly() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 8, 64, 8);
        ServerPlayer bob = world.join("Bob", 0, 64, 0);
        ServerPlayer carl = world.join("Carl", 0, 64, 0);
        ServerPlayer dana = world.join("Dana", 0, 64, 0);
        // Alex, Carl and Dana become level-2 operators and Bob does not; Dana is then moved to
        // another level.
        for (ServerPlayer op : List.of(alex, carl, dana)) world.server.m_6846_().setOpLevel(op.m_20148_(), 2);
        world.server.m_6846_().changeDimension(dana, Level.f_46429_);
        world.server.runCommand("pastechoes debug chat on");

        // Keeps the player that dies, because killAndRespawn returns a new object and the spawn
        // line goes to the one that died.
        ServerPlayer dead = alex;
        alex = world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        assertTrue(dead.systemMessages.contains("[PE-DBG] Scene spawned at 8 64 8"), dead.systemMessages.toString());
        assertTrue(debugLines(carl).stream().anyMatch(l -> l.matches("\\[PE-DBG] death#\\d+ CREATED scene=.* victim=Alex killer=none .*")), carl.systemMessages.toString());
        // Bob lacks the op level and Dana is in a different level from the death, so neither gets
        // a debug line.
        assertEquals(List.of(), debugLines(bob));
        assertEquals(List.of(), debugLines(dana));

        world.server.runCommand("pastechoes debug chat off");
        // With chat off, a second death must add no message at all to Carl.
        int before = carl.systemMessages.size();
        world.killAndRespawn(alex, new DamageSource(DamageTypes.FALL));
        assertEquals(before, carl.systemMessages.size());
        world.stop();
    }

    /**
     * Keeps only the prefixed debug lines and drops ordinary system messages.
     */
    private static List<String> debugLines(ServerPlayer player) {
        return player.systemMessages.stream().filter(l -> l.startsWith("[PE-DBG]")).toList();
    }
}
