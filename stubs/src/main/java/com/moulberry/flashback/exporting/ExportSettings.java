// Stand-in for the replay editor's export settings: what one export renders, how and where to.
package com.moulberry.flashback.exporting;

import java.nio.file.Path;

import com.moulberry.flashback.combo_options.AudioCodec;
import com.moulberry.flashback.combo_options.ExportProjection;
import com.moulberry.flashback.combo_options.VideoCodec;
import com.moulberry.flashback.combo_options.VideoContainer;
import com.moulberry.flashback.state.EditorState;
import net.minecraft.world.phys.Vec3;

public record ExportSettings(String name, EditorState editorState, Vec3 initialCameraPosition, float initialCameraYaw,
        float initialCameraPitch, int resolutionX, int resolutionY, int startTick, int endTick,
        ExportProjection projection, float orthographicZoom, double framerate, boolean resetRng, boolean depthMap,
        VideoContainer container, VideoCodec codec, String encoder, int bitrate, boolean transparent, boolean ssaa,
        boolean noGui, boolean recordAudio, boolean stereoAudio, AudioCodec audioCodec, Path output,
        String pngSequenceFormat) {
}
