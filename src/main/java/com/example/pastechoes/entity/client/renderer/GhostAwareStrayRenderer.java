package com.example.pastechoes.entity.client.renderer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.StrayRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Stray;

/**
 * Renders ghost-tagged Stray using the native Stray renderer. For translucent pass, we force the
 * Stray's own texture with an entity translucent RenderType.
 */
public final class GhostAwareStrayRenderer extends StrayRenderer {
    private static final String TAG_SCENE_ID = "PastEchoesSceneId";

    public GhostAwareStrayRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    private static boolean isGhost(AbstractSkeleton entity) {
        if (entity == null) return false;
        try {
            CompoundTag tag = entity.getPersistentData();
            // A ghost is any skeleton whose persistent data holds the scene id key; the value is
            // not checked.
            return tag != null && tag.m_128403_(TAG_SCENE_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    protected RenderType getRenderType(AbstractSkeleton entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        RenderType base = super.m_7225_(entity, bodyVisible, translucent, glowing);
        // Only affect Stray entities during the translucent pass and only for ghost-tagged ones.
        if (entity instanceof Stray && translucent && base != null && isGhost(entity)) {
            ResourceLocation tex = this.m_5478_(entity); // Stray texture from its own renderer
            return RenderType.m_110470_(tex);
        }
        return base;
    }

    @Override
    protected RenderType m_7225_(AbstractSkeleton entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The override routes the vanilla render-type call through the ghost check.
        return getRenderType(entity, bodyVisible, translucent, glowing);
    }
}
