/*
 * Draws a TYPE button beside the replay timeline and, on demand, a popup of interpolation types
 * for the keyframe selected in AndroidElementTimelineCompat, then applies the tapped type through
 * AndroidInterpolationTypeApplyFix. draw and onButton each recompute the same layout from
 * AndroidCompat.width and height, so the hit boxes match what was painted, and the only state they
 * share is popupOpen. The selected track and tick are read reflectively from static timeline
 * fields. The keyframe is read under a handle from that class's acquire, currentScene and release,
 * and the handle is released in a finally block. Reflected members are cached in volatile fields
 * after their first lookup.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class AndroidInterpolationTypeCompat {
    private AndroidInterpolationTypeCompat() {}

    private static final int BAR_H = 22;
    /**
     * Shared row pitch: the TYPE button is ROW_H minus 4 pixels tall (2 pixels of inset above and
     * below), and each popup row steps by ROW_H but is drawn one pixel short, leaving a gap
     * between rows.
     */
    private static final int ROW_H = 22;
    private static final int POPUP_BG = 0xFF101010;
    private static final int BUTTON_NORMAL = 0xFF2B2F3A;
    private static final int BUTTON_ACTIVE = 0xFF1976D2;
    private static final int BUTTON_DISABLED = 0xFF151515;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFAAAAAA;

    /**
     * Parallel arrays: index i of TYPE_IDS pairs with index i of TYPE_LABELS. The IDs are compared
     * with the keyframe's interpolation enum name to highlight the active row, so both arrays must
     * keep the same length and order.
     */
    private static final String[] TYPE_IDS = new String[] {"SMOOTH", "LINEAR", "EASE_IN", "EASE_OUT", "EASE_IN_OUT", "HOLD", "HERMITE"};
    private static final String[] TYPE_LABELS = new String[] {"Smooth", "Linear", "Ease In (Linear Out)", "Ease Out (Linear In)", "Ease In/Out", "Hold", "Hermite"};

    /**
     * Whether the type popup is showing. It is cleared when the HUD or replay goes away, when the
     * keyframe cannot take a type, on any error, and on any tap other than one on the TYPE button.
     */
    private static volatile boolean popupOpen = false;
    /**
     * Reflection caches filled lazily by selection, acquire, currentScene and release; two threads
     * racing here only repeat the same lookup.
     */
    private static volatile Field selectedTrackField;
    private static volatile Field selectedTickField;
    private static volatile Method acquireMethod;
    private static volatile Method currentSceneMethod;
    private static volatile Method releaseMethod;

    /**
     * Selected keyframe coordinates copied from the timeline; a negative track or tick means
     * nothing is selected.
     */
    private record Selection(int track, int tick) {
        boolean valid() {
            return track >= 0 && tick >= 0;
        }
    }

    /**
     * allowType stays true when the keyframe's type does not say otherwise. typeId is the enum
     * name of the current interpolation, or empty when it cannot be read, and in that case it
     * matches no entry in TYPE_IDS.
     */
    private record KeyInfo(boolean allowType, String typeId) {}

    private record PopupGeometry(int x, int y, int w) {}

    /**
     * Paints the TYPE button on each call, disabled when no keyframe is selected or its type is
     * fixed, and paints the popup above it when open. Any failure closes the popup and is logged.
     */
    public static void draw(Object graphics) {
        if (AndroidElementTimelineCompat.isModalOpen()) return;
        try {
            if (graphics == null || !AndroidCompat.hud || !AndroidCompat.inReplay() || AndroidVisualsCompat.open) { popupOpen = false; return; }
            int width = AndroidCompat.width;
            int height = AndroidCompat.height;
            if (width < 180 || height < 120) { popupOpen = false; return; }

            // Layout anchors: the button row sits 96 pixels above the bottom, and its right edge
            // is 156 pixels from the screen edge but never left of 208. An 800x480 screen gives
            // bottomY 384 and rightEdge 644, so the button spans x 608 to 642 and y 386 to 404.
            int bottomY = height - 96;
            int rightEdge = Math.max(208, width - 156);
            Selection selection = selection();
            KeyInfo keyInfo = selection.valid() ? readKeyInfo(selection.track, selection.tick) : null;
            boolean allow = keyInfo != null && keyInfo.allowType;

            int buttonRight = rightEdge - 2;
            int buttonLeft = rightEdge - 36;
            int buttonY = bottomY + 2;
            drawButton(graphics, buttonLeft, buttonY, buttonRight, bottomY + ROW_H - 2, "TYPE", popupOpen, allow);

            // Closing here, after the disabled button is drawn, makes an open popup vanish once
            // the selection moves to nothing or to a keyframe whose type is fixed.
            if (!allow) { popupOpen = false; return; }
            if (popupOpen) drawPopup(graphics, width, bottomY, rightEdge, keyInfo.typeId);
        } catch (Throwable exception) {
            popupOpen = false;
            AndroidCompat.log("Interpolation type UI failed: " + AndroidCompat.root(exception));
        }
    }

    /**
     * Returns true only when the TYPE button or a popup row consumed the event, so the caller can
     * pass other taps on. Only button 0 is handled.
     */
    public static boolean onButton(double mx, double my, int button) {
        if (AndroidElementTimelineCompat.isModalOpen()) return false;
        if (button != 0 || !AndroidCompat.hud || !AndroidCompat.inReplay() || AndroidVisualsCompat.open) return false;
        try {
            int width = AndroidCompat.width;
            int height = AndroidCompat.height;
            if (width < 180 || height < 120) return false;
            int bottomY = height - 96;
            int rightEdge = Math.max(208, width - 156);

            int buttonY = bottomY + 2;
            int buttonHeight = ROW_H - 4;
            // This is the same rectangle draw paints, ROW_H-4 tall from bottomY+2. A tap here
            // re-reads the selection, and if the popup cannot open it shows a message explaining
            // why instead of toggling.
            if (inside(mx, my, rightEdge - 36, buttonY, rightEdge - 2, buttonY + buttonHeight)) {
                Selection selection = selection();
                KeyInfo info = selection.valid() ? readKeyInfo(selection.track, selection.tick) : null;
                if (info == null) { popupOpen = false; AndroidCompat.msg("Select a keyframe first"); return true; }
                if (!info.allowType) { popupOpen = false; AndroidCompat.msg("Type is not available for this keyframe"); return true; }
                popupOpen = !popupOpen;
                return true;
            }

            if (!popupOpen) return false;
            PopupGeometry geometry = popupGeometry(width, bottomY, rightEdge);
            // Row i spans ROW_H pixels from geometry.y + i*ROW_H. In the 800x480 example popupY is
            // 226, so the third row (EASE_IN) covers y 270 to 292.
            for (int index = 0; index < TYPE_IDS.length; index++) {
                int y = geometry.y + index * ROW_H;
                if (inside(mx, my, geometry.x, y, geometry.x + geometry.w, y + ROW_H)) {
                    String label = TYPE_LABELS[index];
                    // The popup closes whether or not applyType succeeds; only the confirmation
                    // message depends on success.
                    if (applyType(TYPE_IDS[index])) AndroidCompat.msg("Type: " + label);
                    popupOpen = false;
                    return true;
                }
            }
            // A tap outside both the button and the popup dismisses the popup but returns false,
            // so the tap still reaches whatever lies beneath.
            popupOpen = false;
            return false;
        } catch (Throwable exception) {
            popupOpen = false;
            AndroidCompat.log("Interpolation type touch failed: " + AndroidCompat.root(exception));
            return false;
        }
    }

    private static boolean applyType(String typeId) { return AndroidInterpolationTypeApplyFix.applyType(typeId); }

    /**
     * Fills a backdrop 2 pixels larger than the rows on every side, then draws each row as an
     * enabled button, highlighted when its ID equals active.
     */
    private static void drawPopup(Object graphics, int width, int bottomY, int rightEdge, String active) throws Exception {
        PopupGeometry geometry = popupGeometry(width, bottomY, rightEdge);
        AndroidCompat.fill(graphics, geometry.x - 2, geometry.y - 2, geometry.x + geometry.w + 2, geometry.y + TYPE_IDS.length * ROW_H + 2, POPUP_BG);
        for (int index = 0; index < TYPE_IDS.length; index++) {
            int y = geometry.y + index * ROW_H;
            boolean selected = TYPE_IDS[index].equals(active);
            drawButton(graphics, geometry.x, y, geometry.x + geometry.w, y + ROW_H - 1, TYPE_LABELS[index], selected, true);
        }
    }

    /**
     * Width is clamped to 164..198. x prefers rightEdge - w + 66 but is kept at least 24 pixels
     * from both screen sides. y stacks all TYPE_IDS rows 4 pixels above the button row, never
     * higher than y 4. For width 800 and rightEdge 644 this gives w 198 and x = min(512, 578) =
     * 512.
     */
    private static PopupGeometry popupGeometry(int width, int bottomY, int rightEdge) {
        int popupWidth = Math.min(198, Math.max(164, width - 48));
        int popupX = Math.max(24, Math.min(rightEdge - popupWidth + 66, width - popupWidth - 24));
        int popupY = Math.max(4, bottomY - TYPE_IDS.length * ROW_H - 4);
        return new PopupGeometry(popupX, popupY, popupWidth);
    }

    /**
     * The colour is disabled first, then active or normal. The label's top is offset by half of
     * the height minus 8, at least 2; an 18 pixel button puts it 5 pixels down.
     */
    private static void drawButton(Object graphics, int left, int top, int right, int bottom, String label, boolean active, boolean enabled) throws Exception {
        AndroidCompat.fill(graphics, left, top, right, bottom, enabled ? (active ? BUTTON_ACTIVE : BUTTON_NORMAL) : BUTTON_DISABLED);
        AndroidCompat.draw(graphics, label, left + 4, top + Math.max(2, (bottom - top - 8) / 2), enabled ? WHITE : MUTED);
    }

    /**
     * Half-open test: left and top edges count as inside while right and bottom do not, so
     * touching popup rows never both match.
     */
    private static boolean inside(double mx, double my, int x, int y, int right, int bottom) { return mx >= x && mx < right && my >= y && my < bottom; }

    /**
     * Reads the timeline's static selectedKeyTrack and selectedKeyTick fields, hence getInt(null),
     * and caches the Field objects after the first lookup.
     */
    private static Selection selection() throws Exception {
        Field trackField = selectedTrackField;
        if (trackField == null) { trackField = AndroidElementTimelineCompat.class.getDeclaredField("selectedKeyTrack"); trackField.setAccessible(true); selectedTrackField = trackField; }
        Field tickField = selectedTickField;
        if (tickField == null) { tickField = AndroidElementTimelineCompat.class.getDeclaredField("selectedKeyTick"); tickField.setAccessible(true); selectedTickField = tickField; }
        return new Selection(trackField.getInt(null), tickField.getInt(null));
    }

    /**
     * Returns null when there is no editor, no keyframe at the selection, or any reflective step
     * fails. Callers treat null as no keyframe selected.
     */
    private static KeyInfo readKeyInfo(int track, int tick) {
        Object editor = null;
        long handle = 0L;
        boolean acquired = false;
        try {
            editor = AndroidCompat.editor();
            if (editor == null) return null;
            handle = acquire(editor, "acquireRead");
            // Set only after acquire returns, so the finally block releases a handle only when one
            // was obtained.
            acquired = true;
            Object keyframe = keyframe(currentScene(editor, handle), track, tick);
            if (keyframe == null) return null;

            // Both probes below are isolated: a keyframe lacking either accessor still yields a
            // KeyInfo, with type changes allowed and an empty typeId.
            boolean allow = true;
            try {
                Object keyframeType = invokeNoArg(keyframe, "keyframeType");
                Object value = keyframeType == null ? null : invokeNoArg(keyframeType, "allowChangingInterpolationType");
                if (value instanceof Boolean bool) allow = bool;
            } catch (Throwable ignored) {}

            String typeId = "";
            try {
                Object type = invokeNoArg(keyframe, "interpolationType");
                if (type instanceof Enum<?> enumValue) typeId = enumValue.name();
                else if (type != null) typeId = String.valueOf(type);
            } catch (Throwable ignored) {}
            return new KeyInfo(allow, typeId);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (acquired && editor != null) {
                try { release(editor, handle); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Walks scene.keyframeTracks[track].keyframesByTick[tick] through fields found anywhere up
     * each class chain. An out-of-range track or a missing field yields null rather than an
     * exception.
     */
    private static Object keyframe(Object scene, int track, int tick) throws Exception {
        if (scene == null || track < 0 || tick < 0) return null;
        Field keyframeTracks = findField(scene.getClass(), "keyframeTracks");
        if (keyframeTracks == null) return null;
        Object trackList = keyframeTracks.get(scene);
        if (!(trackList instanceof List<?> list) || track >= list.size()) return null;
        Object selectedTrack = list.get(track);
        if (selectedTrack == null) return null;
        Field keyframesByTickField = findField(selectedTrack.getClass(), "keyframesByTick");
        if (keyframesByTickField == null) return null;
        Object keyframesByTick = keyframesByTickField.get(selectedTrack);
        // A java.util.Map is looked up with the boxed tick. Any other container falls back to its
        // first one-argument get method, invoked with an Integer, which reflection unboxes if that
        // get takes an int.
        if (keyframesByTick instanceof Map<?, ?> map) return map.get(tick);
        Method get = findCompatibleMethod(keyframesByTick == null ? null : keyframesByTick.getClass(), "get", Object.class);
        return get == null ? null : get.invoke(keyframesByTick, Integer.valueOf(tick));
    }

    /**
     * Calls AndroidElementTimelineCompat's static acquire with the lock kind name. A non-numeric
     * result becomes handle 0, which is still passed on to currentScene and release.
     */
    private static long acquire(Object editor, String name) throws Exception {
        Method method = acquireMethod;
        if (method == null) { method = AndroidElementTimelineCompat.class.getDeclaredMethod("acquire", Object.class, String.class); method.setAccessible(true); acquireMethod = method; }
        Object result = method.invoke(null, editor, name);
        return result instanceof Number number ? number.longValue() : 0L;
    }

    private static Object currentScene(Object editor, long handle) throws Exception {
        Method method = currentSceneMethod;
        if (method == null) { method = AndroidElementTimelineCompat.class.getDeclaredMethod("currentScene", Object.class, long.class); method.setAccessible(true); currentSceneMethod = method; }
        return method.invoke(null, editor, handle);
    }

    private static void release(Object editor, long handle) throws Exception {
        Method method = releaseMethod;
        if (method == null) { method = AndroidElementTimelineCompat.class.getDeclaredMethod("release", Object.class, long.class); method.setAccessible(true); releaseMethod = method; }
        method.invoke(null, editor, handle);
    }

    private static Method findSetKeyframe(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals("setKeyframe") && method.getParameterCount() == 3 && method.getParameterTypes()[0] == int.class && method.getParameterTypes()[1] == int.class) {
                    try { method.setAccessible(true); } catch (Throwable ignored) {}
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared method with this name and parameter count, searching the class
     * and then its superclasses. Parameter types are not checked, so same-arity overloads resolve
     * to whichever getDeclaredMethods lists first.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    try { method.setAccessible(true); } catch (Throwable ignored) {}
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Works like findMethod for one parameter, but also requires the parameter and argument types
     * to be assignable in either direction. Passing Object.class skips that check, so any
     * one-argument method of that name matches.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Class<?> argument) {
        if (type == null) return null;
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    Class<?> parameter = method.getParameterTypes()[0];
                    if (argument == Object.class || parameter.isAssignableFrom(argument) || argument.isAssignableFrom(parameter)) {
                        try { method.setAccessible(true); } catch (Throwable ignored) {}
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Object invokeNoArg(Object receiver, String name) throws Exception {
        if (receiver == null) return null;
        Method method = findMethod(receiver.getClass(), name, 0);
        return method == null ? null : method.invoke(receiver);
    }

    /**
     * Searches declared fields up the superclass chain and makes the match accessible; a
     * setAccessible failure propagates to the caller.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try { Field field = current.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        return null;
    }
}
