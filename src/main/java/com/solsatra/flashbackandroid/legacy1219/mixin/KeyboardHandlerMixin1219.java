package com.solsatra.flashbackandroid.legacy1219.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeSyncCompat;
import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidExportEscapeGuard;
import com.solsatra.flashbackandroid.AndroidKeyInput;
import com.solsatra.flashbackandroid.AndroidMobileElementControls;
import com.solsatra.flashbackandroid.UiModeConfig;

import net.minecraft.class_11908;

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

        // Checked first: cancelling here stops vanilla and skips every later step for this key.
        if (AndroidExportEscapeGuard.shouldConsume(key, action))
        {
            ci.cancel();
            return;
        }

        // On press this sync runs before AndroidKeyInput sees the key.
        if (action == 1 && key == 299)
        {
            AndroidCameraModeSyncCompat.beforeRender();
        }

        // onKey sees every action; consumeVanillaIfNeeded may cancel vanilla handling, but the
        // follow-ups below still run.
        AndroidKeyInput.onKey(key, action, modifiers);
        AndroidKeyInput.consumeVanillaIfNeeded(key, action, ci);

        // The follow-ups run only on press (action 1), after onKey has processed the key.
        if (action != 1)
        {
            return;
        }

        if (key == 260)
        {
            AndroidMobileElementControls.afterCameraAdded();
        }
        else if (key == 261)
        {
            AndroidCameraModeSyncCompat.afterCameraDeleted();
        }

        if (key == 260 || key == 261 || key == 266 || key == 267
            || key == 321 || key == 322 || key == 323
            || key == 325)
        {
            // Status refresh for the editor keys listed.
            AndroidCameraStatusCompat.onEditorAction();
        }
    }
}
