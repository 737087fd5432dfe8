// Stand-in for the replay editor's speed keyframe type: its tracks set the replay's tick rate.
package com.moulberry.flashback.keyframe.types;

import com.moulberry.flashback.keyframe.KeyframeType;
import com.moulberry.flashback.keyframe.impl.TickrateKeyframe;

public class SpeedKeyframeType implements KeyframeType<TickrateKeyframe> {
    public static final SpeedKeyframeType INSTANCE = new SpeedKeyframeType();

    @Override
    public String id() {
        return "speed";
    }

    @Override
    public String name() {
        return "Speed";
    }
}
