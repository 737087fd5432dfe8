package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeSyncCompat;
import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All hooks here return early outside Android mode and respond only to presses (action 1); repeats
 * and releases pass through unchanged.
 */
@Mixin(targets = "com.solsatra.flashbackandroid.AndroidKeyInput", remap = false)
public abstract class KeyInputSyncMixin {
    // Key values are GLFW key codes; action 1 is a press.
    @Inject(method = "onKey", at = @At("HEAD"), remap = false)
    private static void droidbridge$beforeAndroidKey(int key, int action, int mods, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // Runs before the key is handled, so camera mode sync happens ahead of whatever that key
        // changes.
        if (action == 1 && key == 299) {
            AndroidCameraModeSyncCompat.beforeRender();
        }
    }

    @Inject(method = "onKey", at = @At("RETURN"), remap = false)
    private static void droidbridge$afterAndroidKey(int key, int action, int mods, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        if (action != 1) return;

        // Runs after the key is handled, so these callbacks see the camera list as changed by the
        // press.
        if (key == 260) AndroidMobileElementControls.afterCameraAdded();
        else if (key == 261) AndroidCameraModeSyncCompat.afterCameraDeleted();

        // Keys 260 and 261 also reach this check, so they trigger both their own callback and the
        // editor-action status update.
        if (key == 260
                || key == 261
                || key == 266
                || key == 267
                || key == 321
                || key == 322
                || key == 323
                || key == 325) {
            AndroidCameraStatusCompat.onEditorAction();
        }
    }
}
