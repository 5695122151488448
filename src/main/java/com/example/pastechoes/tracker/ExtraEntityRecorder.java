/*
 * Keeps a rolling per-entity history of projectiles, effect clouds, item entities, falling blocks,
 * minecarts, primed TNT and end crystals in one static map keyed by entity UUID. onEntityJoin
 * creates a buffer the first time a tracked entity joins a level whose f_46443_ flag is clear, or
 * points an existing buffer at the new entity object. At the end of each server tick, onServerTick
 * first purges detached buffers every 200 ticks. It then appends a position frame and a copy of
 * the synched data values to each buffer whose entity is attached, not flagged by m_213877_, and
 * passes the m_45914_ radius test. getBufferSummaries and getHistory hand out snapshots built from
 * the map.
 */
package com.example.pastechoes.tracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExtraEntityRecorder {
    /**
     * Cap on frames per buffer; at one frame per tick, 400 frames cover the last 20 seconds at 20
     * ticks per second.
     */
    private static final int MAX_FRAMES = 400;
    /**
     * purgeOld runs on ticks where tick % 200 == 0, for example 0, 200 and 400.
     */
    private static final int PURGE_EVERY_TICKS = 200;
    /**
     * 20 * 60 = 1200 ticks, so a buffer whose entity is gone is dropped once it has gone 60
     * seconds without a new frame.
     */
    private static final long PURGE_AFTER_TICKS = 20L * 60L;
    /**
     * Passed to m_45914_ with the entity position; an entity failing that test records nothing
     * that tick but keeps its buffer.
     */
    private static final double RECORD_RADIUS_BLOCKS = 96.0D;

    private ExtraEntityRecorder() {}

    /**
     * tick is the server tick count from m_129921_, so gaps in tick show where recording was
     * skipped.
     */
    public record RecordedFrame(int tick, double x, double y, double z, float yaw, float pitch, boolean onFire) {}

    /**
     * firstTick and lastTick are both -1 for a buffer that has never recorded a frame.
     */
    public record BufferSummary(
            UUID entityId,
            ResourceLocation entityTypeId,
            ItemStack item,
            int extraData,
            @Nullable UUID ownerId,
            @Nullable ResourceLocation ownerTypeId,
            int firstTick,
            int lastTick
    ) {}

    /**
     * frames and entityData are parallel: every recording step appends to both and trims both, so
     * equal indexes refer to the same tick.
     */
    public record BufferHistory(
            ResourceLocation entityTypeId,
            ItemStack item,
            int extraData,
            @Nullable UUID ownerId,
            @Nullable ResourceLocation ownerTypeId,
            List<RecordedFrame> frames,
            List<List<SynchedEntityData.DataValue<?>>> entityData
    ) {}

    /**
     * Mutable state for one tracked UUID; entity is set to null once removal is seen, and only
     * such detached buffers can be purged.
     */
    private static final class Buffer {
        private final UUID entityId;
        private final ResourceLocation entityTypeId;
        private final ItemStack item;
        /**
         * Holds the Block.m_49956_ value of a falling block's state, or 0 for other types.
         */
        private int extraData;
        @Nullable private UUID ownerId;
        @Nullable private ResourceLocation ownerTypeId;
        @Nullable private Entity entity;

        private final Deque<RecordedFrame> frames = new ArrayDeque<>(MAX_FRAMES);
        private final Deque<List<SynchedEntityData.DataValue<?>>> entityData = new ArrayDeque<>(MAX_FRAMES);

        /**
         * MAX_VALUE lets the first Math.min take the recorded tick, and getBufferSummaries maps it
         * back to -1; lastTick -1 marks a buffer that never recorded.
         */
        private int firstTick = Integer.MAX_VALUE;
        private int lastTick = -1;

        private Buffer(UUID entityId, ResourceLocation entityTypeId, ItemStack item, Entity entity) {
            this.entityId = entityId;
            this.entityTypeId = entityTypeId;
            this.item = item;
            this.entity = entity;
        }
    }

    /**
     * Keyed by entity UUID, so each entity has at most one buffer; it is a plain HashMap read and
     * written from the handlers and the static getters.
     */
    private static final Map<UUID, Buffer> BUFFERS = new HashMap<>();

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Joins on a level whose f_46443_ flag is set are ignored, matching the same test in
        // onServerTick.
        if (event.getLevel().f_46443_) return;
        Entity entity = event.getEntity();
        if (!shouldTrack(entity)) return;

        UUID id = entity.m_20148_();
        // Rejoining, for example after a chunk reload or a dimension change, keeps the existing
        // buffer and points it at the new entity object.
        Buffer existing = BUFFERS.get(id);
        if (existing != null) {
            existing.entity = entity;
            return;
        }

        // A type with no registry key gives null, and the entity is not tracked at all.
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (typeId == null) return;

        // Only throwable item projectiles and item entities capture a stack, taken once at join
        // and never refreshed; every other type keeps ItemStack.f_41583_.
        ItemStack item = ItemStack.f_41583_;
        if (entity instanceof ThrowableItemProjectile tip) {
            item = tip.m_7846_().m_41777_();
        } else if (entity instanceof ItemEntity itemEntity) {
            item = itemEntity.m_32055_().m_41777_();
        }

        Buffer buffer = new Buffer(id, typeId, item, entity);
        // A null state gives 0, and a throw leaves extraData at its default of 0.
        if (entity instanceof FallingBlockEntity falling) {
            try {
                BlockState state = falling.m_31980_();
                buffer.extraData = state == null ? 0 : Block.m_49956_(state);
            } catch (Throwable ignored) {}
        }
        // The owner is read here and refreshed on every recorded tick, so an owner that appears
        // later is still picked up.
        updateOwner(buffer, entity);
        BUFFERS.put(id, buffer);
    }

    private static boolean shouldTrack(Entity entity) {
        return entity instanceof Projectile
                || entity instanceof AreaEffectCloud
                || entity instanceof ItemEntity
                || entity instanceof FallingBlockEntity
                || entity instanceof AbstractMinecart
                || entity instanceof PrimedTnt
                || entity instanceof EndCrystal;
    }

    /**
     * Owners are read only from Projectile and AreaEffectCloud; a null owner leaves the previous
     * ownerId and ownerTypeId in place, so an owner once seen is never cleared.
     */
    private static void updateOwner(Buffer buffer, Entity entity) {
        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner != null) {
                buffer.ownerId = owner.m_20148_();
                buffer.ownerTypeId = ForgeRegistries.ENTITY_TYPES.getKey(owner.m_6095_());
            }
        } else if (entity instanceof AreaEffectCloud cloud) {
            Entity owner = cloud.m_19749_();
            if (owner != null) {
                buffer.ownerId = owner.m_20148_();
                buffer.ownerTypeId = ForgeRegistries.ENTITY_TYPES.getKey(owner.m_6095_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so each buffer gains at most one frame per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int tick = server.m_129921_();

        // Purging runs before recording; it drops only buffers whose entity is gone.
        if (tick % PURGE_EVERY_TICKS == 0) {
            purgeOld(tick);
        }

        if (BUFFERS.isEmpty()) return;
        for (Buffer buffer : BUFFERS.values()) {
            Entity entity = buffer.entity;
            if (entity == null) continue;
            // Once m_213877_ is true the buffer is detached; a falling block first gets a last
            // frame at its final position, unless a frame already carries this tick.
            if (entity.m_213877_()) {
                if (entity instanceof FallingBlockEntity && buffer.lastTick != tick) {
                    recordFinalRemovedFrame(buffer, entity, tick);
                }
                buffer.entity = null;
                continue;
            }
            // Such entities stay attached and are checked again on the next tick.
            if (entity.m_9236_().f_46443_) continue;
            if (!entity.m_9236_().m_45914_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), RECORD_RADIUS_BLOCKS)) {
                continue;
            }
            updateOwner(buffer, entity);
            boolean onFire = entity.m_6060_();
            // End crystals are always stored with onFire false, whatever m_6060_ returns.
            if (entity instanceof EndCrystal) {
                onFire = false;
            }
            buffer.frames.addLast(new RecordedFrame(tick, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(), onFire));
            // A null list is stored as an empty list, so entityData gains exactly one entry per
            // frame.
            List<SynchedEntityData.DataValue<?>> nonDefault = entity.m_20088_().m_252804_();
            buffer.entityData.addLast(nonDefault == null ? List.of() : List.copyOf(nonDefault));
            buffer.firstTick = Math.min(buffer.firstTick, tick);
            buffer.lastTick = tick;
            // Trims from the front to keep the newest 400; for example, the 401st frame evicts the
            // oldest frame together with its data entry.
            while (buffer.frames.size() > MAX_FRAMES) {
                buffer.frames.removeFirst();
                if (!buffer.entityData.isEmpty()) buffer.entityData.removeFirst();
            }
        }
    }

    /**
     * Uses the same append and trim as onServerTick, and returns without recording when given a
     * null argument or a negative tick.
     */
    private static void recordFinalRemovedFrame(Buffer buffer, Entity entity, int tick) {
        if (buffer == null || entity == null || tick < 0) return;
        boolean onFire = entity.m_6060_();
        if (entity instanceof EndCrystal) {
            onFire = false;
        }
        buffer.frames.addLast(new RecordedFrame(tick, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(), onFire));
        List<SynchedEntityData.DataValue<?>> nonDefault = entity.m_20088_().m_252804_();
        buffer.entityData.addLast(nonDefault == null ? List.of() : List.copyOf(nonDefault));
        buffer.firstTick = Math.min(buffer.firstTick, tick);
        buffer.lastTick = tick;
        while (buffer.frames.size() > MAX_FRAMES) {
            buffer.frames.removeFirst();
            if (!buffer.entityData.isEmpty()) buffer.entityData.removeFirst();
        }
    }

    private static void purgeOld(int currentTick) {
        Iterator<Map.Entry<UUID, Buffer>> it = BUFFERS.entrySet().iterator();
        while (it.hasNext()) {
            Buffer buffer = it.next().getValue();
            // A buffer whose entity is still loaded is kept, so it records again once a player
            // comes near; one whose entity went without recording a frame is dropped at once.
            if (buffer.entity != null) continue;
            if (buffer.lastTick == -1) {
                it.remove();
                continue;
            }
            // For example, with lastTick 1000, currentTick 2200 gives a gap of 1200, which is not
            // greater than 1200, so the buffer is kept; the purge at 2400 gives 1400 and drops it.
            // The long cast keeps the subtraction from overflowing int.
            if ((long) currentTick - buffer.lastTick > PURGE_AFTER_TICKS) {
                it.remove();
            }
        }
    }

    public static List<BufferSummary> getBufferSummaries() {
        if (BUFFERS.isEmpty()) return List.of();
        List<BufferSummary> out = new ArrayList<>(BUFFERS.size());
        for (Buffer buffer : BUFFERS.values()) {
            out.add(new BufferSummary(
                    buffer.entityId,
                    buffer.entityTypeId,
                    buffer.item,
                    buffer.extraData,
                    buffer.ownerId,
                    buffer.ownerTypeId,
                    buffer.firstTick == Integer.MAX_VALUE ? -1 : buffer.firstTick,
                    buffer.lastTick
            ));
        }
        // The returned list is unmodifiable, but each summary holds the buffer's own ItemStack
        // instance.
        return List.copyOf(out);
    }

    public static @Nullable BufferHistory getHistory(UUID entityId) {
        Buffer buffer = BUFFERS.get(entityId);
        // Returns null both for an unknown UUID and for a buffer that has not recorded a frame
        // yet.
        if (buffer == null || buffer.frames.isEmpty()) return null;
        // Both deques are copied into lists, so frames recorded later do not change the returned
        // history.
        return new BufferHistory(
                buffer.entityTypeId,
                buffer.item,
                buffer.extraData,
                buffer.ownerId,
                buffer.ownerTypeId,
                List.copyOf(buffer.frames),
                List.copyOf(buffer.entityData)
        );
    }

}
