// Stand-in for the replay editor's tick rate keyframe.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class TickrateKeyframe extends Keyframe {
    public final float ticksPerSecond;

    public TickrateKeyframe(float ticksPerSecond) {
        this.ticksPerSecond = ticksPerSecond;
    }
}
