/*
 * Adjusts Flashback's ExportJob on Android. In updateSoundSource the getAudioCamera call is
 * redirected to use distantAudioCamera's result while far audio is enabled. The editor's own
 * getAudioCamera is used when far audio is off or when that result is not a class_4184. At the
 * start of tickClient, applyAfterVanillaListener runs.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.Android121FlashbackExactCompat;
import com.solsatra.flashbackandroid.AndroidFarAudioSettings;
import com.solsatra.flashbackandroid.UiModeConfig;
import com.moulberry.flashback.state.EditorState;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.moulberry.flashback.exporting.ExportJob", remap = false)
public abstract class DistantAudioExportMixin121 {
    @Redirect(method = "updateSoundSource", at = @At(value = "INVOKE", target = "Lcom/moulberry/flashback/state/EditorState;getAudioCamera()Lnet/minecraft/class_4184;", remap = false), require = 1, remap = false)
    private class_4184 droidbridge$useRecordedPlayerAudioCamera(EditorState editor) {
        if (!UiModeConfig.isAndroid() || !AndroidFarAudioSettings.enabled()) return editor.getAudioCamera();
        Object camera = Android121FlashbackExactCompat.distantAudioCamera(editor);
        // distantAudioCamera returns null on any failure, and instanceof rejects null, so a failed
        // lookup falls back to the plain call.
        return camera instanceof class_4184 real ? real : editor.getAudioCamera();
    }

    @Inject(method = "tickClient", at = @At("HEAD"), remap = false)
    private void droidbridge$anchorRecordedPlayerBeforeClientTick(boolean finished, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // Gated only on Android mode, not on AndroidFarAudioSettings.enabled(), so it runs on
        // every client tick of an export.
        AndroidFarAudioSettings.applyAfterVanillaListener();
    }
}
