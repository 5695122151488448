/*
 * Entry point for the mod. Its constructor wires the mod event bus before setup runs: it adds the
 * common-setup logger and capability registration as listeners, attaches the entity-type register
 * and initialises the network channel.
 */
package com.example.pastechoes;

import com.example.pastechoes.capability.EchoCapabilityAttacher;
import com.example.pastechoes.network.PastEchoesNetwork;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(PastEchoes.MODID)
public class PastEchoes {
    public static final String MODID = "pastechoes";
    private static final Logger LOGGER = LogUtils.getLogger();

    public PastEchoes() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(EchoCapabilityAttacher::registerCapabilities);

        // Attaches the deferred register directly rather than through EchoRegistries.register,
        // which performs this same single call.
        EchoRegistries.ENTITY_TYPES.register(modEventBus);
        PastEchoesNetwork.init();
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("HELLO FROM COMMON SETUP");
    }
}
