package com.solsatra.flashbackandroid;

/**
 * Encoder selection for Flashback hybrid exports: always the software OpenH264 encoder.
 */
public final class AndroidEncoderCompat {
    private AndroidEncoderCompat() {}

    /**
     * The quality argument is not read; every call logs and returns the same name.
     */
    public static String chooseEncoder(Object quality) {
        String selected = "libopenh264";
        try { AndroidCompat.log("Quick render encoder=" + selected + " selection=software-stable"); } catch (Throwable ignored) {}
        return selected;
    }
}
