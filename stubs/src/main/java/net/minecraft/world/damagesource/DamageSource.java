// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.damagesource;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A damage source: damage-type key, direct entity (e.g. the arrow), causing entity (e.g. the
 * shooter), optional position. Vanilla takes a Holder&lt;DamageType&gt;; here the key, e.g.
 * {@code new DamageSource(DamageTypes.ARROW, arrow, shooter)}.
 */
public class DamageSource {
    /** Message ids that are not the key's path in camel case. */
    private static final Map<String, String> MSG_IDS = Map.of("player_explosion", "explosion.player",
            "sonic_boom", "sonic_boom", "mob_attack", "mob", "mob_attack_no_aggro", "mob", "mob_projectile", "mob",
            "player_attack", "player", "falling_anvil", "anvil", "dry_out", "dryout", "unattributed_fireball", "onFire");
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    /** The entity is both direct and causing (a melee hit). */
    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity, null); }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null, null); }

    /** getEntity: the causing entity */
    public Entity m_7639_() { return causingEntity; }
    /** getDirectEntity */
    public Entity m_7640_() { return directEntity; }

    /** getSourcePosition: the given position, else the direct entity's, else null. */
    public Vec3 m_7270_() {
        if (sourcePosition != null) return sourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    /** getMsgId: vanilla's message id ("in_fire" gives "inFire", "player_attack" gives "player", ...). */
    public String m_19385_() {
        // Derived from the key's path in this stub; real damage types read the message id from
        // their own data.
        String path = type.m_135782_().m_135815_();
        if (MSG_IDS.containsKey(path)) return MSG_IDS.get(path);
        StringBuilder id = new StringBuilder();
        for (String part : path.split("_")) {
            id.append(id.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return id.toString();
    }

    /** is(damage type) */
    public boolean m_276093_(ResourceKey<DamageType> type) { return this.type.equals(type); }

    public ResourceKey<DamageType> typeKey() { return type; }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
