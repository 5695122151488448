// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures a capability's type through an anonymous subclass: new CapabilityToken<IFoo>() {}. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {}

    /** The internal name of T, read from the subclass's generic superclass. */
    protected final String getType() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType p)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with its type");
        }
        Type t = p.getActualTypeArguments()[0];
        if (t instanceof ParameterizedType pt) t = pt.getRawType();
        if (!(t instanceof Class<?> c)) throw new IllegalStateException("CapabilityToken type is not a class: " + t);
        return CapabilityManager.internalName(c);
    }
}
