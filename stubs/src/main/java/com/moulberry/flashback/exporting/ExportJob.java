// Stand-in for the replay editor's export job: renders each frame of the range (the replay at that tick, the game's
// GUI unless noGui) into the recorder into a temporary file, then moves the finished video to the output.
package com.moulberry.flashback.exporting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.impl.TickrateKeyframe;
import com.moulberry.flashback.keyframe.types.SpeedKeyframeType;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.KeyframeTrack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundSource;

public class ExportJob {
    private final ExportSettings settings;
    /** The game's sound for one frame, 48 kHz stereo. */
    private final float[] samples;
    private double tick;
    private int frames, guiDraws;

    public ExportJob(ExportSettings settings) {
        this.settings = settings;
        this.samples = new float[(int) (48000 / settings.framerate()) * 2];
    }

    public void run() throws IOException {
        Minecraft.getInstance().getSoundManager().soundEngine.played.clear();
        Path temp = Files.createTempFile("flashback-export", "." + settings.container().name().toLowerCase(Locale.ROOT));
        try {
            try (FlashbackFFmpegFrameRecorder recorder = new FlashbackFFmpegFrameRecorder(temp.toString(), settings.resolutionX(),
                    settings.resolutionY(), settings.framerate(), settings.bitrate(), settings.encoder())) {
                recorder.start();
                doExport(recorder);
            }
            Files.move(temp, settings.output(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[host] export: " + frames + " frames, " + guiDraws + " GUI draws -> " + settings.output());
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private void doExport(FlashbackFFmpegFrameRecorder recorder) throws IOException {
        // A frame for each step of the replay's tick rate through the range (a millionth short of the end is the end).
        for (tick = settings.startTick(); tick < settings.endTick() - 1e-6; tick += tickRate() / settings.framerate()) {
            tickClient(settings.recordAudio());
            GuiGraphics gui = settings.noGui() ? null : Minecraft.getInstance().renderGui();
            if (gui != null) guiDraws += gui.texts.size() + gui.fills.size();
            recorder.recordFrame(image(gui));
            frames++;
        }
    }

    /**
     * The game's tick for the next frame: the replay goes there, the music plays on, the recorded player's step at that
     * tick sounds, and the game's sound is read once capture is ready.
     */
    private void tickClient(boolean audioReady) {
        if (Flashback.getReplayServer() != null) Flashback.getReplayServer().goToReplayTick((int) tick);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getMusicManager().tick();
        minecraft.getSoundManager().play(new SimpleSoundInstance(SoundSource.PLAYERS, 1.0F, 1.0F));
        if (audioReady) captureLoopback(samples);
    }

    // Reads of the loopback device, one for each sample format. The stand-in's sounds carry no samples, so each gives
    // silence; the export reads floats.
    private void captureLoopback(float[] into) {
        Arrays.fill(into, 0.0F);
    }

    private void captureLoopback(short[] into) {
        Arrays.fill(into, (short) 0);
    }

    private void captureLoopback(int[] into) {
        Arrays.fill(into, 0);
    }

    private void captureLoopback(byte[] into) {
        Arrays.fill(into, (byte) 0);
    }

    private void captureLoopback(ByteBuffer into) {
        while (into.hasRemaining()) into.put((byte) 0);
    }

    /** Ticks a second at the current tick: the tick rate of the speed track's keyframe there, else 20. */
    private double tickRate() {
        EditorState state = settings.editorState();
        long stamp = state.acquireRead();
        try {
            for (KeyframeTrack track : state.getCurrentScene(stamp).keyframeTracks) {
                if (!track.enabled || !(track.keyframeType instanceof SpeedKeyframeType)) continue;
                Map.Entry<Integer, Keyframe> at = track.keyframesByTick.floorEntry((int) tick);
                if (at == null) at = track.keyframesByTick.firstEntry();
                if (at != null) return ((TickrateKeyframe) at.getValue()).tickrate;
            }
        } finally {
            state.release(stamp);
        }
        return 20.0;
    }

    /** The frame: a plain background that brightens along the range, with the GUI's fills drawn over it. */
    private int[] image(GuiGraphics gui) {
        int w = settings.resolutionX(), h = settings.resolutionY();
        int[] rgb = new int[w * h];
        int level = 40 + (int) (160 * (tick - settings.startTick()) / Math.max(1, settings.endTick() - settings.startTick()));
        Arrays.fill(rgb, level * 0x010101);
        if (gui == null) return rgb;
        for (GuiGraphics.Fill f : gui.fills) {
            int a = f.color() >>> 24;
            int x1 = Math.max(0, Math.min(f.x1(), f.x2()) * w / gui.guiWidth()), x2 = Math.min(w, Math.max(f.x1(), f.x2()) * w / gui.guiWidth());
            int y1 = Math.max(0, Math.min(f.y1(), f.y2()) * h / gui.guiHeight()), y2 = Math.min(h, Math.max(f.y1(), f.y2()) * h / gui.guiHeight());
            for (int y = y1; y < y2; y++) {
                for (int x = x1; x < x2; x++) {
                    int under = rgb[y * w + x], over = f.color(), blended = 0;
                    for (int shift = 0; shift < 24; shift += 8) {
                        blended |= (((over >> shift & 255) * a + (under >> shift & 255) * (255 - a)) / 255) << shift;
                    }
                    rgb[y * w + x] = blended;
                }
            }
        }
        return rgb;
    }
}
