// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla effects (a few), registered under their minecraft: ids with their vanilla colours. */
public class MobEffects {
    public static final MobEffect MOVEMENT_SPEED = register("speed", 3402751);
    public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness", 9154528);
    public static final MobEffect REGENERATION = register("regeneration", 13458603);
    public static final MobEffect FIRE_RESISTANCE = register("fire_resistance", 14981690);
    public static final MobEffect INVISIBILITY = register("invisibility", 8356754);
    public static final MobEffect POISON = register("poison", 8889187);
    public static final MobEffect WITHER = register("wither", 7561558);
    public static final MobEffect ABSORPTION = register("absorption", 2445989);
    public static final MobEffect GLOWING = register("glowing", 9740385);

    private static MobEffect register(String name, int color) {
        MobEffect effect = new MobEffect(color);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", name), effect);
        return effect;
    }
}
