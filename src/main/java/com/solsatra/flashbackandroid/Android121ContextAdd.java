package com.solsatra.flashbackandroid;

/** Add keyframe to selected element first, camera only as fallback. */
public final class Android121ContextAdd {
    private Android121ContextAdd() {}

    public static void addSelectedElementOrCamera() {
        try {
            // A false result or a thrown error both fall through to adding a camera keyframe.
            if (AndroidElementTimelineCompat.consumeGlobalAdd()) return;
        } catch (Throwable t) {
            AndroidCompat.log("1.21 selected-element add fallback: " + AndroidCompat.root(t));
        }
        Android121ExactControls.addCameraKeyframe();
    }
}
