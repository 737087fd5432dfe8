// Stand-in for Minecraft's entity render dispatcher: places each entity's pose where it stands and draws hitboxes.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** Draws an entity at x, y, z from the camera. The stand-in's entities have no model to draw there. */
    public void render(Entity entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.popPose();
    }

    /** The edges of the entity's box (every entity of the stand-in is player-sized: 0.6 wide, 1.8 high) in a colour. */
    public static void renderHitbox(PoseStack poseStack, VertexConsumer consumer, Entity entity, float partialTick,
                                    float red, float green, float blue) {
        double[] at = poseStack.last();
        for (int corner = 0; corner < 8; corner++) {
            for (int axis = 1; axis < 8; axis <<= 1) {
                if ((corner & axis) != 0) continue;
                for (int end : new int[]{corner, corner | axis}) {
                    consumer.addVertex((float) (at[0] + ((end & 1) == 0 ? -0.3 : 0.3)), (float) (at[1] + ((end & 2) == 0 ? 0 : 1.8)),
                            (float) (at[2] + ((end & 4) == 0 ? -0.3 : 0.3))).setColor(red, green, blue, 1.0F);
                }
            }
        }
    }
}
