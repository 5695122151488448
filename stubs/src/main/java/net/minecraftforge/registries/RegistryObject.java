// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** Handle to an entry of a DeferredRegister; filled when the registry event fires. */
public class RegistryObject<T> implements Supplier<T> {
    /**
     * Has no equals override, so handles compare by identity; Forge's RegistryObject compares by
     * id.
     */
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** The registered value; throws NullPointerException before registration, as Forge. */
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    public boolean isPresent() { return value != null; }

    void set(T value) { this.value = value; }
}
