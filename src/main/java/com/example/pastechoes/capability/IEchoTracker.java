/*
 * Contract for the per-player echo capability: record ticks, flag swings and hurts between them,
 * read back the newest frames oldest first, clear the history, and save and load it through a
 * CompoundTag.
 */
package com.example.pastechoes.capability;

import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.INBTSerializable;

public interface IEchoTracker extends INBTSerializable<CompoundTag> {
    void recordTick(Player player);

    void markSwing(InteractionHand hand);

    void markHurt();

    List<PlayerEcho> getRecentEchoes(int maxFrames);

    void clearEchoes();

}
