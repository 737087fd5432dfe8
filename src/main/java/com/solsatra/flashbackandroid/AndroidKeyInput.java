/*
 * Routes replay key presses to the mod's camera-mode, keyframe, speed, navigation, playback and
 * seek actions, and lets a mixin callback cancel the game's own handling of those same keys.
 * Nothing happens outside a replay. Plain presses trigger one-shot actions, while arrow and seek
 * keys also act on key repeat; each one-shot handler that acts returns, so one key never triggers
 * both an action and a seek. Toggling the HUD or touch mode re-syncs mouse grabbing through
 * AndroidTouchModeStateFix.
 */
package com.solsatra.flashbackandroid;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class AndroidKeyInput {
    private AndroidKeyInput() {}

    /**
     * Action codes as received by onKey: 1 is a press and 2 is a repeat, and any other action
     * value is ignored. MOD_CONTROL is the Control bit tested in modifiers.
     */
    private static final int PRESS = 1;
    private static final int REPEAT = 2;
    private static final int MOD_CONTROL = 2;
    private static final int KEY_POV = 321;
    private static final int KEY_FOLLOW = 322;
    private static final int KEY_FREE = 323;
    private static final int KEY_TRANSITION = 324;
    private static final int KEY_DELETE_MODE = 325;
    /**
     * Each camera-mode action answers to both a SAFE_ code and a KEY_ code, and the SAFE_ seek
     * codes pair with F13 to F18, in both onKey and consumeVanillaIfNeeded.
     */
    private static final int SAFE_POV = 49;
    private static final int SAFE_FOLLOW = 50;
    private static final int SAFE_FREE = 51;
    private static final int SAFE_TRANSITION = 52;
    private static final int SAFE_DELETE_MODE = 53;
    private static final int SAFE_MINUS_10 = 290;
    private static final int SAFE_PLUS_10 = 291;
    private static final int SAFE_MINUS_20 = 292;
    private static final int SAFE_PLUS_20 = 293;
    private static final int SAFE_MINUS_30 = 294;
    private static final int SAFE_PLUS_30 = 295;

    private static final int KEY_Y = 89;
    private static final int KEY_Z = 90;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_INSERT = 260;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_PAGE_UP = 266;
    private static final int KEY_PAGE_DOWN = 267;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_F7 = 296;
    private static final int KEY_F8 = 297;
    private static final int KEY_F9 = 298;
    private static final int KEY_F10 = 299;
    private static final int KEY_F11 = 300;
    private static final int KEY_F13 = 302;
    private static final int KEY_F14 = 303;
    private static final int KEY_F15 = 304;
    private static final int KEY_F16 = 305;
    private static final int KEY_F17 = 306;
    private static final int KEY_F18 = 307;

    public static void onKey(int key, int action, int modifiers) {
        // Camera-mode and delete keys on a plain press are handled here first; Backspace is acted
        // on only in this block.
        if (action == PRESS && AndroidCompat.inReplay()) {
            switch (key) {
                case SAFE_POV, KEY_POV -> { AndroidCameraModeCompat.addPovKey(); return; }
                case SAFE_FOLLOW, KEY_FOLLOW -> { AndroidCameraModeCompat.addFollowKey(); return; }
                case SAFE_FREE, KEY_FREE -> { AndroidCameraModeCompat.addFreeKey(); return; }
                case SAFE_TRANSITION, KEY_TRANSITION -> { AndroidCameraModeCompat.toggleTransition(); return; }
                case SAFE_DELETE_MODE, KEY_DELETE_MODE -> { AndroidCameraModeCompat.deleteModeKey(); return; }
                case KEY_BACKSPACE, KEY_DELETE -> { AndroidGlobalDeleteCompat.deleteSelectedKeyframe(); return; }
                default -> { }
            }
        }
        try {
            if (action != PRESS && action != REPEAT) return;
            if (!AndroidCompat.inReplay()) return;
            // Press-only actions; any other key falls through to the seek keys, which also fire on repeat.
            if (action == PRESS) switch (key) {
                case SAFE_POV, KEY_POV -> { AndroidCameraModeCompat.addPovKey(); return; }
                case SAFE_FOLLOW, KEY_FOLLOW -> { AndroidCameraModeCompat.addFollowKey(); return; }
                case SAFE_FREE, KEY_FREE -> { AndroidCameraModeCompat.addFreeKey(); return; }
                case SAFE_TRANSITION, KEY_TRANSITION -> { AndroidCameraModeCompat.toggleTransition(); return; }
                case SAFE_DELETE_MODE, KEY_DELETE_MODE -> { AndroidCameraModeCompat.deleteModeKey(); return; }
                case KEY_INSERT -> { AndroidMobileElementControls.addCameraKeyframe(); return; }
                case KEY_DELETE -> { AndroidGlobalDeleteCompat.deleteSelectedKeyframe(); return; }
                case KEY_DOWN -> { AndroidReplaySpeedCompat.adjustSpeed(false); return; }
                case KEY_UP -> { AndroidReplaySpeedCompat.adjustSpeed(true); return; }
                case KEY_PAGE_UP -> { AndroidSelectionNavigationCompat.navigate(false); return; }
                case KEY_PAGE_DOWN -> { AndroidSelectionNavigationCompat.navigate(true); return; }
                case KEY_HOME -> { AndroidCompat.setTick(0); AndroidCompat.msg("Replay: 00:00"); return; }
                case KEY_END -> { AndroidCompat.setTick(AndroidCompat.maxTick()); AndroidCompat.msg("Replay end"); return; }
                case KEY_F7 -> { AndroidCompat.togglePath(); return; }
                case KEY_F8 -> { boolean v = !AndroidCompat.paused(); AndroidCompat.setPaused(v); AndroidCompat.msg(v ? "Replay paused" : "Replay playing"); return; }
                // Hiding the timeline also ends any drag and timeline touch in progress and
                // force-closes the visuals panel before the mouse grab is re-synced.
                case KEY_F9 -> { AndroidCompat.hud = !AndroidCompat.hud; AndroidCompat.drag = false; AndroidTimelineTouch26.onRelease(); if (!AndroidCompat.hud) AndroidVisualsCompat.forceClose(); syncMouseForUiState(); AndroidCompat.msg(AndroidCompat.hud ? "Timeline shown" : "Timeline hidden"); return; }
                case KEY_F10 -> { AndroidQuickRenderSpeedCompat.quickRenderMp4(); return; }
                case KEY_F11 -> { setTouchEdit(!AndroidCompat.touchEdit); return; }
                // Without Control, Z and Y do nothing here and drop through to the seek switch,
                // which ignores them.
                case KEY_Z -> { if ((modifiers & MOD_CONTROL) != 0) { AndroidCompat.undo(); return; } }
                case KEY_Y -> { if ((modifiers & MOD_CONTROL) != 0) { AndroidCompat.redo(); return; } }
            }
            // Seek steps are in ticks. At the 20 ticks per second used by seekByTicks for its
            // message, the arrows move 5 seconds and the paired keys 10, 20 and 30 seconds.
            switch (key) {
                case KEY_LEFT -> seekByTicks(-100);
                case KEY_RIGHT -> seekByTicks(100);
                case SAFE_MINUS_10, KEY_F13 -> seekByTicks(-200);
                case SAFE_PLUS_10, KEY_F14 -> seekByTicks(200);
                case SAFE_MINUS_20, KEY_F15 -> seekByTicks(-400);
                case SAFE_PLUS_20, KEY_F16 -> seekByTicks(400);
                case SAFE_MINUS_30, KEY_F17 -> seekByTicks(-600);
                case SAFE_PLUS_30, KEY_F18 -> seekByTicks(600);
                default -> { }
            }
        } catch (Throwable throwable) {
            System.out.println("[Flashback Android Hybrid] key input error: " + throwable);
        }
    }

    /**
     * In a replay, cancels the game's own handling of presses and repeats of the keys onKey acts
     * on, so a key the mod took (F11, 1-5, F1-F6 ...) does not also run its vanilla action.
     * Ctrl+Z/Y are left to the game: the modifiers are not passed here.
     */
    public static void consumeVanillaIfNeeded(int key, int action, CallbackInfo ci) {
        // Keep this key list in step with onKey: a key missing here also runs its vanilla action,
        // and one listed here but not handled there does nothing at all.
        if ((action != PRESS && action != REPEAT) || !AndroidCompat.inReplay()) return;
        switch (key) {
            case SAFE_POV, KEY_POV, SAFE_FOLLOW, KEY_FOLLOW, SAFE_FREE, KEY_FREE, SAFE_TRANSITION, KEY_TRANSITION,
                    SAFE_DELETE_MODE, KEY_DELETE_MODE, KEY_BACKSPACE, KEY_INSERT, KEY_DELETE, KEY_RIGHT, KEY_LEFT,
                    KEY_DOWN, KEY_UP, KEY_PAGE_UP, KEY_PAGE_DOWN, KEY_HOME, KEY_END, KEY_F7, KEY_F8, KEY_F9,
                    KEY_F10, KEY_F11, SAFE_MINUS_10, SAFE_PLUS_10, SAFE_MINUS_20, SAFE_PLUS_20, SAFE_MINUS_30,
                    SAFE_PLUS_30, KEY_F13, KEY_F14, KEY_F15, KEY_F16, KEY_F17, KEY_F18 -> ci.cancel();
            default -> { }
        }
    }

    /**
     * Clamps to 0..maxTick and treats a negative current or maximum tick as 0. From tick 50, a
     * -100 step lands on 0; the message shows next/20 seconds, so tick 600 reads as 30 seconds
     * through AndroidCompat.format.
     */
    private static void seekByTicks(int delta) {
        int min = 0;
        int max = Math.max(min, AndroidCompat.maxTick());
        int next = Math.max(min, Math.min(max, Math.max(0, AndroidCompat.currentTick()) + delta));
        AndroidCompat.setTick(next);
        AndroidCompat.msg("Replay: " + AndroidCompat.format(next / 20d));
    }

    /**
     * Clears dragging and releases any timeline touch before re-syncing the mouse, so switching
     * modes mid-gesture leaves no drag active. AndroidTouchModeStateFix.afterSet runs last, after
     * the flag and the grab are updated.
     */
    private static void setTouchEdit(boolean enabled) {
        AndroidCompat.touchEdit = enabled;
        AndroidCompat.drag = false;
        AndroidTimelineTouch26.onRelease();
        syncMouseForUiState();
        AndroidCompat.msg(enabled ? "Touch Mode ON" : "Touch Mode OFF");
        AndroidTouchModeStateFix.afterSet(enabled);
    }

    private static void setMouseGrabbed(boolean grabbed) {
        AndroidTouchModeStateFix.setMouseGrabbed(grabbed);
    }

    /**
     * The mouse is grabbed unless the timeline is shown and touch editing is on, the one state
     * that keeps the cursor free for taps.
     */
    private static void syncMouseForUiState() {
        setMouseGrabbed(!AndroidCompat.hud || !AndroidCompat.touchEdit);
    }
}
