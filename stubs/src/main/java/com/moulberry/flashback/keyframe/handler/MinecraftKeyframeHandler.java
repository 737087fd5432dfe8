// Stand-in for the replay editor's keyframe handler for the running game: moves the replay camera.
package com.moulberry.flashback.keyframe.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

public class MinecraftKeyframeHandler implements KeyframeHandler {
    private final Minecraft minecraft;

    public MinecraftKeyframeHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Moves the local player, the replay's free camera; a camera spectating another entity first goes back to it. */
    public void applyCameraPosition(Vector3d position, float yaw, float pitch) {
        Entity camera = minecraft.getCameraEntity();
        if (minecraft.player == null) return;
        if (camera != minecraft.player) minecraft.setCameraEntity(minecraft.player);
        minecraft.player.setPos(position.x, position.y, position.z);
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
    }
}
