/*
 * Keyframe and element-timeline behaviour is checked by tapping the GUI at fixed 800x450
 * coordinates and matching host output in order. run prepends opening a 2400-tick replay and one
 * frame to every command list. inOrder and run are shared with CameraModesTest. Taps such as EDIT
 * and the dialog buttons fall inside the hit boxes that AndroidElementValueEditor computes for
 * this screen size.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keyframes, the element timeline, its value editors and undo/redo, at the stand-in's 800x450 GUI. */
class KeyframeEditingTest {
    // Element bar buttons (y 365), keys, and the menu row of a type while n tracks are shown.
    static final String ELEMENT = "tap 60 364", PREV = "tap 659 365", ADD = "tap 690 365", DEL = "tap 729 365", NEXT = "tap 762 365",
            TYPE = "tap 625 365", EDIT = "tap 587 365", INSERT = "key 260", DELETE = "key 261", RIGHT = "key 262",
            PG_UP = "key 266", PG_DOWN = "key 267", UNDO = "key 90 2", REDO = "key 89 2";
    /**
     * Row indexes of track types in the element menu, passed to menu as its type argument.
     */
    static final int CAMERA_ORBIT = 1, FOV = 2, SPEED = 3, TIMELAPSE = 4, TIME_OF_DAY = 5;

    @TempDir Path gameDir;

    static String menu(int tracks, int type) {
        // The menu rises 22 px for each track already shown, and rows are 22 px apart. For
        // example, menu(0, SPEED) taps y 248 and menu(1, TIME_OF_DAY) taps y 270.
        return "tap 50 " + (182 - 22 * tracks + 22 * type);
    }

    static String run(Path dir, String... commands) throws Exception {
        String[] all = new String[commands.length + 2];
        all[0] = "replay open 2400";
        all[1] = "frame";
        System.arraycopy(commands, 0, all, 2, commands.length);
        return Host.run(dir, all);
    }

