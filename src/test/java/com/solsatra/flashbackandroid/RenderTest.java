/*
 * Drives the app through Host.run command scripts in a temporary game folder and checks its log
 * for one-tap MP4 renders. It covers the queue message and its time estimate, the guard against a
 * second press, the two-keyframe rule for speed renders, whether the HUD goes into a native
 * export, and the encoder swap under the Native GUI. Host.config can set the render output or UI
 * mode before a run.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One-tap MP4 render at the stand-in's 800x450 GUI: the RENDER and +SPD cells of the compact bar. */
class RenderTest {
    static final String RENDER = "tap 593 393", PLUS_SPD = "tap 491 393";

    @TempDir Path gameDir;

    @Test
    void renderAt1xExportsTheRenderOutputSizeWithoutASaveDialog() throws Exception {
        Host.config(gameDir, "flash-droid-render-output.properties", "width=1920\nheight=1080\nfps=60\n");
        // Ten ticks at 20 a second is 0.50 s, which at the configured 60 fps is 30 frames. The
        // second RENDER arrives while the first is still queued.
        String out = Host.run(gameDir, "replay open 10", "frame", RENDER, "wait 400", RENDER, "frame", "probe flashback/exports");
        assertTrue(out.contains("MP4 render queued - native Flashback backend (about 0.50s)"), out);
        assertTrue(out.contains("Duplicate render press ignored"), out);
        assertFalse(out.contains("save dialog"), out);
        assertTrue(out.matches("(?s).*probe: Flashback-Android-[-_0-9]+\\.mp4 h264 1920x1080 decoded=30 0\\.50s.*"), out);
    }

    @Test
    void renderAt2xExportsACalibratedCopyAndSaysWhereItLanded() throws Exception {
        // The two speed keyframes bound the render to ticks 0 to 40, and +SPD makes it 2x. The
        // estimate is therefore 40 ticks at 40 a second, 1.00 s.
        String out = Host.run(gameDir, "replay open 60", "keyframe speed 0", "keyframe speed 40", "frame", PLUS_SPD, RENDER,
                "frame", "frame", "hud", "probe flashback/exports");
        assertTrue(out.contains("MP4 render queued - 2.00x (about 1.00s)"), out);
        assertTrue(out.matches("(?s).*hud: \"RENDER COMPLETE - Flashback-Android-[-_0-9]+\\.mp4 \\(\\d+\\.\\d KB\\)\".*"), out);
        // The export's audio hooks ran once a frame; ticks 0..40 at the calibrated 45.73 ticks a second give 27 frames.
        assertTrue(out.contains("Export audio service finished captures=27"), out);
        // 27 frames at the default 30 fps last 0.90 s, at the default 1280x720.
        assertTrue(out.contains("h264 1280x720 decoded=27 0.90s"), out);
    }

    @Test
    void aSpeedRenderNeedsTwoTimelinePoints() throws Exception {
        // The first RENDER has the 2x speed but no keyframes; after a single keyframe, key 299
        // asks again. The refusal must therefore print exactly twice.
        String out = Host.run(gameDir, "replay open 60", "frame", PLUS_SPD, RENDER, "keyframe speed 20", "key 299", "frame");
        assertTrue(out.split("Render needs at least two timeline points", -1).length == 3, out);
        assertFalse(out.contains("[host] export"), out);
    }

    @Test
    void theHudStaysOutOfANativeExportUnlessRenderGuiIsOn() throws Exception {
        String hidden = Host.run(gameDir, "replay open 10", "frame", RENDER, "frame");
        // Without the option the export skips the GUI: 10 ticks at 20 a second, at 30 fps, is 15
        // frames with no GUI draws.
        assertTrue(hidden.contains("[host] export: 15 frames, 0 GUI draws"), hidden);
        Host.config(gameDir, "flash-droid-export-visuals.properties", "renderGuiTimeline=true\n");
        String shown = Host.run(gameDir, "replay open 10", "frame", RENDER, "frame", "hud");
        assertFalse(shown.contains(" 0 GUI draws"), shown);
        assertTrue(shown.substring(shown.indexOf("[host] export:")).contains("hud: \"RENDER\""), shown);
    }

    @Test
    void theNativeGuiExportsWithOpenH264WhereMediaCodecIsAsked() throws Exception {
        String android = Host.run(gameDir, "replay open 10", "export h264_mediacodec", "frame");
        // Under the Android GUI the requested encoder reaches FFmpeg unchanged, and the export
        // fails because this build lacks it.
        assertTrue(android.contains("[host] export failed: java.io.IOException: video encoder h264_mediacodec not found"), android);
        Host.config(gameDir, "flash-droid-ui.properties", "uiMode=NATIVE\n");
        String nativeGui = Host.run(gameDir, "replay open 10", "export h264_mediacodec", "frame", "probe flashback/exports");
        assertTrue(nativeGui.contains("[Flash Droid] Native export encoder safety: h264_mediacodec -> libopenh264\n"), nativeGui);
        assertTrue(nativeGui.contains("[host] recorder: libopenh264 1280x720"), nativeGui);
        // Export.mp4 comes from the export window's default title, used when no name is given.
        assertTrue(nativeGui.contains("probe: Export.mp4 h264 1280x720 decoded=15 0.50s"), nativeGui);
    }
}
