/*
 * Client renderer that draws each EchoEntity as a translucent, player-shaped ghost. On every frame
 * it chooses the slim or wide player model from the skin metadata and sets the sneak pose and both
 * arm poses from the held items. It then runs the standard living-entity render with a global
 * shader colour that fades the body to 0.55 alpha and tints it red while hurt. Textures come from
 * the entity's skin profile, or a bundled image when the entity has none. Extra rotations handle
 * elytra flight and swimming, and every visible body is drawn with an entity-translucent render
 * type so the alpha applies.
 */
package com.example.pastechoes.entity.client.renderer;

import com.example.pastechoes.entity.EchoEntity;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ArrowLayer;
import net.minecraft.client.renderer.entity.layers.BeeStingerLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

/**
 * Client renderer for {@link EchoEntity}.
 * When a skin profile is present, uses the player's skin via SkinManager with fallback.
 */
public class EchoRenderer extends LivingEntityRenderer<EchoEntity, PlayerModel<EchoEntity>> {

    /**
     * Returned when the entity has no skin profile.
     */
    private static final ResourceLocation ECHO_LOCATION = new ResourceLocation("pastechoes", "textures/entity/echo_player.png");
    private static final float GHOST_ALPHA = 0.55f;
    /**
     * Red stays at 1 while green and blue drop to 0.35, giving a red flash while hurtTime is
     * positive.
     */
    private static final float HURT_TINT_G = 0.35f;
    private static final float HURT_TINT_B = 0.35f;

    private final PlayerModel<EchoEntity> defaultModel;
    private final PlayerModel<EchoEntity> slimModel;

