// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * A player: its GameProfile (the UUID is the profile's) and main hand (data 18). Its tick posts
 * PlayerTickEvent START, runs the living tick, then posts END.
 */
public abstract class Player extends LivingEntity {
    private static final int DATA_PLAYER_MAIN_HAND = 18;

    private GameProfile gameProfile;

    /** Vanilla's constructor: type PLAYER, at pos facing yRot, with the profile's UUID. */
    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        this(EntityType.f_20532_, level, profile);
        // The player stands at the block's y; vanilla places it one block higher.
        m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        m_146922_(yRot);
        m_5616_(yRot);
        m_5618_(yRot);
    }

    protected Player(EntityType<? extends Player> type, Level level, GameProfile profile) {
        super(type, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
    }

    /** A player whose profile is made from its random UUID (name "Player"). */
    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
        this.gameProfile = new GameProfile(m_20148_(), "Player");
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        entityData.define(DATA_PLAYER_MAIN_HAND, EntityDataSerializers.f_135027_, (byte) 1);
    }

    public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public HumanoidArm m_5737_() {
        return entityData.<Byte>get(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /** setMainArm (data 18) */
    public void setMainArm(HumanoidArm arm) {
        entityData.set(DATA_PLAYER_MAIN_HAND, (byte) (arm == HumanoidArm.LEFT ? 0 : 1));
    }

    /** attack: posts AttackEntityEvent; unless cancelled, swings the main hand and hurts the target as a player attack. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        m_21011_(InteractionHand.MAIN_HAND, false);
        // The damage is always 1. Vanilla also uses attack damage, cooldown, crits and knockback.
        if (target instanceof LivingEntity living) living.m_6469_(new DamageSource(DamageTypes.PLAYER_ATTACK, this), 1.0F);
    }

    /** startFallFlying (shared flag 7) */
    public void m_36320_() { m_20115_(7, true); }
    /** stopFallFlying */
    public void m_36321_() { m_20115_(7, false); }
}
