// Stand-in for the replay editor's config: the export settings its export window last used.
package com.moulberry.flashback;

import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;

public class FlashbackConfig {
    public final InternalExport internalExport = new InternalExport();

    /** What the export window shows and starts an export with. */
    public static class InternalExport {
        public int[] resolution = {1280, 720};
        public float[] framerate = {30.0F};
        public ExportProjection projection = ExportProjection.PERSPECTIVE;
        public VideoContainer container = VideoContainer.MP4;
        public VideoCodec videoCodec = VideoCodec.H264;
        public String selectedVideoEncoder = "libopenh264";
        public boolean noGui;
        public boolean recordAudio;
        public boolean stereoAudio;
        public AudioCodec audioCodec = AudioCodec.AAC;
    }
}
