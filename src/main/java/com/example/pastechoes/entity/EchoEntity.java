package com.example.pastechoes.entity;

import com.example.pastechoes.EchoRegistries;
import com.example.pastechoes.tracker.EchoTracker;
import com.mojang.authlib.GameProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ghost of a recorded player: plays one {@link EchoTracker.PlayerEcho} frame per tick and loops.
 * Common code because the entity type and its attributes are registered on both sides; only the
 * client scene manager gives it frames.
 */
public class EchoEntity extends LivingEntity {
    /** Same pause as the mob playbacks, so every actor of a scene restarts on the same tick. */
    private static final int LOOP_COOLDOWN_TICKS = 5;
    private static final int HURT_TICKS = 10;
    /**
     * While the frames say the echo is on fire, it is reset to 20 every frame, so it does not run
     * out between frames.
     */
    private static final int FIRE_TICKS = 20;
    /** Effects hold until the next keyframe or seek replaces them, so they must not run out first. */
    private static final int EFFECT_DURATION_TICKS = Integer.MAX_VALUE;

    /**
     * Full equipment at a frame; stacks are shared with the scene data, so they are copied when
     * applied.
     */
    public record EquipmentKeyframe(int frameIndex, ItemStack mainHand, ItemStack offHand,
                                    ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
    }

    public record EffectEntry(ResourceLocation effectId, int amplifier, boolean ambient,
                              boolean showParticles, boolean showIcon) {
    }

    /** The complete effect list from a frame on, not a change to the previous one. */
    public record EffectsKeyframe(int frameIndex, List<EffectEntry> effects) {
    }

    private final List<EchoTracker.PlayerEcho> frames;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private GameProfile skinProfile;
    private boolean skinRequested;

    /** Slot contents when the keyframes arrive; null until then, so a seek keeps the slots as they are. */
    private EquipmentKeyframe baseEquipment;
    /**
     * These lists are never null: the setters replace null with an empty list.
     */
    private List<EquipmentKeyframe> equipmentKeyframes = List.of();
    private List<EffectEntry> baseEffects = List.of();
    private List<EffectsKeyframe> effectKeyframes = List.of();

    /** Index of the next frame to play; the manager reads it as the scene's phase. */
    private int playbackIndex;
    /**
     * True on the cooldown ticks between the last frame and frame 0.
     */
    private boolean loopHidden;
    private int loopCooldownTicks;
    private boolean externallyDriven;

    public EchoEntity(EntityType<? extends EchoEntity> type, Level level) {
        this(type, level, List.of());
    }

    /** The manager passes its own copy of the frames, so the list is kept as given. */
    public EchoEntity(Level level, List<EchoTracker.PlayerEcho> frames) {
        this(EchoRegistries.ECHO_ENTITY.get(), level, frames);
    }

    private EchoEntity(EntityType<? extends EchoEntity> type, Level level, List<EchoTracker.PlayerEcho> frames) {
        super(type, level);
        // With no frames, seekToFrame and playbackTick return at once and the echo never moves.
        this.frames = frames == null ? List.of() : frames;
        // The frames say where the echo is; collisions or gravity would pull it off the recording.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 20.0D);
    }

    public void setMainArm(HumanoidArm arm) {
        // Null falls back to the right arm.
        this.mainArm = arm == null ? HumanoidArm.RIGHT : arm;
    }

    @Override
    public HumanoidArm m_5737_() {
        return mainArm;
    }

    /** Null means no known player: the renderer falls back to the bundled echo texture. */
    public void setSkinProfile(GameProfile profile) {
        this.skinProfile = profile;
    }

    public GameProfile getSkinProfile() {
        return skinProfile;
    }

    /** Lets the renderer ask the skin manager once per entity instead of every frame. */
    public boolean isSkinRequested() {
        return skinRequested;
    }

    public void setSkinRequested(boolean skinRequested) {
        this.skinRequested = skinRequested;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS),
                m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        // An unset slot reads as the empty stack, never null.
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Null is stored as the empty stack, so reads never return null.
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /**
     * The manager sets the frame-0 slots before handing over the keyframes, so the slots as they
     * are now become the base that every seek starts from.
     */
    public void setEquipmentKeyframes(List<EquipmentKeyframe> keyframes) {
        // The base is taken once, at frame 0. Calling this again makes the slots as they are at
        // that moment the new base.
        this.baseEquipment = new EquipmentKeyframe(0,
                m_6844_(EquipmentSlot.MAINHAND).m_41777_(), m_6844_(EquipmentSlot.OFFHAND).m_41777_(),
                m_6844_(EquipmentSlot.HEAD).m_41777_(), m_6844_(EquipmentSlot.CHEST).m_41777_(),
                m_6844_(EquipmentSlot.LEGS).m_41777_(), m_6844_(EquipmentSlot.FEET).m_41777_());
        this.equipmentKeyframes = keyframes == null ? List.of() : keyframes;
    }

