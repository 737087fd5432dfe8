// Stand-in for the replay editor's replay-speed keyframe: the tick rate (20 = normal speed).
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class TickrateKeyframe extends Keyframe {
    public float tickrate;

    public TickrateKeyframe(float tickrate) {
        this.tickrate = tickrate;
    }
}
