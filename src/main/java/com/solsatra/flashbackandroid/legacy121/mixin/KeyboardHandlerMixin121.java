/*
 * Intercepts class_309.method_1466 on Android before its body runs. The export escape guard may
 * cancel the event outright. A press of F10 calls beforeRender first. Every remaining event then
 * reaches AndroidKeyInput. On presses only, Insert and Delete trigger follow-ups and a fixed set
 * of editor keys refreshes camera status.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeSyncCompat;
import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidExportEscapeGuard;
import com.solsatra.flashbackandroid.AndroidKeyInput;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_309", priority = 1200, remap = false)
public abstract class KeyboardHandlerMixin121 {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void droidbridge$flashbackAndroidKey(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        if (AndroidExportEscapeGuard.shouldConsume(key, action)) { ci.cancel(); return; }
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F10) AndroidCameraModeSyncCompat.beforeRender();
        // consumeVanillaIfNeeded may cancel the vanilla handling, but this method still continues,
        // so the press-only steps below run either way.
        AndroidKeyInput.onKey(key, action, modifiers); AndroidKeyInput.consumeVanillaIfNeeded(key, action, ci);
        // Releases and repeats stop here and never reach the status refresh.
        if (action != GLFW.GLFW_PRESS) return;
        if (key == GLFW.GLFW_KEY_INSERT) AndroidMobileElementControls.afterCameraAdded(); else if (key == GLFW.GLFW_KEY_DELETE) AndroidCameraModeSyncCompat.afterCameraDeleted();
        // Refreshes status for Insert, Delete, Page Up, Page Down and keypad 1, 2, 3 and 5.
        if (key == GLFW.GLFW_KEY_INSERT || key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_KP_1 || key == GLFW.GLFW_KEY_KP_2 || key == GLFW.GLFW_KEY_KP_3 || key == GLFW.GLFW_KEY_KP_5) AndroidCameraStatusCompat.onEditorAction();
    }
}
