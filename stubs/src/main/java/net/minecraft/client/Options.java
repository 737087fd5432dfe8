// Stand-in for Minecraft's options: the player's volume of each sound category and the camera perspective.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The stand-in's player keeps every category at full volume. */
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
