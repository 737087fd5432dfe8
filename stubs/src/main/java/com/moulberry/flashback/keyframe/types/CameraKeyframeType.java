// Stand-in for the replay editor's camera keyframe type: a keyframe captures where the camera is and looks.
package com.moulberry.flashback.keyframe.types;

import com.moulberry.flashback.keyframe.KeyframeType;
import com.moulberry.flashback.keyframe.impl.CameraKeyframe;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

public final class CameraKeyframeType implements KeyframeType<CameraKeyframe> {
    public static final CameraKeyframeType INSTANCE = new CameraKeyframeType();

    private CameraKeyframeType() {}

    public String id() {
        return "CAMERA";
    }

    public String name() {
        return "Camera";
    }

    public CameraKeyframe createDirect() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) return null;
        return new CameraKeyframe(new Vector3d(camera.getX(), camera.getY(), camera.getZ()), camera.getYRot(), camera.getXRot());
    }
}
