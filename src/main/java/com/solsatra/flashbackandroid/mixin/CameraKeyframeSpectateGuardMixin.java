package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationModeFix;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While FlashDroid camera navigation asks to suppress Flashback's spectate
 * reset, reports the local player as the camera entity instead of the real one.
 */
@Mixin(targets = "com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler", remap = false)
public abstract class CameraKeyframeSpectateGuardMixin {
	@Redirect(method = "applyCameraPosition", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/client/Minecraft;getCameraEntity()Lnet/minecraft/world/entity/Entity;"), remap = false)
	private Entity droidbridge$preserveFlashDroidCamera(Minecraft minecraft) {
		// Falls back to the real camera entity when suppression is off or localPlayer returns null
		// or a non-Entity.
		if (AndroidCameraNavigationModeFix.shouldSuppressFlashbackSpectateReset()
			&& AndroidCameraNavigationModeFix.localPlayer(minecraft) instanceof Entity navigation) {
			return navigation;
		}
		return minecraft.getCameraEntity();
	}
}
