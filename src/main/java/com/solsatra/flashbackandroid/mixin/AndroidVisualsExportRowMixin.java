/*
 * Inserts a "Render GUI / Timeline" row at the top of page 4 after AndroidVisualsCompat builds
 * that page's item list. The row uses the AUDIO_TOGGLE kind with key "renderGui".
 * AndroidExportVisualSettingRouterMixin intercepts that key in the audio settings' enable and
 * toggle methods.
 */
package com.solsatra.flashbackandroid.mixin;

import java.lang.reflect.Constructor;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidVisualsCompat", remap = false)
public abstract class AndroidVisualsExportRowMixin {

    /**
     * Injecting at RETURN lets the hook see the finished list before the caller gets it.
     */
    @Inject(method = "itemsForPage", at = @At("RETURN"), remap = false)
    @SuppressWarnings("unchecked")
    private static void flashDroid$addRenderGuiToggle(Object exportMode, int tab,
                                                      CallbackInfoReturnable<List<?>> cir) {
        // Only tab index 4 is changed; every other tab's list is returned as built.
        if (tab != 4) return;
        try {
            // The list is changed in place, so it must be mutable. An immutable list throws, and
            // the catch leaves the page without the row.
            List<Object> items = (List<Object>) cir.getReturnValue();
            if (items == null) return;

            // Item and Kind are not accessible here, so the row is built reflectively
            ClassLoader loader = AndroidVisualsExportRowMixin.class.getClassLoader();
            // Passing false loads the nested classes without running their static initializers.
            Class<?> itemClass = Class.forName("com.solsatra.flashbackandroid.AndroidVisualsCompat$Item", false, loader);
            Class<?> kindClass = Class.forName("com.solsatra.flashbackandroid.AndroidVisualsCompat$Kind", false, loader);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum<?> audioToggle = Enum.valueOf(kindClass.asSubclass(Enum.class), "AUDIO_TOGGLE");
            // The constructor takes (label, key, kind). setAccessible lets the call reach it even
            // if it is not public.
            Constructor<?> constructor = itemClass.getDeclaredConstructor(String.class, String.class, kindClass);
            constructor.setAccessible(true);
            Object item = constructor.newInstance("Render GUI / Timeline", "renderGui", audioToggle);
            // Index 0 puts the row first on the page.
            items.add(0, item);
        } catch (Throwable ignored) {
        }
    }
}
