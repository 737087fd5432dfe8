/*
 * On Android, cancels ReplayUI's init, draw and drawOverlay at entry, so that editor UI is never
 * set up or drawn there. On other platforms all three methods run as normal.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.moulberry.flashback.editor.ui.ReplayUI", priority = 1100)
public class ReplayUIMixin {
    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    private static void android$init(CallbackInfo ci) {
        if (UiModeConfig.isAndroid()) ci.cancel();
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private static void android$draw(CallbackInfo ci) {
        if (UiModeConfig.isAndroid()) ci.cancel();
    }

    @Inject(method = "drawOverlay", at = @At("HEAD"), cancellable = true)
    private static void android$drawOverlay(CallbackInfo ci) {
        if (UiModeConfig.isAndroid()) ci.cancel();
    }
}