    static void inOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Each search starts where the previous part was found, so the parts must appear in
            // the given order. A missing part fails with the whole output.
            at = out.indexOf(part, at);
            assertTrue(at >= 0, part + " in order in\n" + out);
        }
    }

    @Test
    void cameraKeyframesAreAddedDeletedAndNavigatedWithTheCameraSnapped() throws Exception {
        String out = run(gameDir, "camera 1 2 3 10 20", INSERT, RIGHT, "camera 4 5 6 30 40", "frame", ADD,
                RIGHT, "camera 7 8 9 50 60", INSERT, PG_UP, "camera", PREV, "camera", NEXT, "camera", DEL, "scene");
        // PG_UP from 10 s reaches the 5 s keyframe and snaps the camera to it. PREV then NEXT step
        // to 0 s and back to 5 s before DEL removes it.
        inOrder(out, "Camera keyframe added at 00:00", "Added Camera keyframe", "Camera keyframe added at 00:10",
                "Previous element keyframe: 00:05", "camera: 4.0 5.0 6.0 yaw=30.0 pitch=40.0",
                "camera: 1.0 2.0 3.0 yaw=10.0 pitch=20.0", "camera: 4.0 5.0 6.0", "Keyframe deleted at 00:05");
        // After the delete, keyframes remain at ticks 0 and 200, that is 0 s and 10 s.
        assertTrue(out.contains("scene: 0 CAMERA | 0 CameraKeyframe position=(1.0 2.0 3.0) yaw=10.0 pitch=20.0 SMOOTH | 200 "), out);
    }

    @Test
    void defaultElementKeyframesTakeTheReplaysRateCameraEyesAndClock() throws Exception {
        String out = run(gameDir, RenderTest.PLUS_SPD, ELEMENT, menu(0, SPEED), ADD, "camera 2 70 5 0 0", ELEMENT,
                menu(1, CAMERA_ORBIT), ADD, ELEMENT, menu(2, TIME_OF_DAY), ADD, RIGHT, RIGHT, ADD, "scene");
        // Defaults come from the replay: tickrate 40 after the speed raise, the orbit centre at
        // the camera, and time of day equal to the tick.
        inOrder(out, "scene: 0 SPEED | 0 TickrateKeyframe tickrate=40.0", "scene: 1 CAMERA_ORBIT | 0 CameraOrbitKeyframe center=(2.0 71.6 5.0)",
                "scene: 2 TIME_OF_DAY | 0 TimeOfDayKeyframe time=0 SMOOTH | 200 TimeOfDayKeyframe time=200 ");
    }

    @Test
    void navigationWrapsAroundTheSelectedTrack() throws Exception {
        String out = run(gameDir, ELEMENT, menu(0, TIME_OF_DAY), INSERT, RIGHT, INSERT, PG_DOWN, PG_UP);
        // From 5 s, PG_DOWN wraps to the first keyframe and PG_UP wraps back to the last.
        inOrder(out, "Next element keyframe: 00:00", "Previous element keyframe: 00:05");
    }

    @Test
    void deleteTakesTheElementKeyThenTheSelectedKeyThenTheCameraKeyAtTheCursor() throws Exception {
        String out = run(gameDir, INSERT, RIGHT, INSERT, ELEMENT, menu(1, TIME_OF_DAY), INSERT, DELETE, "scene",
                "frame", "tap 60 320", PG_UP, DELETE, "scene", RIGHT, DELETE, "scene");
        inOrder(out, "scene: 0 CAMERA | 0 CameraKeyframe", "| 100 CameraKeyframe", "scene: 1 TIME_OF_DAY\n",
                "scene: 0 CAMERA | 100 CameraKeyframe", "Camera keyframe deleted at 00:05", "scene: 0 CAMERA\n");
    }

    @Test
    void elementTracksComeFromTheMenuShowTheirMarksAndGoAfterTheDialog() throws Exception {
        String out = run(gameDir, ELEMENT, menu(0, FOV), ELEMENT, menu(1, TIME_OF_DAY), INSERT, RIGHT, INSERT,
                "tap 177 343", "frame", "hud", "fills", "tap 137 320", "frame", "hud", "tap 289 246", "scene", "tap 111 365", "frame", "hud");
        inOrder(out, "FOV element added", "Time of Day element added", "hud: \"TRACK: Time of Day @ 00:05\"", "hud: \"FOV\" 28 317",
                "hud: \"Time of Day\" 28 339", "fill: 151 335 155 351 FF4FC3F7", "fill: 174 335 180 351 FFFF2D2D",
                "hud: \"DELETE FOV TRACK?\"", "scene: 1 tracks\nscene: 0 TIME_OF_DAY | 0 ", "hud: \"v\" 105 361");
        // After the final tap collapses the list, no Time of Day label is drawn again.
        assertFalse(out.substring(out.lastIndexOf("hud: \"v\"")).contains("hud: \"Time of Day\""), out);
    }

    @Test
    void theTrackScrollbarPagesFourTracks() throws Exception {
        String out = run(gameDir, ELEMENT, menu(0, FOV), ELEMENT, menu(1, TIME_OF_DAY), ELEMENT, menu(2, SPEED),
                ELEMENT, menu(3, TIMELAPSE), "frame", "tap 757 300", "frame", "hud",
                "key 300", "press 757 321", "move 757 340", "release 83 393", "press 100 412", "move 700 412", "release 700 412",
                "replay", "frame", "hud");
        assertTrue(out.contains("hud: \"FOV\" 28 295"), out);
        // Dragging the thumb pages down; its release falls on a bar button, and a later drag on the touch lane still scrubs.
        assertTrue(out.contains("replay: tick=2142/2400") && out.lastIndexOf("hud: \"Time of Day\" 28 295") > out.lastIndexOf("hud: \"FOV\" 28 295"), out);
    }

    @Test
    void valueEditorsSaveTheirValueInTheScene() throws Exception {
        // At 800x450 the value dialog is 380 wide at x 210, y 174. Its step buttons are 84 wide on
        // y 205..229, so tap 530 217 hits +5 and tap 318 217 hits -1. That takes time 0 to 4, and
        // tap 270 252 lands on UPDATE at y 240..265.
        String out = run(gameDir, ELEMENT, menu(0, FOV), ADD, "tap 530 230", "tap 270 265", ELEMENT, menu(1, TIME_OF_DAY),
                INSERT, "tap 153 343", "frame", "hud", EDIT, "tap 530 217", "tap 318 217", "frame", "hud", "tap 270 252", "scene");
        inOrder(out, "Added FOV 75.0 at 00:00", "hud: \"EDIT\" 574 361", "hud: \"TIME OF DAY KEYFRAME\"", "hud: \"time 4\"",
                "Updated Time of Day time 4 at 00:00", "scene: 0 FOV | 0 FOVKeyframe fov=75.0", "scene: 1 TIME_OF_DAY | 0 TimeOfDayKeyframe time=4 ");
    }

    @Test
    void anOpenDialogKeepsTapsFromTheTimeline() throws Exception {
        // The second INSERT on an existing keyframe opens its editor. The following timeline tap
        // and ELEMENT are swallowed, so the tick stays 0. Tap 326 252 is CANCEL, after which the
        // same timeline tap scrubs to tick 1024.
        String out = run(gameDir, ELEMENT, menu(0, TIME_OF_DAY), INSERT, INSERT, "tap 400 343", ELEMENT, "frame", "hud", "replay",
                "tap 326 252", "tap 400 343", "replay");
        inOrder(out, "hud: \"TIME OF DAY KEYFRAME\"", "replay: tick=0/2400", "replay: tick=1024/2400");
        assertFalse(out.contains("hud: \"Camera\""), out);
    }

    @Test
    void theTypePopupChangesTheSelectedKeyframesInterpolation() throws Exception {
        String out = run(gameDir, ELEMENT, menu(0, TIME_OF_DAY), INSERT, "tap 153 343", TYPE, "frame", "hud", "tap 600 229", "scene");
        inOrder(out, "hud: \"Hermite\"", "Type: Linear", "TimeOfDayKeyframe time=0 LINEAR");
    }

    @Test
    void undoAndRedoReplayTheHistoryAndShowItsDescription() throws Exception {
        // Undo takes back the delete, then the add, then the track creation. Redo then brings back
        // the track alone.
        String out = run(gameDir, ELEMENT, menu(0, TIME_OF_DAY), INSERT, DELETE, UNDO, "scene", "frame", "hud", REDO, "scene",
                UNDO, UNDO, UNDO, "scene", REDO, "scene");
        inOrder(out, "Keyframe deleted at 00:00", "scene: 0 TIME_OF_DAY | 0 TimeOfDayKeyframe", "hud: \"Remove keyframe\"",
                "scene: 0 TIME_OF_DAY\n", "scene: 0 tracks", "Create Time of Day track", "scene: 0 TIME_OF_DAY\n");
    }

    @Test
    void f7TogglesTheCameraPath() throws Exception {
        // Key 296 is F7 in GLFW codes. It toggles the camera path off and on again.
        inOrder(run(gameDir, "key 296", "key 296"), "Camera path OFF", "Camera path ON");
    }
}
