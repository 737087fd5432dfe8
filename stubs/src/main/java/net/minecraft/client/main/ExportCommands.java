// Stand-in host commands (part of the stand-in game loop): the replay editor's own export window and timeline, and
// reading what an export left in the game directory.
package net.minecraft.client.main;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.windows.StartExportWindow;
import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.keyframe.impl.TickrateKeyframe;
import com.moulberry.flashback.keyframe.types.SpeedKeyframeType;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.KeyframeTrack;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;

final class ExportCommands {
    private ExportCommands() {}

    static void register() {
        Main.command("export", a -> {
            EditorState editor = Flashback.getReplayServer().getEditorState();
            EditorState.StartAndEnd range = editor.getExportStartAndEnd();
            StartExportWindow.startEndTick[0] = range.start();
            StartExportWindow.startEndTick[1] = range.end();
            if (a.length > 1) Flashback.getConfig().internalExport.selectedVideoEncoder = a[1];
            StartExportWindow.createExportSettings(null, Flashback.getConfig()).thenAccept(settings -> {
                if (settings != null) Flashback.EXPORT_JOB = new ExportJob(settings);
            });
        });
        Main.command("keyframe", a -> {
            EditorState editor = Flashback.getReplayServer().getEditorState();
            long stamp = editor.acquireWrite();
            EditorScene scene = editor.getCurrentScene(stamp);
            KeyframeTrack track = scene.keyframeTracks.stream().filter(t -> t.keyframeType == SpeedKeyframeType.INSTANCE).findFirst().orElse(null);
            if (track == null) scene.keyframeTracks.add(track = new KeyframeTrack(SpeedKeyframeType.INSTANCE));
            track.keyframesByTick.put(Integer.parseInt(a[2]), new TickrateKeyframe(a.length > 3 ? Float.parseFloat(a[3]) : 20.0F));
            editor.release(stamp);
            editor.markDirty();
        });
        Main.command("wait", a -> {
            try {
                Thread.sleep(Long.parseLong(a[1]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Main.command("ls", a -> {
            try (Stream<Path> files = Files.list(Path.of(a[1]))) {
                for (Path file : files.sorted().toList()) System.out.println("ls: " + file.getFileName() + " " + Files.size(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Main.command("probe", a -> {
            try (Stream<Path> files = Files.isDirectory(Path.of(a[1])) ? Files.list(Path.of(a[1])).sorted() : Stream.of(Path.of(a[1]))) {
                for (Path file : files.toList()) System.out.println("probe: " + file.getFileName() + " " + probe(file.toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Opens a video with FFmpeg and decodes all of its video stream: codec, size, frames and length. */
    private static String probe(String file) {
        AVFormatContext in = new AVFormatContext(null);
        if (avformat_open_input(in, file, null, (AVDictionary) null) < 0) return "unreadable";
        try {
            if (avformat_find_stream_info(in, (PointerPointer<?>) null) < 0) return "no streams";
            int stream = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
            if (stream < 0) return "no video";
            AVCodecParameters video = in.streams(stream).codecpar();
            AVCodec codec = avcodec_find_decoder(video.codec_id());
            AVCodecContext decoder = avcodec_alloc_context3(codec);
            avcodec_parameters_to_context(decoder, video);
            avcodec_open2(decoder, codec, (AVDictionary) null);
            AVPacket packet = av_packet_alloc();
            AVFrame frame = av_frame_alloc();
            int decoded = 0;
            for (boolean more = true; more; ) {
                more = av_read_frame(in, packet) >= 0;
                if (more && packet.stream_index() != stream) {
                    av_packet_unref(packet);
                    continue;
                }
                avcodec_send_packet(decoder, more ? packet : null);
                while (avcodec_receive_frame(decoder, frame) >= 0) decoded++;
                av_packet_unref(packet);
            }
            av_frame_free(frame);
            av_packet_free(packet);
            avcodec_free_context(decoder);
            return String.format(Locale.ROOT, "%s %dx%d decoded=%d %.2fs", avcodec_get_name(video.codec_id()).getString(),
                    video.width(), video.height(), decoded, in.duration() / (double) AV_TIME_BASE);
        } finally {
            avformat_close_input(in);
        }
    }
}
