// Stand-in for the replay editor's camera-orbit keyframe: a centre, a distance and the angles round it.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;
import org.joml.Vector3d;

public class CameraOrbitKeyframe extends Keyframe {
    public Vector3d center;
    public double distance, yaw, pitch;

    public CameraOrbitKeyframe(Vector3d center, double distance, double yaw, double pitch) {
        this.center = center;
        this.distance = distance;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
