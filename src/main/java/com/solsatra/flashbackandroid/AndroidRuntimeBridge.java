package com.solsatra.flashbackandroid;

/** Small stable bridge exposing the replay state. */
public final class AndroidRuntimeBridge {
    private AndroidRuntimeBridge() {
    }

    /**
     * Public pass-through to AndroidCompat.inReplay with no logic of its own.
     */
    public static boolean inReplay() {
        return AndroidCompat.inReplay();
    }
}
