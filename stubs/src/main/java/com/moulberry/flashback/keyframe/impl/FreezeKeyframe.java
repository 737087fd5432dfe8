// Stand-in for the replay editor's freeze keyframe: whether the world stands still, after a delay in ticks.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;

public class FreezeKeyframe extends Keyframe {
    public boolean frozen;
    public int delay;

    public FreezeKeyframe(boolean frozen, int delay) {
        this.frozen = frozen;
        this.delay = delay;
    }
}
