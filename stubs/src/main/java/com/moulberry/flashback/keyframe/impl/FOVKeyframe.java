// Stand-in for the replay editor's field-of-view keyframe: the FOV in degrees.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class FOVKeyframe extends Keyframe {
    public float fov;

    public FOVKeyframe(float fov) {
        this.fov = fov;
    }
}
