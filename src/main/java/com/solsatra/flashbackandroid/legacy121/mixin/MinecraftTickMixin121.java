/*
 * On Android, at the end of class_310.method_1523, passes the mixed-in instance to
 * Android121EditorEntrySync.tickAfterCompat. The renderLevel flag is not forwarded.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.Android121EditorEntrySync;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_310", priority = 1500, remap = false)
public abstract class MinecraftTickMixin121 {
    @Inject(method = "method_1523", at = @At("TAIL"))
    private void droidbridge$flashbackAndroidTick(boolean renderLevel, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        Android121EditorEntrySync.tickAfterCompat(this);
    }
}
