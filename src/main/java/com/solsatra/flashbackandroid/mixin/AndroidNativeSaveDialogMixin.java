/*
 * Answers the export save dialog with a path already set by the native export bridge, returning an
 * already-completed future so no dialog opens. When no path is pending the original saveFileDialog
 * runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.moulberry.flashback.exporting.AsyncFileDialogs", remap = false)
public abstract class AndroidNativeSaveDialogMixin {
	@Inject(method = "saveFileDialog", at = @At("HEAD"), cancellable = true, remap = false)
	private static void flashDroid$nativeSave(String title,
		String defaultPath, String defaultName, String[] filters,
		CallbackInfoReturnable<CompletableFuture<String>> cir) {
		String path = AndroidNativeExportBridge.consumePendingSavePath();
		// title, defaultPath, defaultName and filters play no part in the returned path.
		if (path != null) cir.setReturnValue(CompletableFuture.completedFuture(path));
	}
}
