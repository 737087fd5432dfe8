/*
 * Adjusts FFmpeg video encoder setup just before avcodec_open2 when the chosen codec is an Android
 * MediaCodec encoder. It adds ndk_codec=1 to the open options unless the recorder's videoOptions
 * already name that key. It forces the NV12 pixel format on the codec context. It logs the patch
 * once.
 */
package com.solsatra.flashbackandroid.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avutil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.moulberry.flashback.exporting.FlashbackFFmpegFrameRecorder", remap = false)
public abstract class AndroidFFmpegFrameRecorderMixin {

    /**
     * The shadowed fields are the recorder's own codec, codec context and user video options, read
     * as they stand at the open call.
     */
    @Shadow private AVCodec video_codec;
    @Shadow private AVCodecContext video_c;
    @Shadow private Map<String, String> videoOptions;
    /**
     * Static, so the log line prints once per process across all recorder instances.
     */
    @Unique private static boolean flashDroid$reported;

    @Inject(method = "startVideo", at = @At(value = "INVOKE", target = "Lorg/bytedeco/ffmpeg/global/avcodec;avcodec_open2(Lorg/bytedeco/ffmpeg/avcodec/AVCodecContext;Lorg/bytedeco/ffmpeg/avcodec/AVCodec;Lorg/bytedeco/ffmpeg/avutil/AVDictionary;)I"), remap = false)
    private void flashDroid$configureAndroidMediaCodec(CallbackInfo ci, @Local AVDictionary options) {
        // Returns early if there is no codec or no codec name.
        if (video_codec == null || video_codec.name() == null) return;
        String name = video_codec.name().getString();
        // This is a suffix test. For example, "h264_mediacodec" passes while "libx264" returns
        // early with nothing changed.
        if (name == null || !name.endsWith("_mediacodec")) return;

        // A value in videoOptions takes precedence. With flags 0, av_dict_set replaces any
        // ndk_codec entry already in options.
        if (options != null && (videoOptions == null || !videoOptions.containsKey("ndk_codec"))) {
            avutil.av_dict_set(options, "ndk_codec", "1", 0);
        }

        if (video_c != null) {
            // NV12 is set whatever pix_fmt the context held before.
            video_c.pix_fmt(avutil.AV_PIX_FMT_NV12);
        }

        if (!flashDroid$reported) {
            flashDroid$reported = true;
            System.out.println("[Flashback Android Hybrid] Android MediaCodec export patch active: ndk_codec=1, pix_fmt=NV12, encoder=" + name);
        }
    }
}
