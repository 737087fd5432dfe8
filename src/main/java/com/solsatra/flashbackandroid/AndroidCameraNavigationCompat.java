/*
 * Jumps the replay to a camera keyframe and remembers that tick as a pinned preview, which other
 * code checks through isPreviewActive. navigateToCameraTick sets the timeline tick, records the
 * pin, applies the keyframe's camera change once through Flashback's keyframe handler, and arms
 * the settle helper. The pin ends through clearPreview or through the self-clearing checks in
 * isPreviewActive.
 */
package com.solsatra.flashbackandroid;

import java.util.List;
import java.util.Map;

/**
 * Keeps the camera preview and its timeline cursor on the selected saved camera.
 */
public final class AndroidCameraNavigationCompat {
    /**
     * Tick of the pinned preview, or -1 when there is none. It is volatile so writes are seen
     * across threads without locking.
     */
    private static volatile int previewTick = -1;

    private AndroidCameraNavigationCompat() {}

    /**
     * Moves the timeline first, then pins the tick, then applies the camera saved at that tick and
     * has it applied again as the view settles.
     */
    public static void navigateToCameraTick(int tick) {
        AndroidCompat.setTick(tick);
        previewTick = tick;
        snapCamera(tick);
        AndroidCameraNavigationSettleCompat.arm(tick);
    }

    public static void clearPreview() {
        previewTick = -1;
    }

    /**
     * Reports whether the pin still holds, and resets it to -1 as soon as a condition fails. The
     * conditions are: in replay, a replay object exists, the replay is paused, and the current
     * tick is at most one away from the pin. Example: with the pin at 200, tick 201 stays active
     * and tick 202 clears it.
     */
    public static boolean isPreviewActive() {
        int pinned = previewTick;
        if (pinned < 0 || !AndroidCompat.inReplay()) {
            previewTick = -1;
            return false;
        }
        Object replay = AndroidCompat.replay();
        if (replay == null) {
            previewTick = -1;
            return false;
        }
        try {
            // If replayPaused cannot be read, the exception is swallowed and the pause check is
            // skipped instead of treating the replay as unpaused.
            if (!replay.getClass().getField("replayPaused").getBoolean(replay)) {
                previewTick = -1;
                return false;
            }
        } catch (Throwable ignored) {
        }
        if (Math.abs(AndroidCompat.currentTick() - pinned) > 1) {
            previewTick = -1;
            return false;
        }
        return true;
    }

    /**
     * Finds the keyframe exactly at tick on a track whose type matches CameraKeyframeType.INSTANCE
     * by identity or equals. It scans past camera tracks that have nothing there, then applies the
     * keyframe's change through a new MinecraftKeyframeHandler. A missing editor, scene or
     * keyframe returns quietly, and other failures are logged.
     */
    private static void snapCamera(int tick) {
        Object ed = AndroidCompat.editor();
        if (ed == null) return;
        boolean locked = false;
        long handle = 0L;
        try {
            handle = ((Number) ed.getClass().getMethod("acquireRead").invoke(ed)).longValue();
            locked = true;
            Object scene = ed.getClass().getMethod("getCurrentScene", long.class).invoke(ed, handle);
            if (scene == null) return;
            Object camera = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
            Object found = null;
            for (Object tr : (List<?>) scene.getClass().getField("keyframeTracks").get(scene)) {
                Object type = tr.getClass().getField("keyframeType").get(tr);
                if (type != camera && !camera.equals(type)) continue;
                Object kf = ((Map<?, ?>) tr.getClass().getField("keyframesByTick").get(tr)).get(tick);
                if (kf != null) { found = kf; break; }
            }
            if (found == null) return;
            Object change = found.getClass().getMethod("createChange").invoke(found);
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            Object mc = minecraft.getMethod("getInstance").invoke(null);
            Object handler = Class.forName("com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler").getConstructor(minecraft).newInstance(mc);
            Class<?> handlerInterface = Class.forName("com.moulberry.flashback.keyframe.handler.KeyframeHandler");
            Class.forName("com.moulberry.flashback.keyframe.change.KeyframeChange").getMethod("apply", handlerInterface).invoke(change, handler);
            AndroidCompat.log("Camera navigation snapped to saved keyframe tick=" + tick);
        } catch (Throwable t) {
            AndroidCompat.log("Camera navigation snap failed: " + AndroidCompat.root(t));
        } finally {
            // Releases the read handle even when finding or applying the change failed.
            if (locked) try { ed.getClass().getMethod("release", long.class).invoke(ed, handle); } catch (Throwable ignored) {}
        }
    }
}
