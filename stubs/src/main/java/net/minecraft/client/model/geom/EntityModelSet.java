// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Baked model set. Every layer in {@link ModelLayers} bakes to a humanoid part tree at vanilla's
 * pivots (slim player arms sit 0.5 lower); player main layers add sleeves, pants and jacket.
 */
public class EntityModelSet {
    /** bakeLayer: a fresh part tree; unknown layers fail as in vanilla */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (!ModelLayers.m_171288_().contains(layer)) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        String model = layer.m_171123_().m_135815_();
        float armY = model.equals("player_slim") ? 2.5F : 2.0F;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[] {"head", "hat", "body", "jacket"}) {
            parts.put(name, part(0.0F, 0.0F));
        }
        for (String side : new String[] {"right", "left"}) {
            float sign = side.equals("right") ? -1.0F : 1.0F;
            parts.put(side + "_arm", part(5.0F * sign, armY));
            parts.put(side + "_sleeve", part(5.0F * sign, armY));
            parts.put(side + "_leg", part(1.9F * sign, 12.0F));
            parts.put(side + "_pants", part(1.9F * sign, 12.0F));
        }
        if (!(model.startsWith("player") && layer.m_171124_().equals("main"))) {
            parts.keySet().removeIf(name -> name.equals("jacket") || name.endsWith("_sleeve") || name.endsWith("_pants"));
        }
        // The parts carry no cubes, so vanilla's armor layer inflation has no effect here.
        return new ModelPart(parts);
    }

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(Map.of());
        part.m_104227_(x, y, 0.0F);
        return part;
    }
}
