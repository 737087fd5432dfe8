package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The VISUALS panel at the stand-in's 800x450 GUI: the VISUALS tab, the header's < and >, rows 25 px apart from y 55. */
class VisualsPanelTest {
    // Opens a replay, draws a frame (the panel takes the GUI size from it) and taps the VISUALS tab.
    static final String OPEN = "replay open 2400\nframe\ntap 660 392", NEXT = "tap 216 30", PREVIOUS = "tap 184 30";

    @TempDir Path gameDir;

    static String row(int index) {
        return "tap 300 " + (67 + 25 * index);
    }

    @Test
    void pagesOneToFourEditTheReplayVisuals() throws Exception {
        // Page 3's FOV row (index 8): "-" drawn at x 619, "+" at x 685.
        String out = Host.run(gameDir, OPEN, "frame", "hud", row(0), NEXT, "frame", "hud", NEXT, "frame", "hud",
                "tap 621 267", "visuals", "tap 687 267", "tap 687 267", "visuals", NEXT, "frame", "hud");
        for (String text : new String[]{"1/6  GUI", "\"Hotbar\"", "2/6  WORLD", "Sky Colour - Blue", "3/6  OVERRIDES", "\"-   70.0   +\"",
                "4/6  CAMERA / WEATHER", "< NONE >", "visuals: showChat=false", "visuals: overrideFovAmount=69.0", "overrideFovAmount=71.0\n",
                "visuals: dirty=4"}) {
            assertTrue(out.contains(text), text + " in\n" + out);
        }
    }

    @Test
    void otherExportSettingsSurviveARestart() throws Exception {
        Host.run(gameDir, OPEN, PREVIOUS, PREVIOUS, row(3), row(2), row(0));
        String out = Host.run(gameDir, OPEN, PREVIOUS, PREVIOUS, "frame", "hud");
        assertTrue(out.contains("5/6  OTHER / EXPORT"), out);
        // Render GUI / Timeline, Render Audio, Render Music, Distant Audio, Audio at Render Speed
        assertTrue(out.contains("\"[x]\" 597 63\nhud: \"Render Audio (AAC Stereo)\" 39 88\nhud: \"[x]\" 597 88\n"
                + "hud: \"Render Music (Minecraft)\" 39 113\nhud: \"[ ]\" 597 113\n"
                + "hud: \"Distant Audio (Listen From Player)\" 39 138\nhud: \"[x]\" 597 138\n"
                + "hud: \"Render Audio at Render Speed\" 39 163\nhud: \"[ ]\""), out);
    }

    @Test
    void renderOutputSurvivesARestart() throws Exception {
        String out = Host.run(gameDir, OPEN, PREVIOUS, "tap 300 77", "tap 300 121", "frame", "hud");
        assertTrue(out.contains("6/6  RENDER OUTPUT") && out.contains("Render Output: 1920 x 1080 @ 60 FPS"), out);
        out = Host.run(gameDir, OPEN, PREVIOUS, "frame", "hud");
        assertTrue(out.contains("<   1920 x 1080   >") && out.contains("<   60 FPS   >") && out.contains("VERY HIGH"), out);
    }

    @Test
    void badValuesInTheSettingsFilesFallBack() throws Exception {
        Host.config(gameDir, "flash-droid-render-output.properties", "width=2560\nheight=1440\nfps=sixty\n");
        Host.config(gameDir, "flash-droid.properties", "renderAudio=yes\n");
        String out = Host.run(gameDir, OPEN, PREVIOUS, "frame", "hud", PREVIOUS, "frame", "hud");
        assertTrue(out.contains("<   1280 x 720   >") && out.contains("<   30 FPS   >"), out);
        assertTrue(out.contains("\"Render Audio (AAC Stereo)\" 39 88\nhud: \"[ ]\""), out);
        assertTrue(out.contains("\"Render Music (Minecraft)\" 39 113\nhud: \"[x]\""), out);
    }
}
