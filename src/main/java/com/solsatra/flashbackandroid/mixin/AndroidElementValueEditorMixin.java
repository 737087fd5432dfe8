/*
 * Connects the element value editor dialog to AndroidElementTimelineCompat. Adding a keyframe can
 * open the dialog instead. Touches are offered to the dialog and its edit button before the
 * timeline. The edit button is drawn after the timeline. The timeline reports a modal state while
 * the dialog is open.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidElementValueEditor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidElementTimelineCompat", remap = false)
public abstract class AndroidElementValueEditorMixin {

    @Inject(method = "addKeyframe", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashdroid$openElementDialog(int index, CallbackInfo ci) {
        // When openForTrack returns true, the original addKeyframe is skipped for that track
        // index.
        if (AndroidElementValueEditor.openForTrack(index)) ci.cancel();
    }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashdroid$blockTimelineUnderDialog(double mx, double my, int button, CallbackInfoReturnable<Boolean> cir) {
        // The || short-circuits, so onSelectedEditButton is asked only if the dialog did not take
        // the touch. Returning TRUE reports the touch as handled and skips the timeline's own
        // handler.
        if (AndroidElementValueEditor.onButton(mx, my, button)
                || AndroidElementValueEditor.onSelectedEditButton(mx, my, button)) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }

    @Inject(method = "draw", at = @At("TAIL"), remap = false)
    private static void flashdroid$drawSelectedElementEditButton(Object graphics, CallbackInfo ci) {
        AndroidElementValueEditor.drawSelectedEditButton(graphics);
    }

    @Inject(method = "isModalOpen", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashdroid$dialogModalState(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces TRUE. While the dialog is closed, the original answer stands.
        if (AndroidElementValueEditor.isOpen()) cir.setReturnValue(Boolean.TRUE);
    }
}
