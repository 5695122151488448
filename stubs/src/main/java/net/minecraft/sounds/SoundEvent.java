// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Sound event, known by its id. */
public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** getLocation */
    public ResourceLocation m_11660_() { return location; }

    @Override public String toString() { return location.toString(); }
}
