/*
 * Gives every player an echo-tracker capability and empties its recorded history whenever the
 * player's continuity breaks: on a death clone, login, respawn or dimension change. The capability
 * handle is resolved from a token. The interface is registered through registerCapabilities, which
 * the mod constructor adds to the mod bus.
 */
package com.example.pastechoes.capability;

import com.example.pastechoes.PastEchoes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = PastEchoes.MODID)
public class EchoCapabilityAttacher {

    public static Capability<IEchoTracker> PLAYER_ECHO_CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {});

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            // Skips players that already expose the capability, so this attacher never adds a
            // second provider under the "echo_tracker" key to the same entity.
            if (!player.getCapability(PLAYER_ECHO_CAPABILITY).isPresent()) {
                event.addCapability(new ResourceLocation(PastEchoes.MODID, "echo_tracker"), new PlayerEchoCapabilityProvider());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that did not come from a death keep their history as is, and the clear runs on
        // the entity the event reports.
        if (!event.isWasDeath()) return;
        event.getEntity().getCapability(PLAYER_ECHO_CAPABILITY).ifPresent(cap -> cap.clearEchoes());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Returns early when the level's f_46443_ flag is set, so the clear runs only when that
        // flag is false; the respawn and dimension handlers use the same guard.
        if (event.getEntity().m_9236_().f_46443_) return;
        event.getEntity().getCapability(PLAYER_ECHO_CAPABILITY).ifPresent(cap -> cap.clearEchoes());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        event.getEntity().getCapability(PLAYER_ECHO_CAPABILITY).ifPresent(cap -> cap.clearEchoes());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        event.getEntity().getCapability(PLAYER_ECHO_CAPABILITY).ifPresent(cap -> cap.clearEchoes());
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(IEchoTracker.class);
    }
}
