/*
 * Replaces the class_4184 argument of class_1144.method_4876 at its start with the result of
 * Android121SoundListenerCamera.replace. Unlike the other hooks, it is not gated on Android mode.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.Android121SoundListenerCamera;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.class_1144", priority = 1600, remap = false)
public abstract class DistantAudioSoundManagerMixin121 {
    @ModifyVariable(method = "method_4876(Lnet/minecraft/class_4184;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1, remap = false)
    private class_4184 droidbridge$forceRecordedPlayerListener(class_4184 camera) {
        Object override = Android121SoundListenerCamera.replace(camera);
        // A result that is null or not a class_4184 leaves the original argument in place.
        return override instanceof class_4184 listener ? listener : camera;
    }
}
