// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Humanoid model (real: extends AgeableListModel). setupAnim keeps vanilla's main steps, shortened:
 * head look, walk swing, an arm rotation per ArmPose (two-handed poses aim both arms along the view)
 * and the crouch offsets.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float PI = (float) Math.PI;
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    /** leftArmPose */
    public HumanoidModel.ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose */
    public HumanoidModel.ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /** The parts drawn, head first (vanilla: headParts then bodyParts). */
    protected List<ModelPart> parts() {
        // The hat is drawn last here, while vanilla draws the head parts (head, then hat) before
        // the body parts.
        return List.of(f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                        float r, float g, float b, float a) {
        for (ModelPart part : parts()) {
            part.m_104306_(poseStack, consumer, light, overlay, r, g, b, a);
        }
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * (PI / 180F);
        f_102808_.f_104203_ = headPitch * (PI / 180F);
        // ageInTicks is never read here, so unlike vanilla's setupAnim the arms have no idle bob,
        // and there is no attack swing and no riding or swimming pose.
        float swing = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        f_102813_.f_104203_ = swing * 1.4F;
        f_102814_.f_104203_ = -swing * 1.4F;
        poseArm(f_102811_, f_102816_, -swing, 1.0F);
        poseArm(f_102812_, f_102815_, swing, -1.0F);
        if (f_102816_.m_102897_()) {
            aimOther(f_102812_, f_102811_, -1.0F);
        } else if (f_102815_.m_102897_()) {
            aimOther(f_102811_, f_102812_, 1.0F);
        }
        float crouch = f_102817_ ? 1.0F : 0.0F;
        f_102810_.f_104203_ = 0.5F * crouch;
        f_102811_.f_104203_ += 0.4F * crouch;
        f_102812_.f_104203_ += 0.4F * crouch;
        f_102808_.f_104201_ = 4.2F * crouch;
        f_102810_.f_104201_ = 3.2F * crouch;
        f_102811_.f_104201_ = f_102812_.f_104201_ = 2.0F + 3.2F * crouch;
        f_102813_.f_104201_ = f_102814_.f_104201_ = 12.0F + 0.2F * crouch;
        f_102813_.f_104202_ = f_102814_.f_104202_ = f_102817_ ? 4.0F : 0.1F;
        f_102809_.m_104315_(f_102808_);
    }

    /** Arm rotation for its pose (side: 1 right, -1 left). */
    private void poseArm(ModelPart arm, ArmPose pose, float swing, float side) {
        // Spyglass, horn and crossbow poses all fall through to the bow aim here, unlike vanilla,
        // which gives each of them its own arm angles.
        switch (pose) {
            case EMPTY -> rotate(arm, swing, 0.0F);
            case ITEM -> rotate(arm, swing * 0.5F - PI / 10F, 0.0F);
            case BLOCK -> rotate(arm, swing * 0.5F - 0.9424779F, -side * PI / 6F);
            case THROW_SPEAR -> rotate(arm, swing * 0.5F - PI, 0.0F);
            case BRUSH -> rotate(arm, swing * 0.5F - PI / 5F, 0.0F);
            // Aimed along the view: bows, crossbows, spyglass, horn.
            default -> rotate(arm, f_102808_.f_104203_ - PI / 2F, f_102808_.f_104204_ - side * 0.1F);
        }
    }

    /** A two-handed pose brings the other arm up to the same aim. */
    private void aimOther(ModelPart other, ModelPart arm, float side) {
        rotate(other, arm.f_104203_, f_102808_.f_104204_ - side * 0.5F);
    }

    private static void rotate(ModelPart part, float xRot, float yRot) {
        part.f_104203_ = xRot;
        part.f_104204_ = yRot;
    }

    public enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false),
        CROSSBOW_CHARGE(true), CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        /** isTwoHanded */
        public boolean m_102897_() {
            return twoHanded;
        }
    }
}
