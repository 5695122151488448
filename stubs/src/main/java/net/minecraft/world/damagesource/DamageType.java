// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.damagesource;

/** Damage type (real: a data-driven record); only a type argument of ResourceKey here. */
public class DamageType {
}
