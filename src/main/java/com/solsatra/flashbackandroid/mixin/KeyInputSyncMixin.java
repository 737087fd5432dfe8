/*
 * Hooks the start and end of AndroidKeyInput.onKey so camera helpers run around key handling, and
 * does nothing unless UiModeConfig reports Android. The HEAD hook syncs camera mode before an F10
 * press is handled. The RETURN hook acts only on presses, after onKey is done: it reports a camera
 * add for Insert or a delete for Delete, then signals an editor action for the editor keys.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeSyncCompat;
import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidKeyInput", remap = false)
public abstract class KeyInputSyncMixin {
    // Key values are GLFW key codes; action 1 is a press.
    @Inject(method = "onKey", at = @At("HEAD"), remap = false)
    private static void droidbridge$beforeAndroidKey(int key, int action, int mods, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // This runs at HEAD, so the sync is finished before onKey processes the F10 press; other
        // keys, repeats (action 2) and releases pass through untouched.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F10) {
            AndroidCameraModeSyncCompat.beforeRender();
        }
    }

    @Inject(method = "onKey", at = @At("RETURN"), remap = false)
    private static void droidbridge$afterAndroidKey(int key, int action, int mods, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // Repeats (action 2) and releases (action 0) return here, so each callback below fires for
        // a press event only.
        if (action != GLFW.GLFW_PRESS) return;

        // This runs at RETURN, after onKey has handled the key, so these callbacks see whatever
        // state onKey's handling of Insert or Delete produced.
        if (key == GLFW.GLFW_KEY_INSERT) AndroidMobileElementControls.afterCameraAdded();
        else if (key == GLFW.GLFW_KEY_DELETE) AndroidCameraModeSyncCompat.afterCameraDeleted();

        // Insert and Delete also reach this check, so they trigger both their own callback and the
        // editor-action status update.
        if (key == GLFW.GLFW_KEY_INSERT
                || key == GLFW.GLFW_KEY_DELETE
                || key == GLFW.GLFW_KEY_PAGE_UP
                || key == GLFW.GLFW_KEY_PAGE_DOWN
                || key == GLFW.GLFW_KEY_KP_1
                || key == GLFW.GLFW_KEY_KP_2
                || key == GLFW.GLFW_KEY_KP_3
                || key == GLFW.GLFW_KEY_KP_5) {
            AndroidCameraStatusCompat.onEditorAction();
        }
    }
}
