/*
 * While the native export backend is active, AndroidAudioCapturePolicy mutes nothing and its
 * volume tick is skipped; when inactive both methods run their stock logic.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidAudioCapturePolicy", remap = false)
public abstract class AndroidNativeCapturePolicyGuardMixin {
	@Inject(method = "shouldMuteCategory", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockVolumes(Object source, CallbackInfoReturnable<Boolean> cir) {
		// setReturnValue cancels the method and returns false for every source, so no category is
		// muted.
		if (AndroidNativeExportBridge.nativeBackendActive()) cir.setReturnValue(false);
	}

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockVolumeTick(CallbackInfo ci) {
		// The backend state is read again on each tick.
		if (AndroidNativeExportBridge.nativeBackendActive()) ci.cancel();
	}
}
