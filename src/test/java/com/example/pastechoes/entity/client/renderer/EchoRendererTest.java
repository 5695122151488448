/*
 * Renders echo entities into a recording MultiBufferSource.BufferSource and inspects the recorded
 * draw: render type name, texture, shader colour and vertices. Echoes reach the client in one of
 * two ways. One is a real death near Steve. The other is a scene sent directly with receive, after
 * start has placed Steve near x 1000 with his client attached. render also checks the shader
 * colour is white again after each echo. model fetches the EchoRenderer's PlayerModel, whose arm
 * poses and crouch flag are those set by the latest render, so it is read after render.
 */
package com.example.pastechoes.entity.client.renderer;

import static com.example.pastechoes.TestWorld.ghosts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pastechoes.EchoRegistries;
import com.example.pastechoes.TestWorld;
import com.example.pastechoes.entity.EchoEntity;
import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel.ArmPose;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoRendererTest {
    /**
     * White at full alpha, the colour that must be back in place after an echo draws.
     */
    private static final float[] WHITE = {1, 1, 1, 1};

    @TempDir
    Path dir;
    ServerPlayer steve;

    private static MultiBufferSource.Draw render(Entity echo) {
        // A fresh buffer source per call means draws() holds only this echo's draws; the first one
        // is returned.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        Minecraft.m_91087_().m_91290_().m_114384_(echo, 0, 0, 0, 0, 1.0F, new PoseStack(), buffers, 0xF000F0);
        assertArrayEquals(WHITE, RenderSystem.getShaderColor(), "colour restored after the echo");
        buffers.m_109911_(); // the frame ends: a batch still pending is drawn in white
        return buffers.draws().get(0);
    }

    private static PlayerModel<?> model(EchoEntity echo) {
        return ((EchoRenderer) Minecraft.m_91087_().m_91290_().m_114382_(echo)).m_7200_();
    }

    private static EchoEntity echoNamed(String name) {
        // Picks the victim ghost whose shown name matches; orElseThrow fails the test if the scene
        // did not spawn it.
        return (EchoEntity) ghosts("victim").stream().filter(e -> e.m_7755_().getString().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void victimEchoDrawsTranslucentInItsSkin() {
        TestWorld world = TestWorld.withClient(dir);
        ServerPlayer alex = world.join("Alex", 0.5, 64, 0.5);
        // Gives Alex a textures property built with the slim flag true, which the arm-width check
        // below depends on.
        alex.m_36316_().getProperties().put("textures", new Property("textures", TestWorld.skin("alex", true), null));
        world.attachClient(world.join("Steve", 4.5, 64, 0.5));
        world.tick(20);
        // A hit of 1000 damage kills Alex outright, and the tick after it lets the scene reach
        // Steve.
        alex.m_6469_(new DamageSource(DamageTypes.GENERIC), 1000.0F);
        world.tick(1);
        EchoEntity echo = echoNamed("Alex");
        MultiBufferSource.Draw draw = render(echo);
        assertEquals("entity_translucent", draw.name());
        assertEquals(Minecraft.m_91087_().m_91109_().m_240306_(echo.getSkinProfile()), draw.texture());
        assertTrue(draw.texture().m_135815_().startsWith("skins/"));
        // Alpha 0.55 makes the echo see-through while the colour stays white.
        assertArrayEquals(new float[] {1, 1, 1, 0.55F}, draw.shaderColor());
        assertTrue(model(echo).isSlim());
        assertFalse(draw.vertices().isEmpty());
        world.stop();
    }

    /** Steve's client near x 1000, where the scenes of {@link #receive} play. */
    private TestWorld start() {
        TestWorld world = TestWorld.withClient(dir);
        steve = world.join("Steve", 1005.5, 64, 0.5);
        world.attachClient(steve);
        return world;
    }

    /** A scene of a player holding a bow and a shield reaches the client; returns its echo. */
    private EchoEntity receive(String name, String textures, boolean leftHanded, List<PlayerEcho> frames) {
        // Every received actor holds a bow in one hand and a shield in the other; leftHanded
        // decides which arm each lands on.
        TestWorld.sendScene(steve, TestWorld.actor(name, textures, leftHanded, new ItemStack(Items.BOW),
                new ItemStack(Items.SHIELD), frames), List.of());
        return echoNamed(name);
    }

    @Test
    void textureAndArmWidthFollowTheSkin() {
        TestWorld world = start();
        // A single standing frame is enough, since only the skin and model are checked.
        List<PlayerEcho> standing = List.of(TestWorld.frame(0, ""));
        EchoEntity slim = receive("Slim", TestWorld.skin("slim", true), false, standing);
        assertTrue(render(slim).texture().m_135815_().startsWith("skins/"));
        assertTrue(model(slim).isSlim());
        EchoEntity wide = receive("Wide", TestWorld.skin("wide", false), false, standing);
        assertEquals(Minecraft.m_91087_().m_91109_().m_240306_(wide.getSkinProfile()), render(wide).texture());
        assertFalse(model(wide).isSlim());
        render(wide);
        assertEquals(1, Minecraft.m_91087_().m_91109_().requests().stream().filter(p -> p == wide.getSkinProfile()).count(),
                "skin asked for once");
        // No textures: the skin manager's default; no profile at all (a summoned echo): the bundled texture.
        EchoEntity plain = receive("Plain", "", false, standing);
        assertEquals(Minecraft.m_91087_().m_91109_().m_240306_(plain.getSkinProfile()), render(plain).texture());
        assertFalse(model(plain).isSlim());
        EchoEntity summoned = new EchoEntity(EchoRegistries.ECHO_ENTITY.get(), Minecraft.m_91087_().f_91073_);
        MultiBufferSource.Draw draw = render(summoned);
        assertEquals("entity_translucent", draw.name());
        assertEquals(new ResourceLocation("pastechoes", "textures/entity/echo_player.png"), draw.texture());
        assertFalse(model(summoned).isSlim());
        world.stop();
    }

    @Test
    void armPosesCrouchAndHurtTint() {
        List<PlayerEcho> frames = new ArrayList<>();
        // Frame k gets flag set k: none, crouch with use, off-hand use, then hurt.
        for (String flags : new String[] {"", "crouch use", "offuse", "hurt"}) frames.add(TestWorld.frame(frames.size(), flags));
        TestWorld world = start();
        EchoEntity righty = receive("Righty", "", false, frames);
        EchoEntity lefty = receive("Lefty", "", true, frames);
        righty.seekToFrame(0);
        // Frame 0 has no use flags, so both held items pose as ITEM.
        render(righty);
        PlayerModel<?> model = model(righty);
        assertEquals(ArmPose.ITEM, model.f_102816_, "right: the bow, held");
        assertEquals(ArmPose.ITEM, model.f_102815_, "left: the shield, held");
        assertFalse(model.f_102817_);

        righty.seekToFrame(1); // drawing the bow, crouched: two-handed, so the other arm is empty
        render(righty);
        assertEquals(ArmPose.BOW_AND_ARROW, model.f_102816_);
        assertEquals(ArmPose.EMPTY, model.f_102815_);
        assertTrue(model.f_102817_);
        // The same frame in the left-handed echo swaps the arms, because its main hand is the
        // left.
        lefty.seekToFrame(1);
        render(lefty);
        assertEquals(ArmPose.BOW_AND_ARROW, model.f_102815_, "a left-handed echo draws with its left arm");
        assertEquals(ArmPose.EMPTY, model.f_102816_);

        righty.seekToFrame(2); // raising the shield in the off hand
        render(righty);
        assertEquals(ArmPose.ITEM, model.f_102816_);
        assertEquals(ArmPose.BLOCK, model.f_102815_);

        righty.seekToFrame(3);
        // Hurt lowers green and blue to 0.35 and keeps the 0.55 alpha, so the tint sits on top of
        // the translucency.
        assertArrayEquals(new float[] {1, 0.35F, 0.35F, 0.55F}, render(righty).shaderColor(), "hurt: tinted red");
        world.stop();
    }

    /**
     * Vertical extent of all vertices in one draw, used to tell a standing body from one lying
     * flat.
     */
    private static double height(MultiBufferSource.Draw draw) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (MultiBufferSource.Vertex v : draw.vertices()) {
            min = Math.min(min, v.pos().y());
            max = Math.max(max, v.pos().y());
        }
        return max - min;
    }

    @Test
    void fallFlyingAndSwimmingLayTheBodyDown() {
        List<PlayerEcho> frames = new ArrayList<>();
        // Frames 40 to 49 fly, frames 100 to 149 swim and the rest stand.
        for (int k = 0; k < 150; k++) frames.add(TestWorld.frame(k, k >= 40 && k < 50 ? "fly" : k >= 100 ? "swim" : ""));
        TestWorld world = start();
        EchoEntity echo = receive("Alex", "", false, frames);
        // Standing spans more than 0.7 in y, while both lying poses bring it under 0.05.
        echo.seekToFrame(5);
        assertTrue(height(render(echo)) > 0.7, "standing: the parts' pivots span 12 pixels up");
        echo.seekToFrame(45); // looking level (pitch 0)
        assertTrue(height(render(echo)) < 0.05, "fall flying: tilted flat");
        echo.seekToFrame(120);
        world.tick(15); // frame 134, pitch -1; the swim amount grows to 1 meanwhile
        assertTrue(height(render(echo)) < 0.05, "swimming: tilted flat");
        world.stop();
    }
}