    public EchoRenderer(EntityRendererProvider.Context pContext) {
        // A shadow radius of 0 means no shadow is drawn for echoes.
        super(pContext, new PlayerModel<>(pContext.m_174023_(ModelLayers.f_171162_), false), 0.0f);
        // Keeps the wide-arm model passed to super so the per-frame swap can switch back to it.
        this.defaultModel = this.m_7200_();
        this.slimModel = new PlayerModel<>(pContext.m_174023_(ModelLayers.f_171166_), true);
        // Adds the standard player layers for held items, inner and outer armour, elytra, stuck
        // arrows and bee stingers, all drawn over whichever model is current.
        this.m_115326_(new ItemInHandLayer<EchoEntity, PlayerModel<EchoEntity>>(this, pContext.m_234598_()));
        this.m_115326_(new HumanoidArmorLayer<EchoEntity, PlayerModel<EchoEntity>, HumanoidModel<EchoEntity>>(this,
                new HumanoidModel<>(pContext.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(pContext.m_174023_(ModelLayers.f_171165_)),
                pContext.m_266367_()
        ));
        this.m_115326_(new ElytraLayer<EchoEntity, PlayerModel<EchoEntity>>(this, pContext.m_174027_()));
        this.m_115326_(new ArrowLayer<EchoEntity, PlayerModel<EchoEntity>>(pContext, this));
        this.m_115326_(new BeeStingerLayer<>(this));
    }

    /**
     * Requests the skin download at most once per entity instance, with a no-op callback, and then
     * asks the skin manager for the profile's texture location on every frame.
     */
    @Override
    public ResourceLocation m_5478_(EchoEntity pEntity) {
        if (pEntity.getSkinProfile() == null) {
            return ECHO_LOCATION;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The flag lives on the entity, so a new entity with the same profile requests the skin
        // again.
        if (!pEntity.isSkinRequested()) {
            pEntity.setSkinRequested(true);
            mc.m_91109_().m_118817_(pEntity.getSkinProfile(), (type, location, texture) -> { }, false);
        }
        return mc.m_91109_().m_240306_(pEntity.getSkinProfile());
    }

    @Override
    public void m_7392_(EchoEntity pEntity, float pEntityYaw, float pPartialTicks, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
        // When this check returns true, nothing is drawn at all, not even layers.
        if (pEntity.m_20145_()) return;
        // One renderer instance serves every echo, so the model field is reassigned on each call
        // to match the entity being drawn.
        this.f_115290_ = isSlimSkin(pEntity) ? slimModel : defaultModel;

        PlayerModel<EchoEntity> playerModel = this.m_7200_();
        // Match vanilla player posture/pose more closely:
        playerModel.f_102817_ = pEntity.m_6047_(); // sneak pose
        // Show items in hands and appropriate arm pose for each hand (handles two-handed items)
        applyArmPoses(pEntity, playerModel);

        float r = 1.0f, g = 1.0f, b = 1.0f;
        if (pEntity.f_20916_ > 0) { g = HURT_TINT_G; b = HURT_TINT_B; }
        // The shader colour is global render state, read when a batch is drawn: batches pending
        // from earlier draws are drawn before it is set and the echo's own before it is restored,
        // and the finally block restores opaque white so later draws are not tinted or faded even
        // if rendering throws.
        if (pBuffer instanceof MultiBufferSource.BufferSource batches) batches.m_109911_();
        RenderSystem.setShaderColor(r, g, b, GHOST_ALPHA);
        try {
            super.m_7392_(pEntity, pEntityYaw, pPartialTicks, pPoseStack, pBuffer, pPackedLight);
            // Flushing inside the try draws the echo's batches while the tint is still active.
            if (pBuffer instanceof MultiBufferSource.BufferSource batches) batches.m_109911_();
        } finally {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Returns true only when the skin texture's "model" metadata is "slim"; a missing profile,
     * missing skin or any exception while reading the textures falls back to the wide model.
     */
    private static boolean isSlimSkin(EchoEntity entity) {
        if (entity == null || entity.getSkinProfile() == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        MinecraftProfileTexture skin = null;
        try {
            skin = mc.m_91109_().m_118815_(entity.getSkinProfile()).get(MinecraftProfileTexture.Type.SKIN);
        } catch (Throwable ignored) { }
        if (skin == null) return false;
        String model = skin.getMetadata("model");
        return "slim".equals(model);
    }

    /**
     * Both hands are checked for two-handed poses. If both are two-handed, main wins: offPose
     * becomes EMPTY first, and EMPTY is not two-handed, so mainPose is kept.
     */
    private static void applyArmPoses(EchoEntity entity, PlayerModel<EchoEntity> model) {
        if (entity == null || model == null) return;
        HumanoidModel.ArmPose mainPose = resolveArmPose(entity, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose offPose = resolveArmPose(entity, InteractionHand.OFF_HAND);
        // Two-handing logic: if one hand has a two-handed pose, force the other to empty so arms don't clip
        if (mainPose.m_102897_()) {
            offPose = HumanoidModel.ArmPose.EMPTY;
        }
        if (offPose.m_102897_()) {
            mainPose = HumanoidModel.ArmPose.EMPTY;
        }
        // For a left-handed entity the main-hand pose goes on the left arm fields, and otherwise
        // on the right.
        HumanoidArm mainArm = entity.m_5737_();
        if (mainArm == HumanoidArm.LEFT) {
            model.f_102815_ = mainPose; // left
            model.f_102816_ = offPose;  // right
        } else {
            model.f_102816_ = mainPose; // right
            model.f_102815_ = offPose;  // left
        }
    }

    /**
     * An empty stack gives EMPTY. The hand currently in use gets a pose from its use animation,
     * defaulting to ITEM. Otherwise a loaded crossbow gives CROSSBOW_HOLD and anything else ITEM.
     */
    private static HumanoidModel.ArmPose resolveArmPose(EchoEntity entity, InteractionHand hand) {
        ItemStack stack = entity.m_21120_(hand);
        if (stack == null || stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
        // Only the hand actually being used gets a use pose; the other hand keeps its idle held
        // pose.
        if (entity.m_6117_() && entity.m_7655_() == hand) {
            UseAnim anim = stack.m_41780_();
            if (anim == UseAnim.BLOCK) return HumanoidModel.ArmPose.BLOCK;
            if (anim == UseAnim.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
            if (anim == UseAnim.SPEAR) return HumanoidModel.ArmPose.THROW_SPEAR;
            if (anim == UseAnim.CROSSBOW) return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            if (anim == UseAnim.SPYGLASS) return HumanoidModel.ArmPose.SPYGLASS;
            if (anim == UseAnim.TOOT_HORN) return HumanoidModel.ArmPose.TOOT_HORN;
            if (anim == UseAnim.BRUSH) return HumanoidModel.ArmPose.BRUSH;
            // Generic use pose for e.g., eating, potions, etc.
            return HumanoidModel.ArmPose.ITEM;
        }
        // Crossbow loaded, idle
        if (stack.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    protected void m_7523_(EchoEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        // Keep vanilla base setup, then apply custom orientations similar to vanilla PlayerRenderer
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTicks);

        Pose pose = entity.m_20089_();
        // Only apply custom orientation when the player is actively in a special mode.
        if (pose == Pose.FALL_FLYING || entity.m_21255_()) {
            // Elytra tilt and turn
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - entity.m_146909_()));
            Vec3 velocity = entity.m_20184_();
            Vec3 view = entity.m_20252_(partialTicks);
            double velocityHorizontal = velocity.m_165925_();
            double viewHorizontal = view.m_165925_();
            // Skips the turn when either horizontal length is near zero, avoiding division by
            // almost nothing.
            if (velocityHorizontal > 1.0E-7D && viewHorizontal > 1.0E-7D) {
                // Cosine of the horizontal angle between velocity and view direction.
                double dot = (velocity.f_82479_ * view.f_82479_ + velocity.f_82481_ * view.f_82481_) / Math.sqrt(velocityHorizontal * viewHorizontal);
                // Rounding can push the ratio slightly past ±1, where acos would return NaN.
                dot = Mth.m_14008_(dot, -1.0D, 1.0D);
                double cross = velocity.f_82479_ * view.f_82481_ - velocity.f_82481_ * view.f_82479_;
                // The sign of the cross product gives the turn direction. For velocity (1,0,0) and
                // view (0,0,1), dot is 0 and cross is 1, so the body turns +π/2 radians about Y.
                poseStack.m_252781_(Axis.f_252436_.m_252961_((float) (Math.signum(cross) * Math.acos(dot))));
            }
        } else if (pose == Pose.SWIMMING || entity.m_6067_()) {
            // Vanilla swim orientation
            float swimAmount = entity.m_20998_(partialTicks);
            float targetRot = -90.0F - entity.m_146909_();
            // Blends from upright toward the target pitch by the swim amount; at 0.5 with a pitch
            // of 0 this gives -45 degrees.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swimAmount, 0.0F, targetRot)));
            // Shifts the already rotated body so it sits down and forward in its lying pose.
            poseStack.m_252880_(0.0F, -1.0F, 0.3F);
        }
    }

    /**
     * A hidden body gets an outline render type only when glowing, and otherwise null so no body
     * is drawn. A visible body always uses the entity-translucent type so GHOST_ALPHA takes
     * effect.
     */
    @Override
    protected RenderType m_7225_(EchoEntity pEntity, boolean pBodyVisible, boolean pTranslucent, boolean pGlowing) {
        ResourceLocation texture = m_5478_(pEntity);
        if (!pBodyVisible) {
            return pGlowing ? RenderType.m_110491_(texture) : null;
        }
        return RenderType.m_110470_(texture);
    }
}
