package com.solsatra.flashbackandroid.nativeui.mixin;

import com.solsatra.flashbackandroid.nativeui.NativeEncoderSafety;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.javacpp.BytePointer;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds encoder lookups to Flashback's frame recorder that go through
 * {@link NativeEncoderSafety} (string and pointer variants).
 */
@Mixin(targets = "com.moulberry.flashback.exporting.FlashbackFFmpegFrameRecorder", remap = false)
public abstract class NativeEncoderSafetyMixin {
    /**
     * Added to the recorder class by Mixin; both helpers route encoder lookups through
     * NativeEncoderSafety so native-UI mode gets the encoder substitution.
     */
    private AVCodec flashDroid$safeEncoderString(final String encoderName) {
        return NativeEncoderSafety.findEncoder(encoderName);
    }

    private AVCodec flashDroid$safeEncoderPointer(final BytePointer encoderName) {
        return NativeEncoderSafety.findEncoder(encoderName);
    }
}
