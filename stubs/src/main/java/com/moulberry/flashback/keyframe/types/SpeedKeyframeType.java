// Stand-in for the replay editor's replay-speed keyframe type (its keyframes are TickrateKeyframes).
package com.moulberry.flashback.keyframe.types;

public final class SpeedKeyframeType extends ElementKeyframeType {
    public static final SpeedKeyframeType INSTANCE = new SpeedKeyframeType();

    private SpeedKeyframeType() {
        super("SPEED", "Speed");
    }
}
