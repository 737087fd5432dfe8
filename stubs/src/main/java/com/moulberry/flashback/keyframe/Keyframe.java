// Stand-in for the replay editor's keyframe: a value at a tick of a track, with how it is interpolated.
package com.moulberry.flashback.keyframe;

public abstract class Keyframe implements Cloneable {
    private InterpolationType interpolationType = InterpolationType.SMOOTH;

    public InterpolationType interpolationType() {
        return interpolationType;
    }

    public void interpolationType(InterpolationType interpolationType) {
        this.interpolationType = interpolationType;
    }

    /** A keyframe of the same class with the same values (the values are plain fields). */
    public Keyframe copy() {
        try {
            return (Keyframe) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
