/*
 * Runs at the tail of method_1574 of class_310, and only in Android UI mode. It passes the
 * instance to AndroidEditorEntrySyncCompat.tickAfterCompat, so that call sees the state the method
 * left behind.
 */
package com.solsatra.flashbackandroid.legacy1219.mixin;

import com.solsatra.flashbackandroid.AndroidEditorEntrySyncCompat;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_310", priority = 1500, remap = false)
public abstract class MinecraftTickMixin1219
{
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void droidbridge$flashbackAndroidTick(CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        AndroidEditorEntrySyncCompat.tickAfterCompat(this);
    }
}
