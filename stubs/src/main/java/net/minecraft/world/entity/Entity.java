// Stand-in for Minecraft's entity base class: who it is, where it is and where it looks.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private Vec3 position = new Vec3(0, 64, 0);
    private float yRot, xRot;
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    /** Where its eyes are: the players here all have theirs 1.62 blocks up. */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(position.x, position.y + getEyeHeight(), position.z);
    }

    public Vec3 getEyePosition() {
        return getEyePosition(1.0F);
    }

    public float getEyeHeight() {
        return 1.62F;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }
}
