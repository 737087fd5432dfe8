/*
 * In native-UI mode, a request for the h264_mediacodec encoder is logged and answered with the
 * libopenh264 encoder. Any other name, and every name in Java mode, is looked up unchanged.
 */
package com.solsatra.flashbackandroid.nativeui;

import com.solsatra.flashbackandroid.UiModeConfig;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;

/**
 * Export encoder safety for native-UI mode: {@code h264_mediacodec} is replaced
 * by {@code libopenh264}. Java-mode delegates to the plain by-name lookups.
 */
public final class NativeEncoderSafety {
    private NativeEncoderSafety() {
    }

    public static AVCodec findEncoder(final String encoderName) {
        if (UiModeConfig.isNative() && "h264_mediacodec".equals(encoderName)) {
            System.out.println("[Flash Droid] Native export encoder safety: h264_mediacodec -> libopenh264");
            // The libopenh264 result is returned as is, with no second lookup of the requested
            // name.
            return avcodec.avcodec_find_encoder_by_name("libopenh264");
        }
        return avcodec.avcodec_find_encoder_by_name(encoderName);
    }

    public static AVCodec findEncoder(final BytePointer encoderName) {
        // A null pointer skips the name check and goes to the plain lookup.
        if (UiModeConfig.isNative() && encoderName != null && "h264_mediacodec".equals(encoderName.getString())) {
            System.out.println("[Flash Droid] Native export encoder safety: h264_mediacodec -> libopenh264");
            return avcodec.avcodec_find_encoder_by_name("libopenh264");
        }
        return avcodec.avcodec_find_encoder_by_name(encoderName);
    }
}
