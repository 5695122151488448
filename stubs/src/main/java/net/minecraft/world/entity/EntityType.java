// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An entity type: factory, category, size and client tracking range. The vanilla types below are
 * registered in ForgeRegistries.ENTITY_TYPES under their minecraft: ids when this class loads.
 * Types without an entity class here have no factory (create returns null).
 */
public class EntityType<T extends Entity> {
    /** PLAYER (no factory) */
    public static final EntityType<Player> f_20532_ = reg("player", null, MobCategory.MISC, 0.6F, 1.8F, 32);
    /** STRAY */
    public static final EntityType<Stray> f_20481_ = reg("stray", Stray::new, MobCategory.MONSTER, 0.6F, 1.99F, 8);
    /** SKELETON */
    public static final EntityType<Skeleton> f_20524_ = reg("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, 8);
    /** ZOMBIE */
    public static final EntityType<Zombie> f_20501_ = reg("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, 8);
    /** IRON_GOLEM */
    public static final EntityType<IronGolem> f_20460_ = reg("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F, 10);
    /** GUARDIAN */
    public static final EntityType<Guardian> f_20455_ = reg("guardian", Guardian::new, MobCategory.MONSTER, 0.85F, 0.85F, 8);
    /** ENDER_DRAGON */
    public static final EntityType<EnderDragon> f_20565_ = reg("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, 10);
    /** HOGLIN */
    public static final EntityType<?> f_20456_ = reg("hoglin", null, MobCategory.MONSTER, 1.3964844F, 1.4F, 8);
    /** ZOGLIN */
    public static final EntityType<?> f_20500_ = reg("zoglin", null, MobCategory.MONSTER, 1.3964844F, 1.4F, 8);
    /** RAVAGER */
    public static final EntityType<?> f_20518_ = reg("ravager", null, MobCategory.MONSTER, 1.95F, 2.2F, 10);
    /** SHULKER */
    public static final EntityType<?> f_20521_ = reg("shulker", null, MobCategory.MONSTER, 1.0F, 1.0F, 10);
    /** ARROW */
    public static final EntityType<Arrow> f_20548_ = reg("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F, 4);
    /** FIREWORK_ROCKET */
    public static final EntityType<FireworkRocketEntity> f_20451_ = reg("firework_rocket", FireworkRocketEntity::new, MobCategory.MISC, 0.25F, 0.25F, 4);
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = reg("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, 6);
    /** TNT */
    public static final EntityType<PrimedTnt> f_20515_ = reg("tnt", PrimedTnt::new, MobCategory.MISC, 0.98F, 0.98F, 10);
    /** FALLING_BLOCK */
    public static final EntityType<FallingBlockEntity> f_20450_ = reg("falling_block", FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F, 10);
    /** AREA_EFFECT_CLOUD */
    public static final EntityType<AreaEffectCloud> f_20476_ = reg("area_effect_cloud", AreaEffectCloud::new, MobCategory.MISC, 6.0F, 0.5F, 10);
    /** END_CRYSTAL */
    public static final EntityType<EndCrystal> f_20564_ = reg("end_crystal", EndCrystal::new, MobCategory.MISC, 2.0F, 2.0F, 16);
    /** MINECART */
    public static final EntityType<Minecart> f_20469_ = reg("minecart", Minecart::new, MobCategory.MISC, 0.98F, 0.7F, 8);
    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = reg("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, 16);
    /** BLOCK_DISPLAY */
    public static final EntityType<Display.BlockDisplay> f_268573_ = reg("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F, 10);
    /** ITEM_DISPLAY */
    public static final EntityType<Display.ItemDisplay> f_268643_ = reg("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F, 10);
    /** TEXT_DISPLAY (declared looser, see host-api.md) */
    public static final EntityType<Display> f_268607_ = reg("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F, 10);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final String builtId;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, String builtId) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.builtId = builtId;
    }

    private static <T extends Entity> EntityType<T> reg(String path, EntityFactory<T> factory, MobCategory category, float width, float height, int range) {
        EntityType<T> type = new EntityType<>(factory, category, width, height, range, path);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }

    /** create: a new entity of this type in that level, or null when the type has no factory. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** The registry id (or, before registration, the id given to build). */
    public ResourceLocation id() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key != null ? key : ResourceLocation.m_135820_(builtId.contains(":") ? builtId : "minecraft:" + builtId);
    }

    /** toShortString: the id's path. */
    public String m_147048_() { return id().m_135815_(); }
    /** getWidth */
    public float m_20678_() { return width; }
    /** getHeight */
    public float m_20679_() { return height; }
    /** clientTrackingRange (chunks) */
    public int m_20681_() { return clientTrackingRange; }
    /** getCategory */
    public MobCategory m_20674_() { return category; }
    /** getDescriptionId: "entity.namespace.path" */
    public String m_20675_() { return "entity." + id().toString().replace(':', '.'); }

    /** getDescription: the English name made from the path ("iron_golem" -> "Iron Golem"). */
    public Component m_20676_() {
        // This stub builds a literal English name from the id's path, so it never changes with the
        // game language. In Minecraft, getDescription returns a translatable component keyed by
        // the description id ("entity.minecraft.iron_golem").
        StringBuilder name = new StringBuilder();
        for (String word : m_147048_().split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.m_237113_(name.toString());
    }

    @Override
    public String toString() { return "EntityType[" + id() + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public EntityType.Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange */
        public EntityType.Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, clientTrackingRange, id);
        }
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }
}
