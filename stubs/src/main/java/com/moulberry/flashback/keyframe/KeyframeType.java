// Stand-in for the replay editor's keyframe type.
package com.moulberry.flashback.keyframe;

public interface KeyframeType<T extends Keyframe> {
    String id();

    String name();
}
