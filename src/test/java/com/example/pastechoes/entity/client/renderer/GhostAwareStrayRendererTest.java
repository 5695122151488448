/*
 * Checks that the renderer for a ghost Stray, the killer shown near the end of a scene, picks its
 * render type from whether the entity is a ghost and from the flags passed to it. A real arrow
 * death produces a genuine killer ghost. A newly made plain Stray serves as the non-ghost for
 * comparison.
 */
package com.example.pastechoes.entity.client.renderer;

import static com.example.pastechoes.TestWorld.ghosts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.pastechoes.TestWorld;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Stray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GhostAwareStrayRendererTest {
    private static final ResourceLocation STRAY = new ResourceLocation("minecraft", "textures/entity/skeleton/stray.png");

    @TempDir
    Path dir;

    @Test
    void ghostStrayDrawsTranslucentOnlyInTheTranslucentPass() {
        TestWorld world = TestWorld.withClient(dir);
        world.attachClient(world.join("Steve", 6.5, 64, 3.5));
        world.shootUntilDead(world.join("Alex", 0.5, 64, 0.5));
        // Ticks until the killer ghost appears, capped at 400 ticks.
        for (int t = 0; t < 400 && ghosts("killer").isEmpty(); t++) world.tick(1); // the Stray shows in the scene's tail
        Stray ghost = (Stray) ghosts("killer").get(0);
        Stray plain = EntityType.f_20481_.m_20615_(Minecraft.m_91087_().f_91073_);
        GhostAwareStrayRenderer renderer = (GhostAwareStrayRenderer) Minecraft.m_91087_().m_91290_().m_114382_(ghost);

        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        Minecraft.m_91087_().m_91290_().m_114384_(ghost, 0, 0, 0, 0, 1.0F, new PoseStack(), buffers, 0xF000F0);
        buffers.m_109911_();
        // A ghost that is visible renders with the same type a plain Stray would use.
        assertEquals(RenderType.m_110458_(STRAY), buffers.draws().get(0).renderType(), "a visible ghost: the usual pass");

        // With only the second flag set, the ghost gets its own translucent type while a plain
        // Stray gets itemEntityTranslucentCull, so being a ghost alone changes the choice.
        assertEquals(RenderType.m_110470_(STRAY), renderer.m_7225_(ghost, false, true, false));
        assertEquals(RenderType.itemEntityTranslucentCull(STRAY), renderer.m_7225_(plain, false, true, false));
        // With the first flag set, the ghost falls back to the same type as the normal render
        // above.
        assertEquals(RenderType.m_110458_(STRAY), renderer.m_7225_(ghost, true, false, false));
        // With all three flags false no type is returned, so nothing is drawn.
        assertNull(renderer.m_7225_(ghost, false, false, false));
        world.stop();
    }
}
