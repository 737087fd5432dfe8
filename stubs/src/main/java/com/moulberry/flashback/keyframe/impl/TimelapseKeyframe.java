// Stand-in for the replay editor's timelapse keyframe: the replay ticks played so far.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class TimelapseKeyframe extends Keyframe {
    public int ticks;

    public TimelapseKeyframe(int ticks) {
        this.ticks = ticks;
    }
}
