/*
 * Records a rolling history of non-player living entities on the server so their recent movement
 * and animation can be replayed later. Each living tick of a qualifying mob appends one frame and
 * a filtered snapshot of its synched data to an EchoBuffer keyed by UUID, capped at MAX_FRAMES.
 * markSwing and markHurt set one-shot flags that the next recorded frame consumes and clears. A
 * server tick handler periodically drops buffers that have not been touched for too long. Readers
 * fetch the newest frames, aligned entity-data lists, summaries of all buffers, or a copied
 * history by UUID.
 */
package com.example.pastechoes.tracker;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobEchoRecorder {
    private MobEchoRecorder() {}

    /**
     * Resolved once at class load; when neither field name can be found it stays null and golem
     * attack ticks are recorded as 0.
     */
    private static final Field IRON_GOLEM_ATTACK_TICK_FIELD = resolveIronGolemAttackTickField();

    /**
     * Per-entity cap on both frames and entity-data snapshots; with one frame per living tick this
     * keeps roughly the newest 400 ticks of a mob.
     */
    private static final int MAX_FRAMES = 400;
    /**
     * The purge scan runs only on ticks divisible by this value.
     */
    private static final int PURGE_EVERY_TICKS = 200;
    // If a mob hasn't been ticked recently, drop buffer to save memory.
    private static final long PURGE_AFTER_TICKS = 20L * 60L;

    public record RecordedFrame(int tick, EchoTracker.PlayerEcho frame) {}
    /**
     * firstTick is reported as -1 when no frame was ever recorded, and lastTick is -1 in that case
     * too.
     */
    public record BufferSummary(UUID entityId, ResourceLocation entityTypeId, String name, int firstTick, int lastTick) {}
    public record BufferHistory(ResourceLocation entityTypeId, String name, List<RecordedFrame> frames, List<List<SynchedEntityData.DataValue<?>>> entityData, int firstTick, int lastTick) {}

    // Limit tracking to mobs near players to avoid world-wide overhead.
    private static final double RECORD_RADIUS_BLOCKS = 96.0;

    /**
     * Mutable per-entity state shared by the tick handler, the mark methods and the readers;
     * frames and entityData are appended and trimmed together so the same position in each refers
     * to the same tick.
     */
    private static final class EchoBuffer {
        private final UUID entityId;
        private ResourceLocation entityTypeId;
        private String name = "";
        private final Deque<RecordedFrame> frames = new ArrayDeque<>(MAX_FRAMES);
        // Limited history of non-default SynchedEntityData, kept in step with the frames above,
        // so replays can keep the original renderer variant.
        private final Deque<List<SynchedEntityData.DataValue<?>>> entityData = new ArrayDeque<>(MAX_FRAMES);
        private boolean pendingSwingMainHand;
        private boolean pendingSwingOffHand;
        private boolean pendingHurt;
        /**
         * Integer.MAX_VALUE means no frame yet, so the Math.min on the first recorded frame takes
         * that frame's tick.
         */
        private int firstTick = Integer.MAX_VALUE;
        /**
         * Set by recording and by markSwing/markHurt; a buffer left at -1 is skipped by the purge.
         * lastFrameTick changes only when a frame is recorded.
         */
        private int lastTouchTick = -1;
        private int lastFrameTick = -1;

        private EchoBuffer(UUID entityId) {
            this.entityId = entityId;
        }
    }

    private static final Map<UUID, EchoBuffer> BUFFERS = new HashMap<>();

    /**
     * Tries the two field names in order and returns the first that can be looked up and made
     * accessible; any throwable falls through to the next attempt, and null is returned if both
     * fail.
     */
    private static Field resolveIronGolemAttackTickField() {
        try {
            Field f = IronGolem.class.getDeclaredField("attackAnimationTick");
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {}
        try {
            Field f = IronGolem.class.getDeclaredField("f_28830_");
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns 0 for non-golems, when the field was not resolved, or when reading it throws;
     * negative stored values are clamped to 0.
     */
    private static int getAttackAnimationTicks(LivingEntity entity) {
        if (!(entity instanceof IronGolem) || IRON_GOLEM_ATTACK_TICK_FIELD == null) return 0;
        try {
            return Math.max(0, IRON_GOLEM_ATTACK_TICK_FIELD.getInt(entity));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Only END-phase ticks on multiples of 200 scan the buffers. Example: a buffer last touched at
     * tick 0 survives the check at 1200, since 1200 - 0 is not greater than 1200, and is removed
     * at 1400.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // NOTE: Forge's ServerTickEvent must be registered on FORGE to receive any events.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        int tick = server.m_129921_();
        if (tick % PURGE_EVERY_TICKS != 0) return;

        // Removal goes through the iterator so entries can be dropped while the map is being
        // walked.
        Iterator<Map.Entry<UUID, EchoBuffer>> it = BUFFERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, EchoBuffer> entry = it.next();
            EchoBuffer buf = entry.getValue();
            if (buf == null) continue;
            if (buf.lastTouchTick == -1) continue;
            if (((long) tick) - buf.lastTouchTick > PURGE_AFTER_TICKS) {
                it.remove();
            }
        }
    }

    /**
     * Steps per qualifying tick: refresh identity, merge pending and observed swings, build the
     * frame, append frame and data, clear the one-shot flags, then trim both deques to MAX_FRAMES.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();

        // Server-only.
        if (living.m_9236_().f_46443_) return;

        // Skip players and mobs far from any player.
        if (living instanceof Player) return;
        if (!living.m_9236_().m_45914_(living.m_20185_(), living.m_20186_(), living.m_20189_(), RECORD_RADIUS_BLOCKS)) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int tick = server.m_129921_();

        // Touching the buffer on every recorded tick keeps it from being purged while the mob
        // stays in range.
        EchoBuffer buf = BUFFERS.computeIfAbsent(living.m_20148_(), EchoBuffer::new);
        buf.lastTouchTick = tick;

        // Type and name are refreshed each tick; a null registry key keeps the previous type, and
        // a failing name lookup keeps the previous name.
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
        if (typeId != null) buf.entityTypeId = typeId;
        try {
            buf.name = living.m_7755_().getString();
        } catch (Throwable ignored) {}

        // Drain pending swing/hurt flags (set via markSwing/markHurt).
        boolean swingMain = buf.pendingSwingMainHand;
        boolean swingOff = buf.pendingSwingOffHand;
        // Iron golems replay their attack animation tick instead of the generic swing state.
        boolean allowGenericSwingState = !(living instanceof IronGolem);
        // Fallback: pick up a swing that has just started.
        if (living.f_20911_ && living.f_20913_ <= 1 && living.f_20912_ != null) {
            if (living.f_20912_ == InteractionHand.MAIN_HAND) swingMain = true;
            else if (living.f_20912_ == InteractionHand.OFF_HAND) swingOff = true;
        }

        // For iron golems both swing flags are cleared, including ones set by markSwing, because
        // their attack is carried by the attack tick value instead.
        if (!allowGenericSwingState) {
            swingMain = false;
            swingOff = false;
        }

        // Encodes the current hand as 1 for MAIN_HAND, 2 for OFF_HAND and 0 otherwise; iron golems
        // always get 0.
        byte swingHandCode = 0;
        if (allowGenericSwingState) {
            swingHandCode = (living.f_20912_ == InteractionHand.MAIN_HAND) ? (byte) 1
                    : (living.f_20912_ == InteractionHand.OFF_HAND) ? (byte) 2 : (byte) 0;
        }

        // Argument order must match EchoTracker.PlayerEcho; the constant false, null and 0 values
        // are passed for every mob frame, and the third angle uses the yaw instead of f_20883_
        // when m_6069_ is true.
        EchoTracker.PlayerEcho frame = new EchoTracker.PlayerEcho(
                living.m_20185_(), living.m_20186_(), living.m_20189_(),
                living.m_146908_(), living.m_146909_(),
                living.m_6069_() ? living.m_146908_() : living.f_20883_,
                living.m_6080_(),
                false,
                swingMain,
                swingOff,
                buf.pendingHurt,
                living.m_6060_(),
                living.m_6069_(),
                living.m_21255_(),
                false,
                null,
                (byte) 0,
                0,
                living.f_267362_.m_267731_(),
                living.f_267362_.m_267756_(),
                living.f_20921_,
                swingHandCode,
                getAttackAnimationTicks(living)
        );

        buf.frames.addLast(new RecordedFrame(tick, frame));

        // Record a snapshot of non-default SynchedEntityData alongside each frame.
        List<SynchedEntityData.DataValue<?>> packed = living.m_20088_().m_252804_();
        // One data list, possibly empty, is appended per frame so entityData stays the same length
        // as frames.
        buf.entityData.addLast(filterEntityData(packed));

        // Flags are one-shot; clear after logging.
        buf.pendingSwingMainHand = false;
        buf.pendingSwingOffHand = false;
        buf.pendingHurt = false;

        buf.firstTick = Math.min(buf.firstTick, tick);
        buf.lastFrameTick = tick;

        // Trims from the oldest end; with 400 frames stored, the next append removes one frame and
        // one data entry, keeping both deques in step.
        while (buf.frames.size() > MAX_FRAMES) {
            buf.frames.removeFirst();
            if (!buf.entityData.isEmpty()) buf.entityData.removeFirst();
        }
    }

    /**
     * Drops null entries and values whose serializer is f_135029_; null or empty input, or a
     * result with nothing left, gives an empty List.of(), otherwise an unmodifiable copy.
     */
    private static List<SynchedEntityData.DataValue<?>> filterEntityData(List<SynchedEntityData.DataValue<?>> packed) {
        if (packed == null || packed.isEmpty()) return List.of();
        ArrayList<SynchedEntityData.DataValue<?>> out = new ArrayList<>(packed.size());
        for (SynchedEntityData.DataValue<?> dv : packed) {
            if (dv == null) continue;
            // Values of this one serializer type are left out of the snapshot.
            if (dv.f_252511_() == EntityDataSerializers.f_135029_) continue;
            out.add(dv);
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Creates the buffer if needed so the flag waits for the next recorded frame; if the mob is
     * not recorded again, the flag stays set.
     */
    public static void markSwing(LivingEntity living, InteractionHand hand) {
        if (living instanceof Player) return;
        EchoBuffer buf = BUFFERS.computeIfAbsent(living.m_20148_(), EchoBuffer::new);
        // Ensure it doesn't get purged if we track this entity even if not in radius.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) buf.lastTouchTick = server.m_129921_();
        if (hand == InteractionHand.MAIN_HAND) buf.pendingSwingMainHand = true;
        else if (hand == InteractionHand.OFF_HAND) buf.pendingSwingOffHand = true;
    }

    /**
     * Same pattern as markSwing for the hurt flag; several calls before the next frame still
     * produce one hurt frame.
     */
    public static void markHurt(LivingEntity living) {
        if (living instanceof Player) return;
        EchoBuffer buf = BUFFERS.computeIfAbsent(living.m_20148_(), EchoBuffer::new);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) buf.lastTouchTick = server.m_129921_();
        buf.pendingHurt = true;
    }

    /**
     * Returns -1 for players, unknown entities, or buffers that have not recorded a frame yet.
     */
    public static int getLastRecordedFrameTick(LivingEntity living) {
        if (living instanceof Player) return -1;
        EchoBuffer buf = BUFFERS.get(living.m_20148_());
        if (buf == null) return -1;
        return buf.lastFrameTick;
    }

    /**
     * Returns up to maxFrames of the newest frames, oldest first. Example: 400 stored and
     * maxFrames 100 gives skip 300, so the last 100 are returned; a negative maxFrames acts as 0
     * and returns an empty list. Null frames are dropped, so the result can be shorter.
     */
    public static List<EchoTracker.PlayerEcho> getRecentEchoes(LivingEntity living, int maxFrames) {
        if (living instanceof Player) return List.of();
        EchoBuffer buf = BUFFERS.get(living.m_20148_());
        if (buf == null || buf.frames.isEmpty()) return List.of();

        int want = Math.max(0, maxFrames);
        int available = buf.frames.size();
        int skip = Math.max(0, available - want);

        ArrayList<EchoTracker.PlayerEcho> out = new ArrayList<>(Math.min(available, want));
        int i = 0;
        for (RecordedFrame rf : buf.frames) {
            if (i++ < skip) continue;
            if (rf == null || rf.frame() == null) continue;
            out.add(rf.frame());
        }
        return out;
    }

    /**
     * Same windowing as getRecentEchoes over entityData, but no entry is dropped, so positions
     * keep matching the stored frames, and the result is unmodifiable.
     */
    public static List<List<SynchedEntityData.DataValue<?>>> getRecentEntityData(LivingEntity living, int maxFrames) {
        if (living instanceof Player) return List.of();
        EchoBuffer buf = BUFFERS.get(living.m_20148_());
        if (buf == null || buf.entityData.isEmpty()) return List.of();

        int want = Math.max(0, maxFrames);
        int available = buf.entityData.size();
        int skip = Math.max(0, available - want);

        ArrayList<List<SynchedEntityData.DataValue<?>>> out = new ArrayList<>(Math.min(available, want));
        int i = 0;
        for (List<SynchedEntityData.DataValue<?>> frameData : buf.entityData) {
            if (i++ < skip) continue;
            // NOTE: older/missing samples may be empty lists; keep them as-is for index alignment.
            out.add(frameData);
        }
        return List.copyOf(out);
    }

    /**
     * Buffers created by markSwing or markHurt that have never been recorded have no entity type
     * and are left out.
     */
    public static List<BufferSummary> getBufferSummaries() {
        if (BUFFERS.isEmpty()) return List.of();
        ArrayList<BufferSummary> out = new ArrayList<>(BUFFERS.size());
        for (EchoBuffer buf : BUFFERS.values()) {
            if (buf == null || buf.entityTypeId == null) continue;
            out.add(new BufferSummary(buf.entityId, buf.entityTypeId, buf.name == null ? "" : buf.name,
                    buf.firstTick == Integer.MAX_VALUE ? -1 : buf.firstTick,
                    buf.lastFrameTick));
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Returns null for an unknown id, a buffer without a type, or one without frames; otherwise
     * both deques are copied into unmodifiable lists so later recording does not change the
     * returned history.
     */
    public static BufferHistory getHistory(UUID entityId) {
        EchoBuffer buf = BUFFERS.get(entityId);
        if (buf == null || buf.entityTypeId == null || buf.frames.isEmpty()) return null;
        return new BufferHistory(
                buf.entityTypeId,
                buf.name == null ? "" : buf.name,
                List.copyOf(buf.frames),
                List.copyOf(buf.entityData),
                buf.firstTick == Integer.MAX_VALUE ? -1 : buf.firstTick,
                buf.lastFrameTick
        );
    }
}
