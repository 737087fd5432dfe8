/*
 * Routes AndroidCompat's HUD drawing, touch handling and keyframe add/delete through the
 * element-timeline overlays. After drawHud finishes, five overlays draw in a fixed order. Touches
 * go first to the interpolation-type control, then to the mobile element controls. The original
 * handler runs only if neither claims the touch. Keyframe add and delete are skipped whenever the
 * element timeline consumes a pending global request.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraTimelineOverlay;
import com.solsatra.flashbackandroid.AndroidElementTimelineCompat;
import com.solsatra.flashbackandroid.AndroidInterpolationTypeCompat;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.AndroidVisualsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCompat", remap = false)
public abstract class AndroidElementTimelineMixin {

    @Inject(method = "drawHud", at = @At("TAIL"), remap = false)
    private static void flashDroid$drawElements(Object graphics, CallbackInfo ci) {
        // These calls run in this order every frame. Reordering them changes which overlay is
        // drawn last.
        AndroidCameraTimelineOverlay.draw(graphics);
        AndroidElementTimelineCompat.draw(graphics);
        AndroidInterpolationTypeCompat.draw(graphics);
        AndroidMobileElementControls.drawScrollbar(graphics);
        AndroidVisualsCompat.draw(graphics);
    }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$elementTouch(double x, double y, int button, CallbackInfo ci) {
        // The first claimer wins. The early return stops the mobile controls from also handling a
        // touch the interpolation control already took.
        if (AndroidInterpolationTypeCompat.onButton(x, y, button)) {
            ci.cancel();
            return;
        }
        // If neither control claims the touch, AndroidCompat's own onButton runs.
        if (AndroidMobileElementControls.onOverlayButton(x, y, button)) ci.cancel();
    }

    @Inject(method = "keyframeAdd", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$elementKeyframeAdd(CallbackInfo ci) {
        // When consumeGlobalAdd returns true, the original add is cancelled. When it returns
        // false, the standard keyframe add runs.
        if (AndroidElementTimelineCompat.consumeGlobalAdd()) ci.cancel();
    }

    /**
     * Delete mirrors add: a consumed global delete cancels the original.
     */
    @Inject(method = "keyframeDelete", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$elementKeyframeDelete(CallbackInfo ci) {
        if (AndroidElementTimelineCompat.consumeGlobalDelete()) ci.cancel();
    }
}
