// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Attribute suppliers per living type: vanilla's where max health is not 20, plus the mod's from
 * EntityAttributeCreationEvent.put (Forge keeps those beside vanilla's; here one map).
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Other vanilla living types have no supplier here; vanilla defines one for each.
        SUPPLIERS.put(EntityType.f_20460_, withMaxHealth(100.0));
        SUPPLIERS.put(EntityType.f_20455_, withMaxHealth(30.0));
        SUPPLIERS.put(EntityType.f_20565_, withMaxHealth(200.0));
    }

    private static AttributeSupplier withMaxHealth(double maxHealth) {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, maxHealth).m_22265_();
    }

    /** getSupplier: the type's supplier, or null. */
    public static AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.get(type); }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Stores a type's supplier (EntityAttributeCreationEvent.put). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
