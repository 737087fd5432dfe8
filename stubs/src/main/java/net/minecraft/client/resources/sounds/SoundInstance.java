// Stand-in for Minecraft's playing sound: its category, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundSource getSource();

    float getVolume();

    float getPitch();
}
