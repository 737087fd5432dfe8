package com.solsatra.flashbackandroid.nativeui;

/**
 * Native GUI bootstrap.
 *
 * The Android FFmpeg native-library preparation lives in
 * {@link com.solsatra.flashbackandroid.AndroidPreLaunch}; this class only
 * invokes it reflectively, once.
 */
public final class NativeBootstrap {
    private static boolean done;

    private NativeBootstrap() {}

    public static synchronized void init() {
        if (done) return;
        // Set before the call, so a reentrant call from the same thread returns at once.
        done = true;
        try {
            Class.forName("com.solsatra.flashbackandroid.AndroidPreLaunch")
                    .getMethod("bootstrap")
                    .invoke(null);
            System.out.println("[Flash Droid] Native GUI using shared Android FFmpeg bootstrap");
        } catch (Throwable t) {
            // Cleared on failure so a later call retries; the cause stays attached.
            done = false;
            throw new RuntimeException("Flash Droid Native GUI failed to initialize shared Android FFmpeg bootstrap", t);
        }
    }
}
