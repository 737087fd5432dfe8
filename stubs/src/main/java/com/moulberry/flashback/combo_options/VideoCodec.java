// Stand-in for the replay editor's video codec choice, with the encoders it may use.
package com.moulberry.flashback.combo_options;

import java.util.Arrays;

import org.bytedeco.ffmpeg.global.avcodec;

public enum VideoCodec {
    H264("h264_mediacodec", "libx264", "libopenh264");

    private final String[] encoders;

    VideoCodec(String... encoders) {
        this.encoders = encoders;
    }

    /** The codec's encoders this FFmpeg build has. */
    public String[] getEncoders() {
        return Arrays.stream(encoders).filter(name -> avcodec.avcodec_find_encoder_by_name(name) != null).toArray(String[]::new);
    }
}
