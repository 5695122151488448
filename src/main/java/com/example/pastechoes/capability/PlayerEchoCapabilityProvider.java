/*
 * Owns one EchoStorage for the life of the provider and exposes it only under
 * PLAYER_ECHO_CAPABILITY, whatever the side. Saving and loading pass straight through to the
 * storage's own NBT.
 */
package com.example.pastechoes.capability;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Owns one player's EchoStorage and hands it out for PLAYER_ECHO_CAPABILITY on any side; its NBT is
 * the storage's.
 */
public class PlayerEchoCapabilityProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    private final EchoStorage storage = new EchoStorage();
    /**
     * Built once, so every lookup hands out the same storage instance.
     */
    private final LazyOptional<IEchoTracker> optional = LazyOptional.of(() -> storage);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Any other capability gets an empty optional.
        return cap == EchoCapabilityAttacher.PLAYER_ECHO_CAPABILITY ? optional.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return storage.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        storage.deserializeNBT(nbt);
    }
}
