/*
 * Keeps a rolling, per-player history of block places, block breaks and hand swings, and a single
 * list of explosions across all dimensions, all stamped with the server tick count. Place and
 * break events are recorded at once. Bucket uses and clicks on the anchor block cannot be judged
 * at the click, so they are queued as pending checks with the block states seen at the click.
 * onServerTick resolves those checks a tick later by comparing the current state with the saved
 * one. Per-player deques are appended in tick order and trimmed to KEEP_TICKS both on each insert
 * and in a periodic purge, so getActions and getExplosions can stop scanning at the first entry
 * past their range. Every recorded swing is also passed to the player echo capability.
 */
package com.example.pastechoes.tracker;

import com.example.pastechoes.capability.EchoCapabilityAttacher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Records block place/break actions (and swings associated with those actions) per player,
 * plus explosions per dimension.
 */
@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlockActionRecorder {
    private BlockActionRecorder() {}

    /**
     * Values stored in BlockAction.actionType; the two swing codes tell which hand was used.
     */
    public static final byte ACTION_PLACE = 1;
    public static final byte ACTION_BREAK = 2;
    public static final byte ACTION_SWING_MAIN = 3;
    public static final byte ACTION_SWING_OFF = 4;

    // Keep ~60 seconds of recent history.
    private static final int KEEP_TICKS = 20 * 60;

    /**
     * onServerTick runs purgeOld only on ticks divisible by this, so with 20 the purge runs once
     * every 20 ticks.
     */
    private static final int PURGE_EVERY_TICKS = 20;

    /**
     * Per-player history, oldest first; record trims from the front on each insert, and readers
     * rely on this order to stop early.
     */
    private static final Map<UUID, Deque<BlockAction>> ACTIONS = new HashMap<>();
    /**
     * Checks are queued in click order per player and are dropped when resolved, on logout, on a
     * dimension change, or when the player is no longer found.
     */
    private static final Map<UUID, Deque<PendingFluidCheck>> PENDING_FLUID = new HashMap<>();
    private static final Map<UUID, Deque<PendingAnchorCheck>> PENDING_ANCHOR = new HashMap<>();
    /**
     * Shared by every dimension in arrival order, so a scan for one dimension still stops at the
     * first record of any dimension that is past the range.
     */
    private static final Deque<ExplosionRecord> EXPLOSIONS = new ArrayDeque<>();

    /**
     * For swings, pos is the player's own position and blockStateId is 0; for places and breaks it
     * is the id from Block.m_49956_.
     */
    public record BlockAction(int tick, byte actionType, BlockPos pos, int blockStateId) {}

    /**
     * The state id is read when the Detonate event fires, before the explosion removes the block.
     */
    public record ExplosionBlock(BlockPos pos, int blockStateId) {}

    /**
     * powerScaled is the radius times 100, rounded; it is 400 when the radius cannot be read, and
     * x, y, z are 0 when the explosion has no position.
     */
    public record ExplosionRecord(
            int tick,
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            int powerScaled,
            List<ExplosionBlock> blocks
    ) {}

    /**
     * fallbackPos is the clicked block itself, tried when the neighbour on the clicked face holds
     * no fluid. The state ids are those at the click, so fluid that was already there is not
     * taken for a place.
     */
    private record PendingFluidCheck(int tickToCheck, BlockPos primaryPos, BlockPos fallbackPos, int primaryStateIdBefore, int fallbackStateIdBefore) {}

    /**
     * stateIdBefore is the anchor's state at the click, so a click that adds no charge is not
     * taken for a place.
     */
    private record PendingAnchorCheck(int tickToCheck, BlockPos pos, int stateIdBefore) {}

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event == null) return;
        if (event.getLevel() == null || event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;

        // When ServerLifecycleHooks returns no server, the tick is read through the player's own
        // f_8924_ server instead.
        int tick = getServerTick();
        if (tick < 0) tick = player.f_8924_.m_129921_();

        // A multi-place records every replaced position, but the state id is read from the level,
        // not from the snapshot, so it is the newly placed block rather than the one replaced.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (snapshot == null) continue;
                BlockPos pos = snapshot.getPos();
                if (pos == null) continue;
                record(player.m_20148_(), new BlockAction(tick, ACTION_PLACE, pos, Block.m_49956_(event.getLevel().m_8055_(pos))));
            }
            // Only one swing is recorded per event, however many blocks were placed.
            recordSwing(player, tick, InteractionHand.MAIN_HAND);
            markPlayerSwing(player, InteractionHand.MAIN_HAND);
            return;
        }

        BlockPos pos = event.getPos();
        record(player.m_20148_(), new BlockAction(tick, ACTION_PLACE, pos, Block.m_49956_(event.getLevel().m_8055_(pos))));
        recordSwing(player, tick, InteractionHand.MAIN_HAND);
        markPlayerSwing(player, InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event == null) return;
        if (event.getLevel() == null || event.getLevel().m_5776_()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;

        int tick = getServerTick();
        if (tick < 0) tick = player.f_8924_.m_129921_();

        BlockPos pos = event.getPos();
        // The state comes from the event, so it is the block as it was before removal.
        record(player.m_20148_(), new BlockAction(tick, ACTION_BREAK, pos, Block.m_49956_(event.getState())));
        recordSwing(player, tick, InteractionHand.MAIN_HAND);
        markPlayerSwing(player, InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event == null) return;
        if (event.getLevel() == null || event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;

        ItemStack stack = event.getItemStack();
        // Clicks with an empty hand are not recorded.
        if (stack == null || stack.m_41619_()) return;

        BlockPos clicked = event.getPos();
        if (clicked == null) return;

        int tick = getServerTick();
        if (tick < 0) tick = player.f_8924_.m_129921_();
        // The click's outcome is read one tick later, once the click has been applied. Example: a
        // click at tick 100 is due at 101; at the end of tick 100 it still waits, and it is
        // resolved at the end of tick 101.
        int tickToCheck = tick + 1;

        if (stack.m_41720_() instanceof BucketItem) {
            recordSwing(player, tick, event.getHand());
            markPlayerSwing(player, event.getHand());

            // Vanilla nudges fluid placement into a neighbor block of the clicked face.
            BlockPos primary = clicked;
            // If the face is null or the lookup throws, primary stays the clicked block, and both
            // candidates become the same position.
            try {
                Direction face = event.getFace();
                if (face != null) primary = clicked.m_121945_(face);
            } catch (Throwable ignored) {
            }

            Deque<PendingFluidCheck> queue = PENDING_FLUID.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
            // The before-states are captured now, so fluid that was already at either position is
            // not counted as a place.
            queue.addLast(new PendingFluidCheck(tickToCheck, primary, clicked,
                    Block.m_49956_(player.m_284548_().m_8055_(primary)), Block.m_49956_(player.m_284548_().m_8055_(clicked))));
            return;
        }

        // Using this item always records a swing, but a place check is queued only when the
        // clicked block is the anchor.
        if (stack.m_150930_(Items.f_42054_)) {
            recordSwing(player, tick, event.getHand());
            markPlayerSwing(player, event.getHand());

            BlockState clickedState = player.m_284548_().m_8055_(clicked);
            if (clickedState != null && clickedState.m_60713_(Blocks.f_50724_)) {
                Deque<PendingAnchorCheck> queue = PENDING_ANCHOR.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
                queue.addLast(new PendingAnchorCheck(tickToCheck, clicked, Block.m_49956_(clickedState)));
            }
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event == null) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        int tick = getServerTick();
        if (tick < 0) tick = player.f_8924_.m_129921_();
        // A toss is recorded as a main-hand swing.
        recordSwing(player, tick, InteractionHand.MAIN_HAND);
        markPlayerSwing(player, InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        // When ItemStack.m_41728_ holds for the old and new stacks, nothing is recorded.
        if (ItemStack.m_41728_(event.getFrom(), event.getTo())) return;

        // Only the offhand slot maps to the off hand; every other slot, armour included, counts as
        // the main hand.
        InteractionHand hand = event.getSlot() == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        int tick = getServerTick();
        if (tick < 0) tick = player.f_8924_.m_129921_();
        recordSwing(player, tick, hand);
        markPlayerSwing(player, hand);
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event == null) return;
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_5776_()) return;

        int tick = getServerTick();
        if (tick < 0) {
            MinecraftServer server = level.m_7654_();
            tick = server == null ? -1 : server.m_129921_();
        }
        // Without a tick, the explosion is dropped rather than stored out of tick order.
        if (tick < 0) return;

        Explosion explosion = event.getExplosion();
        Vec3 pos = explosion == null ? null : explosion.getPosition();
        double x = pos == null ? 0 : pos.f_82479_;
        double y = pos == null ? 0 : pos.f_82480_;
        double z = pos == null ? 0 : pos.f_82481_;

        int powerScaled = scaleExplosionPower(explosion);

        List<ExplosionBlock> blocks = new ArrayList<>();
        // Duplicate positions in the affected list are skipped by their p.m_121878_() key, so each
        // block is stored at most once.
        HashSet<Long> seen = new HashSet<>();
        for (BlockPos p : event.getAffectedBlocks()) {
            if (p == null) {
                continue;
            }
            if (!seen.add(p.m_121878_())) {
                continue;
            }

            BlockState state = level.m_8055_(p);
            // States for which m_60795_ is true are left out.
            if (state == null || state.m_60795_()) continue;
            blocks.add(new ExplosionBlock(p.m_7949_(), Block.m_49956_(state)));
        }

        // A blast that hits no kept block shares the empty List.of() instead of allocating a copy.
        recordExplosion(new ExplosionRecord(tick, level.m_46472_(), x, y, z, powerScaled, blocks.isEmpty() ? List.of() : List.copyOf(blocks)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so pending checks see every block change made during the
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        int tick = getServerTick();
        if (tick < 0) return;

        processPendingFluidChecks(tick);
        processPendingAnchorChecks(tick);

        // Example: at tick 1200 the purge drops actions and explosions older than tick 0; at tick
        // 1201 it does not run.
        if (tick % PURGE_EVERY_TICKS == 0) {
            purgeOld(tick);
        }
    }

    /**
     * A new server counts its ticks from 0 again, so explosions of a world opened earlier in this
     * process are dropped; left in front, they would hide the new ones from getExplosions.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // A new server counts ticks from 0 again, so explosions from a world opened earlier in
        // this process are dropped; left at the front, they would hide the new ones from
        // getExplosions.
        EXPLOSIONS.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null || event.getEntity() == null) return;
        // Explosion records are not per player, so they stay.
        ACTIONS.remove(event.getEntity().m_20148_());
        PENDING_FLUID.remove(event.getEntity().m_20148_());
        PENDING_ANCHOR.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event == null || event.getEntity() == null) return;
        // Clearing on a dimension change keeps one player's history from mixing positions from two
        // dimensions.
        ACTIONS.remove(event.getEntity().m_20148_());
        PENDING_FLUID.remove(event.getEntity().m_20148_());
        PENDING_ANCHOR.remove(event.getEntity().m_20148_());
    }

    /**
     * Returns the actions whose tick lies in the range, with both ends included; reversed bounds
     * are swapped, so 200..100 is read as 100..200. The scan stops at the first action past the
     * end, relying on the deque's tick order.
     */
    public static List<BlockAction> getActions(UUID playerUuid, int fromTickInclusive, int toTickInclusive) {
        if (playerUuid == null) return List.of();
        Deque<BlockAction> queue = ACTIONS.get(playerUuid);
        if (queue == null || queue.isEmpty()) return List.of();

        int startTick = Math.min(fromTickInclusive, toTickInclusive);
        int endTick = Math.max(fromTickInclusive, toTickInclusive);

        List<BlockAction> out = new ArrayList<>();
        for (BlockAction action : queue) {
            if (action == null) continue;
            if (action.tick() < startTick) continue;
            if (action.tick() > endTick) break;
            out.add(action);
        }
        // Both the empty result and the copy are immutable, so callers cannot change the history
        // through them.
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Same range rules as getActions, filtered to one dimension. Records of other dimensions are
     * skipped before the tick test, but one past the end still stops the scan, because the deque
     * is shared.
     */
    public static List<ExplosionRecord> getExplosions(ResourceKey<Level> dimensionKey, int fromTickInclusive, int toTickInclusive) {
        if (dimensionKey == null || EXPLOSIONS.isEmpty()) return List.of();

        int startTick = Math.min(fromTickInclusive, toTickInclusive);
        int endTick = Math.max(fromTickInclusive, toTickInclusive);

        List<ExplosionRecord> out = new ArrayList<>();
        for (ExplosionRecord record : EXPLOSIONS) {
            if (record == null) continue;
            if (record.dimension() == null) continue;
            if (!dimensionKey.equals(record.dimension())) continue;
            if (record.tick() < startTick) continue;
            if (record.tick() > endTick) break;
            out.add(record);
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static void record(UUID uuid, BlockAction action) {
        // Actions without a position are dropped, as in a swing recorded while the player's
        // position is null.
        if (uuid == null || action == null || action.pos() == null) return;
        Deque<BlockAction> queue = ACTIONS.computeIfAbsent(uuid, ignored -> new ArrayDeque<>());

        BlockAction last = queue.peekLast();
        // An action identical to the last one (same tick, type, state and position) is ignored.
        // Example: two main-hand swings in the same tick from the same spot leave one entry.
        if (last != null
                && last.tick() == action.tick()
                && last.actionType() == action.actionType()
                && last.blockStateId() == action.blockStateId()
                && last.pos() != null
                && last.pos().equals(action.pos())) {
            return;
        }

        queue.addLast(action);

        // Trimming uses the new action's tick. Example: an action at tick 1500 removes entries
        // older than tick 300. A negative tick trims nothing.
        if (action.tick() >= 0) {
            int minTick = action.tick() - KEEP_TICKS;
            while (!queue.isEmpty()) {
                BlockAction first = queue.peekFirst();
                if (first == null || first.tick() >= minTick) break;
                queue.removeFirst();
            }
        }
    }

    private static void recordExplosion(ExplosionRecord record) {
        if (record == null) return;
        if (record.dimension() == null) return;

        ExplosionRecord last = EXPLOSIONS.peekLast();
        // Deduplication ignores the block list, so a second event in the same tick with the same
        // dimension, centre and power is dropped even if it hit other blocks.
        if (last != null
                && last.tick() == record.tick()
                && last.dimension().equals(record.dimension())
                && Double.compare(last.x(), record.x()) == 0
                && Double.compare(last.y(), record.y()) == 0
                && Double.compare(last.z(), record.z()) == 0
                && last.powerScaled() == record.powerScaled()) {
            return;
        }

        EXPLOSIONS.addLast(record);
    }

    private static void purgeOld(int currentTick) {
        // With no player history left, only explosions are trimmed, using the same cutoff as
        // below.
        if (ACTIONS.isEmpty()) {
            int cutoff = currentTick - KEEP_TICKS;
            while (!EXPLOSIONS.isEmpty()) {
                ExplosionRecord first = EXPLOSIONS.peekFirst();
                // Unlike the action loops, a null entry at the front is removed here rather than
                // ending the trim.
                if (first != null && first.tick() >= cutoff) break;
                EXPLOSIONS.removeFirst();
            }
            return;
        }

        int minTick = currentTick - KEEP_TICKS;
        Iterator<Map.Entry<UUID, Deque<BlockAction>>> it = ACTIONS.entrySet().iterator();
        while (it.hasNext()) {
            Deque<BlockAction> queue = it.next().getValue();
            if (queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            while (!queue.isEmpty()) {
                BlockAction first = queue.peekFirst();
                if (first == null || first.tick() >= minTick) break;
                queue.removeFirst();
            }

            // Emptied deques are removed, so the map holds only players that still have history.
            if (queue.isEmpty()) it.remove();
        }

        while (!EXPLOSIONS.isEmpty()) {
            ExplosionRecord first = EXPLOSIONS.peekFirst();
            if (first != null && first.tick() >= minTick) break;
            EXPLOSIONS.removeFirst();
        }
    }

    /**
     * Each player's due checks are resolved against that player's current level; a player who
     * cannot be found, or whose level reports f_46443_, loses the whole queue.
     */
    private static void processPendingFluidChecks(int currentTick) {
        if (PENDING_FLUID.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Deque<PendingFluidCheck>>> it = PENDING_FLUID.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Deque<PendingFluidCheck>> entry = it.next();
            UUID uuid = entry.getKey();
            Deque<PendingFluidCheck> queue = entry.getValue();
            if (uuid == null || queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || player.m_9236_().f_46443_) {
                it.remove();
                continue;
            }

            while (!queue.isEmpty()) {
                PendingFluidCheck check = queue.peekFirst();
                if (check == null) {
                    queue.removeFirst();
                    continue;
                }
                // Checks are queued in click order, so the first one not yet due ends this
                // player's loop.
                if (check.tickToCheck() > currentTick) break;
                queue.removeFirst();

                // Only the first candidate that changed to one of the checked fluids is recorded,
                // so a single bucket use yields at most one place.
                BlockPos[] candidates = new BlockPos[]{check.primaryPos(), check.fallbackPos()};
                for (BlockPos pos : candidates) {
                    if (pos == null) continue;
                    BlockState state = player.m_284548_().m_8055_(pos);
                    // Reference equality is enough here: when the face was null, both fields hold
                    // the same object, and their before-states were read from the same position.
                    int stateIdBefore = pos == check.primaryPos() ? check.primaryStateIdBefore() : check.fallbackStateIdBefore();
                    if (state != null && Block.m_49956_(state) != stateIdBefore
                            && (state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_49991_))) {
                        // The place is stamped with tickToCheck, one tick after the click, not
                        // with the click tick.
                        record(uuid, new BlockAction(check.tickToCheck(), ACTION_PLACE, pos, Block.m_49956_(state)));
                        break;
                    }
                }
            }

            if (queue.isEmpty()) it.remove();
        }
    }

    /**
     * Resolves due anchor checks the same way as fluid checks, with one candidate position each.
     */
    private static void processPendingAnchorChecks(int currentTick) {
        if (PENDING_ANCHOR.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Deque<PendingAnchorCheck>>> it = PENDING_ANCHOR.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Deque<PendingAnchorCheck>> entry = it.next();
            UUID uuid = entry.getKey();
            Deque<PendingAnchorCheck> queue = entry.getValue();
            if (uuid == null || queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || player.m_9236_().f_46443_) {
                it.remove();
                continue;
            }

            while (!queue.isEmpty()) {
                PendingAnchorCheck check = queue.peekFirst();
                if (check == null) {
                    queue.removeFirst();
                    continue;
                }
                if (check.tickToCheck() > currentTick) break;
                queue.removeFirst();

                BlockPos pos = check.pos();
                if (pos == null) continue;

                BlockState state = player.m_284548_().m_8055_(pos);
                // A place is recorded only if the block is still the anchor and its state id
                // differs from the one at the click; a click that leaves the state unchanged
                // records nothing.
                if (state != null && state.m_60713_(Blocks.f_50724_) && Block.m_49956_(state) != check.stateIdBefore()) {
                    record(uuid, new BlockAction(check.tickToCheck(), ACTION_PLACE, pos, Block.m_49956_(state)));
                }
            }

            if (queue.isEmpty()) it.remove();
        }
    }

    private static int getServerTick() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // -1 signals "no server" to callers, which then fall back or skip.
        return server == null ? -1 : server.m_129921_();
    }

    /**
     * Records a swing at the player's position with state id 0. A negative tick is ignored, and
     * record collapses repeats of the same hand in the same tick from the same spot.
     */
    private static void recordSwing(ServerPlayer player, int tick, InteractionHand hand) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (tick < 0) return;

        BlockPos pos = player.m_20183_();
        byte type = hand == InteractionHand.OFF_HAND ? ACTION_SWING_OFF : ACTION_SWING_MAIN;
        record(player.m_20148_(), new BlockAction(tick, type, pos == null ? null : pos.m_7949_(), 0));
    }

    private static void markPlayerSwing(ServerPlayer player, InteractionHand hand) {
        if (player == null || player.m_9236_().f_46443_) return;
        // A null hand is treated as the main hand; if the capability is absent, nothing is marked.
        InteractionHand safeHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
                .ifPresent(cap -> cap.markSwing(safeHand));
    }

    /**
     * Tries a no-argument method "radius", then "getRadius", then a field "radius", only on the
     * explosion's runtime class. Example: a radius of 4.0 gives 400, the same as the fallback;
     * 0.004 rounds 0.4 down to 0, which is raised to 1.
     */
    private static int scaleExplosionPower(Explosion explosion) {
        if (explosion == null) {
            return 400;
        }

        Float radius = invokeExplosionRadius(explosion, "radius");
        if (radius == null) {
            radius = invokeExplosionRadius(explosion, "getRadius");
        }
        if (radius == null) {
            radius = readExplosionRadiusField(explosion, "radius");
        }

        // Non-finite, zero or negative radii fall back to 400, like a missing explosion.
        if (radius == null || !Float.isFinite(radius) || radius <= 0.0f) {
            return 400;
        }

        return Math.max(1, Math.round(radius * 100.0f));
    }

    private static Float invokeExplosionRadius(Explosion explosion, String methodName) {
        try {
            // getDeclaredMethod looks only at the runtime class, not at superclasses, so an
            // inherited method is not found and the next lookup is tried.
            Method method = explosion.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(explosion);
            if (value instanceof Float f) {
                return f;
            }
            if (value instanceof Number n) {
                return n.floatValue();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static Float readExplosionRadiusField(Explosion explosion, String fieldName) {
        try {
            Field field = explosion.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(explosion);
            if (value instanceof Float f) {
                return f;
            }
            if (value instanceof Number n) {
                return n.floatValue();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }
}
