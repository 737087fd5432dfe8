// Stand-in for the replay editor's keyframe.
package com.moulberry.flashback.keyframe;

public abstract class Keyframe {
}
