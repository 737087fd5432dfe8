/*
 * Intercepts key events at the head of the keyboard handler in Android UI mode. The export escape
 * guard can swallow an event outright. Otherwise each key goes to AndroidKeyInput, which may
 * cancel vanilla handling. Key presses then notify the camera and element helpers.
 */
package com.solsatra.flashbackandroid.legacy1219.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeSyncCompat;
import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidExportEscapeGuard;
import com.solsatra.flashbackandroid.AndroidKeyInput;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.UiModeConfig;

import net.minecraft.class_11908;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_309", priority = 1200, remap = false)
public abstract class KeyboardHandlerMixin1219
{
    // Key values are GLFW key codes
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void droidbridge$flashbackAndroidKey(long windowHandle, int action, class_11908 event, CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        int key = event.comp_4795();
        int modifiers = event.comp_4797();

        // Checked first, so a consumed key reaches none of the later hooks.
        if (AndroidExportEscapeGuard.shouldConsume(key, action))
        {
            ci.cancel();
            return;
        }

        // F10 presses sync the camera mode before AndroidKeyInput sees the key.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F10)
        {
            AndroidCameraModeSyncCompat.beforeRender();
        }

        AndroidKeyInput.onKey(key, action, modifiers);
        // Cancelling here does not end this method, so the press-only hooks below still run.
        AndroidKeyInput.consumeVanillaIfNeeded(key, action, ci);

        // Releases and repeats stop here because GLFW reports them with different action values.
        if (action != GLFW.GLFW_PRESS)
        {
            return;
        }

        if (key == GLFW.GLFW_KEY_INSERT)
        {
            AndroidMobileElementControls.afterCameraAdded();
        }
        else if (key == GLFW.GLFW_KEY_DELETE)
        {
            AndroidCameraModeSyncCompat.afterCameraDeleted();
        }

        // Any of these editor keys, including the two handled just above, marks an editor action
        // for the camera status display.
        if (key == GLFW.GLFW_KEY_INSERT || key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN
            || key == GLFW.GLFW_KEY_KP_1 || key == GLFW.GLFW_KEY_KP_2 || key == GLFW.GLFW_KEY_KP_3
            || key == GLFW.GLFW_KEY_KP_5)
        {
            AndroidCameraStatusCompat.onEditorAction();
        }
    }
}
