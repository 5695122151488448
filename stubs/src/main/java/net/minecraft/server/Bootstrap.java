// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.server;

/** Loads the vanilla content (entity types, items, blocks, effects) into the registries; idempotent. */
public class Bootstrap {
    private static volatile boolean done;

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (String name : new String[] {
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items",
                "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.EntityType"}) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("missing vanilla content class " + name, e);
            }
        }
    }
}
