// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.blaze3d.systems;

/** Global render state. Without a GPU only the shader colour is kept (readable with {@link #getShaderColor()}). */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    /** The current shader colour {r, g, b, a} (a copy). */
    public static float[] getShaderColor() {
        // Returns a copy, unlike Minecraft, whose getShaderColor returns its live array.
        return SHADER_COLOR.clone();
    }
}
