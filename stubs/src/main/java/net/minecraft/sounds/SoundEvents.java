// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Sound constants with their vanilla ids. */
public class SoundEvents {
    public static final SoundEvent f_11913_ = create("entity.generic.explode");
    public static final SoundEvent f_12436_ = create("entity.splash_potion.break");
    public static final SoundEvent EMPTY = create("intentionally_empty");
    public static final SoundEvent STONE_PLACE = create("block.stone.place");
    public static final SoundEvent GRAVEL_PLACE = create("block.gravel.place");
    public static final SoundEvent GRASS_PLACE = create("block.grass.place");
    public static final SoundEvent SAND_PLACE = create("block.sand.place");
    public static final SoundEvent WOOD_PLACE = create("block.wood.place");
    public static final SoundEvent GLASS_PLACE = create("block.glass.place");

    /**
     * Builds the event without registering it, unlike vanilla, which registers each sound event in
     * the sound event registry.
     */
    private static SoundEvent create(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
