package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On Android, cancels the mouse grab while touch edit mode and the HUD are both active.
 */
@Mixin(targets = "net.minecraft.client.MouseHandler", priority = 1300)
public class TouchGrabGuardMixin {
	@Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
	private void droidbridge$preventTouchGrab(CallbackInfo ci) {
		// No effect off Android.
		if (!UiModeConfig.isAndroid()) return;
		// The grab is cancelled only when touch edit and the HUD are both on; otherwise it
		// proceeds.
		if (AndroidCompat.touchEdit && AndroidCompat.hud) {
			ci.cancel();
		}
	}
}
