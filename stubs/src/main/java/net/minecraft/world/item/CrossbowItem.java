// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.item;

/** Crossbow: charges over 25 ticks (use duration 28, as vanilla). */
public class CrossbowItem extends Item {
    public CrossbowItem() {
        // Unlike vanilla, this ignores Quick Charge.
        super(UseAnim.CROSSBOW, 28);
    }

    /** isCharged: tag "Charged". */
    public static boolean m_40932_(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("Charged");
    }
}
