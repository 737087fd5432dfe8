// Stand-in for Minecraft's camera: each frame it takes the camera entity's eyes, or stands 4 blocks behind (or in front
// of) them in third person.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot, xRot;

    /** The game loop's per-frame update, with the camera entity and the perspective in force. */
    public void setup(ClientLevel level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        Vec3 eyes = entity.getEyePosition(partialTick);
        setPosition(eyes.x, eyes.y, eyes.z);
        setRotation(entity.getYRot() + (mirrored ? 180 : 0), mirrored ? -entity.getXRot() : entity.getXRot());
        if (detached) {
            double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
            setPosition(eyes.x + 4 * Math.sin(yaw) * Math.cos(pitch), eyes.y + 4 * Math.sin(pitch),
                    eyes.z - 4 * Math.cos(yaw) * Math.cos(pitch));
        }
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
