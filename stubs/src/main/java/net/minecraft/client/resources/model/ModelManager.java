// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.client.resources.model;

/** Model manager (handed to armour layers through the Context; holds nothing in the stand-in). */
public class ModelManager {
}
