// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A server level: the level of one dimension of a server, with its chunk map, its saved data and
 * host helpers that change blocks the way a player or an explosion would, posting Forge's events
 * at vanilla's moments.
 */
public class ServerLevel extends Level {
    /** levelEvent id vanilla uses when a block is destroyed (data = the block state id). */
    public static final int EVENT_BLOCK_DESTROYED = 2001;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        Path dir = server == null ? null : dataFolder(server.getWorldDir(), dimension);
        this.dataStorage = new DimensionDataStorage(dir);
    }

    /** Vanilla's layout: overworld data in world/data, the nether in world/DIM-1/data, the end in world/DIM1/data. */
    private static Path dataFolder(Path world, ResourceKey<Level> dimension) {
        if (world == null) return null;
        if (dimension.equals(f_46428_)) return world.resolve("data");
        if (dimension.equals(f_46429_)) return world.resolve("DIM-1").resolve("data");
        if (dimension.equals(f_46430_)) return world.resolve("DIM1").resolve("data");
        return world.resolve("dimensions").resolve(dimension.m_135782_().toString().replace(':', '/')).resolve("data");
    }

    /** players: the server players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public DimensionDataStorage m_8895_() { return dataStorage; }
    public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** One level tick: game time +1, then every entity ticks (players included); removed ones are dropped. */
    public void tick() {
        tickTime();
        tickEntities();
    }

    // ---- host helpers: blocks changed by players and explosions ----

    /** A player (or entity) places a block: set, then EntityPlaceEvent; when cancelled the old block is put back. */
    public boolean placeBlock(Entity placer, BlockPos pos, BlockState state) {
        BlockSnapshot snapshot = BlockSnapshot.create(m_46472_(), this, pos);
        m_7731_(pos, state, 3);
        // The placed-against state is always the block below here; in Forge it is the block that
        // was clicked.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, m_8055_(pos.m_7495_()), placer))) {
            m_7731_(pos, snapshot.getReplacedBlock(), 3);
            return false;
        }
        return true;
    }

    /** A placement that sets several blocks at once (a bed, a door): EntityMultiPlaceEvent; cancelled = all reverted. */
    public boolean placeBlocks(Entity placer, Map<BlockPos, BlockState> states) {
        List<BlockSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> en : new LinkedHashMap<>(states).entrySet()) {
            snapshots.add(BlockSnapshot.create(m_46472_(), this, en.getKey()));
            m_7731_(en.getKey(), en.getValue(), 3);
        }
        if (snapshots.isEmpty()) return false;
        BlockState against = m_8055_(snapshots.get(0).getPos().m_7495_());
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(snapshots, against, placer))) {
            for (BlockSnapshot s : snapshots) m_7731_(s.getPos(), s.getReplacedBlock(), 3);
            return false;
        }
        return true;
    }

    /** A player breaks a block: BreakEvent while it is still there; unless cancelled it becomes air. */
    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, pos, state, player))) return false;
        m_7731_(pos, air(), 3);
        m_46796_(EVENT_BLOCK_DESTROYED, pos, Block.m_49956_(state));
        return true;
    }

    /**
     * A player right-clicks a block with the item in the hand: RightClickBlock first; unless
     * cancelled, {@code use} applies the use (what the item does is up to the caller).
     */
    public boolean rightClickBlock(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face, Runnable use) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, face))) return false;
        if (use != null) use.run();
        return true;
    }

    /**
     * An explosion: works out the affected blocks, posts ExplosionEvent.Detonate with them still
     * present (and the entities within twice the radius), then removes them.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        // No ExplosionEvent.Start is posted here, so nothing can cancel the explosion, unlike
        // Forge's Level.explode.
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        explosion.m_46061_();
        double r = radius * 2.0;
        List<Entity> hit = m_6443_(Entity.class, new AABB(x - r, y - r, z - r, x + r, y + r, z + r), e -> e != source);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, hit));
        explosion.m_46075_(true);
        return explosion;
    }
}
