// Stand-in for the replay editor's registry of keyframe types.
package com.moulberry.flashback.keyframe;

import java.util.List;

import com.moulberry.flashback.keyframe.types.CameraKeyframeType;
import com.moulberry.flashback.keyframe.types.ElementKeyframeType;
import com.moulberry.flashback.keyframe.types.SpeedKeyframeType;

public final class KeyframeRegistry {
    private static final List<KeyframeType<?>> TYPES = List.of(CameraKeyframeType.INSTANCE,
            new ElementKeyframeType("CAMERA_ORBIT", "Camera Orbit"), new ElementKeyframeType("FOV", "FOV"),
            SpeedKeyframeType.INSTANCE, new ElementKeyframeType("TIMELAPSE", "Timelapse"),
            new ElementKeyframeType("TIME_OF_DAY", "Time of Day"), new ElementKeyframeType("CAMERA_SHAKE", "Camera Shake"),
            new ElementKeyframeType("FREEZE", "Freeze"));

    private KeyframeRegistry() {}

    public static List<KeyframeType<?>> getTypes() {
        return TYPES;
    }
}
