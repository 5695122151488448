// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** World renderer. No lighting and no chunk meshes: light is full bright, dirty sections are recorded. */
public class LevelRenderer {
    private final List<Section> dirtySections = new ArrayList<>();

    /** getLightColor: packed light at a position (the stand-in has no light engine: block 15, sky 15) */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    /** setSectionDirty: recorded */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(new Section(sectionX, sectionY, sectionZ));
    }

    /** Host: the sections marked dirty so far, in order. */
    public List<Section> dirtySections() {
        return Collections.unmodifiableList(dirtySections);
    }

    /** Host: a chunk section position (block coordinates >> 4). */
    public record Section(int x, int y, int z) {
    }
}
