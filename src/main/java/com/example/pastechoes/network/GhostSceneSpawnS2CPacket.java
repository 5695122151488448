/*
 * Carries one replayed scene from server to client: a required victim actor, an optional killer
 * and killer owner, extra tracked entities, timed scene events and a crowd of further actors, all
 * tied to a scene id, a dimension and a chunk position. encode writes the fields in a fixed order
 * and decode reads them back in that same order, so a field added, removed or moved must change
 * both sides together. The private write and read helpers come in matching pairs, and each list
 * goes out as its element count followed by its elements. Actors are tagged with a kind byte that
 * selects their layout. The crowd section comes last and is decoded only when bytes remain, and
 * handle hands the decoded packet to ClientGhostSceneManager.spawnScene through the network
 * context's work queue.
 */
package com.example.pastechoes.network;

import com.example.pastechoes.ghost.client.ClientGhostSceneManager;
import com.example.pastechoes.tracker.EchoTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public final class GhostSceneSpawnS2CPacket {
    /**
     * Common view of both actor layouts: writeActor picks the wire format from the concrete record
     * type, and PlayerActorData and MobActorData are the two types it accepts.
     */
    public interface GhostActorData {
        String name();

        List<EchoTracker.PlayerEcho> frames();
    }

    /**
     * Equipment override that applies from frameIndex on; the six stacks travel in the same slot
     * order as writeEquipment, which readEquipment returns as array indices 0 to 5.
     */
    public record EquipmentKeyframe(int frameIndex, ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest,
            ItemStack legs, ItemStack feet) {
    }

    /**
     * One status effect as an identifier plus its display switches; the amplifier is sent as a
     * counted integer, not a byte, so values above 127 keep their size.
     */
    public record EffectEntry(ResourceLocation effectId, int amplifier, boolean ambient,
            boolean showParticles, boolean showIcon) {
    }

    /**
     * Full effect list that applies from frameIndex on, written through writeEffectEntries so an
     * empty list is sent as a count of 0.
     */
    public record EffectsKeyframe(int frameIndex, List<EffectEntry> effects) {
    }

    /**
     * Player actor layout sent with kind byte 0; texturesValue and texturesSignature are only sent
     * when texturesValue is non-empty, so both arrive as empty strings otherwise.
     */
    public record PlayerActorData(
            String name,
            UUID profileId,
            String texturesValue,
            String texturesSignature,
            boolean leftHanded,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet,
            List<EquipmentKeyframe> equipmentKeyframes,
            List<EffectEntry> baseEffects,
            List<EffectsKeyframe> effectKeyframes,
            List<EchoTracker.PlayerEcho> frames
    ) implements GhostActorData {
    }

    /**
     * Entity data values that apply from frameIndex on, each list written and read through the
     * same helpers as the base entity data.
     */
    public record EntityDataKeyframe(int frameIndex, List<SynchedEntityData.DataValue<?>> values) {
    }

    /**
     * Mob actor layout; writeActor always sends it with kind byte 2, which carries both presence
     * indices on the wire.
     */
    public record MobActorData(
            String name,
            ResourceLocation entityTypeId,
            // Frame range (indices into frames) during which this mob is present.
            int firstPresentFrameIndex,
            int lastPresentFrameIndex,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet,
            List<SynchedEntityData.DataValue<?>> baseEntityData,
            List<EntityDataKeyframe> entityDataKeyframes,
            List<EchoTracker.PlayerEcho> frames
    ) implements GhostActorData {
    }

    /**
     * Per-frame state of a tracked extra entity; present and onFire are packed into bits 1 and 2
     * of a single flags byte by writeEntityFrames.
     */
    public record EntityFrame(double x, double y, double z, float yaw, float pitch, boolean present, boolean onFire) {
    }

    /**
     * Non-actor entity shown in the scene, with its own frame list of EntityFrame rather than the
     * player-style frames used by actors.
     */
    public record TrackedEntityData(
            ResourceLocation entityTypeId,
            ItemStack item,
            List<SynchedEntityData.DataValue<?>> baseEntityData,
            List<EntityDataKeyframe> entityDataKeyframes,
            List<EntityFrame> frames
    ) {
    }

    /**
     * Timed scene event; type and data are carried through unchanged, and nothing in this class
     * interprets them.
     */
    public record SceneEvent(int frameIndex, byte type, double x, double y, double z, int data) {
    }

    /**
     * Identifies the scene; passed through encode and decode without being checked.
     */
    private final UUID sceneId;
    private final ResourceLocation dimensionId;
    private final int chunkX;
    private final int chunkZ;
    private final int startFrameIndex;
    /**
     * Never null: the constructor rejects a null victim, and encode writes it without a presence
     * flag.
     */
    private final GhostActorData victim;
    /**
     * Killer and killerOwner may be null; encode writes a presence boolean before each one.
     */
    private final GhostActorData killer;
    private final GhostActorData killerOwner;
    /**
     * extras, events and crowd are never null after construction, because a null argument becomes
     * List.of().
     */
    private final List<TrackedEntityData> extras;
    private final List<SceneEvent> events;
    private final List<GhostActorData> crowd;

    public GhostSceneSpawnS2CPacket(
            UUID sceneId,
            ResourceLocation dimensionId,
            int chunkX,
            int chunkZ,
            int startFrameIndex,
            GhostActorData victim,
            GhostActorData killer,
            GhostActorData killerOwner,
            List<TrackedEntityData> extras,
            List<SceneEvent> events
    ) {
        // Crowd-less form; it delegates with an empty crowd, so encode still writes a crowd count
        // of 0.
        this(sceneId, dimensionId, chunkX, chunkZ, startFrameIndex, victim, killer, killerOwner, extras, events, List.of());
    }

    public GhostSceneSpawnS2CPacket(
            UUID sceneId,
            ResourceLocation dimensionId,
            int chunkX,
            int chunkZ,
            int startFrameIndex,
            GhostActorData victim,
            GhostActorData killer,
            GhostActorData killerOwner,
            List<TrackedEntityData> extras,
            List<SceneEvent> events,
            List<GhostActorData> crowd
    ) {
        this.sceneId = sceneId;
        this.dimensionId = dimensionId;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.startFrameIndex = startFrameIndex;
        // Fails here, at construction, because encode and decode both assume a victim record
        // follows the header.
        this.victim = Objects.requireNonNull(victim, "victim");
        this.killer = killer;
        this.killerOwner = killerOwner;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter what gets encoded.
        this.extras = extras == null ? List.of() : List.copyOf(extras);
        this.events = events == null ? List.of() : List.copyOf(events);
        this.crowd = crowd == null ? List.of() : List.copyOf(crowd);
    }

    public UUID sceneId() {
        return sceneId;
    }

    public ResourceLocation dimensionId() {
        return dimensionId;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int startFrameIndex() {
        return startFrameIndex;
    }

    public GhostActorData victim() {
        return victim;
    }

    public GhostActorData killer() {
        return killer;
    }

    public GhostActorData killerOwner() {
        return killerOwner;
    }

    public List<TrackedEntityData> extras() {
        return extras;
    }

    public List<SceneEvent> events() {
        return events;
    }

    public List<GhostActorData> crowd() {
        return crowd;
    }

    /**
     * Writes the header, then victim, killer and killerOwner, then extras, events and crowd;
     * decode relies on exactly this order.
     */
    public static void encode(GhostSceneSpawnS2CPacket message, FriendlyByteBuf buf) {
        buf.m_130077_(message.sceneId);
        buf.m_130085_(message.dimensionId);
        buf.writeInt(message.chunkX);
        buf.writeInt(message.chunkZ);
        buf.writeInt(message.startFrameIndex);

        writeActor(buf, message.victim);
        // Presence flag before each optional actor: false means the reader must skip straight to
        // the next section.
        buf.writeBoolean(message.killer != null);
        if (message.killer != null) {
            writeActor(buf, message.killer);
        }
        buf.writeBoolean(message.killerOwner != null);
        if (message.killerOwner != null) {
            writeActor(buf, message.killerOwner);
        }

        // The crowd goes last so that decode can treat its absence as an empty crowd when the
        // buffer runs out.
        writeTrackedEntities(buf, message.extras);
        writeSceneEvents(buf, message.events);
        writeCrowdActors(buf, message.crowd);
    }

    /**
     * Mirrors encode field by field; a reader that drifts by a single byte misreads everything
     * after it, including the kind bytes.
     */
    public static GhostSceneSpawnS2CPacket decode(FriendlyByteBuf buf) {
        UUID sceneId = buf.m_130259_();
        ResourceLocation dimensionId = buf.m_130281_();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        int startFrameIndex = buf.readInt();

        // The victim has no presence flag, so a kind byte is read immediately after
        // startFrameIndex.
        GhostActorData victim = readActor(buf);

        GhostActorData killer = null;
        if (buf.readBoolean()) {
            killer = readActor(buf);
        }

        GhostActorData killerOwner = null;
        if (buf.readBoolean()) {
            killerOwner = readActor(buf);
        }

        List<TrackedEntityData> extras = readTrackedEntities(buf);
        List<SceneEvent> events = readSceneEvents(buf);

        // Backwards-compatible: if crowd isn't present, we just decode what we have.
        List<GhostActorData> crowd = List.of();
        // With no bytes left after the events, the crowd stays List.of() rather than a read being
        // attempted past the end.
        if (buf.readableBytes() > 0) {
            crowd = readCrowdActors(buf);
        }

        return new GhostSceneSpawnS2CPacket(sceneId, dimensionId, chunkX, chunkZ, startFrameIndex, victim, killer, killerOwner, extras, events, crowd);
    }

    /**
     * Marks the packet handled at once, while the scene spawn itself runs later from the queued
     * task.
     */
    public static void handle(GhostSceneSpawnS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers spawnScene to the main thread of the receiving side, off the network
        // thread that decoded the packet.
        context.enqueueWork(() -> ClientGhostSceneManager.spawnScene(message));
        context.setPacketHandled(true);
    }

    /**
     * Dispatches on the record type: players get kind 0 and mobs kind 2, and any other
     * GhostActorData implementation throws instead of writing a partial record.
     */
    private static void writeActor(FriendlyByteBuf buf, GhostActorData actor) {
        if (actor instanceof PlayerActorData playerActor) {
            buf.writeByte(0);
            buf.m_130072_(playerActor.name, 64);
            buf.m_130077_(playerActor.profileId);
            // Null and empty are treated alike: for example, texturesValue "" writes false and no
            // strings, and the reader then fills in "" for both value and signature.
            boolean hasTexturesValue = playerActor.texturesValue != null && !playerActor.texturesValue.isEmpty();
            buf.writeBoolean(hasTexturesValue);
            if (hasTexturesValue) {
                buf.m_130072_(playerActor.texturesValue, 32767);
                // A missing signature is written as "", so a null signature arrives as an empty
                // string and never as null.
                buf.m_130072_(playerActor.texturesSignature == null ? "" : playerActor.texturesSignature, 32767);
            }
            buf.writeBoolean(playerActor.leftHanded());
            writeEquipment(
                    buf,
                    playerActor.mainHand,
                    playerActor.offHand,
                    playerActor.head,
                    playerActor.chest,
                    playerActor.legs,
                    playerActor.feet
            );
            writeEquipmentKeyframes(buf, playerActor.equipmentKeyframes);
            writeEffectEntries(buf, playerActor.baseEffects);
            writeEffectKeyframes(buf, playerActor.effectKeyframes);
            writeFrames(buf, playerActor.frames);
            return;
        }

        // Kind 2 writes both presence indices right after the type id, which is the order
        // readActor expects for kind 2.
        if (actor instanceof MobActorData mobActor) {
            buf.writeByte(2);
            buf.m_130072_(mobActor.name, 64);
            buf.m_130085_(mobActor.entityTypeId);
            buf.m_130130_(mobActor.firstPresentFrameIndex);
            buf.m_130130_(mobActor.lastPresentFrameIndex);
            writeEquipment(buf, mobActor.mainHand, mobActor.offHand, mobActor.head, mobActor.chest, mobActor.legs, mobActor.feet);
            writeEntityDataValues(buf, mobActor.baseEntityData);
            writeEntityDataKeyframes(buf, mobActor.entityDataKeyframes);
            writeFrames(buf, mobActor.frames);
            return;
        }

        // An actor that is null here reaches actor.getClass() and fails with a
        // NullPointerException instead of this message.
        throw new IllegalArgumentException("Unknown actor data type: " + actor.getClass().getName());
    }

    /**
     * Each frame is a fixed run of doubles and floats, a flags byte, an optional sleeping position
     * and the use and attack fields, preceded by the frame count.
     */
    private static void writeFrames(FriendlyByteBuf buf, List<EchoTracker.PlayerEcho> frames) {
        buf.m_130130_(frames.size());
        for (EchoTracker.PlayerEcho frame : frames) {
            buf.writeDouble(frame.x());
            buf.writeDouble(frame.y());
            buf.writeDouble(frame.z());
            buf.writeFloat(frame.yaw());
            buf.writeFloat(frame.pitch());
            buf.writeFloat(frame.bodyYaw());
            buf.writeFloat(frame.headYaw());
            // Eight booleans packed into one byte, bit 1 = sneaking up to bit 128 = sleeping; for
            // example, sneaking plus hurt gives 1 | 8 = 9.
            int flags = 0;
            if (frame.sneaking()) {
                flags |= 1;
            }
            if (frame.swingMainHand()) {
                flags |= 2;
            }
            if (frame.swingOffHand()) {
                flags |= 4;
            }
            if (frame.hurt()) {
                flags |= 8;
            }
            if (frame.onFire()) {
                flags |= 16;
            }
            if (frame.swimming()) {
                flags |= 32;
            }
            if (frame.fallFlying()) {
                flags |= 64;
            }
            if (frame.sleeping()) {
                flags |= 128;
            }
            // A ninth flag would not fit in this byte; readFrames reads it back unsigned, so bit
            // 128 does not sign-extend.
            buf.writeByte(flags);
            // sleepingPos gets its own presence boolean, because it may be null even when the
            // sleeping bit is set.
            buf.writeBoolean(frame.sleepingPos() != null);
            if (frame.sleepingPos() != null) {
                buf.m_130064_(frame.sleepingPos());
            }
            buf.writeByte(frame.useHand());
            buf.m_130130_(frame.useItemRemainingTicks());
            buf.writeFloat(frame.walkAnimationSpeed());
            buf.writeFloat(frame.walkAnimationPosition());
            buf.writeFloat(frame.attackAnim());
            buf.writeByte(frame.attackHand());
            // Negative tick counts are clamped before writing, so a frame holding -3 arrives on
            // the client as 0.
            buf.m_130130_(Math.max(0, frame.attackAnimationTicks()));
        }
    }

    /**
     * Reads one actor in the layout named by its kind byte: 0 is a player, 1 an older mob layout
     * and 2 the current mob layout; any other value throws.
     */
    private static GhostActorData readActor(FriendlyByteBuf buf) {
        int kind = buf.readByte();
        if (kind == 0) {
            String name = buf.m_130136_(64);
            UUID profileId = buf.m_130259_();
            String texturesValue = "";
            String texturesSignature = "";
            boolean hasTexturesValue = buf.readBoolean();
            if (hasTexturesValue) {
                texturesValue = buf.m_130136_(32767);
                texturesSignature = buf.m_130136_(32767);
            }
            boolean leftHanded = buf.readBoolean();
            ItemStack[] equipment = readEquipment(buf);
            List<EquipmentKeyframe> equipmentKeyframes = readEquipmentKeyframes(buf);
            List<EffectEntry> baseEffects = readEffectEntries(buf);
            List<EffectsKeyframe> effectKeyframes = readEffectKeyframes(buf);
            List<EchoTracker.PlayerEcho> frames = readFrames(buf);
            return new PlayerActorData(
                    name,
                    profileId,
                    texturesValue,
                    texturesSignature,
                    leftHanded,
                    equipment[0],
                    equipment[1],
                    equipment[2],
                    equipment[3],
                    equipment[4],
                    equipment[5],
                    equipmentKeyframes,
                    baseEffects,
                    effectKeyframes,
                    frames
            );
        }

        if (kind == 1) {
            // Legacy mob format without a last-present index; assume present through the last frame.
            String name = buf.m_130136_(64);
            ResourceLocation entityTypeId = buf.m_130281_();
            int firstPresentFrameIndex = buf.m_130242_();
            ItemStack[] equipment = readEquipment(buf);
            List<SynchedEntityData.DataValue<?>> baseEntityData = readEntityDataValues(buf);
            List<EntityDataKeyframe> entityDataKeyframes = readEntityDataKeyframes(buf);
            List<EchoTracker.PlayerEcho> frames = readFrames(buf);
            // The legacy layout has no last index, so it is derived from the frame count: 10
            // frames give 9, and no frames give -1, meaning the range is empty.
            int lastPresentFrameIndex = frames.isEmpty() ? -1 : (frames.size() - 1);
            return new MobActorData(
                    name,
                    entityTypeId,
                    firstPresentFrameIndex,
                    lastPresentFrameIndex,
                    equipment[0],
                    equipment[1],
                    equipment[2],
                    equipment[3],
                    equipment[4],
                    equipment[5],
                    baseEntityData,
                    entityDataKeyframes,
                    frames
            );
        }

        if (kind == 2) {
            String name = buf.m_130136_(64);
            ResourceLocation entityTypeId = buf.m_130281_();
            int firstPresentFrameIndex = buf.m_130242_();
            int lastPresentFrameIndex = buf.m_130242_();
            ItemStack[] equipment = readEquipment(buf);
            List<SynchedEntityData.DataValue<?>> baseEntityData = readEntityDataValues(buf);
            List<EntityDataKeyframe> entityDataKeyframes = readEntityDataKeyframes(buf);
            List<EchoTracker.PlayerEcho> frames = readFrames(buf);
            return new MobActorData(
                    name,
                    entityTypeId,
                    firstPresentFrameIndex,
                    lastPresentFrameIndex,
                    equipment[0],
                    equipment[1],
                    equipment[2],
                    equipment[3],
                    equipment[4],
                    equipment[5],
                    baseEntityData,
                    entityDataKeyframes,
                    frames
            );
        }

        throw new IllegalArgumentException("Unknown actor kind byte: " + kind);
    }

    /**
     * Inverse of writeFrames, field for field; a negative count skips the loop and gives an empty
     * list.
     */
    private static List<EchoTracker.PlayerEcho> readFrames(FriendlyByteBuf buf) {
        int frameCount = buf.m_130242_();
        // Math.max keeps ArrayList from throwing on a negative capacity when the count read is
        // negative.
        List<EchoTracker.PlayerEcho> frames = new ArrayList<>(Math.max(0, frameCount));
        for (int i = 0; i < frameCount; i++) {
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            float pitch = buf.readFloat();
            float bodyYaw = buf.readFloat();
            float headYaw = buf.readFloat();
            // Unsigned read so that a byte with bit 128 set becomes 128 to 255 rather than a
            // negative int.
            int flags = buf.readUnsignedByte();
            boolean sneaking = (flags & 1) != 0;
            boolean swingMainHand = (flags & 2) != 0;
            boolean swingOffHand = (flags & 4) != 0;
            boolean hurt = (flags & 8) != 0;
            boolean onFire = (flags & 16) != 0;
            boolean swimming = (flags & 32) != 0;
            boolean fallFlying = (flags & 64) != 0;
            boolean sleeping = (flags & 128) != 0;
            // A false presence flag leaves sleepingPos null, matching a null position on the
            // sending side.
            BlockPos sleepingPos = buf.readBoolean() ? buf.m_130135_() : null;
            byte useHand = buf.readByte();
            int useRemaining = buf.m_130242_();
            float walkAnimationSpeed = buf.readFloat();
            float walkAnimationPosition = buf.readFloat();
            float attackAnim = buf.readFloat();
            byte attackHand = buf.readByte();
            int attackAnimationTicks = buf.m_130242_();
            frames.add(new EchoTracker.PlayerEcho(
                    x,
                    y,
                    z,
                    yaw,
                    pitch,
                    bodyYaw,
                    headYaw,
                    sneaking,
                    swingMainHand,
                    swingOffHand,
                    hurt,
                    onFire,
                    swimming,
                    fallFlying,
                    sleeping,
                    sleepingPos,
                    useHand,
                    useRemaining,
                    walkAnimationSpeed,
                    walkAnimationPosition,
                    attackAnim,
                    attackHand,
                    attackAnimationTicks
            ));
        }
        return frames;
    }

    /**
     * Null slots are written as ItemStack.f_41583_, so the reader never gets a null stack back
     * from readEquipment.
     */
    private static void writeEquipment(FriendlyByteBuf buf, ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
        buf.m_130055_(mainHand == null ? ItemStack.f_41583_ : mainHand);
        buf.m_130055_(offHand == null ? ItemStack.f_41583_ : offHand);
        buf.m_130055_(head == null ? ItemStack.f_41583_ : head);
        buf.m_130055_(chest == null ? ItemStack.f_41583_ : chest);
        buf.m_130055_(legs == null ? ItemStack.f_41583_ : legs);
        buf.m_130055_(feet == null ? ItemStack.f_41583_ : feet);
    }

    /**
     * Returns the six stacks in write order: 0 main hand, 1 off hand, 2 head, 3 chest, 4 legs, 5
     * feet; callers index the array by that order.
     */
    private static ItemStack[] readEquipment(FriendlyByteBuf buf) {
        return new ItemStack[] {
                buf.m_130267_(),
                buf.m_130267_(),
                buf.m_130267_(),
                buf.m_130267_(),
                buf.m_130267_(),
                buf.m_130267_()
        };
    }

    /**
     * A null keyframe list is written as count 0, which reads back as List.of().
     */
    private static void writeEquipmentKeyframes(FriendlyByteBuf buf, List<EquipmentKeyframe> keyframes) {
        List<EquipmentKeyframe> safe = keyframes == null ? List.of() : keyframes;
        buf.m_130130_(safe.size());
        for (EquipmentKeyframe kf : safe) {
            buf.m_130130_(kf.frameIndex());
            writeEquipment(buf, kf.mainHand(), kf.offHand(), kf.head(), kf.chest(), kf.legs(), kf.feet());
        }
    }

    /**
     * Returns a mutable ArrayList, unlike most other readers here, which wrap their results in
     * List.copyOf.
     */
    private static List<EquipmentKeyframe> readEquipmentKeyframes(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // A zero or negative count returns before any element is read, so nothing past the count
        // is consumed.
        if (count <= 0) {
            return List.of();
        }

        List<EquipmentKeyframe> keyframes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int frameIndex = buf.m_130242_();
            ItemStack[] equipment = readEquipment(buf);
            keyframes.add(new EquipmentKeyframe(
                    frameIndex,
                    equipment[0],
                    equipment[1],
                    equipment[2],
                    equipment[3],
                    equipment[4],
                    equipment[5]
            ));
        }
        return keyframes;
    }

    /**
     * Each value serializes itself through DataValue.m_252897_, and the list is preceded only by
     * its count.
     */
    private static void writeEntityDataValues(FriendlyByteBuf buf, List<SynchedEntityData.DataValue<?>> values) {
        List<SynchedEntityData.DataValue<?>> safe = values == null ? List.of() : values;
        buf.m_130130_(safe.size());
        for (SynchedEntityData.DataValue<?> value : safe) {
            value.m_252897_(buf);
        }
    }

    /**
     * Reads up to count entries, each starting with an unsigned id byte that is handed to
     * DataValue.m_252860_ to read the rest.
     */
    private static List<SynchedEntityData.DataValue<?>> readEntityDataValues(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }

        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // An id of 0xFF ends the loop early, so fewer than count values may be returned.
            int id = buf.readUnsignedByte();
            if (id == 0xFF) {
                break;
            }
            values.add(SynchedEntityData.DataValue.m_252860_(buf, id));
        }
        // Result is unmodifiable, so client code cannot alter the decoded base data or keyframe
        // values.
        return List.copyOf(values);
    }

    private static void writeEntityDataKeyframes(FriendlyByteBuf buf, List<EntityDataKeyframe> keyframes) {
        List<EntityDataKeyframe> safe = keyframes == null ? List.of() : keyframes;
        buf.m_130130_(safe.size());
        for (EntityDataKeyframe kf : safe) {
            buf.m_130130_(kf.frameIndex());
            writeEntityDataValues(buf, kf.values());
        }
    }

    /**
     * Each keyframe is its frame index followed by a nested value list read by
     * readEntityDataValues.
     */
    private static List<EntityDataKeyframe> readEntityDataKeyframes(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }

        List<EntityDataKeyframe> keyframes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int frameIndex = buf.m_130242_();
            List<SynchedEntityData.DataValue<?>> values = readEntityDataValues(buf);
            keyframes.add(new EntityDataKeyframe(frameIndex, values));
        }
        return List.copyOf(keyframes);
    }

    /**
     * Each entry is written as the identifier, the amplifier, then three booleans in ambient,
     * showParticles, showIcon order.
     */
    private static void writeEffectEntries(FriendlyByteBuf buf, List<EffectEntry> effects) {
        List<EffectEntry> safe = effects == null ? List.of() : effects;
        buf.m_130130_(safe.size());
        for (EffectEntry entry : safe) {
            buf.m_130085_(entry.effectId());
            buf.m_130130_(entry.amplifier());
            buf.writeBoolean(entry.ambient());
            buf.writeBoolean(entry.showParticles());
            buf.writeBoolean(entry.showIcon());
        }
    }

    /**
     * Reads the entries back in write order; count 0 or less yields List.of().
     */
    private static List<EffectEntry> readEffectEntries(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }

        List<EffectEntry> effects = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation effectId = buf.m_130281_();
            int amplifier = buf.m_130242_();
            boolean ambient = buf.readBoolean();
            boolean showParticles = buf.readBoolean();
            boolean showIcon = buf.readBoolean();
            effects.add(new EffectEntry(effectId, amplifier, ambient, showParticles, showIcon));
        }
        return List.copyOf(effects);
    }

    /**
     * Nested lists: keyframe count, then for each one its frame index and a full effect entry
     * list.
     */
    private static void writeEffectKeyframes(FriendlyByteBuf buf, List<EffectsKeyframe> keyframes) {
        List<EffectsKeyframe> safe = keyframes == null ? List.of() : keyframes;
        buf.m_130130_(safe.size());
        for (EffectsKeyframe kf : safe) {
            buf.m_130130_(kf.frameIndex());
            writeEffectEntries(buf, kf.effects());
        }
    }

    /**
     * Inverse of writeEffectKeyframes; each keyframe's effect list is already unmodifiable from
     * readEffectEntries.
     */
    private static List<EffectsKeyframe> readEffectKeyframes(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }

        List<EffectsKeyframe> keyframes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int frameIndex = buf.m_130242_();
            List<EffectEntry> effects = readEffectEntries(buf);
            keyframes.add(new EffectsKeyframe(frameIndex, effects));
        }
        return List.copyOf(keyframes);
    }

    /**
     * Each extra is its type id, a single item stack, base entity data, data keyframes and its own
     * entity frames.
     */
    private static void writeTrackedEntities(FriendlyByteBuf buf, List<TrackedEntityData> extras) {
        List<TrackedEntityData> safe = extras == null ? List.of() : extras;
        buf.m_130130_(safe.size());
        for (TrackedEntityData extra : safe) {
            buf.m_130085_(extra.entityTypeId());
            // A null item is sent as ItemStack.f_41583_, so readTrackedEntities always gets a
            // stack back.
            buf.m_130055_(extra.item() == null ? ItemStack.f_41583_ : extra.item());
            writeEntityDataValues(buf, extra.baseEntityData());
            writeEntityDataKeyframes(buf, extra.entityDataKeyframes());
            writeEntityFrames(buf, extra.frames());
        }
    }

    /**
     * Writes the crowd count, then one actor record per entry.
     */
    private static void writeCrowdActors(FriendlyByteBuf buf, List<GhostActorData> crowd) {
        List<GhostActorData> safe = crowd == null ? List.of() : crowd;
        buf.m_130130_(safe.size());
        for (GhostActorData actor : safe) {
            if (actor == null) {
                // Keep stable: write a dummy mob actor with no frames.
                buf.writeByte(1);
                buf.m_130072_("null", 64);
                buf.m_130085_(new ResourceLocation("minecraft", "pig"));
                writeEquipment(buf, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
                writeEntityDataValues(buf, List.of());
                writeEntityDataKeyframes(buf, List.of());
                writeFrames(buf, List.of());
                continue;
            }
            writeActor(buf, actor);
        }
    }

    /**
     * Keeps at most 32 actors but reads every record the count announces, so the buffer position
     * still ends after the crowd section.
     */
    private static List<GhostActorData> readCrowdActors(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }
        // For example, a count of 40 keeps the first 32 actors and reads and discards the other 8.
        int safeCount = Math.min(count, 32);
        List<GhostActorData> out = new ArrayList<>(safeCount);
        for (int i = 0; i < safeCount; i++) {
            out.add(readActor(buf));
        }
        // If the server ever wrote more than our cap (mismatch), drain the extra bytes to keep framing stable.
        for (int i = safeCount; i < count; i++) {
            readActor(buf);
        }
        return List.copyOf(out);
    }

    /**
     * Reads the extras in the order writeTrackedEntities wrote them; each one's frames come from
     * readEntityFrames, not readFrames.
     */
    private static List<TrackedEntityData> readTrackedEntities(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }

        List<TrackedEntityData> extras = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation entityTypeId = buf.m_130281_();
            ItemStack item = buf.m_130267_();
            List<SynchedEntityData.DataValue<?>> baseEntityData = readEntityDataValues(buf);
            List<EntityDataKeyframe> entityDataKeyframes = readEntityDataKeyframes(buf);
            List<EntityFrame> frames = readEntityFrames(buf);
            extras.add(new TrackedEntityData(entityTypeId, item, baseEntityData, entityDataKeyframes, frames));
        }
        return List.copyOf(extras);
    }

    /**
     * Five numbers and one flags byte per frame, with bit 1 = present and bit 2 = on fire.
     */
    private static void writeEntityFrames(FriendlyByteBuf buf, List<EntityFrame> frames) {
        List<EntityFrame> safe = frames == null ? List.of() : frames;
        buf.m_130130_(safe.size());
        for (EntityFrame frame : safe) {
            buf.writeDouble(frame.x());
            buf.writeDouble(frame.y());
            buf.writeDouble(frame.z());
            buf.writeFloat(frame.yaw());
            buf.writeFloat(frame.pitch());
            int flags = 0;
            if (frame.present()) {
                flags |= 1;
            }
            if (frame.onFire()) {
                flags |= 2;
            }
            buf.writeByte(flags);
        }
    }

    /**
     * Inverse of writeEntityFrames; a frame with flags 3 comes back both present and on fire.
     */
    private static List<EntityFrame> readEntityFrames(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }
        List<EntityFrame> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            float pitch = buf.readFloat();
            // Signed read; only bits 1 and 2 are tested, so the sign of the byte does not change
            // the result.
            int flags = buf.readByte();
            boolean present = (flags & 1) != 0;
            boolean onFire = (flags & 2) != 0;
            frames.add(new EntityFrame(x, y, z, yaw, pitch, present, onFire));
        }
        return List.copyOf(frames);
    }

    /**
     * Each event is written as frame index, type byte, position doubles, then the data value, all
     * counted by the list size.
     */
    private static void writeSceneEvents(FriendlyByteBuf buf, List<SceneEvent> events) {
        List<SceneEvent> safe = events == null ? List.of() : events;
        buf.m_130130_(safe.size());
        for (SceneEvent event : safe) {
            buf.m_130130_(event.frameIndex());
            buf.writeByte(event.type());
            buf.writeDouble(event.x());
            buf.writeDouble(event.y());
            buf.writeDouble(event.z());
            buf.m_130130_(event.data());
        }
    }

    /**
     * Reads the events back in write order; a count of 0 or less returns List.of() without
     * touching the rest of the buffer.
     */
    private static List<SceneEvent> readSceneEvents(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count <= 0) {
            return List.of();
        }
        List<SceneEvent> events = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int frameIndex = buf.m_130242_();
            byte type = buf.readByte();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            int data = buf.m_130242_();
            events.add(new SceneEvent(frameIndex, type, x, y, z, data));
        }
        return List.copyOf(events);
    }
}
