// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event, posted first while loading: deferred registers create their entries. */
public class RegisterEvent extends Event {
}
