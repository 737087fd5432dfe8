// Stand-in for the replay editor's keyframe types other than the camera: their keyframes take a value the user gives.
package com.moulberry.flashback.keyframe.types;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.KeyframeType;

public class ElementKeyframeType implements KeyframeType<Keyframe> {
    private final String id, name;

    public ElementKeyframeType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** There is no current value to capture: null. */
    public Keyframe createDirect() {
        return null;
    }
}
