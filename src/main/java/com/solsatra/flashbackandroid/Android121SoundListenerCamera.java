package com.solsatra.flashbackandroid;

public final class Android121SoundListenerCamera {
    private Android121SoundListenerCamera() {}

    /**
     * Returning the argument keeps the listener camera exactly as supplied.
     */
    public static Object replace(Object camera) {
        // The listener camera is passed through unchanged.
        return camera;
    }
}
