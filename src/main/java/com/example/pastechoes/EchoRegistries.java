/*
 * Declares a deferred entity-type register for the mod and queues one entity type, echo_entity,
 * built from the EchoEntity constructor in the MISC category. Nothing is registered until the
 * register is attached to the mod event bus, which either register(IEventBus) or the mod
 * constructor can do.
 */
package com.example.pastechoes;

import com.example.pastechoes.entity.EchoEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class EchoRegistries {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, PastEchoes.MODID);

    /**
     * The supplier runs lazily when the register fires, and the last builder call receives the
     * mod-qualified "pastechoes:echo_entity" string, which matches the registered name.
     */
    public static final RegistryObject<EntityType<EchoEntity>> ECHO_ENTITY =
            ENTITY_TYPES.register("echo_entity",
                    () -> EntityType.Builder.<EchoEntity>m_20704_(EchoEntity::new, MobCategory.MISC)
                            .m_20699_(0.6f, 1.8f)
                            .m_20702_(8)
                            .m_20712_(new ResourceLocation(PastEchoes.MODID, "echo_entity").toString())
            );

    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
