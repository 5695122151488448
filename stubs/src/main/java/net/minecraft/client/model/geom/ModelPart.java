// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Baked model part: pivot, rotation, visibility and children. The stand-in has no cubes: a visible
 * part renders as one vertex at its pivot (transformed by the pose stack), then its children.
 */
public final class ModelPart {
    /** x, y, z: pivot (1/16 block) */
    public float f_104200_, f_104201_, f_104202_;
    /** xRot, yRot, zRot (radians) */
    public float f_104203_, f_104204_, f_104205_;
    /** visible */
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    /** getChild: throws when there is no child of that name, as vanilla */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    /** copyFrom: pivot and rotation */
    public void m_104315_(ModelPart other) {
        m_104227_(other.f_104200_, other.f_104201_, other.f_104202_);
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }

    /** translateAndRotate */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
    }

    /** render with a colour */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                          float r, float g, float b, float a) {
        if (!f_104207_) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        Vector4f pos = poseStack.m_85850_().m_252922_().transform(new Vector4f(0.0F, 0.0F, 0.0F, 1.0F));
        // The normal is fixed at straight up and the UV at zero; vanilla takes both from each cube
        // face.
        consumer.m_5954_(pos.x(), pos.y(), pos.z(), r, g, b, a, 0.0F, 0.0F, overlay, light, 0.0F, 1.0F, 0.0F);
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, light, overlay, r, g, b, a);
        }
        poseStack.m_85849_();
    }
}
