// Stand-in for the replay editor's interpolation types between keyframes.
package com.moulberry.flashback.keyframe;

public enum InterpolationType {
    SMOOTH, LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, HOLD, HERMITE
}
