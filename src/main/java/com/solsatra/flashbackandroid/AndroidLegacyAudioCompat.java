/*
 * Rewrites the argument array of an ExportSettings constructor before it runs, so audio capture
 * follows the mod's audio and music settings. Record classes are handed to
 * AndroidAudioSettings.prepareExportArgs. For other classes, the AudioCodec parameter is located
 * by the constructor's parameter types, and the two boolean flags before it are set in place.
 * Unsupported layouts are logged and leave args unchanged.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;

public final class AndroidLegacyAudioCompat {
    private AndroidLegacyAudioCompat() {}

    // For non-record ExportSettings, the two booleans right before the AudioCodec argument are set from the audio settings.
    public static void prepare(Object[] args, Class<?> owner) {
        if (args == null || owner == null) return;
        try {
            if (owner.isRecord()) { AndroidAudioSettings.prepareExportArgs(args, owner); return; }
            Constructor<?> constructor = null;
            // The first public constructor with the same arity as args is taken as the one being
            // called.
            for (Constructor<?> candidate : owner.getConstructors()) if (candidate.getParameterCount() == args.length) { constructor = candidate; break; }
            if (constructor == null) { AndroidCompat.log("Legacy audio: no ExportSettings constructor with " + args.length + " arguments"); return; }
            Class<?>[] types = constructor.getParameterTypes();
            int codecIndex = -1;
            for (int i = 0; i < types.length; i++) if ("com.moulberry.flashback.combo_options.AudioCodec".equals(types[i].getName())) { codecIndex = i; break; }
            // Requires at least two parameters before the codec, both primitive boolean. With the
            // codec at index 5, for example, indices 3 and 4 are rewritten.
            if (codecIndex < 2 || types[codecIndex - 1] != boolean.class || types[codecIndex - 2] != boolean.class) {
                AndroidCompat.log("Legacy audio: unsupported ExportSettings layout codecIndex=" + codecIndex + " args=" + args.length);
                return;
            }
            boolean renderAudio = AndroidAudioSettings.enabled();
            boolean renderMusic = AndroidAudioSettings.musicEnabled();
            // Capture is on if either game audio or music is wanted; when it is off, both flags
            // become false and the codec argument is set to null.
            boolean record = renderAudio || renderMusic;
            Object codec = args[codecIndex];
            args[codecIndex - 2] = record;
            args[codecIndex - 1] = record;
            args[codecIndex] = record ? codec : null;
            AndroidAudioSettings.finishMusicPolicy();
            AndroidAudioCapturePolicy.begin(renderAudio, renderMusic);
            AndroidCompat.log("Legacy export capture=" + (record ? "AAC stereo" : "disabled") + " recordIndex=" + (codecIndex - 2) + " stereoIndex=" + (codecIndex - 1) + " renderAudio=" + renderAudio + " renderMusic=" + renderMusic);
        } catch (Throwable exception) {
            AndroidCompat.log("Legacy audio setup failed: " + exception);
        }
    }
}
