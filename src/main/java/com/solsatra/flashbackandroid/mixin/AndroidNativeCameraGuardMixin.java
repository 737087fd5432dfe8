/*
 * Cancels both camera hooks of AndroidCameraModeCompat at their start while the native export
 * backend is active, so neither stock camera step runs for that update. The settle hook on
 * afterCameraUpdate uses order 900, placing it ahead of these default-order hooks, so it still
 * runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCameraModeCompat", remap = false)
public abstract class AndroidNativeCameraGuardMixin {
	/**
	 * Cancelling at HEAD skips the whole original method body.
	 */
	@Inject(method = "beforeCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockCameraBefore(CallbackInfo ci) {
		if (AndroidNativeExportBridge.nativeBackendActive()) ci.cancel();
	}

	/**
	 * The after-hook receives the camera but ignores it and only checks the backend.
	 */
	@Inject(method = "afterCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockCameraAfter(Object camera, CallbackInfo ci) {
		if (AndroidNativeExportBridge.nativeBackendActive()) ci.cancel();
	}
}
