/*
 * Replaces the async file dialogs on Android. Opening a file goes through the replay dialog
 * bridge. Saving returns a path queued by the native export bridge when there is one. Both hooks
 * run at the head of the method, so once they set a return value the original desktop dialog never
 * opens.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;
import com.solsatra.flashbackandroid.AndroidReplayFileDialogBridge;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.moulberry.flashback.utils.AsyncFileDialogs", remap = false)
public class AndroidAsyncFileDialogsMixinV2 {

    /**
     * This hook always sets the return value, so the original open dialog never runs. Note that
     * the bridge takes selectedFileName before title.
     */
    @Inject(method = "openFileDialog", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$androidFileDialog(String title, String selectedFileName,
                                                     String[] filterPattern,
                                                     CallbackInfoReturnable<CompletableFuture<String>> cir) {
        cir.setReturnValue(AndroidReplayFileDialogBridge.open(selectedFileName, title, filterPattern));
    }

    @Inject(method = "saveFileDialog", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$nativeQuickRenderSave(String title, String fileName,
                                                        String extension,
                                                        String[] filter,
                                                        CallbackInfoReturnable<CompletableFuture<String>> cir) {
        // When no pending path is returned (null), the hook sets nothing and the original save
        // dialog runs as usual.
        String nativeSave = AndroidNativeExportBridge.consumePendingSavePath();
        if (nativeSave != null) {
            cir.setReturnValue(CompletableFuture.completedFuture(nativeSave));
        }
    }
}
