// Stand-in for Minecraft's world renderer: draws each entity of the world from the camera, keeping what was drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** What the last frame drew into the world. */
    public MultiBufferSource.BufferSource lastFrame = new MultiBufferSource.BufferSource();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel(float partialTick) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        PoseStack poseStack = new PoseStack();
        Vec3 camera = minecraft.getCameraEntity().position();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            Vec3 at = entity.position();
            entityRenderDispatcher.render(entity, at.x - camera.x, at.y - camera.y, at.z - camera.z, entity.getYRot(),
                    partialTick, poseStack, buffers, 0xF000F0);
        }
        lastFrame = buffers;
    }
}
