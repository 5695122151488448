/*
 * Checks RecentDamageTracker, which keeps for each player the last damage, the last combat damage
 * and a list of recent hits. Each is a DamageInfo with tick, message id, the entities involved and
 * their types, and a source position. Hits with an attacking entity, and one whose message id is
 * lightningBolt, count as combat; a fall does not. A logout or a dimension change clears all
 * three.
 */
package com.example.pastechoes.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.tracker.RecentDamageTracker.DamageInfo;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentDamageTrackerTest {
    @TempDir
    Path dir;

    /**
     * Message ids of the whole history from tick 0 on.
     */
    private static List<String> msgIds(UUID id) {
        return RecentDamageTracker.getDamageHistory(id, 0).stream().map(DamageInfo::msgId).toList();
    }

    @Test
    void aPlayersDamageIsRecordedAsLastCombatAndHistoryUntilLogout() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        UUID id = alex.m_20148_();
        Stray stray = EntityType.f_20481_.m_20615_(world.level);
        stray.m_6034_(8, 64, 0);
        world.level.m_7967_(stray);
        Arrow arrow = new Arrow(world.level, stray);
        arrow.m_6034_(1, 65, 0);
        world.level.m_7967_(arrow);
        world.tick(3);
        // The arrow is the direct entity and the stray the cause. The expected source position 1,
        // 65, 0 is the arrow's, not that of the stray at x=8.
        alex.m_6469_(new DamageSource(DamageTypes.ARROW, arrow, stray), 2.0F);
        world.tick(2);
        alex.m_6469_(new DamageSource(DamageTypes.FALL), 1.0F);

        ResourceLocation strayId = new ResourceLocation("minecraft", "stray");
        ResourceLocation arrowId = new ResourceLocation("minecraft", "arrow");
        DamageInfo shot = new DamageInfo(3, "arrow", stray.m_20148_(), strayId, arrow.m_20148_(), arrowId,
                stray.m_20148_(), strayId, 1.0, 65.0, 0.0);
        assertEquals(shot, RecentDamageTracker.getLastCombatDamage(id));
        // A fall has no entities and its position is Alex's own (0,64,0). It replaces the last
        // damage but leaves the arrow hit as the last combat damage.
        assertEquals(new DamageInfo(5, "fall", null, null, null, null, null, null, 0.0, 64.0, 0.0),
                RecentDamageTracker.getLastDamage(id));
        assertEquals(List.of("arrow", "fall"), msgIds(id));

        // After leaving, all three are gone: null, null and an empty list.
        world.server.m_6846_().leave(alex);
        assertEquals(Arrays.asList(null, null, List.of()), Arrays.asList(RecentDamageTracker.getLastDamage(id),
                RecentDamageTracker.getLastCombatDamage(id), msgIds(id)));
        world.stop();
    }

    @Test
    void lightningCountsAsCombatHistoryKeeps900TicksAndADimensionChangeClears() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer steve = world.join("Steve", 0, 64, 0);
        UUID id = steve.m_20148_();
        Zombie zombie = EntityType.f_20501_.m_20615_(world.level);
        zombie.m_6034_(2, 64, 0);
        world.level.m_7967_(zombie);
        steve.m_6469_(new DamageSource(DamageTypes.FALL), 1.0F);
        assertNull(RecentDamageTracker.getLastCombatDamage(id));
        steve.m_6469_(new DamageSource(DamageTypes.f_268450_), 1.0F);
        assertEquals("lightningBolt", RecentDamageTracker.getLastCombatDamage(id).msgId());
        // The first two hits were at tick 0; 901 ticks later both have left the history, which
        // then holds only the mob hit.
        world.tick(901);
        steve.m_6469_(new DamageSource(DamageTypes.MOB_ATTACK, null, zombie), 1.0F);
        // With a null direct entity the source x is the zombie's own, 2.0.
        assertEquals(2.0, RecentDamageTracker.getLastCombatDamage(id).sourceX());
        assertEquals(List.of("mob"), msgIds(id));

        world.server.m_6846_().changeDimension(steve, Level.f_46429_);
        assertEquals(Arrays.asList(null, null, List.of()), Arrays.asList(RecentDamageTracker.getLastDamage(id),
                RecentDamageTracker.getLastCombatDamage(id), msgIds(id)));
        world.stop();
    }
}
