/*
 * Skips AndroidFarAudioSettings.applyAfterVanillaListener while the native export backend is
 * active, leaving the listener as it was before the call; otherwise the method applies its stock
 * listener changes as usual.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidFarAudioSettings", remap = false)
public abstract class AndroidNativeFarAudioGuardMixin {
	@Inject(method = "applyAfterVanillaListener", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockListener(CallbackInfo ci) {
		if (AndroidNativeExportBridge.nativeBackendActive()) ci.cancel();
	}
}
