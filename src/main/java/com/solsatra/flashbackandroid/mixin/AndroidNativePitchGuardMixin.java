/*
 * While the native export backend is active, AndroidAudioPitchPolicy.adjust is skipped and returns
 * the speed it was given, so a speed of 0.5 yields 0.5 and the stream argument is ignored.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidAudioPitchPolicy", remap = false)
public abstract class AndroidNativePitchGuardMixin {
	@Inject(method = "adjust", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$stockPitch(Object stream, float speed, CallbackInfoReturnable<Float> cir) {
		if (AndroidNativeExportBridge.nativeBackendActive()) cir.setReturnValue(speed);
	}
}
