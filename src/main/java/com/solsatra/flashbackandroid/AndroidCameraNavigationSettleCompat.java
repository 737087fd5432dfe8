/*
 * Keeps a pending target tick and, as camera updates arrive, waits for the replay to reach it
 * before snapping the camera there through the private snapCamera method. arm must run first, and
 * afterCameraUpdate does nothing while pendingTick is -1.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;

/**
 * After a camera NEXT/PREV jump, re-snaps the camera to the target keyframe
 * tick over the following camera updates once the replay reaches that tick.
 */
public final class AndroidCameraNavigationSettleCompat {
	private static volatile int pendingTick = -1;
	private static volatile int matchedFrames;
	private static volatile int waitFrames;
	private static volatile boolean applying;
	private static volatile Method snapMethod;

	private AndroidCameraNavigationSettleCompat() {}

	public static void arm(int targetTick) {
		if (targetTick < 0) return;
		try {
			if (!AndroidCompat.inReplay()) return;
		} catch (Throwable ignored) {
			return;
		}
		pendingTick = targetTick;
		matchedFrames = 0;
		waitFrames = 0;
	}

	public static void afterCameraUpdate() {
		// applying makes any call that arrives while a snap is running return at once.
		if (applying) return;
		int tick = pendingTick;
		if (tick < 0) return;
		try {
			if (!AndroidCompat.inReplay()) {
				clear();
				return;
			}
			// A tick within one of the target counts as reached: for target 100, ticks 99 to 101
			// match. More than 180 misses in a row drop the target.
			if (Math.abs(AndroidCompat.currentTick() - tick) > 1) {
				if (++waitFrames > 180) clear();
				return;
			}
			waitFrames = 0;
			int frames = ++matchedFrames;
			// The first matched update is skipped, so snaps happen on matched updates 2, 3 and 4,
			// after which the target is cleared.
			if (frames < 2) return;
			applying = true;
			exactSnap(tick);
			if (frames >= 4) clear();
		} catch (Throwable t) {
			AndroidCompat.log("26.2 camera navigation settle failed: " + AndroidCompat.root(t));
			clear();
		} finally {
			applying = false;
		}
	}

	private static void exactSnap(int targetTick) throws Exception {
		Method method = snapMethod;
		if (method == null) {
			method = AndroidCameraNavigationCompat.class.getDeclaredMethod("snapCamera", int.class);
			method.setAccessible(true);
			snapMethod = method;
		}
		method.invoke(null, targetTick);
		if (matchedFrames == 2) {
			AndroidCompat.log("26.2 Camera NEXT/PREV settled at saved keyframe tick=" + targetTick);
		}
	}

	private static void clear() {
		pendingTick = -1;
		matchedFrames = 0;
		waitFrames = 0;
	}
}
