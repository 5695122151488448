/*
 * On the mod event bus, attaches the attribute set built by EchoEntity.createAttributes() to the
 * registered echo entity type.
 */
package com.example.pastechoes.entity;

import com.example.pastechoes.EchoRegistries;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pastechoes", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EchoEntityAttributes {
    private EchoEntityAttributes() {}

    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(EchoRegistries.ECHO_ENTITY.get(), EchoEntity.createAttributes().m_22265_());
    }
}
