/*
 * Runs a TestWorld server in a temporary folder, has players place, break, use buckets and hands,
 * and toss items, and sets off an explosion. It then compares what BlockActionRecorder.getActions
 * and getExplosions return against exact expected lists. The tick in each entry counts the
 * world.tick calls made so far when the entry is recorded, so every tick call is part of the
 * expectation. Every test starts its own server on the @TempDir folder and stops it at the end.
 */
package com.example.pastechoes.tracker;

import static com.example.pastechoes.tracker.BlockActionRecorder.ACTION_BREAK;
import static com.example.pastechoes.tracker.BlockActionRecorder.ACTION_PLACE;
import static com.example.pastechoes.tracker.BlockActionRecorder.ACTION_SWING_MAIN;
import static com.example.pastechoes.tracker.BlockActionRecorder.ACTION_SWING_OFF;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.TestWorld;
import com.example.pastechoes.tracker.BlockActionRecorder.BlockAction;
import com.example.pastechoes.tracker.BlockActionRecorder.ExplosionBlock;
import com.example.pastechoes.tracker.BlockActionRecorder.ExplosionRecord;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockActionRecorderTest {
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState ANCHOR = Blocks.f_50724_.m_49966_();
    /**
     * Same block as ANCHOR in another state, so the off-hand use at (3,64,0) changes a block that
     * is already there. The test expects that change to be listed as a PLACE of the new state.
     */
    private static final BlockState ANCHOR_CHARGED = Blocks.f_50724_.state(1);

    @TempDir
    Path dir;

    /**
     * Builds an expected block record on the row y=64, z=0 at column x. It carries the state's
     * numeric id from Block.m_49956_ rather than the state object, and the equality checks show
     * this is how recorded actions hold it.
     */
    private static BlockAction action(int tick, byte type, int x, BlockState state) {
        return new BlockAction(tick, type, new BlockPos(x, 64, 0), Block.m_49956_(state));
    }

    /**
     * Expected swing entries always carry position (0,64,0) and state id 0, so they equal recorded
     * swings only if the recorder fills in those same values.
     */
    private static BlockAction swing(int tick, byte type) {
        return new BlockAction(tick, type, new BlockPos(0, 64, 0), 0);
    }

    @Test
    void placeBreakBucketAnchorTossAndEquipmentAreRecordedWithExplosions() {
        TestWorld world = TestWorld.server(dir);
        ServerLevel level = world.level;
        ServerPlayer alex = world.join("Alex", 0, 64, 0);
        // The expected list opens with a main-hand and an off-hand swing at tick 1, the tick after
        // both hands got items here. The second test expects the same for an off-hand item given
        // at tick 4.
        alex.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        alex.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42054_));
        // Set before any tick and not through a player, so the uncharged anchor does not appear in
        // Alex's list.
        level.m_7731_(new BlockPos(3, 64, 0), ANCHOR, 3);
        world.tick(1);
        level.placeBlock(alex, new BlockPos(1, 64, 0), STONE);
        world.tick(1);
        level.breakBlock(alex, new BlockPos(1, 64, 0));
        world.tick(1);
        // The water only appears inside the callback. The expected list has the main-hand swing at
        // tick 3 but the water PLACE at tick 4, one tick later.
        level.rightClickBlock(alex, InteractionHand.MAIN_HAND, new BlockPos(2, 63, 0), Direction.UP,
                () -> level.m_7731_(new BlockPos(2, 64, 0), WATER, 3));
        world.tick(1);
        level.rightClickBlock(alex, InteractionHand.OFF_HAND, new BlockPos(3, 64, 0), Direction.UP,
                () -> level.m_7731_(new BlockPos(3, 64, 0), ANCHOR_CHARGED, 3));
        world.tick(1);
        // The toss shows only as the main-hand swing at tick 5; no block action is expected for
        // it.
        alex.tossItem(new ItemStack(Items.DIRT));
        level.m_7731_(new BlockPos(10, 64, 0), STONE, 3);
        // Expected as one record at tick 5 in Level.f_46428_ with the centre coordinates. Its
        // block list holds only the STONE set at (10,64,0), and a null source still yields a
        // record.
        level.explode(null, 10.5, 64.5, 0.5, 2.0F);

        // Each place or break is followed by a main-hand swing at the same tick, and entries run
        // in recording order from tick 1 to tick 5.
        assertEquals(List.of(swing(1, ACTION_SWING_MAIN), swing(1, ACTION_SWING_OFF),
                action(1, ACTION_PLACE, 1, STONE), swing(1, ACTION_SWING_MAIN),
                action(2, ACTION_BREAK, 1, STONE), swing(2, ACTION_SWING_MAIN),
                swing(3, ACTION_SWING_MAIN), action(4, ACTION_PLACE, 2, WATER),
                swing(4, ACTION_SWING_OFF), action(5, ACTION_PLACE, 3, ANCHOR_CHARGED),
                swing(5, ACTION_SWING_MAIN)), BlockActionRecorder.getActions(alex.m_20148_(), 0, 100));
        assertEquals(List.of(new ExplosionRecord(5, Level.f_46428_, 10.5, 64.5, 0.5, 200,
                List.of(new ExplosionBlock(new BlockPos(10, 64, 0), Block.m_49956_(STONE))))),
                BlockActionRecorder.getExplosions(Level.f_46428_, 0, 100));
        world.stop();
    }

    @Test
    void multiPlacesRecordEachBlockOnceAndBucketsOnlyAFluidThatAppears() {
        TestWorld world = TestWorld.server(dir);
        ServerLevel level = world.level;
        ServerPlayer steve = world.join("Steve", 0, 64, 0);
        steve.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        world.tick(2);
        Map<BlockPos, BlockState> bed = new LinkedHashMap<>();
        bed.put(new BlockPos(4, 64, 0), STONE);
        bed.put(new BlockPos(5, 64, 0), STONE);
        level.placeBlocks(steve, bed);
        world.tick(1);
        level.rightClickBlock(steve, InteractionHand.MAIN_HAND, new BlockPos(6, 64, 0), Direction.UP,
                () -> level.m_7731_(new BlockPos(6, 64, 0), WATER, 3));
        world.tick(1);
        level.rightClickBlock(steve, InteractionHand.MAIN_HAND, new BlockPos(8, 64, 0), Direction.UP, null);
        steve.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.BUCKET));
        level.m_7731_(new BlockPos(9, 64, 0), WATER, 3);
        world.tick(2);
        level.rightClickBlock(steve, InteractionHand.OFF_HAND, new BlockPos(9, 63, 0), Direction.UP, null);
        world.tick(2);

        assertEquals(List.of(action(2, ACTION_PLACE, 4, STONE), action(2, ACTION_PLACE, 5, STONE),
                swing(2, ACTION_SWING_MAIN), swing(3, ACTION_SWING_MAIN), action(4, ACTION_PLACE, 6, WATER),
                swing(4, ACTION_SWING_MAIN), swing(5, ACTION_SWING_OFF), swing(6, ACTION_SWING_OFF)),
                BlockActionRecorder.getActions(steve.m_20148_(), 2, 10));
        world.stop();
    }

    @Test
    void logoutAndDimensionChangeDropAPlayersActions() {
        TestWorld world = TestWorld.server(dir);
        ServerPlayer eve = world.join("Eve", 0, 64, 0);
        ServerPlayer dan = world.join("Dan", 0, 64, 0);
        world.level.placeBlock(eve, new BlockPos(1, 70, 0), STONE);
        world.level.placeBlock(dan, new BlockPos(2, 70, 0), STONE);
        // No tick runs, so both place records date from tick 0. Eve's logout and Dan's dimension
        // change are each expected to empty that player's list.
        world.server.m_6846_().leave(eve);
        world.server.m_6846_().changeDimension(dan, Level.f_46429_);
        assertEquals(List.of(), BlockActionRecorder.getActions(eve.m_20148_(), 0, 100));
        assertEquals(List.of(), BlockActionRecorder.getActions(dan.m_20148_(), 0, 100));
        world.stop();
    }
}
