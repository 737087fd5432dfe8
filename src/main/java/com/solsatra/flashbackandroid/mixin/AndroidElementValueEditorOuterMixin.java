/*
 * Mirrors the dialog hooks on the outer AndroidCompat layer. Touches are offered to the editor
 * dialog and its edit button first, and the outer handler is cancelled when either takes them. The
 * dialog is drawn once the HUD is done.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidElementValueEditor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCompat", remap = false)
public abstract class AndroidElementValueEditorOuterMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashdroid$consumeDialogTouch(double mx, double my, int button, CallbackInfo ci) {
        // Uses the same two checks, in the same order, as the inner onButton hook on
        // AndroidElementTimelineCompat. Keep the two in step.
        if (AndroidElementValueEditor.onButton(mx, my, button)
                || AndroidElementValueEditor.onSelectedEditButton(mx, my, button)) {
            ci.cancel();
        }
    }

    /**
     * Injecting at TAIL draws the dialog after the rest of the HUD.
     */
    @Inject(method = "drawHud", at = @At("TAIL"), remap = false)
    private static void flashdroid$drawDialog(Object graphics, CallbackInfo ci) {
        AndroidElementValueEditor.draw(graphics);
    }
}
