// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

/** Renderer factory. */
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(EntityRendererProvider.Context context);

    /** What a renderer is built with. */
    public static class Context {
        private final EntityModelSet modelSet;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;

        /**
         * This stub's Context holds only a model set, held-item renderer and model manager; the
         * game's Context also carries the render dispatcher, item and block renderers, resources
         * and font.
         */
        public Context(EntityModelSet modelSet, ItemInHandRenderer itemInHandRenderer, ModelManager modelManager) {
            this.modelSet = modelSet;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }

        /** getItemInHandRenderer */
        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        /** getModelManager */
        public ModelManager m_266367_() {
            return modelManager;
        }

        /** getModelSet */
        public EntityModelSet m_174027_() {
            return modelSet;
        }
    }
}
