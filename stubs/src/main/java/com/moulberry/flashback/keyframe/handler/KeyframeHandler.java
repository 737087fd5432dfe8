// Stand-in for the replay editor's keyframe handler: where keyframe changes land.
package com.moulberry.flashback.keyframe.handler;

import org.joml.Vector3d;

public interface KeyframeHandler {
    void applyCameraPosition(Vector3d position, float yaw, float pitch);
}
