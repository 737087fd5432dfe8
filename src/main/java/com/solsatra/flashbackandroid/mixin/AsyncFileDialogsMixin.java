/*
 * Hooks the start of an external exporting class's static file-dialog opener and answers it with
 * the Android bridge's future, so the original body never runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidReplayFileDialogBridge;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is named by string with remapping off, so names must match exactly; priority 1200
 * orders this mixin against others on that class, whose default is 1000.
 */
@Mixin(targets = "com.moulberry.flashback.exporting.AsyncFileDialogs", remap = false, priority = 1200)
public abstract class AsyncFileDialogsMixin {
    // Replaces the desktop file dialog with the Android bridge's result.
    @Inject(method = "openFileDialog", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$androidFileDialog(
        String title,
        String initialPath,
        String[] filters,
        CallbackInfoReturnable<CompletableFuture<String>> callbackInfo
    ) {
        // Setting a return value on a cancellable callback returns at once; the bridge takes
        // initialPath before title, unlike the hooked method's parameter order.
        callbackInfo.setReturnValue(
            AndroidReplayFileDialogBridge.open(initialPath, title, filters)
        );
    }
}
