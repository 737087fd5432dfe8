/*
 * Hooks the entity render dispatcher so that an audio-source outline is drawn for each entity it
 * renders, just before that render call pops its pose. Two injections cover two render method
 * shapes, and both hand the same pose stack, buffer source and entity to
 * Android261AudioSourceOutline.draw. The partial tick is the only argument that differs between
 * them.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.Android261AudioSourceOutline;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named as a string and remap is false, so the class and method descriptors must
 * match the running game's names exactly as written.
 */
@Mixin(targets = "net.minecraft.client.renderer.entity.EntityRenderDispatcher", priority = 1600, remap = false)
public abstract class AudioSourceOutlineMixin261 {
    // Drawn while the pose still stands at the entity, before render pops it.
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"), remap = false)
    private void droidbridge$drawAudioSourceOutline(
        Entity entity,
        double x,
        double y,
        double z,
        float yaw,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        CallbackInfo ci
    ) {
        // The frame's own partialTick is passed through unchanged, so the outline is drawn for the
        // same sub-tick moment as the entity.
        Android261AudioSourceOutline.draw(poseStack, bufferSource, entity, partialTick);
    }

    // The render shape of another version; require = 0 lets it be absent.
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"), require = 0, remap = false)
    private void droidbridge$drawAudioSourceOutlineOneFloat(
        Entity entity,
        double x,
        double y,
        double z,
        float yaw,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        CallbackInfo ci
    ) {
        // This shape carries no partial-tick float, so a fixed 1.0f is passed in its place.
        Android261AudioSourceOutline.draw(poseStack, bufferSource, entity, 1.0f);
    }

}
