// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game event bus (ticks, entities, players, levels, commands). */
    public static final IEventBus EVENT_BUS = new EventBus();
}
