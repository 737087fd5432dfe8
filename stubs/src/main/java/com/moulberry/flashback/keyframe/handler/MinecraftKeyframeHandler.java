// Stand-in for the replay editor's keyframe handler for the running game: moves the camera entity.
package com.moulberry.flashback.keyframe.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

public class MinecraftKeyframeHandler implements KeyframeHandler {
    private final Minecraft minecraft;

    public MinecraftKeyframeHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void applyCameraPosition(Vector3d position, float yaw, float pitch) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) return;
        camera.setPos(position.x, position.y, position.z);
        camera.setYRot(yaw);
        camera.setXRot(pitch);
    }
}
