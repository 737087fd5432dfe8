/*
 * Cancels the static tick of AndroidExportAudioService at its start while the native export
 * backend is active, so its stock audio handling is skipped for that tick and resumes once the
 * backend is inactive.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidExportAudioService", remap = false)
public abstract class AndroidNativeExportAudioServiceGuardMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockAudio(CallbackInfo ci) {
		if (AndroidNativeExportBridge.nativeBackendActive()) ci.cancel();
	}
}
