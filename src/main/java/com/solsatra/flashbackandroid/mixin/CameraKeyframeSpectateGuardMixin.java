package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationModeFix;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * While FlashDroid camera navigation asks to suppress Flashback's spectate
 * reset, reports the local player as the camera entity instead of the real one.
 */
@Mixin(targets = "com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler", remap = false)
public abstract class CameraKeyframeSpectateGuardMixin {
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
