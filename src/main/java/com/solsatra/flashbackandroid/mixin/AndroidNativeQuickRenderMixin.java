/*
 * Hands every quickRenderMp4 call first to the native 1x export; when tryNative1x returns true the
 * stock render is cancelled, and when it returns false the stock method runs as usual.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidQuickRenderSpeedCompat", remap = false)
public abstract class AndroidNativeQuickRenderMixin {
	@Inject(method = "quickRenderMp4", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$native1x(CallbackInfo ci) {
		if (AndroidNativeExportBridge.tryNative1x()) ci.cancel();
	}
}
