/*
 * Scripts taps, drags, key codes and SDL events against an open 2400-tick replay, and reads the
 * log's replay, hud, mouse and sdl lines. It checks that the bar seeks, plays, changes speed and
 * scrubs, and that seeks and speed stay in bounds. It also checks that touch mode leaves the mouse
 * free, that keys seek, pause and hide the timeline, and which SDL events are consumed.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The replay bar, touch routing, key shortcuts and the SDL path, at the stand-in's 800x450 GUI. */
class ReplayControlsTest {
    // Cell centres of the compact bar's button row (y 393) and the slider line (y 437).
    static final String MINUS_5S = "83 393", PLAY = "185 393", PLUS_5S = "287 393", MINUS_SPD = "389 393", PLUS_SPD = "491 393";

    @TempDir Path gameDir;

    @Test
    void barSeeksPlaysChangesSpeedAndScrubs() throws Exception {
        // 2400 ticks read as 02:00, so 1x is 20 ticks a second. +5s lands on tick 100, and one
        // playing frame adds a tick, giving 101 before +SPD. The drag along the slider line from x
        // 40 to x 404 scrubs to 01:00.
        String out = Host.run(gameDir, "replay open 2400", "frame", "hud",
                "tap " + PLUS_5S, "frame", "hud", "tap " + PLAY, "frame", "hud", "tap " + PLUS_SPD, "replay", "frame 20", "replay",
                "press 40 437", "move 404 437", "release 404 437", "tap " + PLAY, "frame", "hud");
        for (String label : new String[]{"-5s", "PLAY", "+5s", "-SPD", "+SPD", "RENDER", "00:00 / 02:00  ·  PAUSED", "00:05 / 02:00  ·  PAUSED", "PLAYING", "Replay speed 2.00x", "01:00 / 02:00"}) {
            assertTrue(out.contains(label), label + " in\n" + out);
        }
        // After +SPD the replay runs 40 ticks a second: 20 frames (1 s) move it 40 ticks.
        assertTrue(out.contains("replay: tick=101/2400 paused=false rate=40.000") && out.contains("replay: tick=141/2400 paused=false rate=40.000"), out);
    }

    @Test
    void seeksClampToTheReplayAndSpeedStaysWithinLimits() throws Exception {
        // Starting from 20 ticks a second, three raises plus +SPD would reach 320 if each step
        // doubled, so the printed 160 is the cap. Six lowers plus -SPD from 160 would reach 1.25,
        // so 2.5 is the floor.
        String out = Host.run(gameDir, "replay open 2400", "tap " + MINUS_5S, "replay", "key 269", "tap " + PLUS_5S, "replay",
                "key 265", "key 265", "key 265", "tap " + PLUS_SPD, "replay",
                "key 264", "key 264", "key 264", "key 264", "key 264", "key 264", "tap " + MINUS_SPD, "replay");
        assertTrue(out.contains("replay: tick=0/2400"), out);
        // The +5s after key 269 leaves the tick at 2400, so forward seeks stop at the end, just as
        // -5s at tick 0 stayed at the start.
        assertTrue(out.contains("replay: tick=2400/2400 paused=true rate=20.000"), out);
        assertTrue(out.contains("rate=160.000"), out);
        assertTrue(out.contains("rate=2.500"), out);
    }

    @Test
    void touchReachesTheBarAndTouchModeKeepsTheMouseFree() throws Exception {
        String out = Host.run(gameDir, "replay open 2400", "frame", "tap 400 100", "mouse",
                "key 300", "frame", "mouse", "tap 400 100", "mouse", "tap " + PLUS_5S, "replay");
        // Before Touch Mode, a tap on the game view grabs the mouse; after the toggle, the log
        // must never show it grabbed again, while +5s still seeks to tick 100.
        assertTrue(out.contains("mouse: grabbed=true\n[Flashback Android Hybrid] Touch Mode ON"), out);
        assertFalse(out.substring(out.indexOf("Touch Mode ON")).contains("grabbed=true"), out);
        assertTrue(out.contains("replay: tick=100/2400"), out);
    }

    @Test
    void keysSeekPauseAndHideTheHud() throws Exception {
        String out = Host.run(gameDir, "replay open 2400", "key 262", "key 307", "replay", "key 268", "replay",
                "key 297", "replay", "key 298", "frame", "hud", "key 298", "frame", "hud");
        assertTrue(out.contains("replay: tick=700/2400 paused=true"), out);
        assertTrue(out.contains("replay: tick=0/2400 paused=true"), out);
        assertTrue(out.contains("replay: tick=0/2400 paused=false"), out);
        // Between the two toggle messages a frame must print no HUD text. Once the timeline is
        // shown, the play cell reads PAUSE because the replay is playing.
        String hidden = out.substring(out.indexOf("Timeline hidden"), out.indexOf("Timeline shown"));
        assertFalse(hidden.contains("hud: "), hidden);
        assertTrue(out.substring(out.indexOf("Timeline shown")).contains("hud: \"PAUSE\""), out);
    }

    @Test
    void sdlFingersAndKeysActAndAreConsumed() throws Exception {
        String out = Host.run(gameDir, "replay open 2400", "frame",
                "sdl finger down 0.35875 0.8733", "sdl finger up 0.35875 0.8733", "replay", "sdl key 79", "replay", "sdl key 4",
                "sdl key 89", "sdl key 64 0 held");
        assertTrue(out.contains("replay: tick=100/2400"), out);
        assertTrue(out.contains("sdl: key 79 consumed\nreplay: tick=200/2400"), out);
        assertTrue(out.contains("sdl: key 4 to the editor"), out);
        // Scancode 89 is keypad 1 (a POV key, not Y); a held F7 toggles the camera path once.
        assertTrue(out.contains("sdl: key 89 consumed") && out.contains("Camera path OFF"), out);
        assertFalse(out.contains("Camera path ON"), out);
    }
}
