// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** A piece of the ender dragon (real: extends Forge's PartEntity&lt;EnderDragon&gt;), with its own size. */
public class EnderDragonPart extends Entity {
    public final EnderDragon f_31010_;
    /** The part's name ("head", "neck", "body", "tail1".., "wing1"..). */
    public final String f_31011_;
    private final float width;
    private final float height;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(parentMob.m_6095_(), parentMob.m_9236_());
        this.f_31010_ = parentMob;
        this.f_31011_ = name;
        this.width = width;
        this.height = height;
        m_6034_(parentMob.m_20185_(), parentMob.m_20186_(), parentMob.m_20189_());
    }

    @Override
    public float m_20205_() { return width; }
    @Override
    public float m_20206_() { return height; }
}
