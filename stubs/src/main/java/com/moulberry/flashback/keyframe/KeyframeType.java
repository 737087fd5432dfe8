// Stand-in for the replay editor's keyframe type: what a track animates, and how its keyframes are made.
package com.moulberry.flashback.keyframe;

public interface KeyframeType<T extends Keyframe> {
    String id();

    String name();

    /** Every type of the stand-in editor can be added from its menu. */
    default boolean canBeCreatedNormally() {
        return true;
    }

    /** A keyframe holding the current value, or null when the type has none to capture. */
    T createDirect();
}
