// Stand-in for Minecraft's plain sound: a sound of a category at a volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundSource source;
    private final float volume, pitch;

    public SimpleSoundInstance(SoundSource source, float volume, float pitch) {
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    public SoundSource getSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