    public void setEffects(List<EffectEntry> base, List<EffectsKeyframe> keyframes) {
        this.baseEffects = base == null ? List.of() : base;
        this.effectKeyframes = keyframes == null ? List.of() : keyframes;
    }

    /**
     * While the manager drives playback from its client tick, the entity's own tick must not play
     * frames too, or the echo would run at double speed and drift out of the scene's phase.
     */
    public void setExternallyDriven(boolean externallyDriven) {
        this.externallyDriven = externallyDriven;
    }

    public int getPlaybackIndex() {
        return playbackIndex;
    }

    @Override
    public void m_8119_() {
        // Kept so the check below can tell whether the living tick advanced the swing.
        int swingTimeBefore = this.f_20913_;
        super.m_8119_();
        // Vanilla advances swings in players' and mobs' own updates rather than in the living
        // tick, so a swing the tick left where it was is advanced here, once.
        if (this.f_20911_ && this.f_20913_ == swingTimeBefore) {
            this.f_20920_ = this.f_20921_;
            m_21203_();
        }
        if (!externallyDriven) {
            playbackTick();
        }
    }

    /**
     * Shows frame {@code frameIndex} at once, with nothing carried over from where the echo was:
     * previous position and rotations equal the current ones, so it does not slide in. The next
     * {@link #playbackTick()} plays the same frame, as the mob playbacks do.
     */
    public void seekToFrame(int frameIndex) {
        if (frames.isEmpty()) {
            return;
        }
        // The target is clamped, so for 100 frames both -3 and 250 end up at 0 and 99.
        int clamped = Math.max(0, Math.min(frameIndex, frames.size() - 1));
        // A seek during the hidden pause ends it, and the echo shows at once.
        loopHidden = false;
        loopCooldownTicks = 0;
        m_6842_(false);

        // Keyframes hold complete states, so the newest one at or before the target is the state
        // there; the base covers frames before the first keyframe.
        EquipmentKeyframe equipmentAt = baseEquipment;
        for (EquipmentKeyframe keyframe : equipmentKeyframes) {
            // The last match in list order wins, so keyframes must be sorted by frame index for
            // this to pick the newest one.
            if (keyframe != null && keyframe.frameIndex() <= clamped) {
                equipmentAt = keyframe;
            }
        }
        if (equipmentAt != null) {
            applyEquipment(equipmentAt);
        }
        List<EffectEntry> effectsAt = baseEffects;
        for (EffectsKeyframe keyframe : effectKeyframes) {
            if (keyframe != null && keyframe.frameIndex() <= clamped) {
                effectsAt = keyframe.effects();
            }
        }
        applyEffects(effectsAt);

        EchoTracker.PlayerEcho frame = frames.get(clamped);
        // A swing from before the jump belongs to another moment of the recording.
        this.f_20911_ = false;
        this.f_20913_ = 0;
        applyFrame(frame, frame);
        // A hurt frame shows the full hurt time; any other frame shows none.
        this.f_20916_ = frame.hurt() ? HURT_TICKS : 0;
        this.f_20917_ = HURT_TICKS;

        playbackIndex = clamped;
    }

