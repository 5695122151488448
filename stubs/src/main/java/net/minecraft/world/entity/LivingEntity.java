// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Living entity: health from the type's attributes, six equipment slots, effects, swing, hurt and
 * death timers, item use, sleeping position, arrow count, body/head rotations, swim amount, walk
 * animation. Synched data as vanilla: 8 living flags (1 using, 2 off hand), 9 health, 10 effect
 * colour, 11 effect ambience, 12 arrows, 13 stingers, 14 sleeping position.
 */
public abstract class LivingEntity extends Entity {
    /** Ticks a swing takes (vanilla's default swing duration). */
    public static final int SWING_DURATION = 6;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private ItemStack useItem = ItemStack.f_41583_;
    private float swimAmount;
    private float swimAmountO;
    private boolean dead;

    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public float f_20920_;
    public float f_20921_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    protected int f_20935_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        m_21153_(m_21233_());
    }

    @Override
    protected void m_8097_() {
        entityData.define(8, EntityDataSerializers.f_135027_, (byte) 0);
        entityData.define(9, EntityDataSerializers.f_135029_, 1.0F);
        entityData.define(10, EntityDataSerializers.f_135028_, 0);
        entityData.define(11, EntityDataSerializers.f_135035_, false);
        entityData.define(12, EntityDataSerializers.f_135028_, 0);
        entityData.define(13, EntityDataSerializers.f_135028_, 0);
        entityData.define(14, EntityDataSerializers.f_135039_, Optional.empty());
    }

    /** createLivingAttributes: max health 20, knockback resistance 0, movement speed 0.7, armor 0. */
    public static AttributeSupplier.Builder m_21183_() {
        // Fewer than vanilla, which also adds armor toughness and Forge's own attributes.
        return AttributeSupplier.m_22244_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22278_, 0.0)
                .m_22268_(Attributes.f_22279_, 0.7)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    /**
     * tick: posts LivingTickEvent (cancelled: nothing else), then the walk animation from the
     * movement since the last tick, the entity bookkeeping, old rotations, swing, hurt and death
     * timers, swim amount, item use and (server side) equipment changes.
     */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        if (!(this instanceof Mob mob && mob.m_21525_())) m_267651_(false);
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        m_21203_();
        if (f_20916_ > 0) f_20916_--;
        swimAmountO = swimAmount;
        swimAmount = m_6067_() ? Math.min(1.0F, swimAmount + 0.09F) : Math.max(0.0F, swimAmount - 0.09F);
        if (m_6117_() && --f_20935_ <= 0) m_5810_();
        if (m_21223_() <= 0.0F) {
            f_20919_++;
            if (f_20919_ >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)
                    && !m_9236_().f_46443_) {
                m_142687_(RemovalReason.KILLED);
            }
        }
        if (!m_9236_().f_46443_) detectEquipmentChanges();
    }

    /** Posts LivingEquipmentChangeEvent for every slot whose stack no longer matches last tick's. */
    private void detectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.get(slot);
            ItemStack now = m_6844_(slot);
            if (!ItemStack.m_41728_(before, now)) {
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                lastEquipment.put(slot, now.m_41777_());
            }
        }
    }

    /**
     * hurt: nothing on the client or on an invulnerable or dead entity; posts LivingHurtEvent
     * (cancelled or an amount of 0 or less: no damage), lowers health by the event's amount, sets
     * hurt time and duration to 10, and at 0 health posts LivingDeathEvent (via die).
     */
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Forge, no LivingAttackEvent is posted first.
        if (m_9236_().f_46443_ || m_20147_() || m_213877_() || dead || m_21223_() <= 0.0F) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) return false;
        // Unlike vanilla, armor, absorption and effects never reduce the amount, and there is no
        // invulnerability cooldown, so every accepted hit lands in full.
        m_21153_(m_21223_() - event.getAmount());
        f_20917_ = 10;
        f_20916_ = 10;
        if (m_21223_() <= 0.0F) m_6667_(source);
        return true;
    }

    /** die: posts LivingDeathEvent; when not cancelled the entity is dead (pose DYING). */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        // No loot, experience or kill credit here, unlike vanilla.
        dead = true;
        m_20124_(Pose.DYING);
    }


    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    public float m_21223_() { return entityData.get(9); }
    public void m_21153_(float health) {
        entityData.set(9, Math.max(0.0F, Math.min(health, m_21233_())));
        if (health > 0.0F) dead = false;
    }

    /** getMaxHealth: MAX_HEALTH of the attributes registered for the type, else 20. */
    public float m_21233_() {
        // Reads the registered defaults, so attribute modifiers never change max health here,
        // unlike vanilla.
        AttributeSupplier supplier = m_6095_() == null ? null : DefaultAttributes.m_22297_(m_6095_());
        return supplier != null && supplier.m_22258_(Attributes.f_22276_)
                ? (float) supplier.m_22245_(Attributes.f_22276_) : 20.0F;
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }
    /** getArmorSlots: feet, legs, chest, head. */
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS),
                m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    /** addEffect: adds or replaces the effect of that type. */
    public boolean m_7292_(MobEffectInstance effect) {
        // Replaces any instance of that effect outright, where vanilla merges into the existing
        // one and posts effect events. Effects never tick down here.
        activeEffects.put(effect.m_19544_(), effect);
        return true;
    }
    /** removeAllEffects: true when there was any. */
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /** swing: starts a swing of that hand unless one is in its first half. */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Haste and mining fatigue never change the swing length here as they do in vanilla.
        // updateSelf is ignored, and no swing packet is sent.
        if (!f_20911_ || f_20913_ >= SWING_DURATION / 2 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    /** updateSwingTime: advances a running swing; attackAnim = swingTime / duration. */
    protected void m_21203_() {
        if (f_20911_) {
            if (++f_20913_ >= SWING_DURATION) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = (float) f_20913_ / SWING_DURATION;
    }

    public float m_21324_(float partialTick) {
        float d = f_20921_ - f_20920_;
        if (d < 0.0F) d++;
        return f_20920_ + d * partialTick;
    }

    private byte livingFlags() { return entityData.get(8); }

    /** startUsingItem: uses the stack in that hand (living flags 1, and 2 for the off hand). */
    public void m_6672_(InteractionHand hand) {
        if (m_6117_()) return;
        useItem = m_21120_(hand);
        // A fixed count, where vanilla takes the stack's own use duration.
        f_20935_ = 72000;
        entityData.set(8, (byte) (1 | (hand == InteractionHand.OFF_HAND ? 2 : 0)));
    }

    /** stopUsingItem */
    public void m_5810_() {
        entityData.set(8, (byte) (livingFlags() & ~3));
        useItem = ItemStack.f_41583_;
        f_20935_ = 0;
    }

    public boolean m_6117_() { return (livingFlags() & 1) != 0; }
    public InteractionHand m_7655_() { return (livingFlags() & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND; }
    public int m_21212_() { return f_20935_; }
    /** getUseItem */
    public ItemStack m_21211_() { return useItem; }

    public Optional<BlockPos> m_21257_() { return entityData.get(14); }
    public void m_21250_(BlockPos pos) { entityData.set(14, Optional.of(pos)); }
    public void m_21314_() { entityData.set(14, Optional.empty()); }
    public boolean m_5803_() { return m_21257_().isPresent(); }

    public boolean m_21255_() { return m_20291_(7); }

    public float m_20998_(float partialTick) { return swimAmountO + (swimAmount - swimAmountO) * partialTick; }

    public void m_21317_(int count) { entityData.set(12, count); }
    /** getArrowCount */
    public int m_21234_() { return entityData.get(12); }

    @Override
    public float m_6080_() { return f_20885_; }
    @Override
    public void m_5616_(float yaw) { f_20885_ = yaw; }
    @Override
    public void m_5618_(float yaw) { f_20883_ = yaw; }
    @Override
    protected float viewYRot(float partialTicks) {
        return partialTicks == 1.0F ? f_20885_ : f_20886_ + (f_20885_ - f_20886_) * partialTicks;
    }

    /** calculateEntityAnimation: walk animation from the movement since the previous position. */
    public void m_267651_(boolean includeHeight) {
        double dx = m_20185_() - f_19854_;
        double dy = includeHeight ? m_20186_() - f_19855_ : 0.0;
        double dz = m_20189_() - f_19856_;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        f_267362_.m_267566_(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }
}
