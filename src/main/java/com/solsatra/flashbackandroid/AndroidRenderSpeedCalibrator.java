/*
 * Replaces the speed keyframe track of the editor state's current scene with one that holds a
 * constant tickrate from start to end. The state is locked with acquireWrite, and the returned
 * stamp is passed to getCurrentScene and later to release. release runs in finally even when
 * building the track fails. A null state, an invalid speed or a speed of 1x leaves the state
 * untouched.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Installs a calibrated global speed keyframe track into a Flashback editor state, replacing any existing speed tracks.
 */
public final class AndroidRenderSpeedCalibrator {
    // Correction factor applied to the requested tick rate.
    private static final double EXPORT_RATE_CALIBRATION = 1.1432162777902426d;
    private AndroidRenderSpeedCalibrator() {}

    public static void install(Object state, int start, int end, double speed) throws Exception {
        // A speed within 1e-6 of 1.0, such as 1.0000001, counts as 1x and installs nothing.
        if (state == null || !Double.isFinite(speed) || speed <= 0.0 || Math.abs(speed - 1.0) < 1.0e-6) return;
        long stamp = ((Number) state.getClass().getMethod("acquireWrite").invoke(state)).longValue();
        try {
            Object scene = state.getClass().getMethod("getCurrentScene", long.class).invoke(state, stamp);
            Class<?> keyframeTypeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            Object type = Class.forName("com.moulberry.flashback.keyframe.types.SpeedKeyframeType").getField("INSTANCE").get(null);
            Class<?> trackClass = Class.forName("com.moulberry.flashback.state.KeyframeTrack");
            Object track = trackClass.getConstructor(keyframeTypeClass).newInstance(type);
            // The map is mutated in place, so keys added here become the new track's keyframes.
            TreeMap<Integer, Object> keys = (TreeMap<Integer, Object>) trackClass.getField("keyframesByTick").get(track);
            Constructor<?> tickrate = Class.forName("com.moulberry.flashback.keyframe.impl.TickrateKeyframe").getConstructor(float.class);
            double requestedTps = 20.0d * speed;
            // For example, speed 2 gives 40 TPS raw, about 45.73 after the factor, which is then
            // clamped to 1..1000; the caller's 0.125..8 range gives 2.5..160 raw.
            double correctedTps = Math.max(1.0d, Math.min(1000.0d, requestedTps * EXPORT_RATE_CALIBRATION));
            float tps = (float) correctedTps;
            keys.put(start, tickrate.newInstance(tps));
            // The same rate at both ends keeps the speed constant across the range.
            keys.put(end, tickrate.newInstance(tps));
            List<Object> keyframeTracks = (List<Object>) scene.getClass().getField("keyframeTracks").get(scene);
            // The loop runs backwards so that removing an entry does not shift indexes still to be
            // visited.
            for (int i = keyframeTracks.size() - 1; i >= 0; i--) {
                Object old = keyframeTracks.get(i);
                try {
                    Object oldType = trackClass.getField("keyframeType").get(old);
                    // Tracks are matched by the class of their keyframe type; tracks whose type
                    // cannot be read are kept.
                    if (oldType != null && oldType.getClass() == type.getClass()) keyframeTracks.remove(i);
                } catch (Throwable ignored) {}
            }
            // The new track is placed at index 0, and markDirty flags the change on the state.
            keyframeTracks.add(0, track);
            state.getClass().getMethod("markDirty").invoke(state);
            AndroidCompat.log(String.format(Locale.ROOT, "Installed calibrated export speed %.3gx: %.3f TPS (raw %.3f TPS) range=%d..%d", speed, correctedTps, requestedTps, start, end));
        } finally {
            // Errors from release are swallowed so they cannot replace an exception thrown in the
            // body.
            try { state.getClass().getMethod("release", long.class).invoke(state, stamp); } catch (Throwable ignored) {}
        }
    }

}
