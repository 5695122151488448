// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.model.geom;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** The model layer ids the host can bake (all humanoid). */
public class ModelLayers {
    /**
     * Only player and stray layers are registered here, far fewer than vanilla, so EntityModelSet
     * rejects any other vanilla layer.
     */
    private static final Set<ModelLayerLocation> ALL_MODELS = new LinkedHashSet<>();

    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = register("player", "main");
    /** PLAYER_SLIM */
    public static final ModelLayerLocation f_171166_ = register("player_slim", "main");
    /** PLAYER_INNER_ARMOR */
    public static final ModelLayerLocation f_171164_ = register("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final ModelLayerLocation f_171165_ = register("player", "outer_armor");
    public static final ModelLayerLocation STRAY = register("stray", "main");
    public static final ModelLayerLocation STRAY_INNER_ARMOR = register("stray", "inner_armor");
    public static final ModelLayerLocation STRAY_OUTER_ARMOR = register("stray", "outer_armor");

    private static ModelLayerLocation register(String model, String layer) {
        ModelLayerLocation location = new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
        ALL_MODELS.add(location);
        return location;
    }

    /** getKnownLocations */
    public static Set<ModelLayerLocation> m_171288_() {
        return Set.copyOf(ALL_MODELS);
    }
}
