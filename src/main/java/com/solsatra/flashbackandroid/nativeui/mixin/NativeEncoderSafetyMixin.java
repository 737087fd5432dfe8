package com.solsatra.flashbackandroid.nativeui.mixin;

import com.solsatra.flashbackandroid.nativeui.NativeEncoderSafety;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.javacpp.BytePointer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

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
    @Redirect(method = "startVideo", at = @At(value = "INVOKE", target = "Lorg/bytedeco/ffmpeg/global/avcodec;avcodec_find_encoder_by_name(Ljava/lang/String;)Lorg/bytedeco/ffmpeg/avcodec/AVCodec;"), remap = false)
    private AVCodec flashDroid$safeEncoderString(final String encoderName) {
        return NativeEncoderSafety.findEncoder(encoderName);
    }

    // Applies where a recorder looks its encoder up by a BytePointer; the one here passes a String.
    @Redirect(method = "startVideo", at = @At(value = "INVOKE", target = "Lorg/bytedeco/ffmpeg/global/avcodec;avcodec_find_encoder_by_name(Lorg/bytedeco/javacpp/BytePointer;)Lorg/bytedeco/ffmpeg/avcodec/AVCodec;"), require = 0, remap = false)
    private AVCodec flashDroid$safeEncoderPointer(final BytePointer encoderName) {
        return NativeEncoderSafety.findEncoder(encoderName);
    }
}
