/*
 * Inspects, on Android, every event passed to the windower's boolean SDL_Event method. Setting the
 * return value to true cancels that method, and this is how an event is consumed. Finger events
 * push a suppression deadline and a finger flag, shared through two volatile fields, and SDL's
 * touch-generated mouse copies are dropped while either holds, so one tap is not delivered twice.
 * Accessors looked up by name through reflection return NaN, 0 or null on failure instead of
 * throwing.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.AndroidKeyInput;
import com.solsatra.flashbackandroid.AndroidSdl3InputCompat;
import com.solsatra.flashbackandroid.AndroidTouchBridge;
import com.solsatra.flashbackandroid.UiModeConfig;

import java.lang.reflect.Field;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLTouch;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.sdl.SDL_KeyboardEvent;
import org.lwjgl.sdl.SDL_MouseButtonEvent;
import org.lwjgl.sdl.SDL_MouseMotionEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * SDL3 input bridge.
 *
 * Maps SDL keyboard, finger and mouse events from Flashback's SDL windower
 * into Android key input and touch bridge events, and consumes them when
 * Android touch editing is active on the HUD.
 */
@Mixin(targets = "com.moulberry.flashback.editor.ui.CustomImGuiWindowerSdl", priority = 1700, remap = false)
public abstract class Sdl3InputMixin {
    /**
     * These are compared directly against event.type(); any other type falls through every branch
     * unhandled and unconsumed.
     */
    private static final int KEY_DOWN = 768;
    private static final int KEY_UP = 769;
    private static final int MOUSE_MOTION = 1024;
    private static final int MOUSE_BUTTON_DOWN = 1025;
    private static final int MOUSE_BUTTON_UP = 1026;
    private static final int FINGER_DOWN = 1792;
    private static final int FINGER_UP = 1793;
    private static final int FINGER_MOTION = 1794;
    private static final int FINGER_CANCELED = 1795;

    /**
     * Set on finger down and cleared on finger up or cancel. While it is true, touch-mouse events
     * are dropped whatever the timer says.
     */
    private static volatile boolean fingerActive = false;
    /**
     * This is a System.nanoTime deadline, pushed 150 ms ahead by every finger event that has a
     * readable finger object.
     */
    private static volatile long suppressTouchMouseUntilNanos = 0L;

