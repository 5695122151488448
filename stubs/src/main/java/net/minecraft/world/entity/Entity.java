// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base entity: id (global counter), UUID, type, level, position/rotations and the previous ones,
 * motion, fire ticks, persistent data, capabilities, removal. Synched data as vanilla: 0 shared
 * flags, 1 air, 2 custom name, 3 name visible, 4 silent, 5 no gravity, 6 pose, 7 frozen ticks.
 * No physics: an entity stays where it is put.
 */
public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private boolean onGround;
    private boolean invulnerable;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Map<ResourceLocation, ICapabilityProvider> capabilityProviders = new LinkedHashMap<>();

    public boolean f_19794_;
    public int f_19797_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public float f_19789_;

    /** Defines the synched data (m_8097_ for subclasses), then gathers capabilities (AttachCapabilitiesEvent). */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        entityData.define(0, EntityDataSerializers.f_135027_, (byte) 0);
        entityData.define(1, EntityDataSerializers.f_135028_, 300);
        entityData.define(2, EntityDataSerializers.f_135032_, Optional.empty());
        entityData.define(3, EntityDataSerializers.f_135035_, false);
        entityData.define(4, EntityDataSerializers.f_135035_, false);
        entityData.define(5, EntityDataSerializers.f_135035_, false);
        entityData.define(6, EntityDataSerializers.f_135045_, Pose.STANDING);
        entityData.define(7, EntityDataSerializers.f_135028_, 0);
        m_8097_();
        m_6034_(0, 0, 0);
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilityProviders.putAll(event.getCapabilities());
    }

    /** defineSynchedData: subclasses define their items (called from the constructor). */
    protected void m_8097_() { }

    /** tick: previous position/rotations = current, tick count +1, fire ticks count down. */
    public void m_8119_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Only counts down by one here; real entities also take fire damage every 20 ticks, and
        // fire-immune ones lose 4 ticks at a time.
        if (remainingFireTicks > 0) m_7311_(remainingFireTicks - 1);
    }

    /** The attached providers in order, first present wins; empty for an unregistered capability. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == null || !cap.isRegistered()) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilityProviders.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found != null && found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** Forge's serializeCaps (the "ForgeCaps" of a saved entity): each serializable provider's NBT under its key. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        capabilityProviders.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> s) tag.m_128365_(key.toString(), ((INBTSerializable<CompoundTag>) s).serializeNBT());
        });
        return tag;
    }

    /** Forge's deserializeCaps (an entity loading its "ForgeCaps"): hands each serializable provider the NBT under its key. */
    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        capabilityProviders.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> s && tag.m_128441_(key.toString())) {
                ((INBTSerializable<CompoundTag>) s).deserializeNBT(tag.m_128469_(key.toString()));
            }
        });
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Level m_9236_() { return level; }
    /** setLevel (the host moves a player to another dimension) */
    public void m_284535_(Level level) { this.level = level; }
    public UUID m_20148_() { return uuid; }
    /** setUUID */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public SynchedEntityData m_20088_() { return entityData; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yaw) { this.yRot = yaw; }
    public void m_146926_(float pitch) { this.xRot = pitch; }
    public float m_6080_() { return 0; }
    public void m_5616_(float yaw) { }
    public void m_5618_(float yaw) { }

    /** setPos: moves the entity and its bounding box (sized by the type). */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double w = m_20205_() / 2.0;
        this.bb = new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** moveTo: sets the position, and the previous position and rotations to the current ones. */
    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public AABB m_20191_() { return bb; }
    /** getBbWidth */
    public float m_20205_() { return type == null ? 0.6F : type.m_20678_(); }
    public float m_20206_() { return type == null ? 1.8F : type.m_20679_(); }

    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    /** getViewVector from the rotations interpolated by partialTicks (the head's yaw for living entities). */
    public Vec3 m_20252_(float partialTicks) {
        double pitch = Math.toRadians(f_19860_ + (xRot - f_19860_) * partialTicks);
        double yaw = Math.toRadians(-viewYRot(partialTicks));
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    protected float viewYRot(float partialTicks) { return f_19859_ + (yRot - f_19859_) * partialTicks; }

    /** setSharedFlag (0 on fire, 1 crouching, 3 sprinting, 4 swimming, 5 invisible, 6 glowing, 7 fall flying) */
    protected void m_20115_(int flag, boolean value) {
        byte b = entityData.get(0);
        entityData.set(0, (byte) (value ? b | (1 << flag) : b & ~(1 << flag)));
    }

    /** getSharedFlag */
    protected boolean m_20291_(int flag) { return (entityData.<Byte>get(0) & (1 << flag)) != 0; }

    public Pose m_20089_() { return entityData.get(6); }
    public void m_20124_(Pose pose) { entityData.set(6, pose); }
    public boolean m_6047_() { return m_20089_() == Pose.CROUCHING; }
    public boolean m_6069_() { return m_20291_(4); }
    public void m_20282_(boolean swimming) { m_20115_(4, swimming); }
    public boolean m_6067_() { return m_20089_() == Pose.SWIMMING; }
    public boolean m_20145_() { return m_20291_(5); }
    public void m_6842_(boolean invisible) { m_20115_(5, invisible); }
    /** isInvisibleTo: no teams or spectators here, so isInvisible. */
    public boolean m_20177_(Player player) { return m_20145_(); }
    public void m_146915_(boolean glowing) { m_20115_(6, glowing); }
    /** isCurrentlyGlowing */
    public boolean m_142038_() { return m_20291_(6); }

    /** isOnFire: fire ticks left, or on the client the synched flag 0. */
    public boolean m_6060_() { return remainingFireTicks > 0 || (level != null && level.f_46443_ && m_20291_(0)); }
    /** setRemainingFireTicks; on the server flag 0 follows (ticks > 0). */
    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
        // The flag is set at once in this stub; the real setter only stores the ticks, and the
        // server sets flag 0 in the next tick.
        if (level == null || !level.f_46443_) m_20115_(0, ticks > 0);
    }

    /** getName: the custom name, else the type's name. */
    public Component m_7755_() {
        Optional<Component> custom = entityData.get(2);
        return custom.orElseGet(() -> type == null ? Component.m_237113_("entity") : type.m_20676_());
    }
    public void m_6593_(Component name) { entityData.set(2, Optional.ofNullable(name)); }
    public void m_20340_(boolean visible) { entityData.set(3, visible); }
    public void m_20225_(boolean silent) { entityData.set(4, silent); }
    public void m_20242_(boolean noGravity) { entityData.set(5, noGravity); }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    /** onGround */
    public boolean m_20096_() { return onGround; }
    /** hasPermissions: none for a plain entity (ServerPlayer answers from its op level). */
    public boolean m_20310_(int level) { return false; }
    /** handleEntityEvent: nothing by default. */
    public void m_7822_(byte id) { }

    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    /** remove: marks the entity removed (once) and tells its level, which drops it. */
    public void m_142687_(Entity.RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.onEntityRemoved(this);
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
