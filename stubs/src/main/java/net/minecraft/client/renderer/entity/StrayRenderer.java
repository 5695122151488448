// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/** Stray renderer (real chain: SkeletonRenderer -> HumanoidMobRenderer -> MobRenderer -> LivingEntityRenderer). */
public class StrayRenderer extends LivingEntityRenderer<AbstractSkeleton, HumanoidModel<AbstractSkeleton>> {
    private static final ResourceLocation STRAY_SKELETON_LOCATION =
            new ResourceLocation("minecraft", "textures/entity/skeleton/stray.png");

    /**
     * This stub adds only held-item and armour layers; the game's stray renderer also adds
     * custom-head, elytra and clothing-overlay layers.
     */
    public StrayRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.STRAY)), 0.5F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.STRAY_INNER_ARMOR)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.STRAY_OUTER_ARMOR)),
                context.m_266367_()));
    }

    /** getTextureLocation: the stray texture */
    @Override
    public ResourceLocation m_5478_(AbstractSkeleton entity) {
        return STRAY_SKELETON_LOCATION;
    }
}
