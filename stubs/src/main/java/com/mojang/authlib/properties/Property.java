// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.authlib.properties;

/** Signed profile property. */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    /** The signature, or null. */
    public String getSignature() { return signature; }
}
