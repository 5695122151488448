// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Damage type keys (minecraft:&lt;path&gt; in the damage_type registry). */
public interface DamageTypes {
    /** IN_FIRE */
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    /** LIGHTNING_BOLT */
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    /** ON_FIRE */
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    /** HOT_FLOOR */
    ResourceKey<DamageType> f_268434_ = key("hot_floor");
    /** IN_WALL */
    ResourceKey<DamageType> f_268612_ = key("in_wall");
    /** CRAMMING */
    ResourceKey<DamageType> f_268613_ = key("cramming");
    /** CACTUS */
    ResourceKey<DamageType> f_268585_ = key("cactus");
    /** SWEET_BERRY_BUSH */
    ResourceKey<DamageType> f_268469_ = key("sweet_berry_bush");
    /** FREEZE */
    ResourceKey<DamageType> f_268444_ = key("freeze");
    /** EXPLOSION */
    ResourceKey<DamageType> f_268565_ = key("explosion");
    /** PLAYER_EXPLOSION */
    ResourceKey<DamageType> f_268448_ = key("player_explosion");
    /** SONIC_BOOM */
    ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    /** BAD_RESPAWN_POINT */
    ResourceKey<DamageType> f_268650_ = key("bad_respawn_point");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> FALL = key("fall");

    /** The key minecraft:path in the damage_type registry. */
    static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", path));
    }
}