    /**
     * The wildcard name with this descriptor matches any windower method that takes one SDL_Event
     * and returns boolean.
     */
    @Inject(method = "*(Lorg/lwjgl/sdl/SDL_Event;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void flashDroid$sdl3Input(SDL_Event event, CallbackInfoReturnable<Boolean> cir) {
        // Leaving cir untouched lets the original method run.
        if (!UiModeConfig.isAndroid()) return;

        try {
            int type = event.type();

            if (type == KEY_DOWN || type == KEY_UP) {
                SDL_KeyboardEvent key = event.key();
                int logicalKey = readLogicalKey(key);
                int glfwKey = AndroidSdl3InputCompat.glfwKeyFromEvent(key.scancode(), logicalKey);
                // A negative result means the key is unmapped; the event is then neither forwarded
                // nor consumed.
                if (glfwKey >= 0) {
                    // An SDL auto-repeat key down is GLFW's repeat (2), not a new press.
                    int action = type == KEY_DOWN ? (key.repeat() ? GLFW.GLFW_REPEAT : GLFW.GLFW_PRESS) : GLFW.GLFW_RELEASE;
                    int mods = AndroidSdl3InputCompat.glfwModsFromSdl(key.mod());
                    AndroidKeyInput.onKey(glfwKey, action, mods);

                    // Every mapped key reaches onKey first. Only a FlashDroid shortcut during a
                    // replay is also kept from the windower.
                    if (AndroidSdl3InputCompat.isFlashDroidShortcut(glfwKey, mods) && isReplayActive()) {
                        cir.setReturnValue(true);
                        return;
                    }
                }
                return;
            }

            if (type == FINGER_DOWN || type == FINGER_UP || type == FINGER_MOTION || type == FINGER_CANCELED) {
                // A null result means neither accessor exists; the event is then left alone, and
                // no state changes.
                Object finger = readFingerEvent(event);
                if (finger != null) {
                    double nx = readCoord(finger, "x");
                    double ny = readCoord(finger, "y");
                    if (Double.isFinite(nx) && Double.isFinite(ny)) {
                        AndroidTouchBridge.onNormalizedTouch(nx, ny);
                    }
                    // 150_000_000 ns is 150 ms: a finger lifted at time T still suppresses
                    // touch-mouse events until T+150 ms, although fingerActive is already false.
                    suppressTouchMouseUntilNanos = System.nanoTime() + 150_000_000L;

                    // Left button (0): press (1) on finger down, release (0) on up or cancel
                    if (type == FINGER_DOWN) {
                        fingerActive = true;
                        AndroidTouchBridge.onButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
                    } else if (type == FINGER_UP || type == FINGER_CANCELED) {
                        AndroidTouchBridge.onButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
                        fingerActive = false;
                    }

                    // A non-short-circuit & on two booleans gives the same result as && here.
                    // Finger events are consumed only when both touch editing and HUD are on.
                    if (AndroidCompat.touchEdit & AndroidCompat.hud) {
                        cir.setReturnValue(true);
                        return;
                    }
                }
                return;
            }

            // This is read on each mouse event and falls back to {0, 0} when the fields cannot be
            // read.
            int[] ws = readSdlWindowSize(this);

            if (type == MOUSE_MOTION) {
                SDL_MouseMotionEvent motion = event.motion();
                // Mouse events synthesized from touch (which == -1) are skipped while a finger is active
                if (motion.which() == SDLTouch.SDL_TOUCH_MOUSEID && shouldSuppressTouchMouse()) {
                    if (AndroidCompat.touchEdit & AndroidCompat.hud) cir.setReturnValue(true);
                    return;
                }
                // Window coordinates are passed with the window size, which may be {0, 0} after a
                // failed read.
                AndroidTouchBridge.onWindowMove(motion.x(), motion.y(), ws[0], ws[1]);
                if (AndroidCompat.touchEdit & AndroidCompat.hud) cir.setReturnValue(true);
                return;
            }

            if (type == MOUSE_BUTTON_DOWN || type == MOUSE_BUTTON_UP) {
                SDL_MouseButtonEvent button = event.button();
                if (button.which() == SDLTouch.SDL_TOUCH_MOUSEID && shouldSuppressTouchMouse()) {
                    if (AndroidCompat.touchEdit & AndroidCompat.hud) cir.setReturnValue(true);
                    return;
                }

                // If either coordinate is NaN, the position update is skipped, but the button is
                // still delivered.
                double mx = readCoord(button, "x");
                double my = readCoord(button, "y");
                if (Double.isFinite(mx) && Double.isFinite(my)) {
                    AndroidTouchBridge.onWindowMove(mx, my, ws[0], ws[1]);
                }

                // A negative value means the button is unmapped: no button call is made, though
                // the event may still be consumed below.
                int glfwButton = AndroidSdl3InputCompat.glfwMouseButtonFromSdl(button.button());
                if (glfwButton >= 0) {
                    AndroidTouchBridge.onButton(glfwButton, type == MOUSE_BUTTON_DOWN ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
                }

                if (AndroidCompat.touchEdit & AndroidCompat.hud) cir.setReturnValue(true);
            }
        } catch (Throwable t) {
            // The error is only logged, and the event stays unconsumed unless cir was already set
            // before the throw.
            try { System.out.println("[Flashback Android Hybrid] SDL3 input bridge error: " + t); } catch (Throwable ignored) {}
        }
    }

    private static boolean shouldSuppressTouchMouse() {
        // Example: finger lifted at T; at T+100 ms this returns true through the deadline, and at
        // T+200 ms it returns false.
        return fingerActive || System.nanoTime() < suppressTouchMouseUntilNanos;
    }

    private static Object readFingerEvent(SDL_Event event) {
        // tfinger is tried before finger, and the first accessor that invokes successfully wins.
        for (String name : new String[]{"tfinger", "finger"}) {
            try { return event.getClass().getMethod(name).invoke(event); } catch (Throwable ignored) {}
        }
        return null;
    }

    private static int[] readSdlWindowSize(Object runtime) {
        try {
            Field ww = findField(runtime.getClass(), "winWidth");
            Field wh = findField(runtime.getClass(), "winHeight");
            if (ww != null && wh != null) {
                Object w = ww.get(runtime);
                Object h = wh.get(runtime);
                // Both fields must be non-empty int arrays, and their first elements are used; any
                // other shape yields {0, 0}.
                if (w instanceof int[] wa && h instanceof int[] ha && wa.length > 0 && ha.length > 0) {
                    return new int[]{wa[0], ha[0]};
                }
            }
        } catch (Throwable ignored) {}
        return new int[]{0, 0};
    }

    private static Field findField(Class<?> type, String name) {
        // The walk climbs superclasses so a field declared in a parent is found, and setAccessible
        // allows private fields to be read.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static int readLogicalKey(SDL_KeyboardEvent key) {
        try {
            Object value = key.getClass().getMethod("key").invoke(key);
            // A missing accessor or a non-number result gives 0, which still reaches
            // glfwKeyFromEvent together with the scancode.
            return value instanceof Number n ? n.intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static double readCoord(Object event, String name) {
        try {
            Object value = event.getClass().getMethod(name).invoke(event);
            // NaN marks failure, and callers test Double.isFinite before using the value.
            return value instanceof Number n ? n.doubleValue() : Double.NaN;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    private static boolean isReplayActive() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            try {
                // A true isInReplay returns at once. A false result or a missing method falls
                // through to the getReplayServer non-null check, and a missing class gives false.
                Object inReplay = flashback.getMethod("isInReplay").invoke(null);
                if (Boolean.TRUE.equals(inReplay)) return true;
            } catch (Throwable ignored) {}
            try {
                return flashback.getMethod("getReplayServer").invoke(null) != null;
            } catch (Throwable ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }
}
