/*
 * Gives the interpolation-type control first claim on touches that reach
 * AndroidElementTimelineCompat.onButton. When it handles a touch, the hook returns TRUE and the
 * timeline's own handling is skipped. Otherwise the original runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidInterpolationTypeCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidElementTimelineCompat", remap = false)
public abstract class AndroidInterpolationTypeTouchMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$interpolationTypeTouch(double mx, double my, int button,
                                                          CallbackInfoReturnable<Boolean> cir) {
        // AndroidElementTimelineMixin runs the same check on AndroidCompat.onButton, so both
        // layers offer the touch to this control.
        if (AndroidInterpolationTypeCompat.onButton(mx, my, button)) cir.setReturnValue(Boolean.TRUE);
    }
}
