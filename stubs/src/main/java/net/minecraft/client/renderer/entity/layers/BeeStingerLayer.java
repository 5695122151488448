// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

/** Stuck bee stingers layer. */
public class BeeStingerLayer<T extends LivingEntity, M extends PlayerModel<T>> extends RenderLayer<T, M> {
    public BeeStingerLayer(LivingEntityRenderer<T, M> renderer) {
        super(renderer);
    }
}
