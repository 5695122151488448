/*
 * Feeds each player's echo capability from two Forge events and defines the PlayerEcho snapshot
 * record. At the end phase of every player tick it passes the player to the capability's
 * recordTick. On each entity attack it calls markSwing with the main hand. Both handlers return
 * early when the player's m_9236_().f_46443_ flag is set, and do nothing when the capability is
 * absent. PlayerEcho.of builds one immutable snapshot of pose, animation and status values from a
 * Player plus three flags supplied by the caller, and most of its reads are wrapped so that a
 * failing read leaves that value at its default.
 */
package com.example.pastechoes.tracker;

import com.example.pastechoes.capability.EchoCapabilityAttacher;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation registers this class on the Forge event bus, so both static handlers are found
 * without manual registration.
 */
@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EchoTracker {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in a START and an END phase; keeping only END hands each player to
        // recordTick once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The pattern match also returns early when event.player is null, since instanceof is
        // false for null.
        if (!(event.player instanceof Player player)) return;
        // This is the same f_46443_ test that onAttackEntity applies, so both handlers feed the
        // capability under the same condition.
        if (player.m_9236_().f_46443_) return;
        // ifPresent turns a player without the capability into a no-op instead of an error.
        player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY).ifPresent(cap -> {
            cap.recordTick(player);
        });
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        player.getCapability(EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY).ifPresent(cap -> {
            // Always reports MAIN_HAND; the hand is not read from the event.
            cap.markSwing(InteractionHand.MAIN_HAND);
        });
    }

    /**
     * useHand and attackHand use the byte encoding given inline (0 none, 1 main, 2 off), and
     * attackAnimationTicks is always 0 when the record is built by of.
     */
    public static record PlayerEcho(
            double x, double y, double z,
            float yaw, float pitch, float bodyYaw, float headYaw,
            boolean sneaking,
            boolean swingMainHand, boolean swingOffHand,
            boolean hurt, boolean onFire,
            boolean swimming, boolean fallFlying,
            boolean sleeping, BlockPos sleepingPos,
            byte useHand /*0=none,1=main,2=off*/, int useItemRemainingTicks,
            float walkAnimationSpeed, float walkAnimationPosition,
            float attackAnim, byte attackHand /*0=none,1=main,2=off*/,
            int attackAnimationTicks // reserved
    ) {
        /**
         * The swing and hurt flags come from the caller rather than the player; every local starts
         * at a neutral default, so a read that throws, or that is skipped while sleeping, leaves
         * 0, false or null in the record.
         */
        public static PlayerEcho of(Player player, boolean swingMainHand, boolean swingOffHand, boolean hurt) {
            byte useHand = 0;
            int useRemaining = 0;
            boolean swimming = false;
            boolean sleeping = false;
            BlockPos sleepingPos = null;
            float walkAnimationSpeed = 0.0f;
            float walkAnimationPosition = 0.0f;
            float attackAnim = 0.0f;
            byte attackHand = 0;

            // sleeping first
            sleeping = player.m_5803_();
            // sleepingPos stays null unless m_5803_ is true and the Optional is non-null and
            // present.
            if (sleeping) {
                try {
                    Optional<BlockPos> optionalSleepingPos = player.m_21257_();
                    if (optionalSleepingPos != null && optionalSleepingPos.isPresent()) {
                        sleepingPos = optionalSleepingPos.get().m_7949_();
                    }
                } catch (Throwable ignored) { }
            }

            // swimming detection (broad)
            try {
                // If the combined test throws, the catch retries with m_6069_ alone; if that also
                // throws, the exception leaves of.
                swimming = player.m_6069_() || player.m_6067_();
            } catch (Throwable ignored) {
                swimming = player.m_6069_();
            }

            // Do not set use/walk/attack if sleeping - sleeping pose should be exclusive
            if (!sleeping) {
                // using item
                try {
                    // Any hand other than MAIN_HAND or OFF_HAND, including null, leaves useHand at
                    // 0 while useRemaining is still read.
                    if (player.m_6117_()) {
                        InteractionHand hand = player.m_7655_();
                        if (hand == InteractionHand.MAIN_HAND) {
                            useHand = 1;
                        } else if (hand == InteractionHand.OFF_HAND) {
                            useHand = 2;
                        }
                        // Clamped at zero, so a reading of -3 is stored as 0.
                        useRemaining = Math.max(0, player.m_21212_());
                    }
                } catch (Throwable ignored) { }

                // walk animation fields
                try {
                    walkAnimationSpeed = player.f_267362_.m_267731_();
                    walkAnimationPosition = player.f_267362_.m_267756_();
                } catch (Throwable ignored) { }

                // attack swing progress: read the field, fall back to the getter
                try {
                    // If the direct read fails, the getter is tried with 1.0f; if that also fails,
                    // attackAnim stays 0.
                    attackAnim = player.f_20921_;
                } catch (Throwable ignored) {
                    try {
                        attackAnim = player.m_21324_(1.0f);
                    } catch (Throwable t) { }
                }

                // attack hand detection: swingingArm combined with swing progress or swinging flag
                try {
                    // Use swingingArm only as a heuristic; it may be null
                    if ((attackAnim > 0.0f || player.f_20911_) && player.f_20912_ != null) {
                        // attackHand is set only when progress is positive or f_20911_ is set, and
                        // f_20912_ is non-null. For example, attackAnim 0.4 with OFF_HAND gives 2,
                        // while attackAnim 0 with f_20911_ false gives 0 whatever the hand.
                        if (player.f_20912_ == InteractionHand.MAIN_HAND) {
                            attackHand = 1;
                        } else if (player.f_20912_ == InteractionHand.OFF_HAND) {
                            attackHand = 2;
                        }
                    }
                } catch (Throwable ignored) { }
            }

            // While swimming, bodyYaw repeats the m_146908_ value instead of f_20883_, so it
            // matches the first yaw field; attackAnimationTicks is fixed at 0.
            return new PlayerEcho(
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_(),
                    swimming ? player.m_146908_() : player.f_20883_,
                    player.m_6080_(),
                    player.m_6047_(),

                    swingMainHand, swingOffHand, hurt, player.m_6060_(),
                    swimming, player.m_21255_(),

                    sleeping, sleepingPos,
                    useHand, useRemaining,
                    walkAnimationSpeed, walkAnimationPosition,
                    attackAnim, attackHand,
                    0
            );
        }
    }
}
