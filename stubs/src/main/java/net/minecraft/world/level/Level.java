// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * A level (both sides): its entities by id and UUID, its block states (air where nothing was set),
 * its game time, and records of the particles, sounds and level events asked of it.
 */
public abstract class Level implements LevelAccessor, BlockAndTintGetter, BlockGetter {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    /** Vanilla's build limits: y from -64 up to (not including) 320. */
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int HEIGHT = 384;

    /** One {@code addParticle} call. */
    public record ParticleRecord(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /** One {@code playLocalSound} call. */
    public record SoundRecord(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    /** One {@code levelEvent} call. */
    public record LevelEventRecord(int type, BlockPos pos, int data) {}

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final List<ParticleRecord> particles = new ArrayList<>();
    public final List<SoundRecord> sounds = new ArrayList<>();
    public final List<LevelEventRecord> levelEvents = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    /** The air block state (what every position holds until set). */
    public static BlockState air() { return Blocks.f_50016_.m_49966_(); }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent (cancelled = not added), then stores the entity. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || entitiesById.containsKey(entity.m_19879_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }

    /** Removal hook: drops the entity from this level's storage (called when it is removed). */
    public void onEntityRemoved(Entity entity) {
        if (entity == null) return;
        entitiesById.remove(entity.m_19879_(), entity);
        entitiesByUuid.remove(entity.m_20148_(), entity);
    }

    /** getEntity by network id; null when absent or removed. */
    public Entity m_6815_(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    /** getEntity by UUID; null when absent or removed. */
    public Entity m_8791_(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.m_213877_() ? null : e;
    }

    /** The entities in this level that are not removed, in the order they were added. */
    public List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    /** Ticks each entity (m_8119_) that is still present, then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (!e.m_213877_()) e.m_8119_();
        }
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.m_213877_()) onEntityRemoved(e);
        }
    }

    /** getEntitiesOfClass: entities of the class whose bounding box intersects the box and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (!type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.m_20191_().m_82381_(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }

    /** hasNearbyAlivePlayer: a living player closer than distance (any distance when negative). */
    public boolean m_45914_(double x, double y, double z, double distance) {
        for (Entity e : allEntities()) {
            if (!(e instanceof Player p) || !p.m_6084_()) continue;
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            if (distance < 0 || dx * dx + dy * dy + dz * dz < distance * distance) return true;
        }
        return false;
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        // Outside the build height vanilla gives void air; this gives plain air, as for any unset
        // position.
        BlockState s = blocks.get(pos.m_121878_());
        return s == null ? air() : s;
    }

    /** setBlock: stores the state (air clears the position); false outside the build height. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, and no neighbour updates or client sync happen, unlike vanilla's
        // setBlock.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_141937_() + HEIGHT) return false;
        if (state == null || state.m_60795_()) blocks.remove(pos.m_121878_());
        else blocks.put(pos.m_121878_(), state);
        return true;
    }

    /** getMinBuildHeight */
    public int m_141937_() { return MIN_BUILD_HEIGHT; }

    /** getHeight: the y above the highest non-air block of the column, else the min build height. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        // The heightmap type is ignored: every non-air block counts, while vanilla's heightmaps
        // skip blocks the type excludes.
        for (long packed : blocks.keySet()) {
            BlockPos p = BlockPos.m_122022_(packed);
            if (p.m_123341_() == x && p.m_123343_() == z) top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    /** isLoaded: every chunk of the host's levels is loaded; false outside the build height. */
    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_141937_() + HEIGHT
                && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    /** getBlockCollisions: the collision shapes (placed at their positions) of the blocks that touch the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        // The entity is ignored: shapes never depend on who collides, unlike vanilla's collision
        // context.
        List<VoxelShape> out = new ArrayList<>();
        for (Map.Entry<Long, BlockState> en : blocks.entrySet()) {
            BlockPos p = BlockPos.m_122022_(en.getKey());
            if (p.m_123341_() + 1 <= box.f_82288_ || p.m_123341_() >= box.f_82291_
                    || p.m_123342_() + 1 <= box.f_82289_ || p.m_123342_() >= box.f_82292_
                    || p.m_123343_() + 1 <= box.f_82290_ || p.m_123343_() >= box.f_82293_) continue;
            VoxelShape shape = en.getValue().m_60812_(this, p);
            if (shape == null || shape.m_83281_()) continue;
            VoxelShape placed = shape.m_83216_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            if (placed.m_83215_().m_82381_(box)) out.add(placed);
        }
        return out;
    }

    // ---- time, side, dimension ----

    public long m_46467_() { return gameTime; }

    /** Sets the game time (e.g. a client level following its server). */
    public void setGameTime(long time) { this.gameTime = time; }

    /** Advances the game time by one tick. */
    public void tickTime() { gameTime++; }

    public boolean m_5776_() { return f_46443_; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    // ---- recorded effects ----

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new ParticleRecord(particle, x, y, z, dx, dy, dz));
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        sounds.add(new SoundRecord(x, y, z, sound, source, volume, pitch, distanceDelay));
    }

    public void m_46796_(int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(type, pos, data));
    }
}
