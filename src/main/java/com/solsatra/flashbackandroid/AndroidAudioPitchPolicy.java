/*
 * Multiplies a sound's pitch by the current render speed while Flashback exports, but only when
 * the setting for that sound's kind asks for it. MUSIC-category sounds follow the music settings
 * and every other category follows the audio settings. Each kind logs once until reset clears the
 * flags.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** Scales sound pitch during Flashback export so audio and music follow the render speed. */
public final class AndroidAudioPitchPolicy {
    /**
     * One-time log flags, one for each kind. Only reset clears them.
     */
    private static boolean loggedAudio;
    private static boolean loggedMusic;

    private AndroidAudioPitchPolicy() {
    }

    public static float adjust(Object source, float pitch) {
        if (AndroidNativeExportBridge.nativeBackendActive()) return pitch;
        try {
            if (source == null || !isFlashbackExporting()) return pitch;
            Object category = getCategory(source);
            // A sound whose category cannot be read as an enum constant keeps its pitch.
            if (!(category instanceof Enum<?> categoryConstant)) return pitch;
            boolean music = "MUSIC".equals(categoryConstant.name());
            boolean wants = music
                    ? (AndroidAudioSettings.musicEnabled() && AndroidAudioSettings.syncMusicToRenderSpeed())
                    : (AndroidAudioSettings.enabled() && AndroidAudioSettings.syncAudioToRenderSpeed());
            if (!wants) return pitch;
            double speed = AndroidCompat.speed;
            // A non-finite or non-positive speed is treated as 1.0, so no adjustment is made.
            if (!Double.isFinite(speed) || speed <= 0.0) speed = 1.0;
            // Speeds within 0.0001 of 1.0 leave the pitch untouched. For example, a pitch of 1.0
            // at speed 2.0 becomes 2.0, and a pitch of 0.8 at speed 0.5 becomes 0.4.
            if (Math.abs(speed - 1.0) < 0.0001) return pitch;
            float adjusted = (float) (pitch * speed);
            if (music) {
                if (!loggedMusic) {
                    loggedMusic = true;
                    AndroidCompat.log("Music render-speed pitch applied at " + String.format(Locale.ROOT, "%.2fx", speed));
                }
            } else if (!loggedAudio) {
                loggedAudio = true;
                AndroidCompat.log("Audio render-speed pitch applied at " + String.format(Locale.ROOT, "%.2fx", speed));
            }
            return adjusted;
        } catch (Throwable ignored) {
            return pitch;
        }
    }

    public static void reset() {
        loggedAudio = false;
        loggedMusic = false;
    }

    private static Object getCategory(Object source) {
        Class<?> cls = source.getClass();
        // Each name is tried on the class and then on each interface it declares directly. The
        // first non-null result wins.
        for (String methodName : new String[]{"getSource", "getCategory", "method_4774"}) {
            try {
                Method method = cls.getMethod(methodName);
                method.setAccessible(true);
                Object value = method.invoke(source);
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
            for (Class<?> iface : cls.getInterfaces()) {
                try {
                    Method method = iface.getMethod(methodName);
                    method.setAccessible(true);
                    Object value = method.invoke(source);
                    if (value != null) return value;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static boolean isFlashbackExporting() {
        try {
            // Gives the same answer as the export check in the capture policy: the first static
            // Boolean method found decides, and any failure counts as not exporting.
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            for (String methodName : new String[]{"isExporting", "isExportingVideo"}) {
                try {
                    Method method = flashback.getDeclaredMethod(methodName);
                    if (!Modifier.isStatic(method.getModifiers())) continue;
                    method.setAccessible(true);
                    Object result = method.invoke(null);
                    if (result instanceof Boolean exporting) return exporting;
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
