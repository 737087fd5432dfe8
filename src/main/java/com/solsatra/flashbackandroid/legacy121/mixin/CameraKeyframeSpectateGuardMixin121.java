/*
 * Redirects the class_634.method_45731 call inside applyCameraPosition. The call is skipped,
 * returning false, only for the exact string spectate while AndroidCameraNavigationModeFix asks
 * for suppression.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationModeFix;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler", remap = false)
public abstract class CameraKeyframeSpectateGuardMixin121 {
    @Redirect(method = "applyCameraPosition", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_634;method_45731(Ljava/lang/String;)Z", remap = false), require = 1, remap = false)
    private boolean droidbridge$preserveFlashDroidCamera(class_634 connection, String command) {
        if ("spectate".equals(command) && AndroidCameraNavigationModeFix.shouldSuppressFlashbackSpectateReset()) return false;
        // Every other string, or spectate without suppression, is passed through and its real
        // result returned.
        return connection.method_45731(command);
    }
}
