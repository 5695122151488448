/*
 * Client-only mod-bus subscriber that registers entity renderers: the echo entity type gets
 * EchoRenderer, and the vanilla type EntityType.f_20481_ is rebound to GhostAwareStrayRenderer.
 */
package com.example.pastechoes;

import com.example.pastechoes.entity.client.renderer.EchoRenderer;
import com.example.pastechoes.entity.client.renderer.GhostAwareStrayRenderer;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = PastEchoes.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PastEchoesClient {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ECHO_ENTITY.get() works here because renderer registration fires after the deferred
        // entity register has been filled.
        event.registerEntityRenderer(EchoRegistries.ECHO_ENTITY.get(), EchoRenderer::new);
        // Replace vanilla Stray rendering.
        event.registerEntityRenderer(EntityType.f_20481_, GhostAwareStrayRenderer::new);
    }
}
