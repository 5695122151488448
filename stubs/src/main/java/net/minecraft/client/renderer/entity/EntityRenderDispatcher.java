// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Builds the renderers from the registered providers (again whenever the registrations change, as a
 * resource reload would) and renders entities with them.
 */
public class EntityRenderDispatcher {
    private final EntityModelSet modelSet = new EntityModelSet();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final ModelManager modelManager = new ModelManager();
    private Map<EntityType<?>, EntityRendererProvider<?>> builtFrom;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** Host: the Context handed to providers. */
    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(modelSet, itemInHandRenderer, modelManager);
    }

    /** getRenderer: the renderer for the entity's type (null when none is registered) */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        Map<EntityType<?>, EntityRendererProvider<?>> providers = EntityRenderers.providers();
        if (!providers.equals(builtFrom)) {
            renderers = EntityRenderers.m_174049_(context());
            builtFrom = providers;
        }
        // Players are looked up by type like any entity; vanilla picks the wide or slim player
        // renderer from the skin's model.
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** render: the entity's renderer at an offset from the camera */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
                                             float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                                             int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            throw new IllegalStateException("No renderer for " + entity.m_6095_());
        }
        poseStack.m_85836_();
        poseStack.m_252880_((float) x, (float) y, (float) z);
        renderer.m_7392_(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
