// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.world.entity;

/** Limb swing state: a speed easing towards the movement speed and a position that advances by it. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** setSpeed: sets the speed (and the previous speed). */
    public void m_267771_(float speed) {
        this.speed = speed;
        this.speedOld = speed;
    }

    /** update: speedOld = speed; speed eases towards movementSpeed by multiplier; position += speed. */
    public void m_267566_(float movementSpeed, float multiplier) {
        this.speedOld = this.speed;
        this.speed += (movementSpeed - this.speed) * multiplier;
        this.position += this.speed;
    }

    /** speed */
    public float m_267731_() { return speed; }

    /** speed(partial): between the previous and the current speed. */
    public float m_267711_(float partial) {
        return speedOld + (speed - speedOld) * partial;
    }

    /** position */
    public float m_267756_() { return position; }

    /** position(partial): the position partial ticks behind the next one. */
    public float m_267590_(float partial) {
        return position - speed * (1.0F - partial);
    }
}
