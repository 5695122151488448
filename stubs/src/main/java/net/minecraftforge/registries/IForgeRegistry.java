// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** A registry: ids to values and back. */
public interface IForgeRegistry<V> {
    /** The id of the value, or null when not registered. */
    ResourceLocation getKey(V value);

    /** The value under the id, or null. */
    V getValue(ResourceLocation key);

    /** Adds an entry under its id (host side: vanilla content at bootstrap, the mod's through DeferredRegister); replaces an entry with the same id. */
    void register(ResourceLocation key, V value);
}
