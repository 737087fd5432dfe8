/*
 * Brings the live camera in line with the mode that KEYS assigns at a tick after navigation lands
 * there. afterNavigate looks up the mode in effect at the tick, maps it to a target and
 * perspective, passes them to AndroidCameraModeCompat.setCamera and refreshes the camera status.
 * shouldSuppressFlashbackSpectateReset lets callers skip a spectate reset while a preview is
 * pinned or the current mode is POV or FOLLOW. Access to AndroidCameraModeCompat goes through
 * reflected members cached on first use.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Makes fallback and selected camera NEXT/PREV use the mode saved at the destination tick. */
public final class AndroidCameraNavigationModeFix {
    /**
     * Reflected members of AndroidCameraModeCompat, filled together by initReflection and volatile
     * so other threads see them once they are published.
     */
    private static volatile Field keysField;
    private static volatile Method ensureSessionMethod;
    private static volatile Method resolveTargetMethod;
    private static volatile Method setCameraMethod;

    private AndroidCameraNavigationModeFix() {}

    public static void afterNavigate(int tick) {
        try {
            Object mode = modeAtTick(tick);
            String name = modeName(mode);
            applyExactMode(name);
            try { AndroidCameraStatusCompat.onEditorAction(); } catch (Throwable ignored) {}
            AndroidCompat.log("Camera navigation mode synced tick=" + tick + " mode=" + name);
        } catch (Throwable t) {
            AndroidCompat.log("Camera navigation mode sync failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Any failure answers false, so an error never blocks the reset.
     */
    public static boolean shouldSuppressFlashbackSpectateReset() {
        try {
            if (!AndroidCompat.inReplay()) return false;
            if (AndroidCameraNavigationCompat.isPreviewActive()) return true;
            String mode = modeName(modeAtTick(AndroidCompat.currentTick()));
            return "POV".equals(mode) || "FOLLOW".equals(mode);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first non-null value of a field named player or field_1724. It searches the
     * object's class and then each superclass, trying player along the whole chain before
     * field_1724, and returns null if neither is found.
     */
    public static Object localPlayer(Object spectated) {
        if (spectated == null) return null;
        for (String name : new String[]{"player", "field_1724"}) {
            Class<?> type = spectated.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(spectated);
                    if (value != null) return value;
                } catch (Throwable ignored) {
                }
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * POV and FOLLOW aim at what resolveTarget returns, in FIRST_PERSON and THIRD_PERSON_BACK
     * respectively. Any other mode, or a null target, falls back to the Minecraft instance's
     * player field in first person. If that is null too, the camera is left unchanged.
     */
    private static void applyExactMode(String name) throws Exception {
        initReflection();
        Object mc = AndroidCompat.minecraft();
        if (mc == null) return;
        Object target;
        String perspective;
        if ("POV".equals(name)) {
            target = resolveTargetMethod.invoke(null);
            perspective = "FIRST_PERSON";
        } else if ("FOLLOW".equals(name)) {
            target = resolveTargetMethod.invoke(null);
            perspective = "THIRD_PERSON_BACK";
        } else {
            target = localPlayer(mc);
            perspective = "FIRST_PERSON";
        }
        if (target == null) {
            target = localPlayer(mc);
            perspective = "FIRST_PERSON";
        }
        if (target != null) setCameraMethod.invoke(null, target, perspective);
    }

    /**
     * Returns the mode in effect at tick: the entry at the greatest key not above tick, or the
     * first entry when tick comes before every key. Example: KEYS {100=POV, 300=FOLLOW} gives POV
     * at 250 and also at 50. A null or empty map gives null.
     */
    private static Object modeAtTick(int tick) throws Exception {
        initReflection();
        ensureSessionMethod.invoke(null);
        TreeMap<Integer, Object> keys = (TreeMap<Integer, Object>) keysField.get(null);
        if (keys == null || keys.isEmpty()) return null;
        Map.Entry<Integer, Object> e = keys.floorEntry(tick);
        if (e == null) e = keys.firstEntry();
        return e == null ? null : e.getValue();
    }

    /**
     * Reduces a mode to a name for comparison. Null is FREE and an enum gives its constant name.
     * Other values match by substring on their upper-cased text, with FOLLOW checked before POV,
     * and default to FREE.
     */
    private static String modeName(Object mode) {
        if (mode == null) return "FREE";
        if (mode instanceof Enum<?>) return ((Enum<?>) mode).name();
        String s = String.valueOf(mode).toUpperCase(Locale.ROOT);
        if (s.contains("FOLLOW")) return "FOLLOW";
        if (s.contains("POV")) return "POV";
        return "FREE";
    }

    /**
     * Returns early only when all four members are cached. The fields are assigned after every
     * lookup has succeeded, so a failed lookup leaves nothing half set and is retried on the next
     * call.
     */
    private static synchronized void initReflection() throws Exception {
        if (keysField != null && ensureSessionMethod != null && resolveTargetMethod != null && setCameraMethod != null) return;
        Class<?> c = AndroidCameraModeCompat.class;
        Field keys = c.getDeclaredField("KEYS");
        keys.setAccessible(true);
        Method ensure = c.getDeclaredMethod("ensureSession");
        ensure.setAccessible(true);
        Method resolve = c.getDeclaredMethod("resolveTarget");
        resolve.setAccessible(true);
        Method set = c.getDeclaredMethod("setCamera", Object.class, String.class);
        set.setAccessible(true);
        keysField = keys;
        ensureSessionMethod = ensure;
        resolveTargetMethod = resolve;
        setCameraMethod = set;
    }
}
