// Stand-in for the replay editor's FFmpeg recorder: writes RGB frames as a video file, through FFmpeg by JavaCPP,
// with the video encoder it is given by name.
package com.moulberry.flashback.exporting;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * This stub opens only a video stream and has no way to take audio samples, unlike the replay
 * editor's recorder, which can also encode an audio stream into the same file.
 */
public class FlashbackFFmpegFrameRecorder implements AutoCloseable {
    private final String filename, videoCodecName;
    private final int width, height, bitrate;
    private final double frameRate;
    private final Map<String, String> videoOptions = new HashMap<>();
    private AVFormatContext oc;
    private AVStream video_st;
    private AVCodec video_codec;
    private AVCodecContext video_c;
    private AVFrame picture;
    private final AVPacket packet = av_packet_alloc();
    private long frames;

    public FlashbackFFmpegFrameRecorder(String filename, int width, int height, double frameRate, int bitrate, String videoCodecName) {
        this.filename = filename;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.videoCodecName = videoCodecName;
    }

    public void start() throws IOException {
        oc = new AVFormatContext(null);
        check(avformat_alloc_output_context2(oc, null, null, filename), "no container for " + filename);
        startVideo();
        AVIOContext pb = new AVIOContext(null);
        check(avio_open(pb, filename, AVIO_FLAG_WRITE), "cannot open " + filename);
        oc.pb(pb);
        check(avformat_write_header(oc, (AVDictionary) null), "cannot write the header");
    }

    private void startVideo() throws IOException {
        video_codec = avcodec_find_encoder_by_name(videoCodecName);
        if (video_codec == null) throw new IOException("video encoder " + videoCodecName + " not found");
        video_c = avcodec_alloc_context3(video_codec);
        AVRational rate = av_d2q(frameRate, 1001000);
        video_c.width(width).height(height).framerate(rate).time_base(av_inv_q(rate)).bit_rate(bitrate)
                .gop_size(12).pix_fmt(AV_PIX_FMT_YUV420P);
        if ((oc.oformat().flags() & AVFMT_GLOBALHEADER) != 0) video_c.flags(video_c.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        AVDictionary options = new AVDictionary(null);
        for (Map.Entry<String, String> option : videoOptions.entrySet()) av_dict_set(options, option.getKey(), option.getValue(), 0);
        int opened = avcodec_open2(video_c, video_codec, options);
        av_dict_free(options);
        check(opened, "cannot open video encoder " + video_codec.name().getString());
        System.out.println("[host] recorder: " + video_codec.name().getString() + " " + width + "x" + height);
        video_st = avformat_new_stream(oc, null);
        check(avcodec_parameters_from_context(video_st.codecpar(), video_c), "bad encoder parameters");
        video_st.time_base(video_c.time_base());
        picture = av_frame_alloc();
        picture.format(video_c.pix_fmt()).width(width).height(height);
        check(av_frame_get_buffer(picture, 0), "no frame buffer");
    }

    /** Encodes one frame of width x height 0xRRGGBB pixels. */
    public void recordFrame(int[] rgb) throws IOException {
        check(av_frame_make_writable(picture), "frame not writable");
        int ly = picture.linesize(0), lu = picture.linesize(1), lv = picture.linesize(2);
        byte[] y = new byte[ly * height], u = new byte[lu * height / 2], v = new byte[lv * height / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = rgb[row * width + col], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                y[row * ly + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    u[row / 2 * lu + col / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[row / 2 * lv + col / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        picture.data(0).put(y, 0, y.length);
        picture.data(1).put(u, 0, u.length);
        picture.data(2).put(v, 0, v.length);
        picture.pts(frames++);
        encode(picture);
    }

    private void encode(AVFrame frame) throws IOException {
        check(avcodec_send_frame(video_c, frame), "cannot encode");
        while (avcodec_receive_packet(video_c, packet) >= 0) {
            packet.duration(1);
            av_packet_rescale_ts(packet, video_c.time_base(), video_st.time_base());
            packet.stream_index(video_st.index());
            check(av_interleaved_write_frame(oc, packet), "cannot write a frame");
        }
    }

    /** Flushes the encoder, finishes the file and frees FFmpeg's side. */
    @Override
    public void close() throws IOException {
        try {
            if (picture != null) {
                encode(null);
                check(av_write_trailer(oc), "cannot write the trailer");
            }
        } finally {
            if (picture != null) av_frame_free(picture);
            if (video_c != null) avcodec_free_context(video_c);
            av_packet_free(packet);
            if (oc != null) {
                if (oc.pb() != null) avio_closep(oc.pb());
                avformat_free_context(oc);
            }
        }
    }

    private static void check(int result, String what) throws IOException {
        if (result < 0) throw new IOException(what + " (FFmpeg error " + result + ")");
    }
}
