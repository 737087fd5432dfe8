/*
 * Inside AndroidEditor26Compat.navigateCameraKeyframe, replaces the call to AndroidCompat.setTick
 * with camera navigation to that same tick.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidEditor26Compat", remap = false)
public abstract class EditorNavigationMixin {
    /**
     * require = 1 makes mixin application fail if no matching setTick call is found. The absolute
     * tick is passed through unchanged.
     */
    @Redirect(method = "navigateCameraKeyframe", at = @At(value = "INVOKE", target = "Lcom/solsatra/flashbackandroid/AndroidCompat;setTick(I)V", remap = false), require = 1, remap = false)
    private static void droidbridge$snapToCameraKey(int absoluteTick) {
        AndroidCameraNavigationCompat.navigateToCameraTick(absoluteTick);
    }
}
