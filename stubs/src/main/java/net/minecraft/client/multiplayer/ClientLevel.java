// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Client world of one dimension. Entities are its own (added with fixed ids, as the server's packets
 * do); blocks, heights, collisions and game time read through to the server level of the same
 * dimension (one process), and chunks count as loaded within the local player's view distance.
 * Particles, sounds and level events are recorded by {@link Level}.
 */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /**
     * addEntity with a fixed id: an entity already under that id is removed first (as vanilla); the
     * entity then joins through Level's add, which posts EntityJoinLevelEvent (Forge does on the client too).
     */
    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    /** entitiesForRendering: the entities present (not removed) */
    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    /** removeEntity: marks the entity removed and drops it from this level */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        // Vanilla also calls the entity's onClientRemoval hook; this stub does not.
        Entity entity = super.m_6815_(id);
        if (entity != null) {
            entity.m_142687_(reason);
            onEntityRemoved(entity);
        }
    }

    /** The server level this client level shows (null without a running server or that level). */
    private ServerLevel serverLevel() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129880_(m_46472_());
    }

    /**
     * Block states come from the server level even where isLoaded is false; vanilla's client gives
     * air for chunks it lacks.
     */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        ServerLevel server = serverLevel();
        return server != null ? server.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        ServerLevel server = serverLevel();
        return server != null ? server.m_6924_(type, x, z) : super.m_6924_(type, x, z);
    }

    @Override
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        ServerLevel server = serverLevel();
        return server != null ? server.m_186434_(entity, box) : super.m_186434_(entity, box);
    }

    @Override
    public long m_46467_() {
        ServerLevel server = serverLevel();
        return server != null ? server.m_46467_() : super.m_46467_();
    }

    /** isLoaded: inside the build height and within the local player's view distance (in chunks) */
    @Override
    public boolean m_46805_(BlockPos pos) {
        if (!super.m_46805_(pos)) {
            return false;
        }
        Entity player = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (player == null || player.m_9236_() != this || server == null) {
            return false;
        }
        int viewDistance = server.m_6846_().getViewDistance();
        int dx = (pos.m_123341_() >> 4) - ((int) Math.floor(player.m_20185_()) >> 4);
        int dz = (pos.m_123343_() >> 4) - ((int) Math.floor(player.m_20189_()) >> 4);
        return Math.max(Math.abs(dx), Math.abs(dz)) <= viewDistance;
    }
}
