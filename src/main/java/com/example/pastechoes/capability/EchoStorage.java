/*
 * Keeps a rolling history for each player of up to 400 tick frames in three parallel deques: pose
 * and motion echoes, equipment snapshots and active-effect lists. recordTick appends one entry to
 * each deque and trims from the front, and markSwing and markHurt set flags that the next
 * recordTick consumes. The getRecent methods copy out the newest frames, oldest first.
 * serializeNBT writes the three deques as separate lists, and deserializeNBT rebuilds them, then
 * pads or trims equipment and effects so index i refers to the same tick in all three.
 */
package com.example.pastechoes.capability;

import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class EchoStorage implements IEchoTracker {
    /**
     * Six stacks captured per tick; serializeNBT writes a null slot as an empty compound tag.
     */
    public record EquipmentSnapshot(ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {}
    /**
     * An effect is kept as its registry id plus amplifier and display flags only; no duration
     * field exists, so a restored frame cannot tell how long an effect had left.
     */
    public record EffectSnapshot(ResourceLocation effectId, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {}

    /**
     * Frame cap shared by all three deques; the 401st recorded tick evicts the oldest frame from
     * each.
     */
    private static final int MAX_FRAMES = 400;

    /**
     * Oldest frame at the head, newest at the tail; the three deques are matched by position, so
     * they must be appended and trimmed together.
     */
    private final Deque<PlayerEcho> echoes = new ArrayDeque<>(MAX_FRAMES);
    private final Deque<EquipmentSnapshot> equipment = new ArrayDeque<>(MAX_FRAMES);
    private final Deque<List<EffectSnapshot>> effects = new ArrayDeque<>(MAX_FRAMES);

    /**
     * Set between ticks by markSwing and markHurt and cleared by recordTick once folded into a
     * frame, so a swing marked between two recordTick calls shows up only in the following frame.
     */
    private boolean pendingSwingMainHand;
    private boolean pendingSwingOffHand;
    private boolean pendingHurt;

    @Override
    public void recordTick(Player player) {
        // Starts from the event-driven flags; the animation check below can only add a swing,
        // never clear one.
        boolean swingMainHand = pendingSwingMainHand;
        boolean swingOffHand = pendingSwingOffHand;

        // Fallback: infer swing events from animation state.
        if (player.f_20911_ && player.f_20913_ <= 1 && player.f_20912_ != null) {
            if (player.f_20912_ == InteractionHand.MAIN_HAND) {
                swingMainHand = true;
            } else if (player.f_20912_ == InteractionHand.OFF_HAND) {
                swingOffHand = true;
            }
        }

        // Builds the echo from the player plus the merged swing flags and the pending hurt flag.
        PlayerEcho echo = PlayerEcho.of(player, swingMainHand, swingOffHand, pendingHurt);

        // Reset pending flags after capturing them.
        pendingSwingMainHand = false;
        pendingSwingOffHand = false;
        pendingHurt = false;

        // Appending echo, equipment and effects in the same call keeps the three deques the same
        // length, which the trim loop below and deserializeNBT rely on.
        echoes.addLast(echo);
        equipment.addLast(new EquipmentSnapshot(
            player.m_21205_().m_41777_(),
            player.m_21206_().m_41777_(),
            player.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41777_(),
            player.m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST).m_41777_(),
            player.m_6844_(net.minecraft.world.entity.EquipmentSlot.LEGS).m_41777_(),
            player.m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET).m_41777_()
        ));

        // Capture a simplified active-effect list each tick.
        List<EffectSnapshot> snapEffects = new ArrayList<>();
        // Effects whose type has no key in the Forge registry are dropped, because the id is the
        // only way the snapshot names an effect.
        for (MobEffectInstance inst : player.m_21220_()) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(inst.m_19544_());
            if (id == null) {
                continue;
            }
            snapEffects.add(new EffectSnapshot(
                id,
                inst.m_19564_(),
                inst.m_19571_(),
                inst.m_19572_(),
                inst.m_19575_()
            ));
        }

        // Store in a stable order so serialization is deterministic.
        snapEffects.sort(Comparator.comparing(e -> e.effectId().toString()));
        // List.copyOf freezes the frame; a tick with no effects stores an empty list, not null.
        effects.addLast(List.copyOf(snapEffects));

        // Each call adds one frame, so when the deques already held 400 this removes one head from
        // each and leaves 400; the isEmpty guards stop removeFirst from throwing on a shorter
        // equipment or effects deque.
        while (echoes.size() > MAX_FRAMES) {
            echoes.removeFirst();
            if (!equipment.isEmpty()) {
                equipment.removeFirst();
            }
            if (!effects.isEmpty()) {
                effects.removeFirst();
            }
        }
    }

    @Override
    public void markSwing(InteractionHand hand) {
        // Any other value, null included, falls through both branches and sets no flag.
        if (hand == InteractionHand.MAIN_HAND) {
            pendingSwingMainHand = true;
        } else if (hand == InteractionHand.OFF_HAND) {
            pendingSwingOffHand = true;
        }
    }

    @Override
    public void markHurt() {
        // Hurt can happen between ticks; mark pending and also stamp onto the most recent echo
        // so we don't miss a hit that lands slightly before the next player tick.
        pendingHurt = true;
        // PlayerEcho is a record and cannot be changed, so the newest frame is swapped for a copy
        // that carries every field over with hurt set to true. The equipment and effects deques
        // are untouched, so alignment holds. pendingHurt also stays set, so the next recorded
        // frame is marked hurt too, and any exception from the rewrite is swallowed, leaving the
        // pending flag as the only record.
        try {
            PlayerEcho last = echoes.peekLast();
            // Does nothing on an empty history or when the newest frame already shows hurt.
            if (last != null && !last.hurt()) {
                echoes.removeLast();
                echoes.addLast(new PlayerEcho(
                    last.x(), last.y(), last.z(),
                    last.yaw(), last.pitch(), last.bodyYaw(), last.headYaw(),
                    last.sneaking(), last.swingMainHand(), last.swingOffHand(), true,
                    last.onFire(), last.swimming(), last.fallFlying(), last.sleeping(), last.sleepingPos(),
                    last.useHand(), last.useItemRemainingTicks(), last.walkAnimationSpeed(), last.walkAnimationPosition(),
                    last.attackAnim(), last.attackHand(), last.attackAnimationTicks()
                ));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public List<PlayerEcho> getRecentEchoes(int maxFrames) {
        // A negative maxFrames counts as zero and yields an empty list. skip drops the oldest
        // frames so only the newest remain, still oldest first: with 400 stored, maxFrames 100
        // gives skip 300 and returns frames 300 to 399, while 500 gives skip 0 and returns all
        // 400. The returned ArrayList is new, so callers can change it without touching the deque.
        int framesToTake = Math.max(0, maxFrames);
        int skip = Math.max(0, echoes.size() - framesToTake);
        List<PlayerEcho> snapshot = new ArrayList<>(Math.min(echoes.size(), framesToTake));

        int index = 0;
        for (PlayerEcho echo : echoes) {
            if (index++ < skip) {
                continue;
            }
            snapshot.add(echo);
        }

        return snapshot;
    }

    /**
     * Same selection as getRecentEchoes over the equipment deque; because the deques are aligned,
     * equal maxFrames gives lists whose indices match tick for tick.
     */
    public List<EquipmentSnapshot> getRecentEquipment(int maxFrames) {
        int framesToTake = Math.max(0, maxFrames);
        int skip = Math.max(0, equipment.size() - framesToTake);
        List<EquipmentSnapshot> snapshot = new ArrayList<>(Math.min(equipment.size(), framesToTake));

        int index = 0;
        for (EquipmentSnapshot snap : equipment) {
            if (index++ < skip) {
                continue;
            }
            snapshot.add(snap);
        }

        return snapshot;
    }

    public List<List<EffectSnapshot>> getRecentEffects(int maxFrames) {
        int framesToTake = Math.max(0, maxFrames);
        int skip = Math.max(0, effects.size() - framesToTake);
        List<List<EffectSnapshot>> snapshot = new ArrayList<>(Math.min(effects.size(), framesToTake));

        int index = 0;
        for (List<EffectSnapshot> snap : effects) {
            if (index++ < skip) {
                continue;
            }
            snapshot.add(snap);
        }

        // Unlike the other two getters, this result is unmodifiable, and the inner lists were
        // already frozen when stored.
        return List.copyOf(snapshot);
    }

    @Override
    public void clearEchoes() {
        echoes.clear();
        equipment.clear();
        effects.clear();
    }

    @Override
    public CompoundTag serializeNBT() {
        // Writes three lists keyed "Echoes", "Equipment" and "Effects", each in deque order with
        // the oldest first, so deserializeNBT can rebuild positions directly.
        CompoundTag tag = new CompoundTag();
        ListTag echoListTag = new ListTag();
        for (PlayerEcho echo : echoes) {
            CompoundTag echoTag = new CompoundTag();
            echoTag.m_128347_("x", echo.x());
            echoTag.m_128347_("y", echo.y());
            echoTag.m_128347_("z", echo.z());
            echoTag.m_128350_("yaw", echo.yaw());
            echoTag.m_128350_("pitch", echo.pitch());
            echoTag.m_128350_("bodyYaw", echo.bodyYaw());
            echoTag.m_128350_("headYaw", echo.headYaw());
            echoTag.m_128379_("sneaking", echo.sneaking());
            echoTag.m_128379_("swingMainHand", echo.swingMainHand());
            echoTag.m_128379_("swingOffHand", echo.swingOffHand());
            echoTag.m_128379_("hurt", echo.hurt());
            echoTag.m_128379_("onFire", echo.onFire());
            echoTag.m_128379_("swimming", echo.swimming());
            echoTag.m_128379_("fallFlying", echo.fallFlying());
            echoTag.m_128379_("sleeping", echo.sleeping());
            // The sleep position is written only when present, so a missing key on load means
            // null.
            if (echo.sleepingPos() != null) {
                echoTag.m_128356_("sleepPos", echo.sleepingPos().m_121878_());
            }
            echoTag.m_128344_("useHand", echo.useHand());
            echoTag.m_128405_("useRemain", echo.useItemRemainingTicks());
            echoTag.m_128350_("walkSpeed", echo.walkAnimationSpeed());
            echoTag.m_128350_("walkPos", echo.walkAnimationPosition());
            echoTag.m_128350_("attackAnim", echo.attackAnim());
            echoTag.m_128344_("attackHand", echo.attackHand());
            echoTag.m_128405_("attackAnimTicks", echo.attackAnimationTicks());
            echoListTag.add(echoTag);
        }
        tag.m_128365_("Echoes", echoListTag);

        ListTag equipmentListTag = new ListTag();
        for (EquipmentSnapshot snap : equipment) {
            CompoundTag eqTag = new CompoundTag();
            // A null slot becomes an empty compound; a non-null stack is written into a fresh
            // compound through m_41739_.
            eqTag.m_128365_("mainHand", snap.mainHand == null ? new CompoundTag() : snap.mainHand.m_41739_(new CompoundTag()));
            eqTag.m_128365_("offHand", snap.offHand == null ? new CompoundTag() : snap.offHand.m_41739_(new CompoundTag()));
            eqTag.m_128365_("head", snap.head == null ? new CompoundTag() : snap.head.m_41739_(new CompoundTag()));
            eqTag.m_128365_("chest", snap.chest == null ? new CompoundTag() : snap.chest.m_41739_(new CompoundTag()));
            eqTag.m_128365_("legs", snap.legs == null ? new CompoundTag() : snap.legs.m_41739_(new CompoundTag()));
            eqTag.m_128365_("feet", snap.feet == null ? new CompoundTag() : snap.feet.m_41739_(new CompoundTag()));
            equipmentListTag.add(eqTag);
        }
        tag.m_128365_("Equipment", equipmentListTag);

        ListTag effectsFramesTag = new ListTag();
        for (List<EffectSnapshot> frameEffects : effects) {
            // Each frame gets its own compound under "effects", so a frame with no effects still
            // fills a list slot and frame indices stay aligned with the echoes.
            CompoundTag frameTag = new CompoundTag();
            ListTag frameList = new ListTag();
            for (EffectSnapshot eff : frameEffects) {
                CompoundTag effTag = new CompoundTag();
                effTag.m_128359_("id", eff.effectId().toString());
                effTag.m_128405_("amp", eff.amplifier());
                effTag.m_128379_("ambient", eff.ambient());
                effTag.m_128379_("showParticles", eff.showParticles());
                effTag.m_128379_("showIcon", eff.showIcon());
                frameList.add(effTag);
            }
            frameTag.m_128365_("effects", frameList);
            effectsFramesTag.add(frameTag);
        }
        tag.m_128365_("Effects", effectsFramesTag);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // Starts from empty, so loading replaces any history recorded earlier instead of merging
        // with it.
        echoes.clear();
        equipment.clear();
        effects.clear();
        ListTag echoListTag = tag.m_128437_("Echoes", 10);
        for (int i = 0; i < echoListTag.size(); i++) {
            CompoundTag echoTag = echoListTag.m_128728_(i);
            double x = echoTag.m_128459_("x");
            double y = echoTag.m_128459_("y");
            double z = echoTag.m_128459_("z");
            float yaw = echoTag.m_128457_("yaw");
            float pitch = echoTag.m_128457_("pitch");
            // bodyYaw and headYaw fall back to yaw when the key with the checked type is absent,
            // and the later optional fields fall back to 0, 0.0f or null, so a tag lacking those
            // keys still loads.
            float bodyYaw = echoTag.m_128425_("bodyYaw", 5) ? echoTag.m_128457_("bodyYaw") : yaw;
            float headYaw = echoTag.m_128425_("headYaw", 5) ? echoTag.m_128457_("headYaw") : yaw;
            boolean sneaking = echoTag.m_128471_("sneaking");
            boolean swingMainHand = echoTag.m_128471_("swingMainHand");
            boolean swingOffHand = echoTag.m_128471_("swingOffHand");
            boolean hurt = echoTag.m_128471_("hurt");
            boolean onFire = echoTag.m_128471_("onFire");
            boolean swimming = echoTag.m_128471_("swimming");
            boolean fallFlying = echoTag.m_128471_("fallFlying");
            boolean sleeping = echoTag.m_128471_("sleeping");
            // A missing sleepPos restores null, mirroring serializeNBT, which omits the key for a
            // null position.
            BlockPos sleepingPos = echoTag.m_128425_("sleepPos", 4) ? BlockPos.m_122022_(echoTag.m_128454_("sleepPos")) : null;
            byte useHand = echoTag.m_128425_("useHand", 1) ? echoTag.m_128445_("useHand") : 0;
            int useRemain = echoTag.m_128425_("useRemain", 3) ? echoTag.m_128451_("useRemain") : 0;
            float walkSpeed = echoTag.m_128425_("walkSpeed", 5) ? echoTag.m_128457_("walkSpeed") : 0.0f;
            float walkPos = echoTag.m_128425_("walkPos", 5) ? echoTag.m_128457_("walkPos") : 0.0f;
            float attackAnim = echoTag.m_128425_("attackAnim", 5) ? echoTag.m_128457_("attackAnim") : 0.0f;
            byte attackHand = echoTag.m_128425_("attackHand", 1) ? echoTag.m_128445_("attackHand") : 0;
            int attackAnimTicks = echoTag.m_128425_("attackAnimTicks", 3) ? echoTag.m_128451_("attackAnimTicks") : 0;
            echoes.addLast(new PlayerEcho(
                x, y, z, yaw, pitch, bodyYaw, headYaw,
                sneaking, swingMainHand, swingOffHand, hurt,
                onFire, swimming, fallFlying, sleeping, sleepingPos,
                useHand, useRemain,
                walkSpeed, walkPos,
                attackAnim, attackHand, attackAnimTicks
            ));
            // Trimming inside the loop means a tag holding more than 400 entries keeps only its
            // last 400; for example, 450 stored echoes leave entries 50 to 449.
            while (echoes.size() > MAX_FRAMES) {
                echoes.removeFirst();
            }
        }

        ListTag equipmentListTag = tag.m_128437_("Equipment", 10);
        for (int i = 0; i < equipmentListTag.size(); i++) {
            CompoundTag eqTag = equipmentListTag.m_128728_(i);
            // A missing slot key yields a compound that is passed to m_41712_ the same way as a
            // stored one.
            ItemStack mainHand = ItemStack.m_41712_(eqTag.m_128469_("mainHand"));
            ItemStack offHand = ItemStack.m_41712_(eqTag.m_128469_("offHand"));
            ItemStack head = ItemStack.m_41712_(eqTag.m_128469_("head"));
            ItemStack chest = ItemStack.m_41712_(eqTag.m_128469_("chest"));
            ItemStack legs = ItemStack.m_41712_(eqTag.m_128469_("legs"));
            ItemStack feet = ItemStack.m_41712_(eqTag.m_128469_("feet"));

            equipment.addLast(new EquipmentSnapshot(mainHand, offHand, head, chest, legs, feet));
            while (equipment.size() > MAX_FRAMES) {
                equipment.removeFirst();
            }
        }

        // Effects
        ListTag effectsFramesTag = tag.m_128437_("Effects", 10);
        for (int i = 0; i < effectsFramesTag.size(); i++) {
            CompoundTag frameTag = effectsFramesTag.m_128728_(i);
            ListTag frameList = frameTag.m_128437_("effects", 10);
            List<EffectSnapshot> frameEffects = new ArrayList<>(frameList.size());
            for (int j = 0; j < frameList.size(); j++) {
                CompoundTag effTag = frameList.m_128728_(j);
                String idStr = effTag.m_128461_("id");
                // Skips entries with an empty id and ids for which m_135820_ yields null; the
                // effect does not need to be in the registry for the snapshot to load.
                if (idStr == null || idStr.isEmpty()) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.m_135820_(idStr);
                if (id == null) {
                    continue;
                }
                frameEffects.add(new EffectSnapshot(
                    id,
                    effTag.m_128451_("amp"),
                    effTag.m_128471_("ambient"),
                    effTag.m_128471_("showParticles"),
                    effTag.m_128471_("showIcon")
                ));
            }
            // Re-sorting restores the order recordTick uses, even if the stored list was in a
            // different order.
            frameEffects.sort(Comparator.comparing(e -> e.effectId().toString()));
            effects.addLast(List.copyOf(frameEffects));
            while (effects.size() > MAX_FRAMES) {
                effects.removeFirst();
            }
        }

        // Pad or trim equipment and effects so they match the echo count.
        while (equipment.size() < echoes.size()) {
            // Padding goes on the tail, with ItemStack.f_41583_ in every slot, while surplus is
            // dropped from the head. For example, 10 echoes with 7 equipment entries gain 3 padded
            // frames at the end, and 12 effect frames lose their first 2.
            equipment.addLast(new EquipmentSnapshot(
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                ItemStack.f_41583_
            ));
        }
        while (equipment.size() > echoes.size()) {
            equipment.removeFirst();
        }

        // Missing effect frames become empty lists, so getRecentEffects never returns a null
        // frame.
        while (effects.size() < echoes.size()) {
            effects.addLast(List.of());
        }
        while (effects.size() > echoes.size()) {
            effects.removeFirst();
        }
    }
}
