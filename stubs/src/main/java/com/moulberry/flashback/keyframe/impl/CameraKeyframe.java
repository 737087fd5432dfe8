// Stand-in for the replay editor's camera keyframe: a camera position and rotation.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.change.KeyframeChange;
import org.joml.Vector3d;

public class CameraKeyframe extends Keyframe {
    public final Vector3d position;
    public final float yaw, pitch;

    public CameraKeyframe(Vector3d position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Puts the camera where this keyframe has it. */
    public KeyframeChange createChange() {
        return handler -> handler.applyCameraPosition(position, yaw, pitch);
    }
}
