/*
 * Replays recorded ghost scenes on the client from GhostSceneSpawnS2CPacket data. spawnScene turns
 * one packet into client-side entities: player echoes, mob ghosts driven by MobPlayback, tracked
 * extras driven by TrackedPlayback, ghost blocks held by BlockOverlayPlayback, and a
 * SceneEventPlayback for one-off events. It records the result as a ClientGhostScene, and all of
 * these are kept in static maps keyed by client entity id or scene UUID. clientTick advances every
 * playback by one frame per tick over a 400-frame loop, and every 20 ticks it repairs scenes whose
 * entities, playbacks or phase were lost. clientPreTick keeps ghost entities inert, and both tick
 * methods clear all state when the level is gone or replaced.
 */
package com.example.pastechoes.ghost.client;

import com.example.pastechoes.entity.EchoEntity;
import com.example.pastechoes.network.GhostSceneSpawnS2CPacket;
import com.example.pastechoes.tracker.EchoTracker;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * All members are static. The public entry points are clientPreTick, clientTick, spawnScene and
 * despawnScene, and every private map and playback below is reached through them; the private
 * constructor prevents instances.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientGhostSceneManager {
	private ClientGhostSceneManager() {
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Length of the shared scene loop. Event playback, phase estimates and the phase written back
	 * by self-heal all wrap at 400. Actor frame lists may be shorter, so indexes into them go
	 * through clampFrameIndex.
	 */
	private static final int SCENE_FRAME_COUNT = 400;
	private static final int SCENE_LAST_FRAME_INDEX = SCENE_FRAME_COUNT - 1;
	/**
	 * Number of ticks a finished playback stays hidden before restarting. Trace: after the last
	 * frame the counter is 5; the next four ticks bring it to 1; on the fifth tick it reaches 0,
	 * frame 0 is seeked, and index becomes 1.
	 */
	private static final int LOOP_COOLDOWN_TICKS = 5;
	private static final boolean PLAY_ONCE_THEN_FREEZE = false;

	/**
	 * clientTick runs the repair pass only when clientTickCounter is an exact multiple of this
	 * value and at least one scene exists.
	 */
	private static final int SELF_HEAL_EVERY_TICKS = 20;
	/**
	 * The value is 128 blocks squared, 16384. A move between consecutive frames longer than 128
	 * blocks, for example from x=0 to x=200 (40000 > 16384), spawns teleport particles at both the
	 * old and the new position.
	 */
	private static final double TELEPORT_PARTICLE_THRESHOLD_SQ = 128.0 * 128.0;

	/**
	 * Codes compared against SceneEvent.type() in triggerEvent, applyStatefulSeek,
	 * isStatefulSeekEvent, hasBlockOverlayEvents and spawnScene. A type outside 1..8 is ignored by
	 * triggerEvent.
	 */
	private static final byte EVENT_TYPE_LIGHTNING = 1;
	private static final byte EVENT_TYPE_WARDEN_SONIC_BOOM = 2;
	private static final byte EVENT_TYPE_EXPLOSION = 3;
	private static final byte EVENT_TYPE_BLOCK_PLACE = 4;
	private static final byte EVENT_TYPE_BLOCK_BREAK = 5;
	private static final byte EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE = 6;
	private static final byte EVENT_TYPE_SWING_MAIN = 7;
	private static final byte EVENT_TYPE_SWING_OFF = 8;

	/**
	 * Keys written into each ghost's persistent data by tagGhost. cleanupSceneStrays and the
	 * guardian beam fix read TAG_SCENE_ID back to map an entity to its scene.
	 */
	private static final String TAG_SCENE_ID = "PastEchoesSceneId";
	private static final String TAG_ROLE = "PastEchoesRole";

	/**
	 * One entry per active scene, keyed by the packet's scene UUID. The entry holds the allocated
	 * ids and the source data that self-heal needs to rebuild actors.
	 */
	private static final Map<UUID, ClientGhostScene> SCENES = new HashMap<>();
	/**
	 * Player echoes keyed by their client entity id. clientTick calls playbackTick on each echo
	 * and drops an entry once the echo reports m_213877_ true.
	 */
	private static final Map<Integer, EchoEntity> PLAYER_PLAYBACKS = new HashMap<>();
	/**
	 * Mob ghosts keyed by client entity id. Unlike the echoes, a MobPlayback survives while its
	 * entity is discarded and respawns it when its present window returns.
	 */
	private static final Map<Integer, MobPlayback> MOB_PLAYBACKS = new HashMap<>();
	/**
	 * Tracked extras keyed by client entity id. An entry is removed by clientTick once its entity
	 * reports m_213877_ true.
	 */
	private static final Map<Integer, TrackedPlayback> EXTRA_PLAYBACKS = new HashMap<>();
	/**
	 * One event timeline per scene, keyed by scene UUID, sharing the BlockOverlayPlayback stored
	 * under the same key in BLOCK_OVERLAYS.
	 */
	private static final Map<UUID, SceneEventPlayback> EVENT_PLAYBACKS = new HashMap<>();
	/**
	 * Ghost block overlays per scene. SceneEventPlayback places and breaks blocks here, and
	 * TrackedPlayback looks the overlay up by scene id to break the block under a newly visible
	 * entity.
	 */
	private static final Map<UUID, BlockOverlayPlayback> BLOCK_OVERLAYS = new HashMap<>();

	// Client-only entity ids count down from near Integer.MAX_VALUE so they stay clear of server-assigned ids.
	private static int nextClientEntityId = Integer.MAX_VALUE - 10000;
	/**
	 * Compared by identity on every entry point. A different ClientLevel instance clears all six
	 * maps, so ids from the old world are never looked up in the new one.
	 */
	private static ClientLevel lastLevel;
	/**
	 * Incremented only in clientTick. It stamps each scene's start tick for estimateSceneFrame and
	 * sets the self-heal cadence.
	 */
	private static int clientTickCounter;

	/**
	 * Snapshot of what spawnScene built for one scene, holding both the client entity ids and the
	 * packet data used to rebuild them. Killer and owner ids are -1 when absent or when their mob
	 * could not be created. crowdEntityIds/crowdData and extraEntityIds/extrasData are filled
	 * pairwise, so equal indexes describe the same actor.
	 */
	private record ClientGhostScene(
			UUID sceneId,
			int victimEntityId,
			int killerEntityId,
			int killerOwnerEntityId,
			List<Integer> crowdEntityIds,
			ResourceLocation dimensionId,
			int chunkX,
			int chunkZ,
			GhostSceneSpawnS2CPacket.PlayerActorData victimData,
			GhostSceneSpawnS2CPacket.GhostActorData killerData,
			GhostSceneSpawnS2CPacket.GhostActorData killerOwnerData,
			List<Integer> extraEntityIds,
			List<GhostSceneSpawnS2CPacket.TrackedEntityData> extrasData,
			List<GhostSceneSpawnS2CPacket.GhostActorData> crowdData,
			List<GhostSceneSpawnS2CPacket.SceneEvent> events,
			int startFrameIndex,
			int startClientTick
	) {
	}

	/**
	 * Drives one non-player living ghost through PlayerEcho frames. The entity field is nullable:
	 * outside the present window the entity is discarded, and ensureEntity recreates it under the
	 * same entity id when the window starts again. Recorded entity data is replayed from a base
	 * list plus keyframes through a cursor.
	 */
	private static final class MobPlayback {
		/**
		 * Resolved once when the class initialises, trying the declared name first and then a
		 * second declared name. When both lookups fail the field is null and
		 * setGuardianActiveAttackTargetId does nothing.
		 */
		private static final Method GUARDIAN_SET_ACTIVE_ATTACK_TARGET = resolveGuardianSetActiveAttackTarget();
		/**
		 * Resolved the same way as the guardian method. A null result makes
		 * applySpecialAnimationFrame skip iron golems entirely.
		 */
		private static final Field IRON_GOLEM_ATTACK_TICK_FIELD = resolveIronGolemAttackTickField();

		/**
		 * Any failure on the first lookup, including a security or linkage error, falls through to
		 * the second name. A failure there yields null, so class initialisation never throws from
		 * here.
		 */
		private static Method resolveGuardianSetActiveAttackTarget() {
			try {
				Method m = Guardian.class.getDeclaredMethod("setActiveAttackTarget", int.class);
				m.setAccessible(true);
				return m;
			} catch (Throwable ignored) {
			}
			try {
				Method m = Guardian.class.getDeclaredMethod("m_32817_", int.class);
				m.setAccessible(true);
				return m;
			} catch (Throwable ignored2) {
				return null;
			}
		}

		/**
		 * Same two-step lookup as the guardian method, but for a field. setAccessible is applied
		 * so setInt can later write the field from outside its class.
		 */
		private static Field resolveIronGolemAttackTickField() {
			try {
				Field f = IronGolem.class.getDeclaredField("attackAnimationTick");
				f.setAccessible(true);
				return f;
			} catch (Throwable ignored) {
			}
			try {
				Field f = IronGolem.class.getDeclaredField("f_28830_");
				f.setAccessible(true);
				return f;
			} catch (Throwable ignored2) {
				return null;
			}
		}

		private final UUID sceneId;
		/**
		 * Role string written into the entity's tag on every respawn; a null role becomes "mob".
		 */
		private final String role;
		/**
		 * Client id reused for every respawn of this actor, so the scene record and the maps stay
		 * valid across discard and recreate.
		 */
		private final int entityId;
		private final GhostSceneSpawnS2CPacket.MobActorData actorData;

		/**
		 * Null while the actor is outside its present window, after discardEntity, or when a
		 * respawn failed.
		 */
		private LivingEntity entity;

		private final List<EchoTracker.PlayerEcho> frames;
		private final List<SynchedEntityData.DataValue<?>> baseEntityData;
		private final List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes;
		/**
		 * First and last frame indexes in which the actor exists. A negative last index means the
		 * actor is never present, and such a playback never spawns an entity.
		 */
		private final int firstPresentFrameIndex;
		private final int lastPresentFrameIndex;

		/**
		 * Next frame to play. tick reads frames[index] and then increments it, so after
		 * seekToFrame(n) the following tick replays frame n.
		 */
		private int index;
		private boolean loopHidden;
		private int loopCooldownTicks;
		/**
		 * Position in entityDataKeyframes. The replay loops stop at the first keyframe whose
		 * frameIndex is past the target, so keyframes are expected in ascending frameIndex order.
		 */
		private int entityDataKeyframeCursor;
		private boolean playbackComplete;

		/**
		 * A null actorData yields empty lists and a last present index of -1, so tick returns at
		 * once and seekToFrame does nothing. The lists are copied so later changes to the packet's
		 * lists do not reach the playback.
		 */
		private MobPlayback(UUID sceneId,
		                    String role,
		                    int entityId,
		                    GhostSceneSpawnS2CPacket.MobActorData actorData,
		                    LivingEntity entity) {
			this.sceneId = sceneId;
			this.role = role == null ? "mob" : role;
			this.entityId = entityId;
			this.entity = entity;
			this.actorData = actorData;
			this.frames = actorData == null || actorData.frames() == null ? List.of() : List.copyOf(actorData.frames());
			this.baseEntityData = actorData == null || actorData.baseEntityData() == null ? List.of() : List.copyOf(actorData.baseEntityData());
			this.entityDataKeyframes = actorData == null || actorData.entityDataKeyframes() == null ? List.of() : List.copyOf(actorData.entityDataKeyframes());
			// A negative first index from the packet is raised to 0; the last index is kept as
			// sent so -1 can still mean never present.
			this.firstPresentFrameIndex = Math.max(0, actorData == null ? 0 : actorData.firstPresentFrameIndex());
			this.lastPresentFrameIndex = actorData == null ? -1 : actorData.lastPresentFrameIndex();
		}

		/**
		 * Example with a first index of 10 and a last index of 50: frames 9 and 51 give false, and
		 * every frame from 10 to 50 gives true.
		 */
		private boolean shouldBePresentAtFrame(int frameIndex) {
			if (lastPresentFrameIndex < 0) {
				return false;
			}
			return frameIndex >= firstPresentFrameIndex && frameIndex <= lastPresentFrameIndex;
		}

		/**
		 * Resets the keyframe cursor with the entity, because a later respawn must reapply base
		 * data and every keyframe from the start.
		 */
		private void discardEntity(ClientLevel level) {
			LivingEntity current = entity;
			if (current == null) {
				return;
			}
			// Removal goes through removeGhostEntity, which also removes ender dragon parts by id.
			ClientGhostSceneManager.removeGhostEntity(level, current);
			entity = null;
			entityDataKeyframeCursor = 0;
		}

		/**
		 * No-op while a live entity exists. Otherwise it creates a fresh ghost from actorData,
		 * tags it with this playback's scene and role, and registers it under the fixed entityId.
		 * When creation fails the entity stays null and the callers skip the frame.
		 */
		private void ensureEntity(ClientLevel level) {
			if (level == null) {
				return;
			}
			if (entity != null && !entity.m_213877_()) {
				return;
			}
			if (actorData == null) {
				return;
			}
			LivingEntity created = ClientGhostSceneManager.createMobGhost(level, actorData);
			if (created == null) {
				return;
			}
			ClientGhostSceneManager.tagGhost(created, sceneId, role);
			ClientGhostSceneManager.putClientSideEntity(level, entityId, created);
			entity = created;
		}

		/**
		 * Jumps to a frame without playing the frames in between. Loop state is cleared; if the
		 * actor is absent at the target frame the entity is discarded. Otherwise the entity is
		 * ensured, base data and every keyframe up to the target are reapplied, and the pose is
		 * set with previous-position fields equal to the current ones so nothing interpolates from
		 * the old spot.
		 */
		private void seekToFrame(int frameIndex) {
			if (frames.isEmpty()) {
				return;
			}
			// The level is read here rather than passed in, so self-heal can construct a playback
			// with a null entity and still have it spawn.
			ClientLevel level = Minecraft.m_91087_().f_91073_;

			// Example: a seek to 450 on a 300-frame list clamps to 299, and a seek to -4 clamps to
			// 0.
			int clamped = clampFrameIndex(frameIndex, frames.size());
			loopHidden = false;
			loopCooldownTicks = 0;
			playbackComplete = false;

			if (!shouldBePresentAtFrame(clamped)) {
				discardEntity(level);
				index = clamped;
				return;
			}

			ensureEntity(level);
			if (entity == null || entity.m_213877_()) {
				this.index = clamped;
				return;
			}

			LivingEntity entity = this.entity;
			entity.f_19794_ = true;
			entity.m_20242_(true);
			entity.m_6842_(false);

			// Base data goes first so that keyframe values applied afterwards override it.
			if (!baseEntityData.isEmpty()) {
				entity.m_20088_().m_135356_(baseEntityData);
			}

			// Keyframe values accumulate. With keyframes at 0, 30 and 80 and a seek to 50, the
			// values from 0 and then 30 are applied and the cursor stops at 2, leaving the 80
			// keyframe for tick to apply when frame 80 is played.
			entityDataKeyframeCursor = 0;
			while (entityDataKeyframeCursor < entityDataKeyframes.size()) {
				GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(entityDataKeyframeCursor);
				if (kf.frameIndex() > clamped) {
					break;
				}
				if (kf.values() != null && !kf.values().isEmpty()) {
					entity.m_20088_().m_135356_(kf.values());
				}
				entityDataKeyframeCursor++;
			}

			// Runs after entity data is applied, because that data can change the guardian's
			// m_32856_ state that the beam fix reads.
			fixGuardianBeamTargetIfNeeded();

			EchoTracker.PlayerEcho frame = frames.get(clamped);
			// Frame 0 uses itself as the previous frame, so the combat animation has no earlier
			// state to blend from.
			EchoTracker.PlayerEcho prev = frames.get(clamped == 0 ? 0 : clamped - 1);
			EntityType<?> type = entity.m_6095_();

			float yaw = snapYawForShulker(type, frame.yaw());
			float bodyYaw = snapYawForShulker(type, frame.bodyYaw());
			float headYaw = snapYawForShulker(type, frame.headYaw());

			// Position and yaw before the move feed fixEnderDragonPartsAfterMove, which shifts
			// dragon parts by the same translation and rotation.
			double beforeX = entity.m_20185_();
			double beforeY = entity.m_20186_();
			double beforeZ = entity.m_20189_();
			float beforeYaw = entity.m_146908_();

			// The previous-position fields get the target frame's values, so a seek renders
			// without interpolating from where the entity stood before. Each write is isolated in
			// the try so a failure cannot stop the seek.
			try {
				entity.f_19854_ = frame.x();
				entity.f_19855_ = frame.y();
				entity.f_19856_ = frame.z();
				entity.f_19859_ = yaw;
				entity.f_19860_ = frame.pitch();
				entity.f_20884_ = bodyYaw;
				entity.f_20886_ = headYaw;
			} catch (Throwable ignored) {
			}

			entity.m_6034_(frame.x(), frame.y(), frame.z());
			entity.m_146922_(yaw);
			entity.m_146926_(frame.pitch());
			entity.m_5618_(bodyYaw);
			entity.m_5616_(headYaw);
			entity.m_20256_(Vec3.f_82478_);
			// Fire ticks are 20 for a burning frame and 0 otherwise; shouldRenderTrackedFire
			// returns false for end crystals, so they never show fire.
			entity.m_7311_(shouldRenderTrackedFire(entity, frame.onFire()) ? 20 : 0);
			entity.m_20282_(frame.swimming());

			applyPoseForFrame(entity, frame);
			applyDerivedOnGround(level, entity, frame);
			entity.m_267651_(false);

			applyRecordedCombatAnimation(entity, prev, frame);
			applySpecialAnimationFrame(entity, frame);
			syncEnderDragonReplayState(clamped);

			// Both hurt timers are cleared on a seek; tick sets them to 10 only on frames flagged
			// hurt.
			entity.f_20916_ = 0;
			entity.f_20917_ = 0;

			fixEnderDragonPartsAfterMove(beforeX, beforeY, beforeZ, beforeYaw,
					frame.x(), frame.y(), frame.z(), yaw);

			// A ghost at zero health gets its maximum health, or 1 when the maximum is not
			// positive, so its health is never left at zero.
			if (entity.m_21223_() <= 0.0F) {
				float max = entity.m_21233_();
				entity.m_21153_(max > 0.0F ? max : 1.0F);
			}

			index = clamped;
		}

		/**
		 * State machine for one tick: the hidden loop countdown, then the normal frame step. In
		 * the normal step the entity is spawned or discarded to match the present window, pose,
		 * velocity and entity data are applied, swings and hurt flashes are triggered, and the
		 * last frame starts the countdown.
		 */
		private void tick() {
			if (frames.isEmpty()) {
				return;
			}
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level == null) {
				return;
			}
			if (playbackComplete) {
				return;
			}

			// The first branch is reached only if the countdown was already 0 on entry: it returns
			// to frame 0 with no seek. The usual path decrements the countdown, and on the tick it
			// reaches 0 it seeks frame 0 and sets index to 1, because the seek has already shown
			// frame 0.
			if (loopHidden) {
				if (loopCooldownTicks <= 0) {
					loopCooldownTicks = 0;
					loopHidden = false;
					discardEntity(level);
					index = 0;
					entityDataKeyframeCursor = 0;
					playbackComplete = false;
					return;
				}
				loopCooldownTicks--;
				if (loopCooldownTicks == 0) {
					seekToFrame(0);
					loopHidden = false;
					index = frames.size() > 1 ? 1 : 0;
					playbackComplete = false;
				}
				return;
			}

			// Guards against an index left past the end by a seek or by a frame list shorter than
			// expected.
			if (index >= frames.size()) {
				index = 0;
			}

			// The frame is captured before index advances. isLastFrame uses the pre-increment
			// index, so for a 400-frame list it is true only when frame 399 is played.
			int frameIndex = index;
			EchoTracker.PlayerEcho frame = frames.get(index);
			boolean isLastFrame = index == frames.size() - 1;
			index++;

			boolean present = shouldBePresentAtFrame(frameIndex);
			// While absent the entity is discarded. When the absent frame is also the last one,
			// the loop countdown starts here, because the presence branch below is never reached.
			if (!present) {
				discardEntity(level);
				if (isLastFrame) {
					loopHidden = true;
					loopCooldownTicks = LOOP_COOLDOWN_TICKS;
					index = 0;
					entityDataKeyframeCursor = 0;
				}
				return;
			}

			// Computed before ensureEntity so the code below knows whether the entity was just
			// created and must receive base data and past keyframes.
			boolean spawnedThisTick = entity == null || entity.m_213877_();
			ensureEntity(level);
			if (entity == null || entity.m_213877_()) {
				return;
			}

			LivingEntity entity = this.entity;

			entity.m_6842_(false);

			if (entity.m_21223_() <= 0.0F) {
				float max = entity.m_21233_();
				entity.m_21153_(max > 0.0F ? max : 1.0F);
			}

			// A freshly spawned entity gets the base data and all keyframes up to this frame. The
			// cursor then sits past frameIndex, so the following applyEntityDataKeyframesForFrame
			// call adds nothing for that tick.
			if (spawnedThisTick) {
				if (!baseEntityData.isEmpty()) {
					entity.m_20088_().m_135356_(baseEntityData);
				}
				entityDataKeyframeCursor = 0;
				while (entityDataKeyframeCursor < entityDataKeyframes.size()) {
					GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(entityDataKeyframeCursor);
					if (kf.frameIndex() > frameIndex) {
						break;
					}
					if (kf.values() != null && !kf.values().isEmpty()) {
						entity.m_20088_().m_135356_(kf.values());
					}
					entityDataKeyframeCursor++;
				}
			}

			// For an entity that already existed, this applies only keyframes stamped exactly at
			// this frame and steps the cursor past older ones.
			applyEntityDataKeyframesForFrame(frameIndex);
			fixGuardianBeamTargetIfNeeded();

			EchoTracker.PlayerEcho prev = frames.get(frameIndex == 0 ? 0 : frameIndex - 1);
			EntityType<?> type = entity.m_6095_();

			float yaw = snapYawForShulker(type, frame.yaw());
			float bodyYaw = snapYawForShulker(type, frame.bodyYaw());
			float headYaw = snapYawForShulker(type, frame.headYaw());
			float prevYaw = snapYawForShulker(type, prev.yaw());
			float prevBodyYaw = snapYawForShulker(type, prev.bodyYaw());
			float prevHeadYaw = snapYawForShulker(type, prev.headYaw());

			// Teleport particles are skipped on the spawn tick, because a new entity's position is
			// not a real previous position.
			if (!spawnedThisTick) {
				double dx = frame.x() - entity.m_20185_();
				double dy = frame.y() - entity.m_20186_();
				double dz = frame.z() - entity.m_20189_();
				if (dx * dx + dy * dy + dz * dz > TELEPORT_PARTICLE_THRESHOLD_SQ) {
					spawnTeleportParticles(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
					spawnTeleportParticles(entity, frame.x(), frame.y(), frame.z());
				}
			}

			// On the spawn tick the before values equal the target, so the dragon part fix applies
			// no translation and no rotation.
			double beforeX = spawnedThisTick ? frame.x() : entity.m_20185_();
			double beforeY = spawnedThisTick ? frame.y() : entity.m_20186_();
			double beforeZ = spawnedThisTick ? frame.z() : entity.m_20189_();
			float beforeYaw = spawnedThisTick ? yaw : entity.m_146908_();

			// An existing entity gets the previous frame in its previous-position fields, so
			// rendering interpolates prev → current. A new entity gets the current frame in both,
			// so it does not slide in from the previous frame.
			try {
				if (spawnedThisTick) {
					entity.f_19854_ = frame.x();
					entity.f_19855_ = frame.y();
					entity.f_19856_ = frame.z();
					entity.f_19859_ = yaw;
					entity.f_19860_ = frame.pitch();
					entity.f_20884_ = bodyYaw;
					entity.f_20886_ = headYaw;
				} else {
					entity.f_19854_ = prev.x();
					entity.f_19855_ = prev.y();
					entity.f_19856_ = prev.z();
					entity.f_19859_ = prevYaw;
					entity.f_19860_ = prev.pitch();
					entity.f_20884_ = prevBodyYaw;
					entity.f_20886_ = prevHeadYaw;
				}
			} catch (Throwable ignored) {
			}

			entity.m_6034_(frame.x(), frame.y(), frame.z());
			entity.m_146922_(yaw);
			entity.m_146926_(frame.pitch());
			entity.m_5618_(bodyYaw);
			entity.m_5616_(headYaw);

			fixEnderDragonPartsAfterMove(beforeX, beforeY, beforeZ, beforeYaw,
					frame.x(), frame.y(), frame.z(), yaw);

			// Velocity is the per-frame delta. Example: prev x 10.0 and frame x 10.3 give an x
			// velocity of 0.3, with nothing applied per tick beyond this.
			entity.m_20256_(new Vec3(frame.x() - prev.x(), frame.y() - prev.y(), frame.z() - prev.z()));
			entity.f_19794_ = true;
			entity.m_20242_(true);
			entity.m_7311_(shouldRenderTrackedFire(entity, frame.onFire()) ? 20 : 0);
			entity.m_20282_(frame.swimming());

			applyPoseForFrame(entity, frame);
			applyDerivedOnGround(level, entity, frame);
			entity.m_267651_(false);

			applyRecordedCombatAnimation(entity, prev, frame);
			applySpecialAnimationFrame(entity, frame);
			syncEnderDragonReplayState(frameIndex);

			// The three types in the inner check get entity event byte 4 through m_7822_ instead
			// of a hand swing; the excluded type gets no main-hand swing at all.
			if (present && frame.swingMainHand() && type != EntityType.f_20460_) {
				if (type == EntityType.f_20456_ || type == EntityType.f_20500_ || type == EntityType.f_20518_) {
					entity.m_7822_((byte) 4);
				} else {
					entity.m_21011_(InteractionHand.MAIN_HAND, true);
				}
			}
			if (present && frame.swingOffHand()) {
				entity.m_21011_(InteractionHand.OFF_HAND, true);
			}

			if (present && frame.hurt()) {
				entity.f_20916_ = 10;
				entity.f_20917_ = 10;
			}

			// On the final frame the entity bursts into poof particles and is discarded, and the
			// countdown starts. Frame 0 returns on the fifth tick after this.
			if (isLastFrame) {
				ClientGhostSceneManager.spawnPoofParticles(entity);
				discardEntity(level);
				loopHidden = true;
				loopCooldownTicks = LOOP_COOLDOWN_TICKS;
				index = 0;
				entityDataKeyframeCursor = 0;
			}
		}

		/**
		 * Applies only keyframes whose frameIndex equals the frame. Older ones are stepped over
		 * without being applied, so a skipped keyframe's values are lost until the next seek or
		 * respawn. When no live entity exists the cursor does not move.
		 */
		private void applyEntityDataKeyframesForFrame(int frameIndex) {
			if (entityDataKeyframes.isEmpty()) {
				return;
			}
			if (entity == null || entity.m_213877_()) {
				return;
			}
			while (entityDataKeyframeCursor < entityDataKeyframes.size()) {
				GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(entityDataKeyframeCursor);
				if (kf.frameIndex() > frameIndex) {
					break;
				}
				if (kf.frameIndex() == frameIndex) {
					if (kf.values() != null && !kf.values().isEmpty()) {
						entity.m_20088_().m_135356_(kf.values());
					}
				}
				entityDataKeyframeCursor++;
			}
		}

		/**
		 * Finds the scene through the entity's scene tag, then sets the guardian's attack target
		 * to the victim's client id when m_32856_ returns non-null, and to 0 otherwise. The beam
		 * therefore points at the ghost victim rather than at any id carried in the recorded data.
		 */
		private void fixGuardianBeamTargetIfNeeded() {
			if (!(entity instanceof Guardian guardian)) {
				return;
			}

			UUID sceneId = null;
			try {
				CompoundTag tag = entity.getPersistentData();
				if (tag != null && tag.m_128403_(TAG_SCENE_ID)) {
					sceneId = tag.m_128342_(TAG_SCENE_ID);
				}
			} catch (Throwable ignored) {
			}
			if (sceneId == null) {
				return;
			}

			ClientGhostScene scene = SCENES.get(sceneId);
			if (scene == null) {
				return;
			}

			int victimId = scene.victimEntityId();

			boolean wantsBeam = guardian.m_32856_() != null;
			setGuardianActiveAttackTargetId(guardian, wantsBeam ? victimId : 0);
		}

		/**
		 * A missing reflective handle or a failing invoke is ignored, so the guardian keeps
		 * whatever target it had.
		 */
		private static void setGuardianActiveAttackTargetId(Guardian guardian, int entityId) {
			if (guardian == null || GUARDIAN_SET_ACTIVE_ATTACK_TARGET == null) {
				return;
			}
			try {
				GUARDIAN_SET_ACTIVE_ATTACK_TARGET.invoke(guardian, entityId);
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Shulker yaw is rounded to the nearest multiple of 90 and wrapped. Example: 100 becomes
		 * 90; 170 rounds to 180, which wrapDegrees turns into -180. Every other type passes
		 * through unchanged.
		 */
		private static float snapYawForShulker(EntityType<?> type, float yaw) {
			if (type != EntityType.f_20521_) {
				return yaw;
			}
			float snapped = Math.round(yaw / 90.0F) * 90.0F;
			return wrapDegrees(snapped);
		}

		/**
		 * Result lies in [-180, 180). Examples: 370 becomes 10, -190 becomes 170, and 180 becomes
		 * -180.
		 */
		private static float wrapDegrees(float degrees) {
			float d = degrees % 360.0F;
			if (d >= 180.0F) {
				d -= 360.0F;
			}
			if (d < -180.0F) {
				d += 360.0F;
			}
			return d;
		}

		/**
		 * Fall flying wins over swimming when both flags are set. With neither flag, only a
		 * leftover SWIMMING or FALL_FLYING pose is reset to STANDING; any other pose is left as it
		 * is.
		 */
		private static void applyPoseForFrame(LivingEntity entity, EchoTracker.PlayerEcho frame) {
			if (entity == null || frame == null) {
				return;
			}
			try {
				if (frame.fallFlying()) {
					entity.m_20124_(Pose.FALL_FLYING);
				} else if (frame.swimming()) {
					entity.m_20124_(Pose.SWIMMING);
				} else {
					Pose current = entity.m_20089_();
					if (current == Pose.SWIMMING || current == Pose.FALL_FLYING) {
						entity.m_20124_(Pose.STANDING);
					}
				}
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Iron golems are cleared and skipped here, because their swing comes from the attack tick
		 * field written in applySpecialAnimationFrame. Others blend from the previous frame's
		 * attackAnim to the current one. attackHand 1 selects the main hand, 2 the off hand, and 0
		 * with no animation clears the swing state.
		 */
		private static void applyRecordedCombatAnimation(LivingEntity entity, EchoTracker.PlayerEcho prev, EchoTracker.PlayerEcho frame) {
			if (entity == null || frame == null) {
				return;
			}
			// A null previous frame falls back to the current one, which makes the blend a
			// constant.
			EchoTracker.PlayerEcho safePrev = prev == null ? frame : prev;

			if (entity instanceof IronGolem) {
				try {
					entity.f_20920_ = 0.0F;
					entity.f_20921_ = 0.0F;
					entity.f_20911_ = false;
					entity.f_20913_ = 0;
					entity.f_20912_ = InteractionHand.MAIN_HAND;
				} catch (Throwable ignored) {
				}
				return;
			}

			try {
				entity.f_20920_ = safePrev.attackAnim();
				entity.f_20921_ = frame.attackAnim();
			} catch (Throwable ignored) {
			}

			try {
				if (frame.attackHand() == 1) {
					entity.f_20912_ = InteractionHand.MAIN_HAND;
				} else if (frame.attackHand() == 2) {
					entity.f_20912_ = InteractionHand.OFF_HAND;
				}
				if (frame.attackAnim() <= 0.0F && frame.attackHand() == 0) {
					entity.f_20911_ = false;
					entity.f_20913_ = 0;
					entity.f_20912_ = InteractionHand.MAIN_HAND;
				}
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Writes the recorded attack animation ticks into the golem's resolved field, raising
		 * negative values to 0; it does nothing when the field could not be resolved.
		 */
		private static void applySpecialAnimationFrame(LivingEntity entity, EchoTracker.PlayerEcho frame) {
			if (entity instanceof IronGolem golem && frame != null && IRON_GOLEM_ATTACK_TICK_FIELD != null) {
				try {
					IRON_GOLEM_ATTACK_TICK_FIELD.setInt(golem, Math.max(0, frame.attackAnimationTicks()));
				} catch (Throwable ignored) {
				}
			}
		}

		/**
		 * Ground contact is derived from the live level rather than the recording. The bounding
		 * box is shifted 0.05 down and tested for collisions, and when any collision is found
		 * f_19789_ is reset. Swimming or fall-flying frames are always treated as off the ground.
		 */
		private static void applyDerivedOnGround(ClientLevel level, LivingEntity entity, EchoTracker.PlayerEcho frame) {
			if (level == null || entity == null || frame == null) {
				return;
			}
			if (frame.swimming() || frame.fallFlying()) {
				entity.m_6853_(false);
				return;
			}

			try {
				AABB bb = entity.m_20191_();
				boolean onGround = level.m_186434_(entity, bb.m_82386_(0.0, -0.05, 0.0)).iterator().hasNext();
				entity.m_6853_(onGround);
				if (onGround) {
					entity.f_19789_ = 0.0F;
				}
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Rebuilds the dragon's history buffer and flap values directly from frames, so a seek or
		 * a respawn shows the same wing and neck state as continuous play.
		 */
		private void syncEnderDragonReplayState(int frameIndex) {
			if (!(entity instanceof EnderDragon dragon)) {
				return;
			}
			if (frames.isEmpty()) {
				return;
			}
			int clamped = clampFrameIndex(frameIndex, frames.size());
			rebuildEnderDragonLatencyBuffer(dragon, clamped);
			try {
				// The previous-flap value uses the frame before this one, 0 at frame 0, so the two
				// values differ by one frame's advance.
				dragon.f_31081_ = computeDragonFlapTimeForFrame(Math.max(0, clamped - 1));
				dragon.f_31082_ = computeDragonFlapTimeForFrame(clamped);
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Refills the whole history buffer so that row pointer-k holds frame max(0, frameIndex-k).
		 * Example with 64 rows at frame 5: rows 63 down to 58 hold frames 5 down to 0, and rows 57
		 * to 0 all hold frame 0. Each row gets yaw and y, and 0 in the third slot.
		 */
		private void rebuildEnderDragonLatencyBuffer(EnderDragon dragon, int frameIndex) {
			try {
				double[][] positions = dragon.f_31092_;
				if (positions == null || positions.length == 0) {
					return;
				}
				int pointer = positions.length - 1;
				dragon.f_31093_ = pointer;
				for (int historyOffset = 0; historyOffset < positions.length; historyOffset++) {
					int replayIndex = Math.max(0, frameIndex - historyOffset);
					EchoTracker.PlayerEcho historyFrame = frames.get(replayIndex);
					// floorMod keeps the row index inside the buffer for every offset, including
					// offsets larger than the pointer.
					int rowIndex = Math.floorMod(pointer - historyOffset, positions.length);
					double[] row = positions[rowIndex];
					if (row == null || row.length < 2) {
						continue;
					}
					row[0] = historyFrame.yaw();
					row[1] = historyFrame.y();
					if (row.length > 2) {
						row[2] = 0.0;
					}
				}
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Accumulates the advance of every step from frame 0 up to the target, so the cost grows
		 * with the frame index and the result is the same whether reached by seek or by play.
		 */
		private float computeDragonFlapTimeForFrame(int frameIndex) {
			if (frames.isEmpty()) {
				return 0.0F;
			}
			int clamped = clampFrameIndex(frameIndex, frames.size());
			float flap = 0.0F;
			for (int i = 1; i <= clamped; i++) {
				flap += computeDragonFlapAdvance(frames.get(i - 1), frames.get(i));
			}
			return flap;
		}

		/**
		 * Advance is 0.2 / (distance*10 + 1), scaled by 2^dy. Examples: standing still gives 0.2;
		 * one block sideways gives 0.2/11 ≈ 0.018; one block straight up gives 0.018*2 ≈ 0.036.
		 */
		private static float computeDragonFlapAdvance(EchoTracker.PlayerEcho prev, EchoTracker.PlayerEcho cur) {
			if (prev == null || cur == null) {
				return 0.0F;
			}
			double dx = cur.x() - prev.x();
			double dy = cur.y() - prev.y();
			double dz = cur.z() - prev.z();
			double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
			float f = 0.2F / ((float) len * 10.0F + 1.0F);
			f *= (float) Math.pow(2.0, dy);
			return f;
		}

		/**
		 * Moves each dragon part with the body. Each part's offset from the old centre is rotated
		 * by the wrapped yaw change and added to the new centre, and the old position and yaw go
		 * into the previous-position fields so the part interpolates.
		 */
		private void fixEnderDragonPartsAfterMove(
				double beforeX,
				double beforeY,
				double beforeZ,
				float beforeYaw,
				double afterX,
				double afterY,
				double afterZ,
				float afterYaw
		) {
			if (!(entity instanceof EnderDragon dragon)) {
				return;
			}
			EnderDragonPart[] parts;
			try {
				parts = dragon.m_31156_();
			} catch (Throwable ignored) {
				return;
			}
			if (parts == null || parts.length == 0) {
				return;
			}

			// Wrapping picks the short rotation: from 350 to 10 the raw delta is -340, which wraps
			// to +20.
			float deltaYawDeg = wrapDegrees(afterYaw - beforeYaw);
			double deltaYawRad = Math.toRadians(deltaYawDeg);
			double cos = Math.cos(deltaYawRad);
			double sin = Math.sin(deltaYawRad);

			for (EnderDragonPart part : parts) {
				if (part == null || part.m_213877_()) {
					continue;
				}

				double oldX = part.m_20185_();
				double oldY = part.m_20186_();
				double oldZ = part.m_20189_();

				double ox = part.m_20185_() - beforeX;
				double oy = part.m_20186_() - beforeY;
				double oz = part.m_20189_() - beforeZ;

				// Example: a part 2 blocks out on +x, with a 90-degree delta (cos 0, sin 1), gives
				// rx 0 and rz 2, so the part ends up 2 blocks along +z from the new centre.
				double rx = ox * cos - oz * sin;
				double rz = ox * sin + oz * cos;

				double nx = afterX + rx;
				double ny = afterY + oy;
				double nz = afterZ + rz;

				try {
					part.f_19854_ = oldX;
					part.f_19855_ = oldY;
					part.f_19856_ = oldZ;
					part.f_19859_ = beforeYaw;
				} catch (Throwable ignored) {
				}

				part.m_6034_(nx, ny, nz);
				part.m_146922_(afterYaw);
				part.f_19794_ = true;
				part.m_20242_(true);
				part.m_20331_(true);
				part.m_20225_(true);
			}
		}
	}

	/**
	 * Plays one non-living extra, such as a projectile, dropped item or falling block shown as a
	 * block display, over EntityFrame data. The entity object is fixed for the playback's life.
	 * Absence is passed to m_6842_, and projectiles and end crystals are also moved to one above
	 * the level's m_141937_ value. Arrows can stick to the victim, stationary projectiles are
	 * treated as absent, and visible entities break ghost blocks.
	 */
	private static final class TrackedPlayback {
		private static final double ARROW_BURY_DEPTH = 2048.0;

		private final UUID sceneId;
		private final int victimEntityId;
		private final int entityId;
		private final Entity entity;
		private final ResourceLocation entityTypeId;
		private final ItemStack item;
		private final List<GhostSceneSpawnS2CPacket.EntityFrame> frames;
		private final List<SynchedEntityData.DataValue<?>> baseEntityData;
		private final List<GhostSceneSpawnS2CPacket.EntityDataKeyframe> entityDataKeyframes;
		private final boolean applyEntityData;
		private final boolean applyFallingBlockDisplayOffset;
		private final boolean isDroppedItem;
		private final boolean isDroppedItemDisplay;
		/**
		 * Block of the first present frame for tnt and falling blocks. When the entity is present,
		 * the ghost block there is broken, so the block and the entity are not shown together.
		 */
		private final BlockPos blockOverlaySourcePos;
		private int index;
		private boolean loopHidden;
		private int loopCooldownTicks;
		private int entityDataKeyframeCursor;
		/**
		 * Presence on the previous tick, used to detect appear and vanish edges for impact
		 * particles, victim swings and arrow sticking.
		 */
		private boolean lastPresent;
		/**
		 * Once set, the arrow is forced absent until a seek or loop restart clears it;
		 * syncVictimArrowCounts counts these arrows on the victim.
		 */
		private boolean stuckToVictim;
		/**
		 * Counts down from 10 after the arrow passes within 6 blocks of the victim's aim point,
		 * which gives a short window in which vanishing still counts as a hit.
		 */
		private int recentNearVictimTicks;
		/**
		 * Consecutive frames in which a projectile moved at most 0.02 blocks; 3 in a row hides it.
		 */
		private int stationaryTicks;
		/**
		 * NaN means not computed yet. The first resolveDroppedItemY result is cached until a seek
		 * or loop reset sets it back to NaN.
		 */
		private double droppedItemGroundY = Double.NaN;
		private boolean playbackComplete;

		/**
		 * data must be non-null, because its fields are read directly. The item is copied, and
		 * absent lists become empty lists.
		 */
		private TrackedPlayback(
				UUID sceneId,
				int victimEntityId,
				int entityId,
				Entity entity,
				GhostSceneSpawnS2CPacket.TrackedEntityData data
		) {
			this.sceneId = sceneId;
			this.victimEntityId = victimEntityId;
			this.entityId = entityId;
			this.entity = entity;
			this.entityTypeId = data.entityTypeId();
			this.item = data.item() == null ? ItemStack.f_41583_ : data.item().m_41777_();
			this.frames = data.frames() == null ? List.of() : List.copyOf(data.frames());
			this.baseEntityData = data.baseEntityData() == null ? List.of() : List.copyOf(data.baseEntityData());
			this.entityDataKeyframes = data.entityDataKeyframes() == null ? List.of() : List.copyOf(data.entityDataKeyframes());
			// Fireworks and falling blocks skip recorded entity data here, matching
			// createExtraGhost, which builds them from an item or as a block display instead of
			// their recorded type.
			this.applyEntityData = shouldApplyEntityData(this.entityTypeId);
			String path = this.entityTypeId == null ? "" : this.entityTypeId.m_135815_();
			// A falling block is replayed as a block display, so its recorded x and z are shifted
			// by half a block. Example: recorded x 10.5 places the display at 10.0.
			this.applyFallingBlockDisplayOffset = path.equals("falling_block") && entity instanceof Display.BlockDisplay;
			this.isDroppedItem = path.equals("item") && entity instanceof ItemEntity;
			this.isDroppedItemDisplay = path.equals("item") && entity instanceof Display.ItemDisplay;
			this.blockOverlaySourcePos = resolveBlockOverlaySourcePos(path, this.frames);
			if (!this.frames.isEmpty()) {
				// Starts from the first frame's presence so that the first tick does not report a
				// false appear or vanish edge.
				this.lastPresent = this.frames.get(0).present();
			}
		}

		/**
		 * Only tnt and falling_block get a fixed source block: the block of the first present
		 * frame. Null when no frame is present or the type differs; hideSourceBlockOverlay then
		 * uses the current frame's block.
		 */
		private static BlockPos resolveBlockOverlaySourcePos(String typePath, List<GhostSceneSpawnS2CPacket.EntityFrame> frames) {
			if (frames == null || frames.isEmpty()) {
				return null;
			}
			if (!"tnt".equals(typePath) && !"falling_block".equals(typePath)) {
				return null;
			}
			for (GhostSceneSpawnS2CPacket.EntityFrame frame : frames) {
				if (frame == null || !frame.present()) {
					continue;
				}
				return BlockPos.m_274561_(frame.x(), frame.y(), frame.z());
			}
			return null;
		}

		/**
		 * A null type id still applies data; only the two path names listed are excluded.
		 */
		private static boolean shouldApplyEntityData(ResourceLocation typeId) {
			if (typeId == null) {
				return true;
			}
			String path = typeId.m_135815_();
			if ("firework_rocket".equals(path) || "falling_block".equals(path)) {
				return false;
			}
			return true;
		}

		/**
		 * Finds a resting height for an item display. From the block containing y-0.1 it scans
		 * down nine blocks (offsets 0..8), stopping at the level's m_141937_. The first block
		 * passing the state and shape checks gives its shape top plus 0.05. Example: an item at y
		 * 65.3 over a full block at 64 gives 64 + 1 + 0.05 = 65.05. With no hit, y is kept.
		 */
		private double resolveDroppedItemY(Level level, double x, double y, double z) {
			if (!Double.isNaN(droppedItemGroundY)) {
				return droppedItemGroundY;
			}
			if (level instanceof ClientLevel clientLevel) {
				BlockPos start = BlockPos.m_274561_(x, y - 0.1, z);
				int minY = clientLevel.m_141937_();
				double result = y;
				int maxScan = 8;
				for (int i = 0; i <= maxScan; i++) {
					BlockPos pos = start.m_6625_(i);
					if (pos.m_123342_() < minY) {
						break;
					}
					BlockState state;
					try {
						state = clientLevel.m_8055_(pos);
					} catch (Throwable ignored) {
						continue;
					}
					if (state == null || state.m_60795_()) {
						continue;
					}
					VoxelShape shape;
					try {
						shape = state.m_60812_(clientLevel, pos);
					} catch (Throwable ignored) {
						continue;
					}
					if (shape.m_83281_()) {
						continue;
					}
					double top = 0.0;
					try {
						top = shape.m_83297_(Direction.Axis.Y);
					} catch (Throwable ignored2) {
					}
					result = (pos.m_123342_() + top) + 0.05;
					break;
				}
				droppedItemGroundY = result;
				return result;
			}
			droppedItemGroundY = y;
			return y;
		}

		/**
		 * Positions the fixed entity at a frame without replaying the frames in between. All loop,
		 * sticking, stationary and ground caches are reset, base data and keyframes up to the
		 * frame are reapplied, and presence is decided, including whether an arrow should already
		 * be stuck. The previous-position fields equal the current ones.
		 */
		private void seekToFrame(int frameIndex) {
			if (entity.m_213877_() || frames.isEmpty()) {
				return;
			}
			int clamped = clampFrameIndex(frameIndex, frames.size());
			this.loopHidden = false;
			this.loopCooldownTicks = 0;
			this.stuckToVictim = false;
			this.recentNearVictimTicks = 0;
			this.stationaryTicks = 0;
			this.droppedItemGroundY = Double.NaN;
			this.playbackComplete = false;
			entity.f_19794_ = true;
			entity.m_20242_(true);

			if (applyEntityData && !baseEntityData.isEmpty()) {
				entity.m_20088_().m_135356_(baseEntityData);
			}

			entityDataKeyframeCursor = 0;
			while (entityDataKeyframeCursor < entityDataKeyframes.size()) {
				GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(entityDataKeyframeCursor);
				if (kf.frameIndex() > clamped) {
					break;
				}
				if (applyEntityData && kf.values() != null && !kf.values().isEmpty()) {
					entity.m_20088_().m_135356_(kf.values());
				}
				entityDataKeyframeCursor++;
			}

			GhostSceneSpawnS2CPacket.EntityFrame frame = frames.get(clamped);
			double fx = frame.x();
			double fz = frame.z();
			if (applyFallingBlockDisplayOffset) {
				fx -= 0.5;
				fz -= 0.5;
			}
			boolean present = frame.present();
			// Seeking into a frame just after an arrow vanished near the victim starts it stuck
			// and hidden, matching what continuous play would have reached.
			if (entity instanceof AbstractArrow && shouldStartArrowStuckToVictim(clamped)) {
				this.stuckToVictim = true;
				present = false;
			}
			this.lastPresent = present;
			entity.m_6842_(!present);

			double y = frame.y();
			if (isDroppedItemDisplay && present) {
				y = resolveDroppedItemY(entity.m_9236_(), fx, y, fz);
			}
			// An absent projectile or crystal is moved to one above the level's m_141937_ value as
			// well as hidden.
			if ((entity instanceof Projectile || entity instanceof EndCrystal) && !present) {
				y = entity.m_9236_().m_141937_() + 1.0;
			}

			try {
				entity.f_19854_ = fx;
				entity.f_19855_ = y;
				entity.f_19856_ = fz;
				entity.f_19859_ = frame.yaw();
				entity.f_19860_ = frame.pitch();
			} catch (Throwable ignored) {
			}

			entity.m_6034_(fx, y, fz);
			entity.m_146922_(frame.yaw());
			entity.m_146926_(frame.pitch());
			entity.m_20256_(Vec3.f_82478_);
			entity.m_7311_(shouldRenderTrackedFire(entity, frame.onFire()) ? 20 : 0);

			// The display's lighting is sampled at the recorded block, not at the shifted
			// position.
			if (applyFallingBlockDisplayOffset && entity instanceof Display.BlockDisplay blockDisplay) {
				applyBlockDisplayVisuals(blockDisplay, Minecraft.m_91087_().f_91073_, BlockPos.m_274561_(frame.x(), frame.y(), frame.z()));
			}

			// Only acts when present; an absent entity leaves the ghost block in place.
			hideSourceBlockOverlay(present, frame);

			// As in MobPlayback, the next tick replays this same frame before advancing.
			this.index = clamped;
		}

		/**
		 * Per-tick step. After the loop countdown, it applies keyframes, decides presence with the
		 * arrow and stationary rules, fires edge effects, and positions the entity with
		 * interpolation from the previous frame. On the last frame it buries the entity and starts
		 * the countdown, keeping the entity instead of discarding it.
		 */
		private void tick() {
			if (entity.m_213877_() || frames.isEmpty()) {
				return;
			}
			if (playbackComplete) {
				return;
			}
			if (loopHidden) {
				if (loopCooldownTicks <= 0) {
					loopCooldownTicks = 0;
					loopHidden = false;
					index = 0;
					entityDataKeyframeCursor = 0;
					stuckToVictim = false;
					recentNearVictimTicks = 0;
					stationaryTicks = 0;
					droppedItemGroundY = Double.NaN;
					playbackComplete = false;
					entity.m_6842_(false);
					return;
				}
				loopCooldownTicks--;
				// On the restart tick the entity is put back to frame 0 with the same rules
				// seekToFrame uses, except that arrow sticking is not pre-evaluated, and index
				// becomes 1 because frame 0 is now shown.
				if (loopCooldownTicks == 0) {
					GhostSceneSpawnS2CPacket.EntityFrame first = frames.get(0);
					double y = first.y();
					boolean bury = (entity instanceof Projectile || entity instanceof EndCrystal) && !first.present();
					if (bury) {
						y = entity.m_9236_().m_141937_() + 1.0;
					}
					double fx = first.x();
					double fz = first.z();
					if (applyFallingBlockDisplayOffset) {
						fx -= 0.5;
						fz -= 0.5;
					}
					droppedItemGroundY = Double.NaN;

					if (isDroppedItemDisplay && first.present()) {
						y = resolveDroppedItemY(entity.m_9236_(), fx, y, fz);
					}
					try {
						entity.f_19854_ = fx;
						entity.f_19855_ = y;
						entity.f_19856_ = fz;
						entity.f_19859_ = first.yaw();
						entity.f_19860_ = first.pitch();
					} catch (Throwable ignored) {
					}

					entity.m_6034_(fx, y, fz);
					entity.m_146922_(first.yaw());
					entity.m_146926_(first.pitch());
					entity.m_20256_(Vec3.f_82478_);
					entity.f_19794_ = true;
					entity.m_20242_(true);
					entity.m_7311_(shouldRenderTrackedFire(entity, first.onFire()) ? 20 : 0);

					if (applyFallingBlockDisplayOffset && entity instanceof Display.BlockDisplay blockDisplay) {
						applyBlockDisplayVisuals(blockDisplay, Minecraft.m_91087_().f_91073_, BlockPos.m_274561_(first.x(), first.y(), first.z()));
					}

					if (applyEntityData && !baseEntityData.isEmpty()) {
						entity.m_20088_().m_135356_(baseEntityData);
					}

					entityDataKeyframeCursor = 0;
					// Only keyframes stamped at frame 0 are applied; base data covers the rest.
					applyEntityDataKeyframesForFrame(0);

					index = frames.size() > 1 ? 1 : 0;
					loopHidden = false;
					stuckToVictim = false;
					recentNearVictimTicks = 0;
					stationaryTicks = 0;
					droppedItemGroundY = Double.NaN;
					lastPresent = first.present();
					playbackComplete = false;
					entity.m_6842_(!first.present());
					hideSourceBlockOverlay(first.present(), first);
				}
				return;
			}

			if (index >= frames.size()) {
				index = 0;
			}

			int frameIndex = index;
			GhostSceneSpawnS2CPacket.EntityFrame frame = frames.get(index);
			boolean isLastFrame = index == frames.size() - 1;
			index++;

			// Entity data is applied before presence is decided, so a visible entity already shows
			// this frame's values.
			applyEntityDataKeyframesForFrame(frameIndex);

			if (recentNearVictimTicks > 0) {
				recentNearVictimTicks--;
			}

			boolean isProjectile = entity instanceof Projectile;
			boolean isArrow = entity instanceof AbstractArrow;

			// Movement is measured from the entity's current position to the new frame, only for
			// projectiles. 0.0004 is 0.02 squared, so a projectile that moves no more than 0.02
			// blocks for three frames in a row is hidden.
			double moveSq = 0.0;
			if (isProjectile) {
				double mdx = frame.x() - entity.m_20185_();
				double mdy = frame.y() - entity.m_20186_();
				double mdz = frame.z() - entity.m_20189_();
				moveSq = mdx * mdx + mdy * mdy + mdz * mdz;
			}
			if (isProjectile) {
				boolean stationary = moveSq <= 0.0004;
				stationaryTicks = stationary ? (stationaryTicks + 1) : 0;
			} else {
				stationaryTicks = 0;
			}

			boolean wasPresent = lastPresent;
			boolean present = frame.present();

			// Sticking wins over the stationary rule. An arrow that stuck this tick or earlier is
			// forced absent whatever the frame says.
			if (maybeStickArrowToVictim(wasPresent, present, frame.x(), frame.y(), frame.z(), moveSq)) {
				present = false;
			} else if (present && isProjectile && stationaryTicks >= 3) {
				present = false;
			}

			// A dropped item appearing makes the victim echo swing its main hand, whatever the
			// item's position.
			if (!wasPresent && present && isDroppedItem) {
				swingVictimNear(frame.x(), frame.y(), frame.z());
			}

			// A visible-to-hidden edge spawns impact particles at the frame position; the kind is
			// chosen from the type path.
			if (wasPresent && !present) {
				ClientGhostSceneManager.spawnImpactParticles(entity, entityTypeId, item, frame.x(), frame.y(), frame.z());
			}

			lastPresent = present;

			hideSourceBlockOverlay(present, frame);

			if (present) {
				double dx = frame.x() - entity.m_20185_();
				double dy = frame.y() - entity.m_20186_();
				double dz = frame.z() - entity.m_20189_();
				if (wasPresent && dx * dx + dy * dy + dz * dz > TELEPORT_PARTICLE_THRESHOLD_SQ) {
					ClientGhostSceneManager.spawnTeleportParticles(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
					ClientGhostSceneManager.spawnTeleportParticles(entity, frame.x(), frame.y(), frame.z());
				}
				entity.m_6842_(false);
			} else {
				entity.m_6842_(true);
			}

			// The previous frame feeds interpolation and velocity; frame 0 uses itself, giving
			// zero velocity.
			GhostSceneSpawnS2CPacket.EntityFrame prevFrame = frames.get(frameIndex == 0 ? 0 : frameIndex - 1);
			double fx = frame.x();
			double fz = frame.z();
			double px = prevFrame.x();
			double pz = prevFrame.z();
			if (applyFallingBlockDisplayOffset) {
				fx -= 0.5;
				fz -= 0.5;
				px -= 0.5;
				pz -= 0.5;
			}
			double y = frame.y();
			// Burial is decided from the entity's m_20145_ state after the presence update above,
			// for projectiles and end crystals only.
			boolean bury = (isProjectile || entity instanceof EndCrystal) && entity.m_20145_();
			if (bury) {
				y = entity.m_9236_().m_141937_() + 1.0;
			}

			if (isDroppedItemDisplay && present) {
				y = resolveDroppedItemY(entity.m_9236_(), fx, y, fz);
			}
			// A buried entity gets its buried position in the previous-position fields too, so it
			// does not interpolate between the surface and the buried spot.
			try {
				if (bury) {
					entity.f_19854_ = fx;
					entity.f_19855_ = y;
					entity.f_19856_ = fz;
					entity.f_19859_ = frame.yaw();
					entity.f_19860_ = frame.pitch();
				} else {
					entity.f_19854_ = px;
					entity.f_19855_ = prevFrame.y();
					entity.f_19856_ = pz;
					entity.f_19859_ = prevFrame.yaw();
					entity.f_19860_ = prevFrame.pitch();
				}
			} catch (Throwable ignored) {
			}

			entity.m_6034_(fx, y, fz);
			entity.m_146922_(frame.yaw());
			entity.m_146926_(frame.pitch());
			entity.m_20256_(bury ? Vec3.f_82478_ : new Vec3(frame.x() - prevFrame.x(), frame.y() - prevFrame.y(), frame.z() - prevFrame.z()));
			entity.f_19794_ = true;
			entity.m_20242_(true);
			entity.m_7311_(shouldRenderTrackedFire(entity, frame.onFire()) ? 20 : 0);

			if (applyFallingBlockDisplayOffset && entity instanceof Display.BlockDisplay blockDisplay) {
				applyBlockDisplayVisuals(blockDisplay, Minecraft.m_91087_().f_91073_, BlockPos.m_274561_(frame.x(), frame.y(), frame.z()));
			}
			// f_19797_ follows the frame index, so keepAliveGhostEntity's wrap of that field at
			// 400 and this playback agree.
			try {
				entity.f_19797_ = frameIndex;
			} catch (Throwable ignored) {
			}

			// Area effect clouds have their duration reset to the same value on every frame.
			if (entity instanceof AreaEffectCloud cloud) {
				cloud.m_19734_(72000);
			}

			// The last frame makes a poof, hides the entity, buries projectiles and crystals, and
			// starts the countdown. The keyframe cursor is reset when the restart happens.
			if (isLastFrame) {
				ClientGhostSceneManager.spawnPoofParticles(entity);
				entity.m_6842_(true);
				if (isProjectile || entity instanceof EndCrystal) {
					entity.m_6034_(entity.m_20185_(), entity.m_9236_().m_141937_() + 1.0, entity.m_20189_());
				}
				loopHidden = true;
				loopCooldownTicks = LOOP_COOLDOWN_TICKS;
				index = 0;
			}
		}

		/**
		 * Breaks the ghost block under a present entity. tnt and falling blocks use their fixed
		 * source block; any other type uses the block at its current frame position. Nothing
		 * happens while absent, without a level, or when the scene has no overlay.
		 */
		private void hideSourceBlockOverlay(boolean present, GhostSceneSpawnS2CPacket.EntityFrame frame) {
			if (!present) {
				return;
			}
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level == null) {
				return;
			}
			BlockOverlayPlayback overlay = BLOCK_OVERLAYS.get(sceneId);
			if (overlay == null) {
				return;
			}
			BlockPos pos = blockOverlaySourcePos;
			if (pos == null && frame != null) {
				pos = BlockPos.m_274561_(frame.x(), frame.y(), frame.z());
			}
			if (pos == null) {
				return;
			}
			overlay.applyBreak(level, pos);
		}

		/**
		 * Same exact-frame rule as MobPlayback's version, but it is disabled for the types
		 * excluded by shouldApplyEntityData.
		 */
		private void applyEntityDataKeyframesForFrame(int frameIndex) {
			if (!applyEntityData || entityDataKeyframes.isEmpty()) {
				return;
			}
			while (entityDataKeyframeCursor < entityDataKeyframes.size()) {
				GhostSceneSpawnS2CPacket.EntityDataKeyframe kf = entityDataKeyframes.get(entityDataKeyframeCursor);
				if (kf.frameIndex() > frameIndex) {
					break;
				}
				if (kf.frameIndex() == frameIndex) {
					if (kf.values() != null && !kf.values().isEmpty()) {
						entity.m_20088_().m_135356_(kf.values());
					}
				}
				entityDataKeyframeCursor++;
			}
		}

		/**
		 * The coordinates are not used; any victim echo that is live swings its main hand.
		 */
		private void swingVictimNear(double x, double y, double z) {
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level == null) {
				return;
			}
			Entity victim = level.m_6815_(victimEntityId);
			if (!(victim instanceof EchoEntity echo) || echo.m_213877_()) {
				return;
			}
			echo.m_21011_(InteractionHand.MAIN_HAND, true);
		}

		/**
		 * Returns true when the arrow should be forced absent as stuck in the victim. Distance is
		 * measured to a point at 60% of the victim's height; with a height of 1.8 that is 1.08
		 * above its feet. It sticks when the frame is absent, the arrow is within 3.5 blocks or
		 * within the 10-tick window, and the next frame does not show it again.
		 */
		private boolean maybeStickArrowToVictim(boolean wasPresent, boolean framePresent, double impactX, double impactY, double impactZ, double moveSq) {
			if (!(entity instanceof AbstractArrow)) {
				return false;
			}
			if (stuckToVictim) {
				return true;
			}
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level == null) {
				return false;
			}
			Entity victimEntity = level.m_6815_(victimEntityId);
			if (!(victimEntity instanceof LivingEntity victimLiving) || victimLiving.m_213877_()) {
				return false;
			}
			double dx = impactX - victimLiving.m_20185_();
			double dy = impactY - (victimLiving.m_20186_() + victimLiving.m_20206_() * 0.6);
			double dz = impactZ - victimLiving.m_20189_();
			double distSq = dx * dx + dy * dy + dz * dz;
			// 36.0 is 6 blocks squared, and 12.25 below is 3.5 blocks squared. An arrow sticks when
			// it vanishes within 3.5 blocks, or within the 10 ticks after it passed within 6
			// blocks.
			if (distSq <= 36.0) {
				recentNearVictimTicks = 10;
			}

			if (framePresent) {
				return false;
			}
			if (distSq <= 12.25 || recentNearVictimTicks > 0) {
				// index was already advanced by tick, so this reads the following frame. An arrow
				// that reappears next frame was only briefly absent and is not stuck.
				if (index < frames.size() && frames.get(index).present()) {
					return false;
				}
				stuckToVictim = true;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(
							"Ghost arrow stuck to victim: sceneId={} arrowEntityId={} victimEntityId={} reason={}",
							sceneId.toString().substring(0, 8),
							entityId,
							victimEntityId,
							wasPresent ? "disappeared_near" : "absent_near"
					);
				}
				return true;
			}
			return false;
		}

		/**
		 * Seek-time version of the sticking rule over the 11 frames ending at the target. Example:
		 * a seek to 120 checks frames 110..120. It needs some frame within 6 blocks of the
		 * victim's current aim point, the target frame absent, some present frame in that range,
		 * and the next frame not present.
		 */
		private boolean shouldStartArrowStuckToVictim(int clampedFrameIndex) {
			if (!(entity instanceof AbstractArrow)) {
				return false;
			}
			if (frames.isEmpty()) {
				return false;
			}

			ClientLevel level = Minecraft.m_91087_().f_91073_;
			if (level == null) {
				return false;
			}
			Entity victimEntity = level.m_6815_(victimEntityId);
			if (!(victimEntity instanceof LivingEntity victimLiving) || victimLiving.m_213877_()) {
				return false;
			}

			GhostSceneSpawnS2CPacket.EntityFrame current = frames.get(clampedFrameIndex);
			int start = Math.max(0, clampedFrameIndex - 10);
			boolean nearVictimRecently = false;
			for (int i = start; i <= clampedFrameIndex; i++) {
				GhostSceneSpawnS2CPacket.EntityFrame f = frames.get(i);
				double dx = f.x() - victimLiving.m_20185_();
				double dy = f.y() - (victimLiving.m_20186_() + victimLiving.m_20206_() * 0.6);
				double dz = f.z() - victimLiving.m_20189_();
				if (dx * dx + dy * dy + dz * dz <= 36.0) {
					nearVictimRecently = true;
					break;
				}
			}
			if (!nearVictimRecently) {
				return false;
			}

			if (current.present()) {
				return false;
			}

			boolean wasPresentRecently = false;
			for (int i = start; i <= clampedFrameIndex; i++) {
				if (frames.get(i).present()) {
					wasPresentRecently = true;
					break;
				}
			}
			if (!wasPresentRecently) {
				return false;
			}

			if (clampedFrameIndex + 1 < frames.size() && frames.get(clampedFrameIndex + 1).present()) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Shows ghost blocks as block display entities, one per block position. Three structures are
	 * kept in step: entityIds (ordered, used for keep-alive and expected-id sets),
	 * entityIdByBlockPos, and stateByEntityId, which records what selfHeal recreates. A real block
	 * in the level always removes the ghost at that position.
	 */
	private static final class BlockOverlayPlayback {
		/**
		 * Added to x and z; at 0.0 a display sits exactly on the block's integer coordinates.
		 */
		private static final double BLOCK_POS_OFFSET = 0.0;
		/**
		 * Resolved separately from the outer class's identical handle, with the same two-name
		 * lookup and a null result when both fail.
		 */
		private static final Method BLOCK_DISPLAY_SET_BLOCK_STATE = resolveBlockDisplaySetBlockState();

		private final UUID sceneId;

		/**
		 * What selfHeal needs to rebuild a display: packed block position, block state id and a
		 * visible flag.
		 */
		private record DisplayState(long blockPosLong, int blockStateId, boolean visible) {
		}

		private final List<Integer> entityIds = new ArrayList<>();
		private final Map<Long, Integer> entityIdByBlockPos = new HashMap<>();
		private final Map<Integer, DisplayState> stateByEntityId = new HashMap<>();

		private BlockOverlayPlayback(UUID sceneId) {
			this.sceneId = sceneId;
		}

		private static Method resolveBlockDisplaySetBlockState() {
			try {
				Method m = Display.BlockDisplay.class.getDeclaredMethod("setBlockState", BlockState.class);
				m.setAccessible(true);
				return m;
			} catch (Throwable ignored) {
			}
			try {
				Method m = Display.BlockDisplay.class.getDeclaredMethod("m_269329_", BlockState.class);
				m.setAccessible(true);
				return m;
			} catch (Throwable ignored2) {
				return null;
			}
		}

		private static void setBlockState(Display.BlockDisplay display, BlockState state) {
			if (display == null || state == null || BLOCK_DISPLAY_SET_BLOCK_STATE == null) {
				return;
			}
			try {
				BLOCK_DISPLAY_SET_BLOCK_STATE.invoke(display, state);
			} catch (Throwable ignored) {
			}
		}

		private List<Integer> getEntityIds() {
			return entityIds;
		}

		/**
		 * Same effect as despawn. It is called whenever the event timeline seeks or restarts, so
		 * ghost blocks are rebuilt from the events each loop.
		 */
		private void reset(ClientLevel level) {
			if (level != null) {
				// Iterates a copy. An id whose entity is missing or already removed is still
				// removed from the level by id, and each of those removals has its own catch.
				for (int entityId : new ArrayList<>(entityIds)) {
					Entity e = level.m_6815_(entityId);
					if (e != null && !e.m_213877_()) {
						ClientGhostSceneManager.removeGhostEntity(level, e);
					} else {
						try {
							level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
						} catch (Throwable ignored) {
						}
					}
				}
			}
			entityIds.clear();
			entityIdByBlockPos.clear();
			stateByEntityId.clear();
		}

		/**
		 * Places or updates the ghost block at pos. A live display at the position is reused;
		 * otherwise the stale mapping is dropped and a new display is created under a freshly
		 * allocated id, tagged "block#N" where N is the number of ids held before it. The state is
		 * then set, the display is positioned and lit, and the section is redrawn.
		 */
		private void applyPlace(ClientLevel level, BlockPos pos, int blockStateId) {
			if (level == null || pos == null) {
				return;
			}
			// A real block at this position takes precedence over the ghost overlay.
			if (hasRealWorldBlock(level, pos)) {
				applyBreak(level, pos);
				return;
			}
			long key = pos.m_121878_();
			Integer entityId = entityIdByBlockPos.get(key);
			Display.BlockDisplay display = entityId == null ? null : ensureDisplay(level, entityId);
			if (display == null) {
				if (entityId != null) {
					entityIdByBlockPos.remove(key);
					stateByEntityId.remove(entityId);
					entityIds.remove(entityId);
				}
				int newEntityId = allocateClientEntityId();
				display = createBlockDisplay(level, pos, blockStateId);
				if (display == null) {
					return;
				}
				tagGhost(display, sceneId, "block#" + entityIds.size());
				putClientSideEntity(level, newEntityId, display);
				entityIds.add(newEntityId);
				entityId = newEntityId;
			}
			// A state id that m_49803_ maps to null removes any ghost at the position instead of
			// leaving a display with no state.
			BlockState state = Block.m_49803_(blockStateId);
			if (state == null) {
				applyBreak(level, pos);
				return;
			}
			setBlockState(display, state);
			double x = pos.m_123341_() + BLOCK_POS_OFFSET;
			double y = pos.m_123342_();
			double z = pos.m_123343_() + BLOCK_POS_OFFSET;
			try {
				display.f_19854_ = x;
				display.f_19855_ = y;
				display.f_19856_ = z;
			} catch (Throwable ignored) {
			}
			display.m_6034_(x, y, z);
			display.f_19794_ = true;
			display.m_20242_(true);
			display.m_20331_(true);
			display.m_20225_(true);
			display.m_146915_(false);
			display.m_20256_(Vec3.f_82478_);
			display.m_6842_(false);
			applyBlockDisplayVisuals(display, level, pos);
			// Marks the render section dirty so the change around the ghost block is redrawn at
			// once.
			markGhostBlockSectionDirty(pos);
			entityIdByBlockPos.put(key, entityId);
			stateByEntityId.put(entityId, new DisplayState(key, blockStateId, true));
		}

		/**
		 * No-op when no ghost block is tracked at pos, so breaking a block that was never placed
		 * by the overlay changes nothing here.
		 */
		private void applyBreak(ClientLevel level, BlockPos pos) {
			if (level == null || pos == null) {
				return;
			}
			long key = pos.m_121878_();
			Integer entityId = entityIdByBlockPos.remove(key);
			if (entityId == null) {
				return;
			}
			discardTrackedDisplay(level, entityId, key);
			markGhostBlockSectionDirty(pos);
		}

		/**
		 * Runs during the self-heal pass. For each visible state: a real block now at the position
		 * discards the ghost; a live display only gets its lighting refreshed; a missing display
		 * is recreated under the same id and remapped. It iterates a copy because discarding edits
		 * stateByEntityId.
		 */
		private void selfHeal(ClientLevel level) {
			if (level == null) {
				return;
			}
			if (stateByEntityId.isEmpty()) {
				return;
			}
			for (Map.Entry<Integer, DisplayState> entry : new ArrayList<>(stateByEntityId.entrySet())) {
				int entityId = entry.getKey();
				DisplayState state = entry.getValue();
				if (state == null || !state.visible()) {
					continue;
				}
				BlockPos pos = BlockPos.m_122022_(state.blockPosLong());
				if (hasRealWorldBlock(level, pos)) {
					discardTrackedDisplay(level, entityId, state.blockPosLong());
					markGhostBlockSectionDirty(pos);
					continue;
				}
				Entity existing = level.m_6815_(entityId);
				if (existing instanceof Display.BlockDisplay display && !display.m_213877_()) {
					applyBlockDisplayVisuals(display, level, pos);
					markGhostBlockSectionDirty(pos);
					continue;
				}
				Display.BlockDisplay created = createBlockDisplay(level, pos, state.blockStateId());
				if (created == null) {
					continue;
				}
				tagGhost(created, sceneId, "block#heal");
				putClientSideEntity(level, entityId, created);
				entityIdByBlockPos.put(state.blockPosLong(), entityId);
				// The contains check avoids a duplicate id when the display was lost from the
				// level but never removed from this list.
				if (!entityIds.contains(entityId)) {
					entityIds.add(entityId);
				}
				markGhostBlockSectionDirty(pos);
			}
		}

		private void despawn(ClientLevel level) {
			if (level != null) {
				for (int entityId : new ArrayList<>(entityIds)) {
					Entity e = level.m_6815_(entityId);
					if (e != null && !e.m_213877_()) {
						ClientGhostSceneManager.removeGhostEntity(level, e);
					} else {
						try {
							level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
						} catch (Throwable ignored) {
						}
					}
				}
			}
			entityIds.clear();
			entityIdByBlockPos.clear();
			stateByEntityId.clear();
		}

		/**
		 * Builds an untagged, unregistered display. It returns null if the factory does not give a
		 * block display. With a null pos the display keeps its default position, and with an
		 * unknown state id it keeps its default block state.
		 */
		private static Display.BlockDisplay createBlockDisplay(ClientLevel level, BlockPos pos, int blockStateId) {
			Entity raw = EntityType.f_268573_.m_20615_(level);
			if (!(raw instanceof Display.BlockDisplay display)) {
				return null;
			}
			display.f_19794_ = true;
			display.m_20242_(true);
			display.m_20331_(true);
			display.m_20225_(true);
			display.m_146915_(false);
			display.m_20256_(Vec3.f_82478_);
			display.m_6842_(false);
			if (pos != null) {
				double x = pos.m_123341_() + BLOCK_POS_OFFSET;
				double y = pos.m_123342_();
				double z = pos.m_123343_() + BLOCK_POS_OFFSET;
				try {
					display.f_19854_ = x;
					display.f_19855_ = y;
					display.f_19856_ = z;
				} catch (Throwable ignored) {
				}
				display.m_6034_(x, y, z);
			}
			BlockState state = Block.m_49803_(blockStateId);
			if (state != null) {
				setBlockState(display, state);
			}
			applyBlockDisplayVisuals(display, level, pos);
			return display;
		}

		/**
		 * Returns the display only while it is registered under that id and m_213877_ is false;
		 * anything else means it must be recreated.
		 */
		private static Display.BlockDisplay ensureDisplay(ClientLevel level, int entityId) {
			if (level == null) {
				return null;
			}
			Entity e = level.m_6815_(entityId);
			if (e instanceof Display.BlockDisplay display && !display.m_213877_()) {
				return display;
			}
			return null;
		}

		/**
		 * The mappings are dropped before touching the level, so the overlay forgets the display
		 * even when no level is present.
		 */
		private void discardTrackedDisplay(ClientLevel level, int entityId, long blockPosLong) {
			stateByEntityId.remove(entityId);
			entityIdByBlockPos.remove(blockPosLong);
			// The cast selects List.remove(Object); with an int argument Java would call
			// remove(int index) and delete by position instead.
			entityIds.remove((Integer) entityId);
			if (level == null) {
				return;
			}
			Entity entity = level.m_6815_(entityId);
			if (entity != null && !entity.m_213877_()) {
				ClientGhostSceneManager.removeGhostEntity(level, entity);
			} else {
				try {
					level.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
				} catch (Throwable ignored) {
				}
			}
		}

		/**
		 * Any state for which m_60795_ is false counts as a real block. A lookup failure counts as
		 * no block, so the ghost stays.
		 */
		private static boolean hasRealWorldBlock(ClientLevel level, BlockPos pos) {
			if (level == null || pos == null) {
				return false;
			}
			try {
				BlockState worldState = level.m_8055_(pos);
				return worldState != null && !worldState.m_60795_();
			} catch (Throwable ignored) {
				return false;
			}
		}

		/**
		 * Block coordinates shifted right by 4 give section coordinates, rounding toward negative
		 * infinity. Example: (-1, 64, 33) becomes section (-1, 4, 2). It does nothing when
		 * Minecraft or its f_91060_ renderer field is null.
		 */
		private static void markGhostBlockSectionDirty(BlockPos pos) {
			if (pos == null) {
				return;
			}
			try {
				Minecraft mc = Minecraft.m_91087_();
				if (mc == null || mc.f_91060_ == null) {
					return;
				}
				mc.f_91060_.m_109770_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Plays a scene's one-off events over the fixed 400-frame loop, separately from the actors.
	 * Events are sorted once and consumed by a cursor. Block events drive the shared overlay, and
	 * a sonic charge keeps emitting particles for a counted number of ticks.
	 */
	private static final class SceneEventPlayback {
		private final UUID sceneId;
		private final int victimEntityId;
		private final List<GhostSceneSpawnS2CPacket.SceneEvent> events;
		private final BlockOverlayPlayback overlay;
		private int index;
		private boolean loopHidden;
		private int loopCooldownTicks;
		private int cursor;
		private boolean playbackComplete;
		/**
		 * Origin of an active sonic charge; null when none is running.
		 */
		private Vec3 sonicChargeFrom;
		/**
		 * Ticks of charge particles left, taken from the charge event's data value.
		 */
		private int sonicChargeTicksRemaining;

		/**
		 * List.sort is stable, so events with the same frame keep their packet order. The
		 * constructor seeks immediately with the current level, which fills the overlay with the
		 * block state reached at the start frame.
		 */
		private SceneEventPlayback(
				UUID sceneId,
				int victimEntityId,
				List<GhostSceneSpawnS2CPacket.SceneEvent> events,
				int startFrameIndex,
				BlockOverlayPlayback overlay
		) {
			this.sceneId = sceneId;
			this.victimEntityId = victimEntityId;
			this.overlay = overlay;
			List<GhostSceneSpawnS2CPacket.SceneEvent> safe = events == null ? List.of() : events;
			List<GhostSceneSpawnS2CPacket.SceneEvent> sorted = new ArrayList<>(safe);
			sorted.sort((a, b) -> Integer.compare(a.frameIndex(), b.frameIndex()));
			this.events = List.copyOf(sorted);
			seekToFrame(Minecraft.m_91087_().f_91073_, startFrameIndex);
		}

		/**
		 * index wraps into 0..399; for example -1 becomes 399 and 805 becomes 5. The overlay is
		 * cleared, then events are consumed in order. Earlier events apply only if stateful, so a
		 * past explosion or lightning is skipped silently. At the target frame, stateful events
		 * apply until the first non-stateful one, which stops the loop so tick fires it and
		 * everything after it.
		 */
		private void seekToFrame(ClientLevel level, int frameIndex) {
			this.loopHidden = false;
			this.loopCooldownTicks = 0;
			this.index = Math.floorMod(frameIndex, SCENE_FRAME_COUNT);
			this.cursor = 0;
			this.playbackComplete = false;
			this.sonicChargeFrom = null;
			this.sonicChargeTicksRemaining = 0;
			if (overlay != null) {
				overlay.reset(level);
			}
			// Replay only state-changing events up to the target frame; the rest fire on their own tick.
			for (GhostSceneSpawnS2CPacket.SceneEvent e : events) {
				if (e == null) {
					continue;
				}
				// Example with packet order place@10, lightning@20, break@20 and a seek to 20:
				// place is applied, lightning stops the loop, and the next tick at frame 20 fires
				// both lightning and break.
				if (e.frameIndex() > index || (e.frameIndex() == index && !isStatefulSeekEvent(e))) {
					break;
				}
				applyStatefulSeek(level, e);
				cursor++;
			}
		}

		/**
		 * A scene with no events returns at once and its index never moves; resolveScenePhase only
		 * trusts this index when events exist.
		 */
		private void tick(ClientLevel level) {
			if (events.isEmpty()) {
				return;
			}
			if (playbackComplete) {
				return;
			}

			// The countdown mirrors the actor playbacks. On reaching zero the overlay is cleared,
			// frame 0's events are fired with the cursor at 0, and index becomes 1.
			if (loopHidden) {
				if (loopCooldownTicks <= 0) {
					loopCooldownTicks = 0;
					loopHidden = false;
					index = 0;
					cursor = 0;
					sonicChargeFrom = null;
					sonicChargeTicksRemaining = 0;
					playbackComplete = false;
					if (overlay != null) {
						overlay.reset(level);
					}
					return;
				}
				loopCooldownTicks--;
				if (loopCooldownTicks == 0) {
					if (overlay != null) {
						overlay.reset(level);
					}
					sonicChargeFrom = null;
					sonicChargeTicksRemaining = 0;

					int frameIndex = 0;
					while (cursor < events.size()) {
						GhostSceneSpawnS2CPacket.SceneEvent event = events.get(cursor);
						if (event.frameIndex() > frameIndex) {
							break;
						}
						if (event.frameIndex() == frameIndex) {
							triggerEvent(level, event);
						}
						cursor++;
					}

					index = 1;
					loopHidden = false;
					playbackComplete = false;
				}
				return;
			}

			int frameIndex = index;
			// Frame 399 is the last in the loop whatever the event list holds; events stamped 400
			// or later are never reached and never fire.
			boolean isLastFrame = frameIndex >= SCENE_LAST_FRAME_INDEX;

			// Events stamped before the current frame that were not consumed, such as negative
			// frame indexes, are stepped over without firing.
			while (cursor < events.size()) {
				GhostSceneSpawnS2CPacket.SceneEvent event = events.get(cursor);
				if (event.frameIndex() > frameIndex) {
					break;
				}
				if (event.frameIndex() == frameIndex) {
					triggerEvent(level, event);
				}
				cursor++;
			}

			// Runs after this frame's events, so a charge event emits its first particles on the
			// same tick it fires.
			tickSonicCharge(level);

			index++;
			if (index >= SCENE_FRAME_COUNT) {
				index = 0;
			}

			// After the last frame the overlay is cleared, so ghost blocks are absent during the
			// countdown and are rebuilt by events from frame 0.
			if (isLastFrame) {
				if (overlay != null) {
					overlay.reset(level);
				}
				sonicChargeFrom = null;
				sonicChargeTicksRemaining = 0;
				loopHidden = true;
				loopCooldownTicks = LOOP_COOLDOWN_TICKS;
				index = 0;
				cursor = 0;
			}
		}

		/**
		 * Dispatches one event by type. x, y and z give the position; data is read per type:
		 * charge length in ticks, explosion power times 100, or a block state id.
		 */
		private void triggerEvent(ClientLevel level, GhostSceneSpawnS2CPacket.SceneEvent event) {
			if (event.type() == EVENT_TYPE_LIGHTNING) {
				// The bolt is neither tagged nor stored in any map, so despawnScene and
				// cleanupSceneStrays do not remove it.
				LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
				if (bolt == null) {
					return;
				}
				bolt.m_6027_(event.x(), event.y(), event.z());
				try {
					bolt.m_20874_(true);
				} catch (Throwable ignored) {
				}
				int boltId = allocateClientEntityId();
				putClientSideEntity(level, boltId, bolt);
				return;
			}

			// Draws the beam to the victim ghost when it is live and ends any running charge
			// either way.
			if (event.type() == EVENT_TYPE_WARDEN_SONIC_BOOM) {
				Entity victim = level.m_6815_(victimEntityId);
				if (victim != null && !victim.m_213877_()) {
					spawnSonicBoomParticles(level, event.x(), event.y(), event.z(), victim);
				}
				sonicChargeFrom = null;
				sonicChargeTicksRemaining = 0;
				return;
			}

			if (event.type() == EVENT_TYPE_WARDEN_SONIC_BOOM_CHARGE) {
				sonicChargeFrom = new Vec3(event.x(), event.y(), event.z());
				sonicChargeTicksRemaining = event.data();
				return;
			}

			if (event.type() == EVENT_TYPE_EXPLOSION) {
				spawnExplosionVfx(level, event.x(), event.y(), event.z(), event.data());
				return;
			}

			if (event.type() == EVENT_TYPE_BLOCK_PLACE) {
				BlockPos pos = BlockPos.m_274561_(event.x(), event.y(), event.z());
				playBlockPlaceSound(level, pos, event.data());
				if (overlay != null) {
					overlay.applyPlace(level, pos, event.data());
				}
				return;
			}

			if (event.type() == EVENT_TYPE_BLOCK_BREAK) {
				BlockPos pos = BlockPos.m_274561_(event.x(), event.y(), event.z());
				if (overlay != null) {
					overlay.applyBreak(level, pos);
				}
				try {
					// Level event 2001 is raised with the event's data at the block, after the
					// ghost block is removed.
					level.m_46796_(2001, pos, event.data());
				} catch (Throwable ignored) {
				}
				return;
			}

			if (event.type() == EVENT_TYPE_SWING_MAIN) {
				swingVictim(level, InteractionHand.MAIN_HAND);
				return;
			}

			if (event.type() == EVENT_TYPE_SWING_OFF) {
				swingVictim(level, InteractionHand.OFF_HAND);
				return;
			}
		}

		/**
		 * Plays the placed block's own sound at the block centre. Pitch is scaled by a random
		 * factor in [0.8, 1.2); a base pitch of 1.0 gives 0.8 to 1.2. Any failure to resolve the
		 * state or sound skips it.
		 */
		private void playBlockPlaceSound(ClientLevel level, BlockPos pos, int blockStateId) {
			if (level == null || pos == null) {
				return;
			}
			BlockState state = null;
			try {
				state = Block.m_49803_(blockStateId);
			} catch (Throwable ignored) {
			}
			if (state == null) {
				return;
			}
			SoundType soundType = null;
			try {
				soundType = state.m_60827_();
			} catch (Throwable ignored) {
			}
			if (soundType == null) {
				return;
			}
			try {
				float volume = soundType.m_56773_();
				float pitch = soundType.m_56774_();
				float randomizedPitch = pitch * (0.8F + level.f_46441_.m_188501_() * 0.4F);
				level.m_7785_(
						pos.m_123341_() + 0.5,
						pos.m_123342_() + 0.5,
						pos.m_123343_() + 0.5,
						soundType.m_56777_(),
						SoundSource.BLOCKS,
						volume,
						randomizedPitch,
						false
				);
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Only a live EchoEntity victim swings; a null hand falls back to the main hand.
		 */
		private void swingVictim(ClientLevel level, InteractionHand hand) {
			if (level == null) {
				return;
			}
			Entity victim = level.m_6815_(victimEntityId);
			if (!(victim instanceof EchoEntity echo) || echo.m_213877_()) {
				return;
			}
			echo.m_21011_(hand == null ? InteractionHand.MAIN_HAND : hand, true);
		}

		/**
		 * Seek-time version of triggerEvent for events that leave state behind: block place and
		 * break update the overlay without sound or particles, and a sonic boom cancels any
		 * charge.
		 */
		private void applyStatefulSeek(ClientLevel level, GhostSceneSpawnS2CPacket.SceneEvent event) {
			if (event.type() == EVENT_TYPE_BLOCK_PLACE) {
				if (overlay != null) {
					overlay.applyPlace(level, BlockPos.m_274561_(event.x(), event.y(), event.z()), event.data());
				}
			} else if (event.type() == EVENT_TYPE_BLOCK_BREAK) {
				if (overlay != null) {
					overlay.applyBreak(level, BlockPos.m_274561_(event.x(), event.y(), event.z()));
				}
			} else if (event.type() == EVENT_TYPE_WARDEN_SONIC_BOOM) {
				sonicChargeFrom = null;
				sonicChargeTicksRemaining = 0;
			}
		}

		private static boolean isStatefulSeekEvent(GhostSceneSpawnS2CPacket.SceneEvent event) {
			if (event == null) {
				return false;
			}
			return event.type() == EVENT_TYPE_BLOCK_PLACE
					|| event.type() == EVENT_TYPE_BLOCK_BREAK
					|| event.type() == EVENT_TYPE_WARDEN_SONIC_BOOM;
		}

		/**
		 * Each active tick emits 4 particles 1.4 above the charge origin and counts down. Example:
		 * a charge with data 20 lasts 20 ticks and emits 80 particles, then clears itself.
		 */
		private void tickSonicCharge(ClientLevel level) {
			if (level == null) {
				return;
			}
			if (sonicChargeTicksRemaining <= 0 || sonicChargeFrom == null) {
				return;
			}

			double x = sonicChargeFrom.f_82479_;
			double y = sonicChargeFrom.f_82480_ + 1.4;
			double z = sonicChargeFrom.f_82481_;

			for (int i = 0; i < 4; i++) {
				double vx = (Math.random() - 0.5) * 0.12;
				double vy = Math.random() * 0.06;
				double vz = (Math.random() - 0.5) * 0.12;
				level.m_7106_(ParticleTypes.f_235898_, x, y, z, vx, vy, vz);
			}

			sonicChargeTicksRemaining--;
			if (sonicChargeTicksRemaining <= 0) {
				sonicChargeFrom = null;
				sonicChargeTicksRemaining = 0;
			}
		}

		/**
		 * Spaces particles about 0.65 apart from 1.4 above the source to the victim's mid-height,
		 * including both ends. Example: a distance of 6.5 gives 10 steps and 11 particles. Below
		 * 0.001 a single particle is placed at the victim.
		 */
		private static void spawnSonicBoomParticles(ClientLevel level, double fromX, double fromY, double fromZ, Entity victim) {
			if (level == null || victim == null) {
				return;
			}
			double toX = victim.m_20185_();
			double toY = victim.m_20186_() + victim.m_20206_() * 0.5;
			double toZ = victim.m_20189_();
			Vec3 from = new Vec3(fromX, fromY + 1.4, fromZ);
			Vec3 to = new Vec3(toX, toY, toZ);
			Vec3 diff = to.m_82546_(from);
			double dist = diff.m_82553_();
			if (dist < 0.001) {
				level.m_7106_(ParticleTypes.f_235902_, toX, toY, toZ, 0.0, 0.0, 0.0);
				return;
			}
			Vec3 dir = diff.m_82490_(1.0 / dist);
			double step = 0.65;
			int steps = Math.max(1, (int) Math.ceil(dist / step));
			for (int i = 0; i <= steps; i++) {
				double t = (double) i / steps;
				Vec3 p = from.m_82549_(dir.m_82490_(dist * t));
				level.m_7106_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
			}
		}

		/**
		 * Power is data/100, or 4 when data is 0 or less. The particle pair count is max(8, ceil(6
		 * + 3*power)), and volume is min(4, 1 + 0.35*power). Example: data 400 gives power 4, 18
		 * pairs and volume 2.4.
		 */
		private static void spawnExplosionVfx(ClientLevel level, double x, double y, double z, int powerScaled) {
			if (level == null) {
				return;
			}
			float power = powerScaled <= 0 ? 4.0F : powerScaled / 100.0F;
			level.m_7106_(ParticleTypes.f_123812_, x, y, z, 0.0, 0.0, 0.0);
			int count = Math.max(8, (int) Math.ceil(6.0F + power * 3.0F));
			for (int i = 0; i < count; i++) {
				double vx = (Math.random() - 0.5) * 0.6;
				double vy = Math.random() * 0.5;
				double vz = (Math.random() - 0.5) * 0.6;
				level.m_7106_(ParticleTypes.f_123759_, x, y, z, vx, vy, vz);
				level.m_7106_(ParticleTypes.f_123762_, x, y, z, vx * 0.3, vy * 0.2, vz * 0.3);
			}

			// Powers from 5.0 up to, but not including, 6.0 add 18 extra particles scattered over
			// a 2.2-block square.
			if (power >= 5.0F && power < 6.0F) {
				for (int i = 0; i < 18; i++) {
					double ox = (Math.random() - 0.5) * 2.2;
					double oy = Math.random() * 0.6;
					double oz = (Math.random() - 0.5) * 2.2;
					double vx = (Math.random() - 0.5) * 0.12;
					double vy = Math.random() * 0.06;
					double vz = (Math.random() - 0.5) * 0.12;
					level.m_7106_(ParticleTypes.f_123744_, x + ox, y + oy, z + oz, vx, vy, vz);
				}
			}

			try {
				float volume = Math.min(4.0F, 1.0F + power * 0.35F);
				float pitch = 0.8F + (float) (Math.random() * 0.4);
				level.m_7785_(x, y, z, SoundEvents.f_11913_, SoundSource.BLOCKS, volume, pitch, false);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Spawns 40 particles at the entity's mid-height with small random velocities.
	 */
	private static void spawnPoofParticles(Entity entity) {
		double cx = entity.m_20185_();
		double cy = entity.m_20186_() + entity.m_20206_() * 0.5;
		double cz = entity.m_20189_();
		for (int i = 0; i < 40; i++) {
			double vx = (Math.random() - 0.5) * 0.2;
			double vy = Math.random() * 0.2;
			double vz = (Math.random() - 0.5) * 0.2;
			entity.m_9236_().m_7106_(ParticleTypes.f_123759_, cx, cy, cz, vx, vy, vz);
		}
	}

	/**
	 * Spawns 40 particles at mid-height above the given point, with larger spread than the poof.
	 */
	private static void spawnTeleportParticles(Entity entity, double x, double y, double z) {
		double cy = y + entity.m_20206_() * 0.5;
		for (int i = 0; i < 40; i++) {
			double vx = (Math.random() - 0.5) * 1.2;
			double vy = Math.random() * 1.2;
			double vz = (Math.random() - 0.5) * 1.2;
			entity.m_9236_().m_7106_(ParticleTypes.f_123760_, x, cy, z, vx, vy, vz);
		}
	}

	/**
	 * Burning frames show fire for every entity except end crystals.
	 */
	private static boolean shouldRenderTrackedFire(Entity entity, boolean onFire) {
		if (!onFire) {
			return false;
		}
		if (entity instanceof EndCrystal) {
			return false;
		}
		return true;
	}

	/**
	 * Picks effects from substrings of the type path, checked in order: fireball or wither skull,
	 * then end crystal, then potion. Any other type gets nothing. Particles sit 35% of the entity
	 * height above the frame position.
	 */
	private static void spawnImpactParticles(Entity entity, ResourceLocation typeId, ItemStack item, double x, double y, double z) {
		if (entity.m_9236_() == null) {
			return;
		}
		String path = typeId == null ? "" : typeId.m_135815_();
		double cx = x;
		double cy = y + entity.m_20206_() * 0.35;
		double cz = z;

		if (path.contains("fireball") || path.contains("wither_skull")) {
			entity.m_9236_().m_7106_(ParticleTypes.f_123812_, cx, cy, cz, 0.0, 0.0, 0.0);
			for (int i = 0; i < 12; i++) {
				entity.m_9236_().m_7106_(ParticleTypes.f_123759_, cx, cy, cz, (Math.random() - 0.5) * 0.6, Math.random() * 0.4, (Math.random() - 0.5) * 0.6);
				entity.m_9236_().m_7106_(ParticleTypes.f_123762_, cx, cy, cz, (Math.random() - 0.5) * 0.3, Math.random() * 0.2, (Math.random() - 0.5) * 0.3);
			}
			return;
		}

		if (path.contains("end_crystal")) {
			entity.m_9236_().m_7106_(ParticleTypes.f_123812_, cx, cy, cz, 0.0, 0.0, 0.0);
			for (int i = 0; i < 24; i++) {
				double vx = (Math.random() - 0.5) * 0.75;
				double vy = Math.random() * 0.45;
				double vz = (Math.random() - 0.5) * 0.75;
				entity.m_9236_().m_7106_(ParticleTypes.f_123759_, cx, cy, cz, vx, vy, vz);
				entity.m_9236_().m_7106_(ParticleTypes.f_123762_, cx, cy, cz, vx * 0.35, vy * 0.25, vz * 0.35);
			}
			try {
				entity.m_9236_().m_7785_(cx, cy, cz, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.8F, 0.95F, false);
			} catch (Throwable ignored) {
			}
			return;
		}

		if (path.contains("potion")) {
			int color = 0;
			try {
				color = PotionUtils.m_43575_(item);
			} catch (Throwable ignored) {
			}
			// The potion colour is a packed RGB int split into channels that are passed as the
			// particle's velocity arguments. Example: 0xFF8800 gives r 1.0, g 0.533, b 0.0; a
			// failed lookup leaves 0, which is black.
			float r = ((color >> 16) & 0xFF) / 255.0F;
			float g = ((color >> 8) & 0xFF) / 255.0F;
			float b = (color & 0xFF) / 255.0F;
			for (int i = 0; i < 48; i++) {
				double ox = (Math.random() - 0.5) * 1.2;
				double oy = Math.random() * 0.6;
				double oz = (Math.random() - 0.5) * 1.2;
				entity.m_9236_().m_7106_(ParticleTypes.f_123811_, cx + ox, cy + oy, cz + oz, r, g, b);
			}
			try {
				float pitch = 0.9F + (float) (Math.random() * 0.2);
				entity.m_9236_().m_7785_(cx, cy, cz, SoundEvents.f_12436_, SoundSource.PLAYERS, 1.0F, pitch, false);
			} catch (Throwable ignored) {
			}
			return;
		}

	}

	/**
	 * Runs before the tick. With no level, every map is cleared, and a new level instance clears
	 * them as well. Otherwise it forwards to ClientZoneManager, then applies keepAliveGhostEntity
	 * to each scene's victim, killer, owner, extras and overlay blocks.
	 */
	public static void clientPreTick() {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			SCENES.clear();
			PLAYER_PLAYBACKS.clear();
			MOB_PLAYBACKS.clear();
			EXTRA_PLAYBACKS.clear();
			EVENT_PLAYBACKS.clear();
			BLOCK_OVERLAYS.clear();
			lastLevel = null;
			ClientZoneManager.clientPreTick();
			return;
		}

		if (lastLevel != null && lastLevel != level) {
			SCENES.clear();
			PLAYER_PLAYBACKS.clear();
			MOB_PLAYBACKS.clear();
			EXTRA_PLAYBACKS.clear();
			EVENT_PLAYBACKS.clear();
			BLOCK_OVERLAYS.clear();
		}
		lastLevel = level;

		ClientZoneManager.clientPreTick();

		if (SCENES.isEmpty()) {
			return;
		}

		for (ClientGhostScene scene : new ArrayList<>(SCENES.values())) {
			keepAliveGhostEntity(level, scene.victimEntityId());
			if (scene.killerEntityId() != -1) {
				keepAliveGhostEntity(level, scene.killerEntityId());
			}
			if (scene.killerOwnerEntityId() != -1) {
				keepAliveGhostEntity(level, scene.killerOwnerEntityId());
			}
			if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty()) {
				for (int extraId : scene.extraEntityIds()) {
					keepAliveGhostEntity(level, extraId);
				}
			}
			BlockOverlayPlayback overlay = BLOCK_OVERLAYS.get(scene.sceneId());
			if (overlay != null) {
				for (int overlayId : overlay.getEntityIds()) {
					keepAliveGhostEntity(level, overlayId);
				}
			}
		}
	}

	/**
	 * Re-registers an entity that is missing from the id lookup but still in the render list, then
	 * reapplies the inert settings each tick. TNT whose fuse reads 1 or less is set back to 2.
	 * Falling-block fields are reset. A living entity gets f_20919_ cleared and its health
	 * refilled; for others, f_19797_ above 400 is wrapped, so 950 becomes 150.
	 */
	private static void keepAliveGhostEntity(ClientLevel level, int entityId) {
		if (level == null) {
			return;
		}
		Entity entity = level.m_6815_(entityId);
		if (entity == null) {
			Entity renderEntity = findEntityInRenderList(level, entityId);
			if (renderEntity == null || renderEntity.m_213877_()) {
				return;
			}
			putClientSideEntity(level, entityId, renderEntity);
			entity = renderEntity;
		}
		if (entity == null || entity.m_213877_()) {
			return;
		}

		entity.f_19794_ = true;
		entity.m_20242_(true);
		entity.m_20331_(true);
		entity.m_20225_(true);
		entity.m_146915_(false);
		entity.m_20256_(Vec3.f_82478_);
		if (entity instanceof PrimedTnt tnt) {
			try {
				int fuse = tnt.m_32100_();
				if (fuse <= 1) {
					tnt.m_32085_(2);
				}
			} catch (Throwable ignored) {
			}
		} else if (entity instanceof FallingBlockEntity falling) {
			try {
				falling.f_31942_ = 0;
			} catch (Throwable ignored) {
			}
			try {
				falling.m_272001_();
			} catch (Throwable ignored) {
			}
			try {
				falling.f_31943_ = false;
			} catch (Throwable ignored) {
			}
			try {
				falling.m_6853_(false);
				falling.f_19789_ = 0.0F;
			} catch (Throwable ignored) {
			}
		}
		if (entity instanceof Mob mob) {
			mob.m_21557_(true);
		}
		if (entity instanceof LivingEntity living) {
			living.f_20919_ = 0;
			if (living.m_21223_() <= 0.0F) {
				float max = living.m_21233_();
				living.m_21153_(max > 0.0F ? max : 1.0F);
			}
		} else {
			try {
				if (entity.f_19797_ > SCENE_FRAME_COUNT) {
					entity.f_19797_ = Math.floorMod(entity.f_19797_, SCENE_FRAME_COUNT);
				}
			} catch (Throwable ignored) {
			}
		}

		if (entity instanceof AreaEffectCloud cloud) {
			cloud.m_19734_(72000);
		}
	}

	/**
	 * Builds a scene from a packet in the current dimension. A scene with the same id that is at
	 * least as complete and still healthy is kept, and the packet is ignored. Otherwise old
	 * entities tagged with the id are removed and actors, extras, overlay and events are created
	 * at the packet's start frame. Everything is built only when the victim is player actor data.
	 */
	public static void spawnScene(GhostSceneSpawnS2CPacket message) {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			return;
		}

		if (lastLevel != null && lastLevel != level) {
			SCENES.clear();
			PLAYER_PLAYBACKS.clear();
			MOB_PLAYBACKS.clear();
			EXTRA_PLAYBACKS.clear();
			EVENT_PLAYBACKS.clear();
			BLOCK_OVERLAYS.clear();
		}
		lastLevel = level;

		// A packet for another dimension is dropped after the level-change check, so it never
		// replaces a scene here.
		if (!level.m_46472_().m_135782_().equals(message.dimensionId())) {
			return;
		}

		ClientGhostScene existingScene = SCENES.get(message.sceneId());
		if (existingScene != null) {
			int existingQuality = computeSceneQuality(existingScene);
			int incomingQuality = computeSceneQuality(message);
			// isSceneHealthy also re-registers live echoes in PLAYER_PLAYBACKS, so keeping the
			// existing scene still restores their ticking.
			if (incomingQuality <= existingQuality && isSceneHealthy(level, existingScene)) {
				if (existingQuality > incomingQuality && LOGGER.isDebugEnabled()) {
					LOGGER.debug("Ignoring reduced ghost scene spawn (prevents LOD flicker): sceneId={} incomingQuality={} existingQuality={}", message.sceneId().toString().substring(0, 8), incomingQuality, existingQuality);
				}
				if (existingQuality != 0) {
					ClientZoneManager.lockLod0(message.dimensionId(), message.chunkX(), message.chunkZ(), message.sceneId());
				}
				return;
			}
		}

		// A null keep set removes every entity tagged with this scene id, including ones no map
		// refers to any more, before despawnScene drops the map entries.
		cleanupSceneStrays(level, message.sceneId(), null);
		despawnScene(message.sceneId());

		int desiredStartFrame = message.startFrameIndex();
		// Example: a start frame of 805 becomes 5 and -1 becomes 399; each actor then clamps this
		// to its own frame count.
		int startFrameIndex = Math.floorMod(desiredStartFrame, SCENE_FRAME_COUNT);
		int startClientTick = clientTickCounter;

		// lod0 is set exactly when computeSceneQuality would be non-zero: a killer or owner,
		// extras, crowd, or a block place or break event.
		boolean lod0 = false;
		if (message.killer() != null || message.killerOwner() != null) {
			lod0 = true;
		}
		if (!lod0 && message.extras() != null && !message.extras().isEmpty()) {
			lod0 = true;
		}
		if (!lod0 && message.crowd() != null && !message.crowd().isEmpty()) {
			lod0 = true;
		}
		if (!lod0 && message.events() != null && !message.events().isEmpty()) {
			for (GhostSceneSpawnS2CPacket.SceneEvent e : message.events()) {
				if (e == null) {
					continue;
				}
				if (e.type() == EVENT_TYPE_BLOCK_PLACE || e.type() == EVENT_TYPE_BLOCK_BREAK) {
					lod0 = true;
					break;
				}
			}
		}
		if (lod0) {
			ClientZoneManager.lockLod0(message.dimensionId(), message.chunkX(), message.chunkZ(), message.sceneId());
		}

		// The victim id is allocated before the victim type is checked, so a rejected victim still
		// consumes one id.
		int victimEntityId = allocateClientEntityId();
		int killerEntityId = -1;
		int killerOwnerEntityId = -1;

		if (message.victim() instanceof GhostSceneSpawnS2CPacket.PlayerActorData victimData) {
			EchoEntity victim = createPlayerEcho(level, victimData);
			// Each echo is seeked and marked externally driven before it is registered; clientTick
			// then advances it through playbackTick.
			victim.seekToFrame(clampFrameIndex(startFrameIndex, victimData.frames().size()));
			victim.setExternallyDriven(true);
			tagGhost(victim, message.sceneId(), "victim");
			putClientSideEntity(level, victimEntityId, victim);
			PLAYER_PLAYBACKS.put(victimEntityId, victim);

			GhostSceneSpawnS2CPacket.GhostActorData killerData = message.killer();
			if (killerData instanceof GhostSceneSpawnS2CPacket.PlayerActorData killerPlayerData) {
				killerEntityId = allocateClientEntityId();
				EchoEntity killer = createPlayerEcho(level, killerPlayerData);
				killer.seekToFrame(clampFrameIndex(startFrameIndex, killerPlayerData.frames().size()));
				killer.setExternallyDriven(true);
				tagGhost(killer, message.sceneId(), "killer");
				putClientSideEntity(level, killerEntityId, killer);
				PLAYER_PLAYBACKS.put(killerEntityId, killer);
			} else if (killerData instanceof GhostSceneSpawnS2CPacket.MobActorData killerMobData) {
				killerEntityId = allocateClientEntityId();
				LivingEntity killerMob = createMobGhost(level, killerMobData);
				if (killerMob != null) {
					tagGhost(killerMob, message.sceneId(), "killer");
					putClientSideEntity(level, killerEntityId, killerMob);
					MobPlayback playback = new MobPlayback(message.sceneId(), "killer", killerEntityId, killerMobData, killerMob);
					playback.seekToFrame(clampFrameIndex(startFrameIndex, killerMobData.frames().size()));
					MOB_PLAYBACKS.put(killerEntityId, playback);
				} else {
					// Mob creation failed, so the id just allocated is dropped and the scene
					// records no killer entity, although killerData is still stored.
					killerEntityId = -1;
				}
			}

			GhostSceneSpawnS2CPacket.GhostActorData killerOwnerData = message.killerOwner();
			if (killerOwnerData instanceof GhostSceneSpawnS2CPacket.PlayerActorData ownerPlayerData) {
				killerOwnerEntityId = allocateClientEntityId();
				EchoEntity owner = createPlayerEcho(level, ownerPlayerData);
				owner.seekToFrame(clampFrameIndex(startFrameIndex, ownerPlayerData.frames().size()));
				owner.setExternallyDriven(true);
				tagGhost(owner, message.sceneId(), "owner");
				putClientSideEntity(level, killerOwnerEntityId, owner);
				PLAYER_PLAYBACKS.put(killerOwnerEntityId, owner);
			} else if (killerOwnerData instanceof GhostSceneSpawnS2CPacket.MobActorData ownerMobData) {
				killerOwnerEntityId = allocateClientEntityId();
				LivingEntity ownerMob = createMobGhost(level, ownerMobData);
				if (ownerMob != null) {
					tagGhost(ownerMob, message.sceneId(), "owner");
					putClientSideEntity(level, killerOwnerEntityId, ownerMob);
					MobPlayback playback = new MobPlayback(message.sceneId(), "owner", killerOwnerEntityId, ownerMobData, ownerMob);
					playback.seekToFrame(clampFrameIndex(startFrameIndex, ownerMobData.frames().size()));
					MOB_PLAYBACKS.put(killerOwnerEntityId, playback);
				} else {
					killerOwnerEntityId = -1;
				}
			}

			List<Integer> crowdEntityIds = new ArrayList<>();
			List<GhostSceneSpawnS2CPacket.GhostActorData> crowdData = new ArrayList<>();
			if (message.crowd() != null && !message.crowd().isEmpty()) {
				// crowdIndex advances only for actors that were created, so role names stay
				// consecutive. A failed mob still uses an id, but that id is kept in neither list.
				int crowdIndex = 0;
				for (GhostSceneSpawnS2CPacket.GhostActorData actor : message.crowd()) {
					if (actor == null) {
						continue;
					}
					int crowdId = allocateClientEntityId();
					if (actor instanceof GhostSceneSpawnS2CPacket.PlayerActorData crowdPlayer) {
						EchoEntity echo = createPlayerEcho(level, crowdPlayer);
						echo.seekToFrame(clampFrameIndex(startFrameIndex, crowdPlayer.frames().size()));
						echo.setExternallyDriven(true);
						tagGhost(echo, message.sceneId(), "crowd#" + crowdIndex);
						putClientSideEntity(level, crowdId, echo);
						PLAYER_PLAYBACKS.put(crowdId, echo);
						crowdEntityIds.add(crowdId);
						crowdData.add(actor);
						crowdIndex++;
						continue;
					}
					if (actor instanceof GhostSceneSpawnS2CPacket.MobActorData crowdMob) {
						LivingEntity mob = createMobGhost(level, crowdMob);
						if (mob == null) {
							continue;
						}
						tagGhost(mob, message.sceneId(), "crowd#" + crowdIndex);
						putClientSideEntity(level, crowdId, mob);
						MobPlayback playback = new MobPlayback(message.sceneId(), "crowd#" + crowdIndex, crowdId, crowdMob, mob);
						playback.seekToFrame(clampFrameIndex(startFrameIndex, crowdMob.frames().size()));
						MOB_PLAYBACKS.put(crowdId, playback);
						crowdEntityIds.add(crowdId);
						crowdData.add(actor);
						crowdIndex++;
					}
				}
			}

			List<Integer> extraEntityIds = new ArrayList<>();
			List<GhostSceneSpawnS2CPacket.TrackedEntityData> extrasData = new ArrayList<>();
			if (message.extras() != null && !message.extras().isEmpty()) {
				int extraIndex = 0;
				// extrasData gets an entry only when its entity was created, keeping it
				// index-aligned with extraEntityIds for self-heal.
				for (GhostSceneSpawnS2CPacket.TrackedEntityData extraData : message.extras()) {
					if (extraData == null) {
						continue;
					}
					int extraId = allocateClientEntityId();
					Entity extra = createExtraGhost(level, extraData);
					if (extra == null) {
						continue;
					}
					tagGhost(extra, message.sceneId(), "extra#" + extraIndex);
					putClientSideEntity(level, extraId, extra);
					TrackedPlayback playback = new TrackedPlayback(message.sceneId(), victimEntityId, extraId, extra, extraData);
					playback.seekToFrame(clampFrameIndex(startFrameIndex, extraData.frames() == null ? 0 : extraData.frames().size()));
					EXTRA_PLAYBACKS.put(extraId, playback);
					extraEntityIds.add(extraId);
					extrasData.add(extraData);
					extraIndex++;
				}
			}

			// The overlay is registered before the event playback, whose constructor seeks and
			// places the ghost blocks reached at the start frame.
			BlockOverlayPlayback overlay = new BlockOverlayPlayback(message.sceneId());
			BLOCK_OVERLAYS.put(message.sceneId(), overlay);

			EVENT_PLAYBACKS.put(message.sceneId(), new SceneEventPlayback(message.sceneId(), victimEntityId, message.events(), startFrameIndex, overlay));

			// The scene record is stored last, with copies of the lists, so it holds exactly the
			// ids created above.
			SCENES.put(message.sceneId(), new ClientGhostScene(
					message.sceneId(),
					victimEntityId,
					killerEntityId,
					killerOwnerEntityId,
					List.copyOf(crowdEntityIds),
					message.dimensionId(),
					message.chunkX(),
					message.chunkZ(),
					victimData,
					killerData,
					killerOwnerData,
					List.copyOf(extraEntityIds),
					List.copyOf(extrasData),
					List.copyOf(crowdData),
					message.events() == null ? List.of() : List.copyOf(message.events()),
					startFrameIndex,
					startClientTick
			));

			LOGGER.info(
					"Received ghost scene: sceneId={} dim={} chunk=({}, {}) victimEntityId={} killerEntityId={} killerOwnerEntityId={}",
					message.sceneId(),
					message.dimensionId(),
					message.chunkX(),
					message.chunkZ(),
					victimEntityId,
					killerEntityId,
					killerOwnerEntityId
			);
			return;
		}
	}

	// Bit flags: killer/owner > extras > crowd > block overlay events.
	private static int computeSceneQuality(GhostSceneSpawnS2CPacket message) {
		// Example: a killer with a crowd gives 0b1010 = 10, and extras with block events give
		// 0b0101 = 5, so any scene with a killer or owner outranks one without.
		if (message == null) {
			return 0;
		}
		int quality = 0;
		if (message.killer() != null || message.killerOwner() != null) {
			quality |= 0b1000;
		}
		if (message.extras() != null && !message.extras().isEmpty()) {
			quality |= 0b0100;
		}
		if (message.crowd() != null && !message.crowd().isEmpty()) {
			quality |= 0b0010;
		}
		if (hasBlockOverlayEvents(message.events())) {
			quality |= 0b0001;
		}
		return quality;
	}

	/**
	 * Same bits computed from the stored scene's data fields. A killer stored as data scores even
	 * when its entity could not be created.
	 */
	private static int computeSceneQuality(ClientGhostScene scene) {
		if (scene == null) {
			return 0;
		}
		int quality = 0;
		if (scene.killerData() != null || scene.killerOwnerData() != null) {
			quality |= 0b1000;
		}
		if (scene.extrasData() != null && !scene.extrasData().isEmpty()) {
			quality |= 0b0100;
		}
		if (scene.crowdData() != null && !scene.crowdData().isEmpty()) {
			quality |= 0b0010;
		}
		if (hasBlockOverlayEvents(scene.events())) {
			quality |= 0b0001;
		}
		return quality;
	}

	/**
	 * True when at least one non-null event is a block place or break.
	 */
	private static boolean hasBlockOverlayEvents(List<GhostSceneSpawnS2CPacket.SceneEvent> events) {
		if (events == null || events.isEmpty()) {
			return false;
		}
		for (GhostSceneSpawnS2CPacket.SceneEvent e : events) {
			if (e == null) {
				continue;
			}
			if (e.type() == EVENT_TYPE_BLOCK_PLACE || e.type() == EVENT_TYPE_BLOCK_BREAK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Healthy means the victim and any player killer or owner are live echoes, and any mob killer
	 * or owner still has a MobPlayback. Live echoes found here are marked externally driven and
	 * put back in PLAYER_PLAYBACKS as a side effect.
	 */
	private static boolean isSceneHealthy(ClientLevel level, ClientGhostScene scene) {
		if (level == null || scene == null) {
			return false;
		}
		Entity victim = level.m_6815_(scene.victimEntityId());
		if (!(victim instanceof EchoEntity victimEcho) || victim.m_213877_()) {
			return false;
		}
		victimEcho.setExternallyDriven(true);
		PLAYER_PLAYBACKS.put(scene.victimEntityId(), victimEcho);

		if (scene.killerEntityId() != -1 && scene.killerData() != null) {
			if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData) {
				Entity killer = level.m_6815_(scene.killerEntityId());
				if (!(killer instanceof EchoEntity killerEcho) || killer.m_213877_()) {
					return false;
				}
				killerEcho.setExternallyDriven(true);
				PLAYER_PLAYBACKS.put(scene.killerEntityId(), killerEcho);
			} else if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.MobActorData) {
				if (!MOB_PLAYBACKS.containsKey(scene.killerEntityId())) {
					return false;
				}
			}
		}

		if (scene.killerOwnerEntityId() != -1 && scene.killerOwnerData() != null) {
			if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData) {
				Entity owner = level.m_6815_(scene.killerOwnerEntityId());
				if (!(owner instanceof EchoEntity ownerEcho) || owner.m_213877_()) {
					return false;
				}
				ownerEcho.setExternallyDriven(true);
				PLAYER_PLAYBACKS.put(scene.killerOwnerEntityId(), ownerEcho);
			} else if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.MobActorData) {
				if (!MOB_PLAYBACKS.containsKey(scene.killerOwnerEntityId())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Removes every entity id the scene recorded, their playback entries, the overlay displays and
	 * the event timeline, then sweeps any remaining entity tagged with the scene id. When no level
	 * is loaded only the SCENES entry is removed.
	 */
	public static void despawnScene(UUID sceneId) {
		ClientGhostScene scene = SCENES.remove(sceneId);
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			return;
		}

		if (scene != null) {
			level.m_171642_(scene.victimEntityId(), Entity.RemovalReason.DISCARDED);
			PLAYER_PLAYBACKS.remove(scene.victimEntityId());

			if (scene.killerEntityId() != -1) {
				level.m_171642_(scene.killerEntityId(), Entity.RemovalReason.DISCARDED);
				PLAYER_PLAYBACKS.remove(scene.killerEntityId());
				MOB_PLAYBACKS.remove(scene.killerEntityId());
			}
			if (scene.killerOwnerEntityId() != -1) {
				level.m_171642_(scene.killerOwnerEntityId(), Entity.RemovalReason.DISCARDED);
				PLAYER_PLAYBACKS.remove(scene.killerOwnerEntityId());
				MOB_PLAYBACKS.remove(scene.killerOwnerEntityId());
			}
			if (scene.crowdEntityIds() != null && !scene.crowdEntityIds().isEmpty()) {
				for (int crowdId : scene.crowdEntityIds()) {
					level.m_171642_(crowdId, Entity.RemovalReason.DISCARDED);
					PLAYER_PLAYBACKS.remove(crowdId);
					MOB_PLAYBACKS.remove(crowdId);
				}
			}
			if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty()) {
				for (int extraId : scene.extraEntityIds()) {
					level.m_171642_(extraId, Entity.RemovalReason.DISCARDED);
					EXTRA_PLAYBACKS.remove(extraId);
				}
			}
		}

		BlockOverlayPlayback overlay = BLOCK_OVERLAYS.remove(sceneId);
		if (overlay != null) {
			overlay.despawn(level);
		}
		EVENT_PLAYBACKS.remove(sceneId);

		cleanupSceneStrays(level, sceneId, null);
		if (scene != null) {
			LOGGER.info("Removed ghost scene: sceneId={} victimEntityId={} killerEntityId={} killerOwnerEntityId={}", sceneId, scene.victimEntityId(), scene.killerEntityId(), scene.killerOwnerEntityId());
		}
	}

	/**
	 * Per-tick driver, in this order: level check, counter increment, zones, echoes, mob
	 * playbacks, extras, event timelines, the self-heal pass every 20 ticks, then victim arrow
	 * counts. Every loop walks a copy because entries may be removed or added during it.
	 */
	public static void clientTick() {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			SCENES.clear();
			PLAYER_PLAYBACKS.clear();
			MOB_PLAYBACKS.clear();
			EXTRA_PLAYBACKS.clear();
			EVENT_PLAYBACKS.clear();
			BLOCK_OVERLAYS.clear();
			lastLevel = null;
			ClientZoneManager.clientTick();
			return;
		}

		if (lastLevel != null && lastLevel != level) {
			SCENES.clear();
			PLAYER_PLAYBACKS.clear();
			MOB_PLAYBACKS.clear();
			EXTRA_PLAYBACKS.clear();
			EVENT_PLAYBACKS.clear();
			BLOCK_OVERLAYS.clear();
		}
		lastLevel = level;
		clientTickCounter++;

		ClientZoneManager.clientTick();

		for (Map.Entry<Integer, EchoEntity> entry : new ArrayList<>(PLAYER_PLAYBACKS.entrySet())) {
			EchoEntity echo = entry.getValue();
			if (echo == null || echo.m_213877_()) {
				PLAYER_PLAYBACKS.remove(entry.getKey());
				continue;
			}
			echo.playbackTick();
			if (echo.m_213877_()) {
				PLAYER_PLAYBACKS.remove(entry.getKey());
			}
		}

		// Mob playbacks are never removed here; their entity may be gone while the playback waits
		// for the present window.
		for (MobPlayback playback : new ArrayList<>(MOB_PLAYBACKS.values())) {
			playback.tick();
		}

		for (TrackedPlayback playback : new ArrayList<>(EXTRA_PLAYBACKS.values())) {
			playback.tick();
			if (playback.entity.m_213877_()) {
				EXTRA_PLAYBACKS.remove(playback.entityId);
			}
		}

		for (SceneEventPlayback playback : new ArrayList<>(EVENT_PLAYBACKS.values())) {
			playback.tick(level);
		}

		// Periodically repair scenes whose entities or playbacks were lost or drifted out of phase.
		if (clientTickCounter % SELF_HEAL_EVERY_TICKS == 0 && !SCENES.isEmpty()) {
			for (ClientGhostScene scene : new ArrayList<>(SCENES.values())) {
				// Scenes are skipped when m_46805_ is false for the chunk's corner block. Example:
				// chunk (3, -2) checks block (48, 0, -32).
				if (!level.m_46805_(new BlockPos(scene.chunkX() << 4, 0, scene.chunkZ() << 4))) {
					continue;
				}

				// Duplicates and unexpected tagged entities are removed first; the phase is then
				// read from whatever actor or playback remains.
				cleanupSceneStrays(level, scene.sceneId(), buildExpectedEntityIds(scene));
				int phase = resolveScenePhase(scene, level);

				BlockOverlayPlayback overlay = BLOCK_OVERLAYS.get(scene.sceneId());
				if (overlay != null) {
					overlay.selfHeal(level);
				}

				// Victim repair: re-register from the render list if the id lookup lost it,
				// respawn at the phase if it is gone, or resync if its playback has drifted.
				Entity victimEntity = level.m_6815_(scene.victimEntityId());
				if (victimEntity == null) {
					Entity renderEntity = findEntityInRenderList(level, scene.victimEntityId());
					if (renderEntity != null && !renderEntity.m_213877_()) {
						putClientSideEntity(level, scene.victimEntityId(), renderEntity);
						victimEntity = renderEntity;
						LOGGER.warn("Self-heal: re-registered victim ghost entityId={} sceneId={}", scene.victimEntityId(), scene.sceneId().toString().substring(0, 8));
						if (victimEntity instanceof EchoEntity echo) {
							echo.setExternallyDriven(true);
							PLAYER_PLAYBACKS.put(scene.victimEntityId(), echo);
						}
					}
				}
				if (victimEntity == null || victimEntity.m_213877_()) {
					EchoEntity newVictim = createPlayerEcho(level, scene.victimData());
					newVictim.seekToFrame(clampFrameIndex(phase, scene.victimData().frames().size()));
					newVictim.setExternallyDriven(true);
					tagGhost(newVictim, scene.sceneId(), "victim");
					putClientSideEntity(level, scene.victimEntityId(), newVictim);
					PLAYER_PLAYBACKS.put(scene.victimEntityId(), newVictim);
					LOGGER.warn("Self-heal: respawned victim ghost entityId={} sceneId={}", scene.victimEntityId(), scene.sceneId().toString().substring(0, 8));
				} else if (victimEntity instanceof EchoEntity echo) {
					echo.setExternallyDriven(true);
					PLAYER_PLAYBACKS.put(scene.victimEntityId(), echo);
					int expected = clampFrameIndex(phase, scene.victimData().frames().size());
					int actual = clampFrameIndex(echo.getPlaybackIndex(), scene.victimData().frames().size());
					// Drift is measured around the 400-frame loop. Actual 399 and expected 1 are 2
					// apart and left alone; actual 395 and expected 1 are 6 apart and get a seek.
					if (circularDistance(actual, expected, SCENE_FRAME_COUNT) > 2) {
						echo.seekToFrame(expected);
						LOGGER.warn("Self-heal: resynced victim phase sceneId={} expected={} actual={}", scene.sceneId().toString().substring(0, 8), expected, actual);
					}
				}

				// Same repair for the killer. A lost mob killer only gets a new MobPlayback with a
				// null entity when none exists, and that playback spawns the entity itself on seek
				// or tick.
				if (scene.killerEntityId() != -1 && scene.killerData() != null) {
					Entity killerEntity = level.m_6815_(scene.killerEntityId());
					if (killerEntity == null) {
						Entity renderEntity = findEntityInRenderList(level, scene.killerEntityId());
						if (renderEntity != null && !renderEntity.m_213877_()) {
							putClientSideEntity(level, scene.killerEntityId(), renderEntity);
							killerEntity = renderEntity;
							LOGGER.warn("Self-heal: re-registered killer ghost entityId={} sceneId={}", scene.killerEntityId(), scene.sceneId().toString().substring(0, 8));
							if (killerEntity instanceof EchoEntity echo) {
								echo.setExternallyDriven(true);
								PLAYER_PLAYBACKS.put(scene.killerEntityId(), echo);
							}
						}
					}
					if (killerEntity == null || killerEntity.m_213877_()) {
						if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData killerPlayerData) {
							EchoEntity newKiller = createPlayerEcho(level, killerPlayerData);
							newKiller.seekToFrame(clampFrameIndex(phase, killerPlayerData.frames().size()));
							newKiller.setExternallyDriven(true);
							tagGhost(newKiller, scene.sceneId(), "killer");
							putClientSideEntity(level, scene.killerEntityId(), newKiller);
							PLAYER_PLAYBACKS.put(scene.killerEntityId(), newKiller);
							LOGGER.warn("Self-heal: respawned killer(player) entityId={} sceneId={}", scene.killerEntityId(), scene.sceneId().toString().substring(0, 8));
						} else if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.MobActorData killerMobData) {
							if (!MOB_PLAYBACKS.containsKey(scene.killerEntityId())) {
								MobPlayback playback = new MobPlayback(scene.sceneId(), "killer", scene.killerEntityId(), killerMobData, null);
								playback.seekToFrame(clampFrameIndex(phase, killerMobData.frames().size()));
								MOB_PLAYBACKS.put(scene.killerEntityId(), playback);
								LOGGER.warn("Self-heal: recreated MobPlayback entityId={} sceneId={}", scene.killerEntityId(), scene.sceneId().toString().substring(0, 8));
							}
						}
					} else {
						// A live mob killer with no playback is adopted by a new playback instead
						// of being recreated.
						if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.MobActorData killerMobData) {
							if (killerEntity instanceof LivingEntity living) {
								if (!MOB_PLAYBACKS.containsKey(scene.killerEntityId())) {
									MobPlayback playback = new MobPlayback(scene.sceneId(), "killer", scene.killerEntityId(), killerMobData, living);
									playback.seekToFrame(clampFrameIndex(phase, killerMobData.frames().size()));
									MOB_PLAYBACKS.put(scene.killerEntityId(), playback);
									LOGGER.warn("Self-heal: recreated MobPlayback entityId={} sceneId={}", scene.killerEntityId(), scene.sceneId().toString().substring(0, 8));
								}
							}
						} else if (scene.killerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData killerPlayerData) {
							if (killerEntity instanceof EchoEntity echo) {
								echo.setExternallyDriven(true);
								PLAYER_PLAYBACKS.put(scene.killerEntityId(), echo);
								int expected = clampFrameIndex(phase, killerPlayerData.frames().size());
								int actual = clampFrameIndex(echo.getPlaybackIndex(), killerPlayerData.frames().size());
								if (circularDistance(actual, expected, SCENE_FRAME_COUNT) > 2) {
									echo.seekToFrame(expected);
									LOGGER.warn("Self-heal: resynced killer(player) phase sceneId={} expected={} actual={}", scene.sceneId().toString().substring(0, 8), expected, actual);
								}
							}
						}
					}
				}

				// Same repair as the killer, for the owner.
				if (scene.killerOwnerEntityId() != -1 && scene.killerOwnerData() != null) {
					Entity ownerEntity = level.m_6815_(scene.killerOwnerEntityId());
					if (ownerEntity == null) {
						Entity renderEntity = findEntityInRenderList(level, scene.killerOwnerEntityId());
						if (renderEntity != null && !renderEntity.m_213877_()) {
							putClientSideEntity(level, scene.killerOwnerEntityId(), renderEntity);
							ownerEntity = renderEntity;
							LOGGER.warn("Self-heal: re-registered killerOwner ghost entityId={} sceneId={}", scene.killerOwnerEntityId(), scene.sceneId().toString().substring(0, 8));
							if (ownerEntity instanceof EchoEntity echo) {
								echo.setExternallyDriven(true);
								PLAYER_PLAYBACKS.put(scene.killerOwnerEntityId(), echo);
							}
						}
					}
					if (ownerEntity == null || ownerEntity.m_213877_()) {
						if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData ownerPlayerData) {
							EchoEntity newOwner = createPlayerEcho(level, ownerPlayerData);
							newOwner.seekToFrame(clampFrameIndex(phase, ownerPlayerData.frames().size()));
							newOwner.setExternallyDriven(true);
							tagGhost(newOwner, scene.sceneId(), "owner");
							putClientSideEntity(level, scene.killerOwnerEntityId(), newOwner);
							PLAYER_PLAYBACKS.put(scene.killerOwnerEntityId(), newOwner);
							LOGGER.warn("Self-heal: respawned killerOwner(player) entityId={} sceneId={}", scene.killerOwnerEntityId(), scene.sceneId().toString().substring(0, 8));
						} else if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.MobActorData ownerMobData) {
							if (!MOB_PLAYBACKS.containsKey(scene.killerOwnerEntityId())) {
								MobPlayback playback = new MobPlayback(scene.sceneId(), "owner", scene.killerOwnerEntityId(), ownerMobData, null);
								playback.seekToFrame(clampFrameIndex(phase, ownerMobData.frames().size()));
								MOB_PLAYBACKS.put(scene.killerOwnerEntityId(), playback);
								LOGGER.warn("Self-heal: recreated MobPlayback (killerOwner) entityId={} sceneId={}", scene.killerOwnerEntityId(), scene.sceneId().toString().substring(0, 8));
							}
						}
					} else {
						if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.MobActorData ownerMobData) {
							if (ownerEntity instanceof LivingEntity living) {
								if (!MOB_PLAYBACKS.containsKey(scene.killerOwnerEntityId())) {
									MobPlayback playback = new MobPlayback(scene.sceneId(), "owner", scene.killerOwnerEntityId(), ownerMobData, living);
									playback.seekToFrame(clampFrameIndex(phase, ownerMobData.frames().size()));
									MOB_PLAYBACKS.put(scene.killerOwnerEntityId(), playback);
									LOGGER.warn("Self-heal: recreated MobPlayback (killerOwner) entityId={} sceneId={}", scene.killerOwnerEntityId(), scene.sceneId().toString().substring(0, 8));
								}
							}
						} else if (scene.killerOwnerData() instanceof GhostSceneSpawnS2CPacket.PlayerActorData ownerPlayerData) {
							if (ownerEntity instanceof EchoEntity echo) {
								echo.setExternallyDriven(true);
								PLAYER_PLAYBACKS.put(scene.killerOwnerEntityId(), echo);
								int expected = clampFrameIndex(phase, ownerPlayerData.frames().size());
								int actual = clampFrameIndex(echo.getPlaybackIndex(), ownerPlayerData.frames().size());
								if (circularDistance(actual, expected, SCENE_FRAME_COUNT) > 2) {
									echo.seekToFrame(expected);
									LOGGER.warn("Self-heal: resynced killerOwner(player) phase sceneId={} expected={} actual={}", scene.sceneId().toString().substring(0, 8), expected, actual);
								}
							}
						}
					}
				}

				// Extras are paired by index up to the shorter list. A live entity without a
				// playback gets one, and a lost entity is recreated under the same id with a new
				// playback seeked to the phase.
				if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty() && scene.extrasData() != null) {
					int count = Math.min(scene.extraEntityIds().size(), scene.extrasData().size());
					for (int i = 0; i < count; i++) {
						int extraId = scene.extraEntityIds().get(i);
						GhostSceneSpawnS2CPacket.TrackedEntityData extraData = scene.extrasData().get(i);
						if (extraData == null) {
							continue;
						}
						Entity extraEntity = level.m_6815_(extraId);
						if (extraEntity == null) {
							Entity renderEntity = findEntityInRenderList(level, extraId);
							if (renderEntity != null && !renderEntity.m_213877_()) {
								putClientSideEntity(level, extraId, renderEntity);
								extraEntity = renderEntity;
								LOGGER.warn("Self-heal: re-registered extra entityId={} sceneId={}", extraId, scene.sceneId().toString().substring(0, 8));
							}
						}
						if (extraEntity != null && !extraEntity.m_213877_()) {
							if (!EXTRA_PLAYBACKS.containsKey(extraId)) {
								TrackedPlayback playback = new TrackedPlayback(scene.sceneId(), scene.victimEntityId(), extraId, extraEntity, extraData);
								playback.seekToFrame(clampFrameIndex(phase, extraData.frames() == null ? 0 : extraData.frames().size()));
								EXTRA_PLAYBACKS.put(extraId, playback);
								LOGGER.warn("Self-heal: recreated TrackedPlayback entityId={} sceneId={}", extraId, scene.sceneId().toString().substring(0, 8));
							}
						} else {
							Entity newExtra = createExtraGhost(level, extraData);
							if (newExtra != null) {
								tagGhost(newExtra, scene.sceneId(), "extra#" + i);
								putClientSideEntity(level, extraId, newExtra);
								TrackedPlayback playback = new TrackedPlayback(scene.sceneId(), scene.victimEntityId(), extraId, newExtra, extraData);
								playback.seekToFrame(clampFrameIndex(phase, extraData.frames() == null ? 0 : extraData.frames().size()));
								EXTRA_PLAYBACKS.put(extraId, playback);
								LOGGER.warn("Self-heal: respawned extra entityId={} sceneId={} type={}", extraId, scene.sceneId().toString().substring(0, 8), extraData.entityTypeId());
							}
						}
					}
				}

				// A lost event timeline is rebuilt at the phase, reusing the scene's overlay when
				// one is still registered.
				if (!EVENT_PLAYBACKS.containsKey(scene.sceneId())) {
					BlockOverlayPlayback overlayPlayback = BLOCK_OVERLAYS.computeIfAbsent(scene.sceneId(), BlockOverlayPlayback::new);
					EVENT_PLAYBACKS.put(scene.sceneId(), new SceneEventPlayback(scene.sceneId(), scene.victimEntityId(), scene.events(), phase, overlayPlayback));
					LOGGER.warn("Self-heal: recreated SceneEventPlayback sceneId={}", scene.sceneId().toString().substring(0, 8));
				}
			}
		}

		// Runs every tick, not only on heal passes, so the victim's arrow count follows sticking
		// at once.
		syncVictimArrowCounts(level);
	}

	/**
	 * For each scene with a live living victim, counts extras that are arrows currently stuck to
	 * it and passes that count, capped at 127, to the victim's m_21317_. The count is also written
	 * when it is 0.
	 */
	private static void syncVictimArrowCounts(ClientLevel level) {
		if (level == null) {
			return;
		}
		if (SCENES.isEmpty()) {
			return;
		}

		for (ClientGhostScene scene : new ArrayList<>(SCENES.values())) {
			Entity victimEntity = level.m_6815_(scene.victimEntityId());
			if (!(victimEntity instanceof LivingEntity victimLiving) || victimLiving.m_213877_()) {
				continue;
			}

			int stuckArrowCount = 0;
			if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty()) {
				for (int extraId : scene.extraEntityIds()) {
					TrackedPlayback playback = EXTRA_PLAYBACKS.get(extraId);
					if (playback == null) {
						continue;
					}
					if (!playback.stuckToVictim) {
						continue;
					}
					if (playback.entity instanceof AbstractArrow) {
						stuckArrowCount++;
					}
				}
			}

			try {
				victimLiving.m_21317_(Math.min(127, stuckArrowCount));
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Builds an unregistered echo from player actor data, with its own copy of the frames, name,
	 * main arm, skin profile, copied equipment, equipment keyframes and effects, and full health.
	 * The caller seeks, tags and registers it. The six equipment stacks must be non-null because
	 * each is copied.
	 */
	private static EchoEntity createPlayerEcho(ClientLevel level, GhostSceneSpawnS2CPacket.PlayerActorData data) {
		List<EchoTracker.PlayerEcho> frames = new ArrayList<>(data.frames());
		EchoEntity entity = new EchoEntity(level, frames);
		entity.m_6593_(Component.m_237113_(data.name()));
		entity.m_20340_(false);
		entity.m_146915_(false);
		entity.setMainArm(data.leftHanded() ? HumanoidArm.LEFT : HumanoidArm.RIGHT);

		GameProfile profile = new GameProfile(data.profileId(), data.name());
		if (data.texturesValue() != null && !data.texturesValue().isEmpty()) {
			String signature = data.texturesSignature();
			// The textures property is added only when a value exists; an empty signature is
			// passed as null.
			profile.getProperties().put("textures", new Property("textures", data.texturesValue(), (signature == null || signature.isEmpty()) ? null : signature));
		}
		entity.setSkinProfile(profile);

		entity.m_8061_(EquipmentSlot.MAINHAND, data.mainHand().m_41777_());
		entity.m_8061_(EquipmentSlot.OFFHAND, data.offHand().m_41777_());
		entity.m_8061_(EquipmentSlot.HEAD, data.head().m_41777_());
		entity.m_8061_(EquipmentSlot.CHEST, data.chest().m_41777_());
		entity.m_8061_(EquipmentSlot.LEGS, data.legs().m_41777_());
		entity.m_8061_(EquipmentSlot.FEET, data.feet().m_41777_());

		if (data.equipmentKeyframes() != null && !data.equipmentKeyframes().isEmpty()) {
			List<EchoEntity.EquipmentKeyframe> keyframes = new ArrayList<>(data.equipmentKeyframes().size());
			for (GhostSceneSpawnS2CPacket.EquipmentKeyframe kf : data.equipmentKeyframes()) {
				keyframes.add(new EchoEntity.EquipmentKeyframe(
						kf.frameIndex(),
						kf.mainHand(),
						kf.offHand(),
						kf.head(),
						kf.chest(),
						kf.legs(),
						kf.feet()
				));
			}
			entity.setEquipmentKeyframes(keyframes);
		} else {
			entity.setEquipmentKeyframes(List.of());
		}

		// Null effect entries and null keyframes are skipped, and absent lists become empty lists.
		List<EchoEntity.EffectEntry> baseEffects = List.of();
		if (data.baseEffects() != null && !data.baseEffects().isEmpty()) {
			List<EchoEntity.EffectEntry> converted = new ArrayList<>(data.baseEffects().size());
			for (GhostSceneSpawnS2CPacket.EffectEntry entry : data.baseEffects()) {
				if (entry == null) {
					continue;
				}
				converted.add(new EchoEntity.EffectEntry(
						entry.effectId(),
						entry.amplifier(),
						entry.ambient(),
						entry.showParticles(),
						entry.showIcon()
				));
			}
			baseEffects = List.copyOf(converted);
		}

		List<EchoEntity.EffectsKeyframe> effectKeyframes = List.of();
		if (data.effectKeyframes() != null && !data.effectKeyframes().isEmpty()) {
			List<EchoEntity.EffectsKeyframe> converted = new ArrayList<>(data.effectKeyframes().size());
			for (GhostSceneSpawnS2CPacket.EffectsKeyframe kf : data.effectKeyframes()) {
				if (kf == null) {
					continue;
				}
				List<EchoEntity.EffectEntry> effects = List.of();
				if (kf.effects() != null && !kf.effects().isEmpty()) {
					List<EchoEntity.EffectEntry> effConverted = new ArrayList<>(kf.effects().size());
					for (GhostSceneSpawnS2CPacket.EffectEntry entry : kf.effects()) {
						if (entry == null) {
							continue;
						}
						effConverted.add(new EchoEntity.EffectEntry(
								entry.effectId(),
								entry.amplifier(),
								entry.ambient(),
								entry.showParticles(),
								entry.showIcon()
						));
					}
					effects = List.copyOf(effConverted);
				}
				converted.add(new EchoEntity.EffectsKeyframe(kf.frameIndex(), effects));
			}
			effectKeyframes = List.copyOf(converted);
		}

		entity.setEffects(baseEffects, effectKeyframes);

		float max = entity.m_21233_();
		entity.m_21153_(max > 0.0F ? max : 1.0F);

		return entity;
	}

	/**
	 * Returns an unregistered living ghost, or null when the type id is unknown or the type is not
	 * living. It sets the inert flags, name, copied equipment, base entity data and the first
	 * frame's pose; the caller tags and registers it.
	 */
	private static LivingEntity createMobGhost(ClientLevel level, GhostSceneSpawnS2CPacket.MobActorData data) {
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(data.entityTypeId());
		if (type == null) {
			return null;
		}
		Entity entity = type.m_20615_(level);
		if (!(entity instanceof LivingEntity living)) {
			return null;
		}

		living.f_19794_ = true;
		living.m_20242_(true);
		living.m_20331_(true);
		living.m_20225_(true);
		living.m_146915_(false);
		if (living instanceof Mob mob) {
			mob.m_21557_(true);
		}

		living.m_6593_(Component.m_237113_(data.name()));
		living.m_20340_(false);

		living.m_8061_(EquipmentSlot.MAINHAND, data.mainHand().m_41777_());
		living.m_8061_(EquipmentSlot.OFFHAND, data.offHand().m_41777_());
		living.m_8061_(EquipmentSlot.HEAD, data.head().m_41777_());
		living.m_8061_(EquipmentSlot.CHEST, data.chest().m_41777_());
		living.m_8061_(EquipmentSlot.LEGS, data.legs().m_41777_());
		living.m_8061_(EquipmentSlot.FEET, data.feet().m_41777_());

		if (data.baseEntityData() != null && !data.baseEntityData().isEmpty()) {
			living.m_20088_().m_135356_(data.baseEntityData());
		}

		if (!data.frames().isEmpty()) {
			EchoTracker.PlayerEcho initial = data.frames().get(0);
			living.m_6034_(initial.x(), initial.y(), initial.z());
			living.m_146922_(initial.yaw());
			living.m_146926_(initial.pitch());
			living.m_5618_(initial.bodyYaw());
			living.m_5616_(initial.headYaw());
			living.m_20256_(Vec3.f_82478_);
			// Initial fire uses the frame flag directly; the playback's seekToFrame then reapplies
			// it through shouldRenderTrackedFire.
			living.m_7311_(initial.onFire() ? 20 : 0);
		}

		float max = living.m_21233_();
		living.m_21153_(max > 0.0F ? max : 1.0F);
		return living;
	}

	/**
	 * Handles used by the outer helpers below, each resolved once by trying the declared name and
	 * then a second declared name; null disables the matching setter.
	 */
	private static final Method BLOCK_DISPLAY_SET_BLOCK_STATE = resolveBlockDisplaySetBlockState();
	private static final Method DISPLAY_SET_BRIGHTNESS_OVERRIDE = resolveDisplaySetBrightnessOverride();
	private static final Method DISPLAY_SET_SHADOW_RADIUS = resolveDisplaySetShadowRadius();
	private static final Method DISPLAY_SET_SHADOW_STRENGTH = resolveDisplaySetShadowStrength();

	private static Method resolveBlockDisplaySetBlockState() {
		try {
			Method m = Display.BlockDisplay.class.getDeclaredMethod("setBlockState", BlockState.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored) {
		}
		try {
			Method m = Display.BlockDisplay.class.getDeclaredMethod("m_269329_", BlockState.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored2) {
			return null;
		}
	}

	private static void setBlockState(Display.BlockDisplay display, BlockState state) {
		if (display == null || state == null || BLOCK_DISPLAY_SET_BLOCK_STATE == null) {
			return;
		}
		try {
			BLOCK_DISPLAY_SET_BLOCK_STATE.invoke(display, state);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Brightness comes from Brightness.m_269373_ applied to LevelRenderer.m_109541_ at pos. A null
	 * level or pos, or any failure, gives Brightness.f_268536_.
	 */
	private static Brightness resolveBlockDisplayBrightness(ClientLevel level, BlockPos pos) {
		if (level == null || pos == null) {
			return Brightness.f_268536_;
		}
		try {
			return Brightness.m_269373_(LevelRenderer.m_109541_(level, pos));
		} catch (Throwable ignored) {
			return Brightness.f_268536_;
		}
	}

	/**
	 * Each call samples brightness for the given block, so selfHeal and the per-frame calls keep
	 * the display matched to that position as it changes; the shadow radius and strength are set
	 * to 0.
	 */
	private static void applyBlockDisplayVisuals(Display.BlockDisplay display, ClientLevel level, BlockPos pos) {
		if (display == null) {
			return;
		}
		setDisplayBrightnessOverride(display, resolveBlockDisplayBrightness(level, pos));
		setDisplayShadowRadius(display, 0.0F);
		setDisplayShadowStrength(display, 0.0F);
	}

	private static Method resolveDisplaySetBrightnessOverride() {
		try {
			Method m = Display.class.getDeclaredMethod("setBrightnessOverride", Brightness.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored) {
		}
		try {
			Method m = Display.class.getDeclaredMethod("a", Brightness.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored2) {
			return null;
		}
	}

	/**
	 * Silently does nothing when the handle is missing or the call fails.
	 */
	private static void setDisplayBrightnessOverride(Display display, Brightness brightness) {
		if (display == null || brightness == null || DISPLAY_SET_BRIGHTNESS_OVERRIDE == null) {
			return;
		}
		try {
			DISPLAY_SET_BRIGHTNESS_OVERRIDE.invoke(display, brightness);
		} catch (Throwable ignored) {
		}
	}

	private static Method resolveDisplaySetShadowRadius() {
		try {
			Method m = Display.class.getDeclaredMethod("setShadowRadius", float.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored) {
		}
		try {
			Method m = Display.class.getDeclaredMethod("t", float.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored2) {
			return null;
		}
	}

	private static void setDisplayShadowRadius(Display display, float radius) {
		if (display == null || DISPLAY_SET_SHADOW_RADIUS == null) {
			return;
		}
		try {
			DISPLAY_SET_SHADOW_RADIUS.invoke(display, radius);
		} catch (Throwable ignored) {
		}
	}

	private static Method resolveDisplaySetShadowStrength() {
		try {
			Method m = Display.class.getDeclaredMethod("setShadowStrength", float.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored) {
		}
		try {
			Method m = Display.class.getDeclaredMethod("u", float.class);
			m.setAccessible(true);
			return m;
		} catch (Throwable ignored2) {
			return null;
		}
	}

	private static void setDisplayShadowStrength(Display display, float strength) {
		if (display == null || DISPLAY_SET_SHADOW_STRENGTH == null) {
			return;
		}
		try {
			DISPLAY_SET_SHADOW_STRENGTH.invoke(display, strength);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Builds an unregistered extra by type path. item becomes an ItemEntity holding a copy of the
	 * stack; falling_block becomes a block display; firework_rocket becomes a rocket built from
	 * the item; other paths come from the registry. Inert flags, projectile item, cloud duration,
	 * base data and the first frame are then applied; null for unknown types.
	 */
	private static Entity createExtraGhost(ClientLevel level, GhostSceneSpawnS2CPacket.TrackedEntityData data) {
		ResourceLocation typeId = data.entityTypeId();
		String path = typeId == null ? "" : typeId.m_135815_();
		Entity entity;
		boolean applyBaseEntityData = true;
		if (path.equals("item")) {
			ItemStack item = data.item() == null ? ItemStack.f_41583_ : data.item();
			entity = new ItemEntity(level, 0.0, 0.0, 0.0, item.m_41777_());
			if (entity instanceof ItemEntity itemEntity) {
				try {
					// m_32010_ is given Short.MAX_VALUE on every dropped-item ghost.
					itemEntity.m_32010_(Short.MAX_VALUE);
				} catch (Throwable ignored) {
				}
			}
		} else if (path.equals("falling_block")) {
			// Falling blocks are replayed as block displays.
			int stateId = 0;
			ItemStack item = data.item() == null ? ItemStack.f_41583_ : data.item();
			try {
				if (item.m_41782_() && item.m_41783_() != null && item.m_41783_().m_128441_("PastEchoesBlockStateId")) {
					stateId = item.m_41783_().m_128451_("PastEchoesBlockStateId");
				}
			} catch (Throwable ignored) {
			}
			// A stored id of 0 is treated as absent. Resolution falls back from the tag id to the
			// item's block default state and then to the default state of Blocks.f_49992_, so the
			// display always receives some state.
			BlockState state = stateId == 0 ? null : Block.m_49803_(stateId);
			if (state == null) {
				try {
					if (!item.m_41619_() && item.m_41720_() instanceof BlockItem bi) {
						state = bi.m_40614_().m_49966_();
					}
				} catch (Throwable ignored) {
				}
			}
			if (state == null) {
				state = Blocks.f_49992_.m_49966_();
			}

			applyBaseEntityData = false;

			Entity raw = EntityType.f_268573_.m_20615_(level);
			if (!(raw instanceof Display.BlockDisplay display)) {
				return null;
			}
			setBlockState(display, state);
			applyBlockDisplayVisuals(display, level, null);
			entity = display;
		} else if (path.equals("firework_rocket")) {
			applyBaseEntityData = false;
			ItemStack item = data.item() == null ? ItemStack.f_41583_ : data.item();
			// An empty item is replaced by a new stack of Items.f_42688_ so the rocket has a stack
			// to show.
			if (item.m_41619_()) {
				item = new ItemStack(Items.f_42688_);
			}
			entity = new FireworkRocketEntity(level, 0.0, 0.0, 0.0, item.m_41777_());
		} else {
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
			if (type == null) {
				return null;
			}
			entity = type.m_20615_(level);
		}
		if (entity == null) {
			return null;
		}

		entity.f_19794_ = true;
		entity.m_20242_(true);
		entity.m_20331_(true);
		entity.m_20225_(true);
		entity.m_146915_(false);

		if (entity instanceof ThrowableItemProjectile tip) {
			ItemStack item = data.item() == null ? ItemStack.f_41583_ : data.item();
			if (!item.m_41619_()) {
				try {
					tip.m_37446_(item.m_41777_());
				} catch (Throwable ignored) {
				}
			}
		} else if (entity instanceof AreaEffectCloud cloud) {
			cloud.m_19734_(72000);
		}

		// Falling blocks and fireworks never receive recorded base data, in line with
		// TrackedPlayback.shouldApplyEntityData.
		if (applyBaseEntityData && data.baseEntityData() != null && !data.baseEntityData().isEmpty()) {
			entity.m_20088_().m_135356_(data.baseEntityData());
		}
		if (data.frames() != null && !data.frames().isEmpty()) {
			GhostSceneSpawnS2CPacket.EntityFrame first = data.frames().get(0);
			entity.m_6034_(first.x(), first.y(), first.z());
			entity.m_146922_(first.yaw());
			entity.m_146926_(first.pitch());
			entity.m_20256_(Vec3.f_82478_);
			entity.m_7311_(shouldRenderTrackedFire(entity, first.onFire()) ? 20 : 0);
			entity.m_6842_(!first.present());
		}
		return entity;
	}

	/**
	 * Post-decrement: the first call returns Integer.MAX_VALUE - 10000, the next returns one less,
	 * and so on.
	 */
	private static int allocateClientEntityId() {
		return nextClientEntityId--;
	}

	/**
	 * The id is set on the entity before m_104627_ registers it, so the entity and the
	 * registration agree; a failure to set the id is ignored and registration still happens.
	 */
	private static void putClientSideEntity(ClientLevel level, int desiredEntityId, Entity entity) {
		if (level == null || entity == null) {
			return;
		}
		try {
			entity.m_20234_(desiredEntityId);
		} catch (Throwable ignored) {
		}
		level.m_104627_(desiredEntityId, entity);
	}

	/**
	 * Examples: (-3, 50) gives 0, (120, 50) gives 49, and any desired value with 0 frames gives 0.
	 */
	private static int clampFrameIndex(int desired, int frameCount) {
		if (frameCount <= 0) {
			return 0;
		}
		if (desired < 0) {
			return 0;
		}
		if (desired >= frameCount) {
			return frameCount - 1;
		}
		return desired;
	}

	/**
	 * Example: a scene started at frame 390, 15 ticks ago, gives (390 + 15) mod 400 = 5.
	 */
	private static int estimateSceneFrame(ClientGhostScene scene) {
		if (scene == null) {
			return 0;
		}
		int delta = clientTickCounter - scene.startClientTick();
		return Math.floorMod(scene.startFrameIndex() + delta, SCENE_FRAME_COUNT);
	}

	/**
	 * Shortest distance around a loop of size mod: floorMod(a-b) and its complement, taking the
	 * smaller. Example with mod 400: a 3 and b 398 give 5.
	 */
	private static int circularDistance(int a, int b, int mod) {
		if (mod <= 0) {
			return 0;
		}
		int diff = Math.floorMod(a - b, mod);
		return Math.min(diff, mod - diff);
	}

	// Prefers live player echoes, then mob and extra playbacks, then event playback, then a tick-based estimate.
	private static int resolveScenePhase(ClientGhostScene scene, ClientLevel level) {
		if (scene == null) {
			return 0;
		}

		// Echo playback indexes are taken modulo 400 even when the echo's own frame list is
		// shorter; callers clamp again per actor.
		if (level != null) {
			Entity victim = level.m_6815_(scene.victimEntityId());
			if (victim instanceof EchoEntity echo && !echo.m_213877_()) {
				return Math.floorMod(echo.getPlaybackIndex(), SCENE_FRAME_COUNT);
			}

			if (scene.killerEntityId() != -1) {
				Entity killer = level.m_6815_(scene.killerEntityId());
				if (killer instanceof EchoEntity echo && !echo.m_213877_()) {
					return Math.floorMod(echo.getPlaybackIndex(), SCENE_FRAME_COUNT);
				}
			}

			if (scene.killerOwnerEntityId() != -1) {
				Entity owner = level.m_6815_(scene.killerOwnerEntityId());
				if (owner instanceof EchoEntity echo && !echo.m_213877_()) {
					return Math.floorMod(echo.getPlaybackIndex(), SCENE_FRAME_COUNT);
				}
			}
		}

		// A mob playback's index is the next frame to play, so the phase read here is one ahead of
		// the frame last shown.
		if (scene.killerEntityId() != -1) {
			MobPlayback killerPlayback = MOB_PLAYBACKS.get(scene.killerEntityId());
			if (killerPlayback != null) {
				return Math.floorMod(killerPlayback.index, SCENE_FRAME_COUNT);
			}
		}

		if (scene.killerOwnerEntityId() != -1) {
			MobPlayback ownerPlayback = MOB_PLAYBACKS.get(scene.killerOwnerEntityId());
			if (ownerPlayback != null) {
				return Math.floorMod(ownerPlayback.index, SCENE_FRAME_COUNT);
			}
		}

		if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty()) {
			for (int extraId : scene.extraEntityIds()) {
				TrackedPlayback playback = EXTRA_PLAYBACKS.get(extraId);
				if (playback != null && !playback.entity.m_213877_()) {
					return Math.floorMod(playback.index, SCENE_FRAME_COUNT);
				}
			}
		}

		SceneEventPlayback eventsPlayback = EVENT_PLAYBACKS.get(scene.sceneId());
		if (eventsPlayback != null && !eventsPlayback.events.isEmpty()) {
			return Math.floorMod(eventsPlayback.index, SCENE_FRAME_COUNT);
		}

		return estimateSceneFrame(scene);
	}

	/**
	 * Ender dragon parts are removed first, each with m_142687_ and by id from the level, then the
	 * entity itself is removed the same way. Every call has its own catch, so one failure does not
	 * stop the rest.
	 */
	private static void removeGhostEntity(ClientLevel level, Entity entity) {
		if (entity == null) {
			return;
		}

		if (entity instanceof EnderDragon dragon) {
			try {
				EnderDragonPart[] parts = dragon.m_31156_();
				if (parts != null) {
					for (EnderDragonPart part : parts) {
						if (part == null) {
							continue;
						}
						try {
							part.m_142687_(Entity.RemovalReason.DISCARDED);
						} catch (Throwable ignored) {
						}
						if (level != null) {
							try {
								level.m_171642_(part.m_19879_(), Entity.RemovalReason.DISCARDED);
							} catch (Throwable ignored) {
							}
						}
					}
				}
			} catch (Throwable ignored) {
			}
		}

		try {
			entity.m_142687_(Entity.RemovalReason.DISCARDED);
		} catch (Throwable ignored) {
		}
		if (level != null) {
			try {
				level.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Writes the scene UUID and role into persistent data. Ender dragon parts get the same scene
	 * id and the role with "#part" appended, so cleanupSceneStrays finds them too.
	 */
	private static void tagGhost(Entity entity, UUID sceneId, String role) {
		if (entity == null || sceneId == null) {
			return;
		}
		try {
			CompoundTag tag = entity.getPersistentData();
			tag.m_128362_(TAG_SCENE_ID, sceneId);
			if (role != null) {
				tag.m_128359_(TAG_ROLE, role);
			}
		} catch (Throwable ignored) {
		}

		if (entity instanceof EnderDragon dragon) {
			try {
				EnderDragonPart[] parts = dragon.m_31156_();
				if (parts != null) {
					for (EnderDragonPart part : parts) {
						if (part == null) {
							continue;
						}
						try {
							CompoundTag tag = part.getPersistentData();
							tag.m_128362_(TAG_SCENE_ID, sceneId);
							if (role != null) {
								tag.m_128359_(TAG_ROLE, role + "#part");
							}
						} catch (Throwable ignored2) {
						}
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Every id the scene should own: victim, killer and owner when not -1, crowd, extras and
	 * current overlay displays.
	 */
	private static Set<Integer> buildExpectedEntityIds(ClientGhostScene scene) {
		Set<Integer> ids = new HashSet<>();
		if (scene == null) {
			return ids;
		}
		ids.add(scene.victimEntityId());
		if (scene.killerEntityId() != -1) {
			ids.add(scene.killerEntityId());
		}
		if (scene.killerOwnerEntityId() != -1) {
			ids.add(scene.killerOwnerEntityId());
		}
		if (scene.crowdEntityIds() != null && !scene.crowdEntityIds().isEmpty()) {
			ids.addAll(scene.crowdEntityIds());
		}
		if (scene.extraEntityIds() != null && !scene.extraEntityIds().isEmpty()) {
			ids.addAll(scene.extraEntityIds());
		}

		BlockOverlayPlayback overlay = BLOCK_OVERLAYS.get(scene.sceneId());
		if (overlay != null && overlay.getEntityIds() != null && !overlay.getEntityIds().isEmpty()) {
			ids.addAll(overlay.getEntityIds());
		}
		return ids;
	}

	/**
	 * Linear scan of every entity from m_104735_, used when the id lookup misses an entity that is
	 * still in that list.
	 */
	private static Entity findEntityInRenderList(ClientLevel level, int entityId) {
		if (level == null) {
			return null;
		}
		for (Entity e : level.m_104735_()) {
			if (e == null) {
				continue;
			}
			if (e.m_19879_() == entityId) {
				return e;
			}
		}
		return null;
	}

	// Removes entities tagged with this scene that are not expected, including duplicates of kept ids.
	private static void cleanupSceneStrays(ClientLevel level, UUID sceneId, Set<Integer> keepEntityIds) {
		if (level == null || sceneId == null) {
			return;
		}
		// The entities are copied first, so the removals in the loop below act on a fixed list.
		List<Entity> snapshot = new ArrayList<>();
		for (Entity e : level.m_104735_()) {
			snapshot.add(e);
		}

		Set<Integer> keptIds = new HashSet<>();
		for (Entity e : snapshot) {
			if (e == null) {
				continue;
			}
			CompoundTag tag;
			try {
				tag = e.getPersistentData();
			} catch (Throwable ignored) {
				continue;
			}
			if (tag == null || !tag.m_128403_(TAG_SCENE_ID)) {
				continue;
			}
			UUID tagged = tag.m_128342_(TAG_SCENE_ID);
			if (!sceneId.equals(tagged)) {
				continue;
			}
			int id = e.m_19879_();
			// keptIds.add is false for a second entity with the same id, so only the first copy of
			// each expected id survives and any later one is removed. A null keep set removes
			// every tagged entity.
			boolean shouldKeep = keepEntityIds != null && keepEntityIds.contains(id);
			if (shouldKeep && keptIds.add(id)) {
				continue;
			}
			// Removing the entity also drops any playback keyed by its id, so no playback keeps
			// driving a removed stray.
			removeGhostEntity(level, e);
			PLAYER_PLAYBACKS.remove(id);
			MOB_PLAYBACKS.remove(id);
			EXTRA_PLAYBACKS.remove(id);
		}
	}
}
