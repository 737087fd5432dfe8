package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationSettleCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCameraModeCompat", remap = false)
public abstract class CameraNavigationSettleMixin {
	// Ahead of the hooks that cancel this update (order 900), so it runs on every one.
	@Inject(method = "afterCameraUpdate", at = @At("HEAD"), order = 900, remap = false)
	private static void flashdroid$settleFresh26_2CameraNavigation(
		Object camera, CallbackInfo ci) {
		// Runs on every camera mode update and returns at once when nothing is armed.
		AndroidCameraNavigationSettleCompat.afterCameraUpdate();
	}
}
