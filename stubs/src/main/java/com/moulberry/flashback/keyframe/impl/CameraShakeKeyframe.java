// Stand-in for the replay editor's camera-shake keyframe: frequency and amplitude on X and Y.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class CameraShakeKeyframe extends Keyframe {
    public float frequencyX;
    public float amplitudeX;
    public float frequencyY;
    public float amplitudeY;
    public boolean splitParams;

    public CameraShakeKeyframe(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY, boolean splitParams) {
        this.frequencyX = frequencyX;
        this.amplitudeX = amplitudeX;
        this.frequencyY = frequencyY;
        this.amplitudeY = amplitudeY;
        this.splitParams = splitParams;
    }
}
