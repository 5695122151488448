// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Matrix stack (pose matrices only; no normals are needed without lighting). */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f()));
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        poses.getLast().pose.scale(x, y, z);
    }

    /** mulPose: rotate by a quaternion */
    public void m_252781_(Quaternionf q) {
        poses.getLast().pose.rotate(q);
    }

    /** pushPose */
    public void m_85836_() {
        poses.addLast(new Pose(new Matrix4f(poses.getLast().pose)));
    }

    /** popPose */
    public void m_85849_() {
        // Popping the root entry throws here, unlike Minecraft, which removes it.
        if (poses.size() <= 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        poses.removeLast();
    }

    /** last: the current entry */
    public Pose m_85850_() {
        return poses.getLast();
    }

    /** clear: true when only the root entry is left (balanced push/pop) */
    public boolean m_85851_() {
        return poses.size() == 1;
    }

    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        /** pose matrix */
        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
