/*
 * Export audio settings and Distant Audio are checked by running the host with a settings file and
 * reading back its "sounds:", "audio:" and "outline:" lines. Each sounds line gives a sound
 * category's volume, pitch and play count during the render.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export audio choices and Distant Audio: what the sound engine played in the render, the audio source, the outline. */
class AudioTest {
    static final String RENDER = RenderTest.RENDER, PLUS_SPD = RenderTest.PLUS_SPD;
    /**
     * The replay is opened with speed keyframes at 0 and 40, the speed is raised, a render runs,
     * and the sound report is printed.
     */
    static final String[] RENDER_2X = {"replay open 60", "keyframe speed 0", "keyframe speed 40", "frame", PLUS_SPD, RENDER, "frame", "sounds"};

    @TempDir Path gameDir;

    private static void assertHas(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), text + " in\n" + out);
    }

    @Test
    void aSpeedRenderWithMusicOffMutesMusicAndPlaysGameSoundsAtRenderSpeed() throws Exception {
        Host.config(gameDir, "flash-droid.properties", "renderMusic=false\nrenderAudioAtRenderSpeed=true\n");
        // With music switched off for the render, music plays at volume 0. Game sounds keep full
        // volume and take pitch 2.00 from the raised render speed.
        assertHas(Host.run(gameDir, RENDER_2X), "sounds: MUSIC volume=0.00 pitch=1.00 x1\n", "sounds: PLAYERS volume=1.00 pitch=2.00 x27\n");
    }

    @Test
    void mutingFollowsTheChosenKindAndAt1xOnlyAudioOnOff() throws Exception {
        Host.config(gameDir, "flash-droid.properties", "renderAudio=false\n");
        assertHas(Host.run(gameDir, RENDER_2X), "Export music start attempt=1 ticked=true current=true",
                "sounds: MUSIC volume=1.00 pitch=1.00 x1\n", "sounds: PLAYERS volume=0.00 pitch=1.00 x27\n");
        // Host.config rewrites the file, so this run has only renderMusic=false and no longer has
        // renderAudio=false. Its plain render shows that at 1x neither category is muted.
        Host.config(gameDir, "flash-droid.properties", "renderMusic=false\n");
        assertHas(Host.run(gameDir, "replay open 10", "frame", RENDER, "frame", "sounds"),
                "sounds: MUSIC volume=1.00 pitch=1.00 x1\n", "sounds: PLAYERS volume=1.00 pitch=1.00 x15\n");
    }

    @Test
    void distantAudioListensFromTheRecordedPlayerAndOutlinesIt() throws Exception {
        // VISUALS page 5, row 3: Distant Audio; the recorded player stands 3, 0, 4 from the camera.
        String distantAudio = VisualsPanelTest.row(3);
        String out = Host.run(gameDir, VisualsPanelTest.OPEN, VisualsPanelTest.PREVIOUS, VisualsPanelTest.PREVIOUS,
                distantAudio, "frame", "audio", "outline", distantAudio, "frame", "audio", "outline");
        // The first toggle listens from the recorded player and draws a green 24-vertex box (12
        // edges, 2 vertices each) around it. With the player at 3, 0, 4, the box spans x 2.7..3.3
        // and z 3.7..4.3, 0.3 either side, and is 1.8 high. The second toggle reports no source
        // and no outline.
        assertTrue(out.matches("(?s).*audio: source=RemotePlayer [-0-9a-f]+\n"
                + "outline: lines 24 vertices colour 0\\.0 1\\.0 0\\.0 box 2\\.7 0\\.0 3\\.7 to 3\\.3 1\\.8 4\\.3\n.*"
                + "audio: source=none\noutline: none\n.*"), out);
    }
}
