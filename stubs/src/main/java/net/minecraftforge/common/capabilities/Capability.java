// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common.capabilities;

/** Handle of one capability type (one object per type name; providers compare by identity). */
public class Capability<T> {
    private final String name;
    boolean registered;

    Capability(String name) {
        this.name = name;
    }

    /** The type's internal name, e.g. "com/example/IFoo". */
    public String getName() { return name; }

    /** True once RegisterCapabilitiesEvent.register ran for its type. */
    public boolean isRegistered() { return registered; }

    @Override
    public String toString() { return "Capability[" + name + (registered ? "" : ", unregistered") + "]"; }
}
