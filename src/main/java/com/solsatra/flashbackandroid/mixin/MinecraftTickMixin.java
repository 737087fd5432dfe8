/*
 * At the end of every client tick on Android, this either checks native export for completion or
 * runs the editor entry sync. It never does both in one tick.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidEditorEntrySyncCompat;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.Minecraft", priority = 1500)
public class MinecraftTickMixin {
    @Inject(method = "runTick", at = @At("TAIL"))
    private void android$flashbackTick(boolean renderLevel, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // While the native backend is active, only finishNativeExportIfJobCleared runs, and the
        // editor sync is skipped for that tick.
        if (AndroidNativeExportBridge.nativeBackendActive()) {
            AndroidNativeExportBridge.finishNativeExportIfJobCleared();
            return;
        }
        // At runtime this is the Minecraft instance the mixin is applied to, so the helper
        // receives the client itself.
        AndroidEditorEntrySyncCompat.tickAfterCompat(this);
    }
}
