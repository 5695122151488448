// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Living renderer: vanilla's render steps without a GPU. The model is "drawn" into the buffer of its
 * render type (see MultiBufferSource.BufferSource), then the layers render.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** getModel */
    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    /** Host: the layers added, in order. */
    public List<RenderLayer<T, M>> layers() {
        return Collections.unmodifiableList(f_115291_);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        float bodyRot = rotLerp(partialTicks, entity.f_20884_, entity.f_20883_);
        float headRot = rotLerp(partialTicks, entity.f_20886_, entity.m_6080_());
        float netHeadYaw = headRot - bodyRot;
        float headPitch = entity.f_19860_ + partialTicks * (entity.m_146909_() - entity.f_19860_);
        float ageInTicks = entity.f_19797_ + partialTicks;
        // Vanilla follows this with scale(entity, poseStack, partialTicks) and calls
        // prepareMobModel before setupAnim; this stub does neither.
        m_7523_(entity, poseStack, ageInTicks, bodyRot, partialTicks);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (entity.m_6084_()) {
            limbSwingAmount = Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks));
            limbSwing = entity.f_267362_.m_267590_(partialTicks);
        }
        f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        boolean visible = !entity.m_20145_();
        // Vanilla: !visible && !entity.isInvisibleTo(player). The stand-in has no teams and no
        // spectators, so an invisible entity is invisible to the camera too: never translucent.
        boolean translucent = false;
        boolean glowing = Minecraft.m_91087_().m_91314_(entity);
        RenderType renderType = m_7225_(entity, visible, translucent, glowing);
        if (renderType != null) {
            // Overlay: v = 3 while hurt or dying (the red flash), else 10 (vanilla OverlayTexture).
            int overlay = (entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10) << 16;
            f_115290_.m_7695_(poseStack, buffer.m_6299_(renderType), packedLight, overlay,
                    1.0F, 1.0F, 1.0F, translucent ? 0.15F : 1.0F);
        }
        // Layers run for spectators too here; vanilla skips them for a spectator.
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks,
                    ageInTicks, netHeadYaw, headPitch);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** setupRotations: body yaw (not while sleeping) and the death tilt */
    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        // A sleeper gets no rotation here; vanilla turns it toward its bed and lays it flat.
        if (!entity.m_5803_()) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
        }
        if (entity.f_20919_ > 0) {
            float f = (float) Math.sqrt((entity.f_20919_ + partialTicks - 1.0F) / 20.0F * 1.6F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Math.min(f, 1.0F) * 90.0F));
        }
    }

    /** getRenderType: null = skip the model */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        net.minecraft.resources.ResourceLocation texture = m_5478_(entity);
        if (translucent) {
            return RenderType.itemEntityTranslucentCull(texture);
        } else if (bodyVisible) {
            return f_115290_.m_103119_(texture);
        } else {
            return glowing ? RenderType.m_110491_(texture) : null;
        }
    }

    private static float rotLerp(float delta, float start, float end) {
        float diff = (end - start) % 360.0F;
        if (diff >= 180.0F) {
            diff -= 360.0F;
        } else if (diff < -180.0F) {
            diff += 360.0F;
        }
        return start + delta * diff;
    }
}
