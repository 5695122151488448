/*
 * Checks which entity a scene names as the killer when Alex dies. The test spawns Bob, a zombie,
 * an arrow from Bob and an area effect cloud owned by Bob. It then kills Alex with one damage
 * source after another and compares each scene's killer field. killerOf needs world and alex
 * already set. It respawns Alex, stores the new player object in the field, and reads the first
 * line of the debug scene list.
 */
package com.example.pastechoes.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KillerResolutionTest {
    @TempDir
    Path dir;
    private TestWorld world;
    private ServerPlayer alex;

    @Test
    void killerIsAttackerOrOwnerButNeverTheVictimOrAnExplodingPlayer() {
        world = TestWorld.server(dir);
        alex = world.join("Alex", 8, 64, 8);
        ServerPlayer bob = world.join("Bob", 12, 64, 8);
        Zombie zombie = EntityType.f_20501_.m_20615_(world.level);
        zombie.m_6034_(10, 64, 8);
        world.level.m_7967_(zombie);
        Arrow bobsArrow = new Arrow(world.level, bob);
        world.level.m_7967_(bobsArrow);
        AreaEffectCloud bobsCloud = EntityType.f_20476_.m_20615_(world.level);
        bobsCloud.m_19718_(bob);
        world.level.m_7967_(bobsCloud);

        // Bob as the causing entity with no direct entity still gives none for this damage type.
        assertEquals("none", killerOf(new DamageSource(DamageTypes.f_268448_, null, bob)));
        assertEquals("mob:minecraft:zombie (Zombie)", killerOf(new DamageSource(DamageTypes.f_268565_, null, zombie)));
        // The arrow has no causing entity, so the killer comes from its shooter.
        assertEquals("player:Bob", killerOf(new DamageSource(DamageTypes.ARROW, bobsArrow, null)));
        // This is the same arrow as the line above under another damage type, and it gives none,
        // so the type as well as the entities decides the result.
        assertEquals("none", killerOf(new DamageSource(DamageTypes.f_268565_, bobsArrow, null)));
        // The cloud resolves to its owner.
        assertEquals("player:Bob", killerOf(new DamageSource(DamageTypes.GENERIC, bobsCloud, null)));
        Arrow ownArrow = new Arrow(world.level, alex);
        world.level.m_7967_(ownArrow);
        // Alex's own arrow must never make him his own killer.
        assertEquals("none", killerOf(new DamageSource(DamageTypes.ARROW, ownArrow, alex)));
        world.stop();
    }

    /** Kills Alex with the source and reads the killer of the zone's newest scene. */
    private String killerOf(DamageSource source) {
        alex = world.killAndRespawn(alex, source);
        String line = GhostSceneManager.debugListScenes().get(0);
        // " killer=" is 8 characters long, so the slice starts just after the '=' and stops before
        // " owner=".
        return line.substring(line.indexOf(" killer=") + 8, line.indexOf(" owner="));
    }
}
