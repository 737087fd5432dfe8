/*
 * Camera modes are checked through replay runs whose output is matched in order against expected
 * lines. Runs use KeyframeEditingTest's helpers, which open a 2400-tick replay first, except where
 * a test opens replays itself by name. Mode keys set POV, FOLLOW, FREE or CUT at the cursor. The
 * right arrow moves the cursor 5 s, which is 100 ticks, as the saved tick.100 line shows.
 */
package com.solsatra.flashbackandroid;

import static com.solsatra.flashbackandroid.KeyframeEditingTest.inOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Camera modes, their sync with camera keyframes, replay entry and the status lines; the recorded player walks +x. */
class CameraModesTest {
    /**
     * These are GLFW key codes: 49 to 53 are the digits 1 to 5. 260, 261, 262 and 268 are Insert,
     * Delete, Right and Home, and 297 is F8.
     */
    static final String POV = "key 49", FOLLOW = "key 50", FREE = "key 51", CUT = "key 52", REMOVE = "key 53", INSERT = "key 260",
            DELETE = "key 261", PLUS_5S = "key 262", HOME = "key 268", PLAY = "key 297";

    @TempDir Path gameDir;

    String run(String... commands) throws Exception {
        return KeyframeEditingTest.run(gameDir, commands);
    }

    @Test
    void modeKeysSteerTheCameraAsTheReplayPlays() throws Exception {
        inOrder(run("hud", CUT, POV, PLUS_5S, FOLLOW, PLUS_5S, FREE, HOME, PLAY, "frame 50", "camera", "frame 100", "camera",
                "frame 100", "camera", PLAY, HOME, REMOVE, "frame", "hud"), "hud: \"CAM FREE | SMOOTH\" 5 5", "Camera transition: CUT",
                "entity=RemotePlayer FIRST_PERSON view=5.5 65.6 4.0 yaw=-90.0", "entity=RemotePlayer THIRD_PERSON_BACK view=6.5 65.6 4.0",
                "entity=LocalPlayer FIRST_PERSON view=0.0 65.6 0.0", "Camera-mode key deleted at 00:00", "hud: \"CAM FREE | CUT\" 5 5");
    }

    @Test
    void smoothKeysBlendPovWithFollowAndGlideIntoFree() throws Exception {
        inOrder(run(POV, PLUS_5S, FOLLOW, PLUS_5S, FREE, HOME, PLAY, "frame 50", "camera", "frame 100", "camera"),
                "THIRD_PERSON_BACK view=3.5 65.6 4.0 yaw=-90.0", "THIRD_PERSON_BACK view=3.2 65.6 2.0 yaw=-44.5");
    }

    @Test
    void beforeTheFirstKeyTheCameraIsLeftAlone() throws Exception {
        // The only mode key is at 5 s, so at the start the camera still follows the local player
        // in first person.
        inOrder(run(PLUS_5S, POV, HOME, "frame 3", "camera", "hud"), "entity=LocalPlayer FIRST_PERSON", "hud: \"CAM FREE | SMOOTH\"");
    }

    @Test
    void everyCameraKeyframeCarriesAMode() throws Exception {
        // A mode key with no camera keyframe is an orphan and is dropped. The keyframe at 0 s with
        // no mode is filled with FREE. Deleting the 5 s keyframe also drops its POV mode.
        inOrder(run(PLUS_5S, FOLLOW, HOME, INSERT, PLUS_5S, POV, INSERT, DELETE),
                "camera-added cameras=1 removedOrphans=1 filled=1 [0.0s=FREE]", "camera-added cameras=2 removedOrphans=0 filled=0 [0.0s=FREE, 5.0s=POV]",
                "camera-deleted cameras=1 removedOrphans=1 filled=0 [0.0s=FREE]");
    }

    @Test
    void modesAreSavedPerReplayAndComeBackWhenItIsReopened() throws Exception {
        String out = Host.run(gameDir, "replay open 400 a", "frame", CUT, POV, PLUS_5S, FOLLOW, "replay close", "frame",
                "replay open 400 b", "frame", "hud", "replay open 400 a", "frame", "hud", PLUS_5S, "frame", "hud");
        inOrder(out, "Camera replay session cleanup complete", "hud: \"CAM FREE | SMOOTH\"", "Loaded 2 Android camera-mode keys",
                "hud: \"CAM POV | CUT\"", "hud: \"CAM FOLLOW | CUT\"");
        // Only one mode file exists, for replay a, which is the only replay given mode keys.
        List<Path> saved = Files.list(gameDir.resolve("flashback/android_camera_modes")).toList();
        assertEquals(1, saved.size());
        List<String> lines = Files.readAllLines(saved.get(0));
        assertEquals(List.of("transition=CUT", "tick.0=POV", "tick.100=FOLLOW"), List.of(lines.get(0), lines.get(2), lines.get(3)));
    }

    @Test
    void navigationAppliesTheKeyedModeAndSettlesOnTheKeyframe() throws Exception {
        inOrder(run("camera 1 2 3 10 20", POV, INSERT, PLUS_5S, FOLLOW, INSERT, "frame 3", "key 266", "frame 5", "camera", "hud"),
                "Camera navigation mode synced tick=0 mode=POV", "26.2 Camera NEXT/PREV settled at saved keyframe tick=0",
                "camera: 3.0 64.0 4.0 yaw=-90.0 pitch=0.0 entity=RemotePlayer FIRST_PERSON", "hud: \"CAM 1/2 @ 0s | POV\"");
    }

    @Test
    void openingAReplayAtItsStartSnapsToItsKeyframeAt0() throws Exception {
        // Right after reopening, the camera is still at 0 64 0. Once the replay entry is applied,
        // it snaps to the saved keyframe 1 2 3 rather than the moved 9 9 9.
        inOrder(Host.run(gameDir, "replay open 400 a", "frame", "camera 1 2 3 10 20", INSERT, "camera 9 9 9 0 0", "replay close",
                        "replay open 400 a", "frame 11", "camera", "frame", "camera"),
                "camera: 0.0 64.0 0.0", "Replay entry applied Camera key/mode at 00:00", "camera: 1.0 2.0 3.0 yaw=10.0 pitch=20.0 entity=LocalPlayer");
    }

    @Test
    void statusLinesShowAtTheTopLeftAndModeAndSpeedAgainAtTheBottomLeft() throws Exception {
        // The top-left status lines stack 10 px apart at y 5, 15, 25 and 35. Mode and speed repeat
        // near the bottom at y 364 and 394.
        inOrder(run("key 300", "key 265", INSERT, "frame", "hud"), "hud: \"CAM FREE | SMOOTH\" 5 5", "hud: \"CAM 1/1 @ 0s | FREE\" 5 15",
                "hud: \"TOUCH: ON\" 5 25", "hud: \"SPEED 2x\" 5 35", "hud: \"CAM FREE | SMOOTH\" 5 364", "hud: \"SPEED: 2x\" 5 394");
    }
}