    /**
     * Plays the frame at the playback index and moves on. After the last frame the echo poofs and
     * hides for {@link #LOOP_COOLDOWN_TICKS} ticks at index 0, then shows frame 0 again and goes on
     * from frame 1. It hides instead of being removed, because the manager drops removed echoes.
     */
    public void playbackTick() {
        if (frames.isEmpty()) {
            return;
        }
        if (loopHidden) {
            loopCooldownTicks--;
            if (loopCooldownTicks <= 0) {
                seekToFrame(0);
                // The seek has shown frame 0 on this tick.
                playbackIndex = frames.size() > 1 ? 1 : 0;
            }
            return;
        }
        // An index out of range starts over at frame 0.
        if (playbackIndex < 0 || playbackIndex >= frames.size()) {
            playbackIndex = 0;
        }

        int frameIndex = playbackIndex;
        EchoTracker.PlayerEcho frame = frames.get(frameIndex);
        // Frame 0 uses itself as the previous frame, so the jump back from the last frame is not
        // interpolated.
        EchoTracker.PlayerEcho prev = frames.get(frameIndex == 0 ? 0 : frameIndex - 1);
        playbackIndex++;

        m_6842_(false);
        // Only keyframes that name this exact frame apply; keyframes that were skipped over are
        // handled by seeks.
        for (EquipmentKeyframe keyframe : equipmentKeyframes) {
            if (keyframe != null && keyframe.frameIndex() == frameIndex) {
                applyEquipment(keyframe);
            }
        }
        for (EffectsKeyframe keyframe : effectKeyframes) {
            if (keyframe != null && keyframe.frameIndex() == frameIndex) {
                applyEffects(keyframe.effects());
            }
        }

        applyFrame(prev, frame);

        if (frame.swingMainHand()) {
            m_21011_(InteractionHand.MAIN_HAND, true);
        }
        if (frame.swingOffHand()) {
            m_21011_(InteractionHand.OFF_HAND, true);
        }
        // Hurt time counts down in the living tick; a hurt frame restarts it.
        if (frame.hurt()) {
            this.f_20916_ = HURT_TICKS;
            this.f_20917_ = HURT_TICKS;
        }

        // The echo is hidden on the four ticks after the last frame, and frame 0 returns on the
        // fifth. A loop of n frames therefore repeats every n + 4 ticks: 404 for 400 frames.
        if (frameIndex == frames.size() - 1) {
            spawnPoofParticles();
            m_6842_(true);
            // Fire is drawn even on an invisible entity.
            m_7311_(0);
            loopHidden = true;
            loopCooldownTicks = LOOP_COOLDOWN_TICKS;
            playbackIndex = 0;
        }
    }

    /**
     * Puts the echo where {@code frame} says, with previous values from {@code prev} so rendering
     * interpolates between the two; seeks pass the frame twice.
     */
    private void applyFrame(EchoTracker.PlayerEcho prev, EchoTracker.PlayerEcho frame) {
        this.f_19854_ = prev.x();
        this.f_19855_ = prev.y();
        this.f_19856_ = prev.z();
        this.f_19859_ = prev.yaw();
        this.f_19860_ = prev.pitch();
        this.f_20884_ = prev.bodyYaw();
        this.f_20886_ = prev.headYaw();
        m_6034_(frame.x(), frame.y(), frame.z());
        m_146922_(frame.yaw());
        m_146926_(frame.pitch());
        m_5618_(frame.bodyYaw());
        m_5616_(frame.headYaw());
        // Velocity is the frame's displacement; the renderer's elytra roll reads it.
        m_20256_(new Vec3(frame.x() - prev.x(), frame.y() - prev.y(), frame.z() - prev.z()));

        applyPose(frame);
        m_7311_(frame.onFire() ? FIRE_TICKS : 0);
        applyWalkAnimation(prev, frame);
        applyAttackAnimation(prev, frame);
        applyItemUse(frame);
    }

    /**
     * The first pose that applies wins; the flags follow the chosen pose, so the renderer's flag
     * checks agree with the pose it reads.
     */
    private void applyPose(EchoTracker.PlayerEcho frame) {
        boolean sleeping = frame.sleeping();
        // Sleeping beats flying, flying beats swimming, and swimming beats crouching. A frame that
        // is both swimming and sneaking shows swimming.
        boolean fallFlying = !sleeping && frame.fallFlying();
        boolean swimming = !sleeping && !fallFlying && frame.swimming();
        boolean crouching = !sleeping && !fallFlying && !swimming && frame.sneaking();

        if (sleeping) {
            // Without a recorded bed position, the block at the frame's position is used.
            BlockPos pos = frame.sleepingPos() != null
                    ? frame.sleepingPos()
                    : BlockPos.m_274561_(frame.x(), frame.y(), frame.z());
            m_21250_(pos);
        } else if (m_5803_()) {
            m_21314_();
        }
        m_20115_(7, fallFlying);
        m_20282_(swimming);
        m_20115_(1, crouching);

        if (sleeping) {
            m_20124_(Pose.SLEEPING);
        } else if (fallFlying) {
            m_20124_(Pose.FALL_FLYING);
        } else if (swimming) {
            m_20124_(Pose.SWIMMING);
        } else if (crouching) {
            m_20124_(Pose.CROUCHING);
        } else {
            m_20124_(Pose.STANDING);
        }
    }

