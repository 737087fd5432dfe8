package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Value editor for element keyframes: an EDIT button on the element bar beside the TYPE button,
 * shown while a keyframe of an element track is selected, and a dialog that steps that keyframe's
 * value and saves it as one entry of the scene's history. Laid out like the FOV editor of
 * AndroidElementTimelineCompat, whose private helpers are reached through reflection.
 */
public final class AndroidElementValueEditor {
    private AndroidElementValueEditor() {}

    private static final int BAR_H = 22;

    /**
     * The keyframe being edited and the field that holds its value: the first numeric field the
     * keyframe's class declares.
     */
    private record Target(int track, int tick, Object type, String name, Object keyframe, Field field) {}

    private static volatile Target target;
    private static volatile double value;

    public static boolean isOpen() {
        return target != null;
    }

    /**
     * Adding on a track that already holds a keyframe at the cursor opens the editor for that
     * keyframe instead of replacing it. Returns false when nothing opened, so the add goes on.
     */
    public static boolean openForTrack(int index) {
        return open(find(index, AndroidCompat.currentTick()));
    }

    public static boolean onSelectedEditButton(double mx, double my, int button) {
        if (button != 0 || isOpen() || !visible()) return false;
        int[] b = editButton();
        if (!inside(mx, my, b[0], b[1], b[2], b[3])) return false;
        return open(selectedTarget());
    }

