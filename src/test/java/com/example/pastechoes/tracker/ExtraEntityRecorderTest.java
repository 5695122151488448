/*
 * Checks that ExtraEntityRecorder keeps per-entity frame histories for projectiles, tossed items
 * and falling blocks near a player, together with owner, item and block data, and how long those
 * histories live. Each test adds entities through add and advances ticks. It then reads
 * getHistory, which returns null for an id with no history, or getBufferSummaries, which lists the
 * ids held. Frame ticks count world.tick calls, so tick 1 is the frame taken on the first call.
 */
package com.example.pastechoes.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.tracker.ExtraEntityRecorder.BufferHistory;
import com.example.pastechoes.tracker.ExtraEntityRecorder.BufferSummary;
import com.example.pastechoes.tracker.ExtraEntityRecorder.RecordedFrame;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtraEntityRecorderTest {
    @TempDir
    Path dir;

    /**
     * Places the entity at (x,64,0) before adding it, so its first recorded frame already has that
     * position.
     */
    private static <T extends Entity> T add(TestWorld world, T entity, double x) {
        entity.m_6034_(x, 64, 0);
        world.level.m_7967_(entity);
        return entity;
    }

    /**
     * Reads the frame ticks of an id; it works only for ids that have a history, since getHistory
     * gives null otherwise.
     */
    private static List<Integer> ticks(UUID id) {
        return ExtraEntityRecorder.getHistory(id).frames().stream().map(RecordedFrame::tick).toList();
    }

    @Test
    void projectilesItemsAndFallingBlocksJoiningTheLevelGetHistories() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        Arrow arrow = add(world, new Arrow(world.level, alex), 1);
        ItemEntity item = alex.tossItem(new ItemStack(Items.DIRT, 3));
        FallingBlockEntity sand = EntityType.f_20450_.m_20615_(world.level);
        sand.setBlockState(Blocks.f_49992_.m_49966_());
        add(world, sand, 5);
        // Each pass ticks first and moves the arrow after, so ticks 1, 2 and 3 record x = 1, 2 and
        // 3, and the final move to x = 4 is never recorded.
        for (int i = 2; i <= 4; i++) {
            world.tick(1);
            arrow.m_6034_(i, 64, 0);
        }

        BufferHistory shot = ExtraEntityRecorder.getHistory(arrow.m_20148_());
        assertEquals(List.of("minecraft:arrow", alex.m_20148_(), "minecraft:player"),
                List.of(shot.entityTypeId().toString(), shot.ownerId(), shot.ownerTypeId().toString()));
        assertEquals(List.of(1.0, 2.0, 3.0), shot.frames().stream().map(RecordedFrame::x).toList());
        // One entity-data entry is kept per frame, three here.
        assertEquals(3, shot.entityData().size());
        BufferHistory tossed = ExtraEntityRecorder.getHistory(item.m_20148_());
        assertEquals(List.of(Items.DIRT, 3), List.of(tossed.item().m_41720_(), tossed.item().m_41613_()));
        // For a falling block the extra data is the numeric id of its block state.
        assertEquals(Block.m_49956_(Blocks.f_49992_.m_49966_()), ExtraEntityRecorder.getHistory(sand.m_20148_()).extraData());
        world.stop();
    }

    @Test
    void onlyTrackedKindsNearPlayersAreRecordedAndRemovedOnesStop() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer steve = world.join("Steve", 0, 64, 0);
        Zombie zombie = add(world, EntityType.f_20501_.m_20615_(world.level), 2);
        // 96.5 blocks from Steve at x=0 lies outside the recording range, so no history is made.
        PrimedTnt far = add(world, EntityType.f_20515_.m_20615_(world.level), 96.5);
        Arrow arrow = add(world, new Arrow(world.level, steve), 1);
        FallingBlockEntity sand = add(world, EntityType.f_20450_.m_20615_(world.level), 3);
        world.tick(2);
        // Both are discarded after tick 2. The expected ticks show the arrow stopping at 2 while
        // the falling block still has a frame at tick 3.
        arrow.m_146870_();
        sand.m_146870_();
        world.tick(2);

        assertEquals(0, ExtraEntityRecorder.getBufferSummaries().stream()
                .filter(s -> s.entityId().equals(zombie.m_20148_())).count());
        assertNull(ExtraEntityRecorder.getHistory(far.m_20148_()));
        assertEquals(List.of(1, 2), ticks(arrow.m_20148_()));
        assertEquals(List.of(1, 2, 3), ticks(sand.m_20148_()));
        world.stop();
    }

    @Test
    void historiesKeep400FramesAndIdleOnesArePurgedAfter1200Ticks() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer eve = world.join("Eve", 0, 64, 0);
        Arrow flying = add(world, new Arrow(world.level, eve), 1);
        Arrow landed = add(world, new Arrow(world.level, eve), 2);
        world.tick(2);
        landed.m_146870_();
        // landed's last frame is at tick 2; its history is still present at tick 1399 and gone at
        // tick 1400.
        world.tick(1399 - 2);
        assertNotNull(ExtraEntityRecorder.getHistory(landed.m_20148_()));
        world.tick(1);
        assertNull(ExtraEntityRecorder.getHistory(landed.m_20148_()));
        List<Integer> ticks = ticks(flying.m_20148_());
        // flying was recorded on each of ticks 1 to 1400 and only the newest 400 are kept, so 1400
        // - 400 + 1 = 1001 is the first left.
        assertEquals(List.of(400, 1001, 1400), List.of(ticks.size(), ticks.get(0), ticks.get(399)));
        world.stop();
    }

    @Test
    void anEntityLoadedAgainUnderItsIdKeepsItsHistoryAndRecording() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        Arrow unloaded = add(world, new Arrow(world.level, alex), 1);
        world.tick(1);
        // Unloading into the chunk records no frame at tick 2 but keeps the history. A new arrow
        // given the same UUID then appends to it: x = 1 at tick 1, then x = 2 at ticks 3 and 4.
        unloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        world.tick(1);
        Arrow reloaded = new Arrow(world.level, alex);
        reloaded.m_20084_(unloaded.m_20148_());
        add(world, reloaded, 2);
        world.tick(2);
        assertEquals(List.of(1.0, 2.0, 2.0), ExtraEntityRecorder.getHistory(unloaded.m_20148_()).frames().stream()
                .map(RecordedFrame::x).toList());
        world.stop();
    }

    @Test
    void goneEntitiesArePurgedEvenUnrecordedAndLiveOnesKeptUntilAPlayerComesNear() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer eve = world.join("Eve", 0, 64, 0);
        Arrow stays = add(world, new Arrow(world.level, eve), 1);
        // At x=500 the TNT is far from Eve and gets no frames, yet once discarded and after 1400
        // ticks it is not among the summaries.
        PrimedTnt gone = add(world, EntityType.f_20515_.m_20615_(world.level), 500);
        world.tick(1);
        gone.m_146870_();
        // Moving Eve to x=1000 leaves the arrow with no player near, so it gets no frames for 1400
        // ticks. Its history is kept because the arrow is still in the level.
        eve.m_6034_(1000, 64, 0);
        world.tick(1400);
        List<UUID> kept = ExtraEntityRecorder.getBufferSummaries().stream().map(BufferSummary::entityId).toList();
        assertEquals(List.of(true, false), List.of(kept.contains(stays.m_20148_()), kept.contains(gone.m_20148_())));
        eve.m_6034_(0, 64, 0);
        world.tick(1);
        // Only tick 1 and tick 1402, after Eve came back, hold frames.
        assertEquals(List.of(1, 1402), ticks(stays.m_20148_()));
        world.stop();
    }
}
