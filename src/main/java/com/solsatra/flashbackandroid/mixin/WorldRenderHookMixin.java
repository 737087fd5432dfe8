/*
 * Replaces the ReplayUI.isActive() call inside WorldRenderHook.renderHook with its own answer.
 * require = 1 makes injection fail if that call is absent.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidNativeExportBridge;
import com.solsatra.flashbackandroid.AndroidRuntimeBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.moulberry.flashback.visuals.WorldRenderHook", priority = 1500, remap = false)
public class WorldRenderHookMixin {
    @Redirect(
        method = "renderHook",
        at = @At(
            value = "INVOKE",
            target = "Lcom/moulberry/flashback/editor/ui/ReplayUI;isActive()Z",
            remap = false
        ),
        require = 1,
        remap = false
    )
    private static boolean android$allowReplayEditorWorldVisuals() {
        // While native export is active, the answer is false. Otherwise it follows
        // AndroidRuntimeBridge.inReplay(), so it depends on replay state rather than on what
        // ReplayUI reports.
        if (AndroidNativeExportBridge.nativeBackendActive()) {
            return false;
        }
        return AndroidRuntimeBridge.inReplay();
    }
}