    /**
     * WalkAnimationState has no position setter: a first step lands the position on the recorded
     * value less the frame's speed, and a second step from the previous frame's speed adds that
     * speed back, leaving speed, previous speed and position as recorded.
     */
    private void applyWalkAnimation(EchoTracker.PlayerEcho prev, EchoTracker.PlayerEcho frame) {
        // For example, with the position now at 3.0, a recorded position of 5.0 and a speed of
        // 0.5, the offset is 1.5: the first step lands on 4.5 and the second brings it to 5.0.
        float offset = frame.walkAnimationPosition() - this.f_267362_.m_267756_() - frame.walkAnimationSpeed();
        this.f_267362_.m_267771_(0.0f);
        this.f_267362_.m_267566_(offset, 1.0f);
        this.f_267362_.m_267771_(prev.walkAnimationSpeed());
        this.f_267362_.m_267566_(frame.walkAnimationSpeed(), 1.0f);
    }

    /**
     * The recorded swing progress, unless a swing is running (a recorded one, or one the manager
     * started for a scene event): the tick plays that out instead of a recorded 0 cutting it.
     */
    private void applyAttackAnimation(EchoTracker.PlayerEcho prev, EchoTracker.PlayerEcho frame) {
        if (this.f_20911_) {
            return;
        }
        this.f_20920_ = prev.attackAnim();
        this.f_20921_ = frame.attackAnim();
        if (frame.attackHand() == 1) {
            this.f_20912_ = InteractionHand.MAIN_HAND;
        } else if (frame.attackHand() == 2) {
            this.f_20912_ = InteractionHand.OFF_HAND;
        } else if (frame.attackAnim() <= 0.0f) {
            this.f_20912_ = InteractionHand.MAIN_HAND;
        }
    }

    /** Hand codes as recorded: 1 main hand, 2 off hand, anything else not using. */
    private void applyItemUse(EchoTracker.PlayerEcho frame) {
        InteractionHand hand = frame.useHand() == 1 ? InteractionHand.MAIN_HAND
                : frame.useHand() == 2 ? InteractionHand.OFF_HAND : null;
        // A use in another hand, or a use the frame no longer records, is stopped first.
        if (m_6117_() && m_7655_() != hand) {
            m_5810_();
        }
        if (hand == null) {
            return;
        }
        if (!m_6117_()) {
            m_6672_(hand);
        }
        // Starting sets the item's full use duration; the recording says how much was left.
        if (m_6117_()) {
            this.f_20935_ = frame.useItemRemainingTicks();
        }
    }

    private void applyEquipment(EquipmentKeyframe keyframe) {
        m_8061_(EquipmentSlot.MAINHAND, copyOf(keyframe.mainHand()));
        m_8061_(EquipmentSlot.OFFHAND, copyOf(keyframe.offHand()));
        m_8061_(EquipmentSlot.HEAD, copyOf(keyframe.head()));
        m_8061_(EquipmentSlot.CHEST, copyOf(keyframe.chest()));
        m_8061_(EquipmentSlot.LEGS, copyOf(keyframe.legs()));
        m_8061_(EquipmentSlot.FEET, copyOf(keyframe.feet()));
    }

    private static ItemStack copyOf(ItemStack stack) {
        return stack == null ? ItemStack.f_41583_ : stack.m_41777_();
    }

    /** Ids the registry does not know (e.g. a removed mod's effect) are skipped. */
    private void applyEffects(List<EffectEntry> effects) {
        // Clearing first makes the list the whole state; a null list leaves no effects.
        m_21219_();
        if (effects == null) {
            return;
        }
        for (EffectEntry entry : effects) {
            if (entry == null || entry.effectId() == null) {
                continue;
            }
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(entry.effectId());
            if (effect == null) {
                continue;
            }
            m_7292_(new MobEffectInstance(effect, EFFECT_DURATION_TICKS, entry.amplifier(),
                    entry.ambient(), entry.showParticles(), entry.showIcon()));
        }
    }

    /** Same burst as the scene manager's despawn poof. */
    private void spawnPoofParticles() {
        double cx = m_20185_();
        double cy = m_20186_() + m_20206_() * 0.5;
        double cz = m_20189_();
        // Forty particles, each drifting up to 0.1 sideways and up to 0.2 upward.
        for (int i = 0; i < 40; i++) {
            double vx = (Math.random() - 0.5) * 0.2;
            double vy = Math.random() * 0.2;
            double vz = (Math.random() - 0.5) * 0.2;
            m_9236_().m_7106_(ParticleTypes.f_123759_, cx, cy, cz, vx, vy, vz);
        }
    }
}