    public static void drawSelectedEditButton(Object graphics) {
        try {
            if (graphics == null || isOpen() || !visible() || selectedTarget() == null) return;
            int[] b = editButton();
            button(graphics, b[0], b[1], b[2], b[3], "EDIT", false);
        } catch (Throwable t) {
            AndroidCompat.log("Element value edit button failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * While the dialog is open every left tap ends here and returns true, as with the FOV editor.
     * The hit boxes repeat draw's geometry.
     */
    public static boolean onButton(double mx, double my, int button) {
        Target t = target;
        if (t == null || button != 0 || !AndroidCompat.hud || !AndroidCompat.inReplay()) return false;
        int[] d = dialog();
        int x = d[0], y = d[1], w = d[2];
        int by = y + 31;
        int bw = (w - 32 - 12) / 4;
        int[] steps = {-5, -1, 1, 5};
        for (int i = 0; i < steps.length; i++) {
            int x1 = x + 16 + (bw + 4) * i;
            if (inside(mx, my, x1, by, x1 + bw, by + 24)) { value += steps[i]; return true; }
        }
        int ay = y + 66;
        if (inside(mx, my, x + 16, ay, x + 104, ay + 25)) { target = null; save(t, value); return true; }
        if (inside(mx, my, x + 112, ay, x + 200, ay + 25)) { target = null; return true; }
        return true;
    }

    public static void draw(Object graphics) {
        Target t = target;
        if (t == null || graphics == null) return;
        // Leaving the replay drops the dialog with it.
        if (!AndroidCompat.inReplay()) { target = null; return; }
        if (!AndroidCompat.hud) return;
        try {
            int[] d = dialog();
            int x = d[0], y = d[1], w = d[2], h = d[3];
            AndroidCompat.fill(graphics, 0, 0, AndroidCompat.width, AndroidCompat.height, 0x88000000);
            AndroidCompat.fill(graphics, x, y, x + w, y + h, 0xFA252936);
            AndroidCompat.draw(graphics, t.name.toUpperCase(Locale.ROOT) + " KEYFRAME", x + 14, y + 10, 0xFFFFFFFF);
            AndroidCompat.draw(graphics, t.field.getName() + " " + text(t, value), x + w - 120, y + 10, 0xFFBFE5FF);
            int by = y + 31;
            int bw = (w - 32 - 12) / 4;
            String[] labels = {"-5", "-1", "+1", "+5"};
            for (int i = 0; i < labels.length; i++) {
                int x1 = x + 16 + (bw + 4) * i;
                button(graphics, x1, by, x1 + bw, by + 24, labels[i], false);
            }
            int ay = y + 66;
            button(graphics, x + 16, ay, x + 104, ay + 25, "UPDATE", true);
            button(graphics, x + 112, ay, x + 200, ay + 25, "CANCEL", false);
            AndroidCompat.draw(graphics, "at " + AndroidCompat.format(t.tick / 20.0), x + w - 88, ay + 8, 0xFFAAAAAA);
        } catch (Throwable e) {
            AndroidCompat.log("Element value editor draw failed: " + AndroidCompat.root(e));
        }
    }

    private static boolean open(Target t) {
        if (t == null) return false;
        try {
            value = ((Number) t.field.get(t.keyframe)).doubleValue();
            target = t;
            return true;
        } catch (Throwable e) {
            AndroidCompat.log("Element value editor open failed: " + AndroidCompat.root(e));
            return false;
        }
    }

    /**
     * The edited copy replaces the keyframe through one history entry, whose undo puts the
     * original back.
     */
    private static void save(Target t, double v) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return;
        long stamp = 0L; boolean locked = false;
        try {
            stamp = ((Number) timeline("acquire", new Class<?>[]{Object.class, String.class}, editor, "acquireWrite")).longValue(); locked = true;
            Object scene = timeline("currentScene", new Class<?>[]{Object.class, long.class}, editor, stamp);
            Object edited = t.keyframe.getClass().getMethod("copy").invoke(t.keyframe);
            Class<?> f = t.field.getType();
            t.field.set(edited, f == int.class ? (Object) (int) Math.round(v) : f == long.class ? (Object) Math.round(v) : f == float.class ? (Object) (float) v : (Object) v);
            Class<?> typeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
            Class<?> setClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
            Object undo = setClass.getConstructor(typeClass, int.class, int.class, keyframeClass).newInstance(t.type, t.track, t.tick, t.keyframe);
            Object redo = setClass.getConstructor(typeClass, int.class, int.class, keyframeClass).newInstance(t.type, t.track, t.tick, edited);
            Object pushed = timeline("pushHistory", new Class<?>[]{Object.class, List.class, List.class, String.class},
                    scene, List.of(undo), List.of(redo), "Edit " + t.name + " keyframe");
            if (!Boolean.TRUE.equals(pushed)) throw new IllegalStateException("history push failed");
            AndroidCompat.markDirty(editor);
            AndroidCompat.msg("Updated " + t.name + " " + t.field.getName() + " " + text(t, v) + " at " + AndroidCompat.format(t.tick / 20.0));
        } catch (Throwable e) {
            AndroidCompat.log("Element value save failed: " + AndroidCompat.root(e));
            AndroidCompat.msg("Element value save failed");
        } finally {
            if (locked) {
                try { timeline("release", new Class<?>[]{Object.class, long.class}, editor, stamp); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Camera and FOV keyframes have their own editors, so only other element tracks are taken.
     * Returns null when the track has no keyframe at that tick or the keyframe has no numeric
     * field.
     */
    private static Target find(int track, int tick) {
        if (track < 0 || tick < 0) return null;
        try {
            Object live = timeline("liveTrack", new Class<?>[]{int.class, boolean.class}, track, false);
            if (live == null) return null;
            String id = String.valueOf(component(live, "id"));
            if ("CAMERA".equalsIgnoreCase(id) || "FOV".equalsIgnoreCase(id)) return null;
            Object trackObject = component(live, "track");
            Object keyframes = trackObject.getClass().getField("keyframesByTick").get(trackObject);
            Object keyframe = keyframes instanceof Map<?, ?> map ? map.get(tick) : null;
            if (keyframe == null) return null;
            for (Field field : keyframe.getClass().getDeclaredFields()) {
                Class<?> c = field.getType();
                if (Modifier.isStatic(field.getModifiers()) || !(c == int.class || c == long.class || c == float.class || c == double.class)) continue;
                field.setAccessible(true);
                return new Target(track, tick, component(live, "type"), String.valueOf(component(live, "name")), keyframe, field);
            }
        } catch (Throwable t) {
            AndroidCompat.log("Element value lookup failed: " + AndroidCompat.root(t));
        }
        return null;
    }

    private static Target selectedTarget() {
        try {
            return find(staticInt("selectedKeyTrack"), staticInt("selectedKeyTick"));
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean visible() {
        return AndroidCompat.hud && AndroidCompat.inReplay() && !AndroidVisualsCompat.open
                && AndroidCompat.width >= 180 && AndroidCompat.height >= 120;
    }

    /**
     * Left of the TYPE button on the element bar: navX is the same as the bar's, so at width 800
     * the button spans x 570..604.
     */
    private static int[] editButton() {
        int barY = AndroidCompat.height - 72 - BAR_H - 2;
        int navX = Math.max(208, AndroidCompat.width - 156);
        return new int[]{navX - 74, barY + 2, navX - 40, barY + BAR_H - 2};
    }

    /**
     * {x, y, w, h} of the dialog, centred; the width follows the FOV editor's.
     */
    private static int[] dialog() {
        int w = Math.min(380, Math.max(250, AndroidCompat.width - 24));
        int h = 101;
        return new int[]{(AndroidCompat.width - w) / 2, Math.max(8, (AndroidCompat.height - h) / 2), w, h};
    }

    private static String text(Target t, double v) {
        Class<?> c = t.field.getType();
        return c == int.class || c == long.class ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static boolean inside(double mx, double my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    private static void button(Object graphics, int x1, int y1, int x2, int y2, String label, boolean active) throws Exception {
        timeline("button", new Class<?>[]{Object.class, int.class, int.class, int.class, int.class, String.class, boolean.class},
                graphics, x1, y1, x2, y2, label, active);
    }

    private static Object timeline(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = AndroidElementTimelineCompat.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static int staticInt(String name) throws Exception {
        Field field = AndroidElementTimelineCompat.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static Object component(Object record, String name) throws Exception {
        Field field = record.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(record);
    }
}
