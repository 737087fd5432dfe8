// Stand-in for the replay editor's keyframe track: one keyframe type's keyframes, by tick.
package com.moulberry.flashback.state;

import java.util.TreeMap;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.KeyframeType;

public class KeyframeTrack {
    public final KeyframeType<?> keyframeType;
    public final TreeMap<Integer, Keyframe> keyframesByTick = new TreeMap<>();
    public boolean enabled = true;

    public KeyframeTrack(KeyframeType<?> keyframeType) {
        this.keyframeType = keyframeType;
    }
}
