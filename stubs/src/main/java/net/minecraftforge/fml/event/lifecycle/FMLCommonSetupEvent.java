// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's class, this event offers no enqueueWork.
 */
public class FMLCommonSetupEvent extends Event {
}
