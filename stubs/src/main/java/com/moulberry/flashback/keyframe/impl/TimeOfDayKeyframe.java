// Stand-in for the replay editor's time-of-day keyframe: the day time in ticks (0..23999).
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class TimeOfDayKeyframe extends Keyframe {
    public int time;

    public TimeOfDayKeyframe(int time) {
        this.time = time;
    }
}
