/*
 * Forwards each client tick to ClientGhostSceneManager: clientPreTick at the tick's start and
 * clientTick at its end, so each tick's main work runs after its pre-tick step.
 */
package com.example.pastechoes.ghost.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientGhostTicker
{
    private ClientGhostTicker() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase == TickEvent.Phase.START)
        {
            ClientGhostSceneManager.clientPreTick();
            return;
        }
        if (event.phase == TickEvent.Phase.END)
        {
            ClientGhostSceneManager.clientTick();
        }
    }
}
