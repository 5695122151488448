/*
 * Forwards each damage event to echo state: the hurt entity is marked hurt, and a living attacker
 * is marked as having swung its main hand. Players go through the player echo capability, and
 * other living entities go through MobEchoRecorder.
 */
package com.example.pastechoes.tracker;

import com.example.pastechoes.capability.EchoCapabilityAttacher;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoCombatEvents {
    private EchoCombatEvents() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Returns early when the hurt entity's level reports f_46443_.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity target = event.getEntity();
        if (target instanceof Player targetPlayer) {
            targetPlayer.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
                    .ifPresent(cap -> cap.markHurt());
        } else {
            MobEchoRecorder.markHurt(target);
        }

        // A null or non-living attacker marks no swing; every hit counts as a main-hand swing,
        // whichever hand was used.
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof LivingEntity living) {
            if (living instanceof Player playerAttacker) {
                playerAttacker.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY)
                        .ifPresent(cap -> cap.markSwing(InteractionHand.MAIN_HAND));
            } else {
                MobEchoRecorder.markSwing(living, InteractionHand.MAIN_HAND);
            }
        }
    }
}
