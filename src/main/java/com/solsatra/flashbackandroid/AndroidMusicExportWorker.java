/*
 * Runs the export-time audio helpers on a daemon thread for the length of one Flashback export.
 * arm() starts at most one worker. The worker waits for the export to begin, pauses, then ticks
 * the capture policy, the music helper when music is enabled, and the speed helper, first every 75
 * ms and then every 250 ms until the export ends, then calls their finish methods. RUNNING is
 * cleared however the worker exits, which lets a later arm() start a new one.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidMusicExportWorker {
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final long LOOPBACK_GRACE_MS = 500L;

    private AndroidMusicExportWorker() {
    }

    public static void arm() {
        // Nothing to do when both the audio and the music export settings are off.
        if (!AndroidAudioSettings.enabled() && !AndroidAudioSettings.musicEnabled()) {
            return;
        }
        // compareAndSet lets only one of several concurrent or repeated calls start a worker.
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }

        Thread worker = new Thread(AndroidMusicExportWorker::runWorker, "FlashDroid-Export-Music");
        worker.setDaemon(true);
        worker.start();
    }

    private static void runWorker() {
        try {
            long waitStart = System.currentTimeMillis();
            // Polls every 20 ms for up to 5 seconds; if no export has started by then, the worker
            // exits without touching audio state.
            while (!isFlashbackExporting() && System.currentTimeMillis() - waitStart < 5_000L) {
                sleep(20L);
            }

            if (!isFlashbackExporting()) {
                return;
            }

            // Short grace period after the export starts before touching the audio state.
            sleep(LOOPBACK_GRACE_MS);

            if (!isFlashbackExporting()) {
                return;
            }

            AndroidCompat.log("Export audio worker active on Flashback loopback window");

            AndroidAudioCapturePolicy.tick();
            // Fast phase of at most 32 passes at 75 ms, about 2.4 s of sleep, so the music
            // helper's twentieth and final attempt tick falls inside it; it ends early if the
            // export stops.
            for (int i = 0; i < 32 && isFlashbackExporting(); i++) {
                AndroidAudioCapturePolicy.tick();
                if (AndroidAudioSettings.musicEnabled()) {
                    AndroidMusicExportCompat.tick();
                }
                AndroidAudioSpeedCompat.tick();
                sleep(75L);
            }

            while (isFlashbackExporting()) {
                AndroidAudioCapturePolicy.tick();
                if (AndroidAudioSettings.musicEnabled()) {
                    AndroidMusicExportCompat.tick();
                }
                AndroidAudioSpeedCompat.tick();
                sleep(250L);
            }

            // One last music tick lets the helper notice the export ended and reset itself.
            if (AndroidAudioSettings.musicEnabled()) {
                AndroidMusicExportCompat.tick();
            }
            AndroidAudioSpeedCompat.finish();
            AndroidAudioCapturePolicy.finish();
        } catch (Throwable failure) {
            AndroidCompat.log("Export audio worker failed: " + AndroidCompat.root(failure));
        } finally {
            RUNNING.set(false);
        }
    }

    /**
     * Invoked with a null target, so only public static methods work; a non-Boolean result tries
     * the next name, and any other failure counts as not exporting.
     */
    private static boolean isFlashbackExporting() {
        try {
            Class<?> flashbackClass = Class.forName("com.moulberry.flashback.Flashback");
            for (String methodName : new String[] {"isExporting", "isExportingVideo"}) {
                try {
                    Method method = flashbackClass.getMethod(methodName);
                    Object value = method.invoke(null);
                    if (value instanceof Boolean) {
                        return (Boolean) value;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An interrupt ends the sleep early, and the thread's interrupt flag is set again rather than
     * left cleared.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
