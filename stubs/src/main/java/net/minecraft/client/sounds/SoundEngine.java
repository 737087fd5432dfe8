// Stand-in for Minecraft's sound engine: works out each sound's volume and pitch as it starts and keeps what it used.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    public record Played(SoundSource source, float volume, float pitch) { }

    /** Each sound started, with the volume and pitch it played at. */
    public final List<Played> played = new ArrayList<>();
    private final Options options;

    SoundEngine(Options options) {
        this.options = options;
    }

    void play(SoundInstance sound) {
        played.add(new Played(sound.getSource(), calculateVolume(sound), calculatePitch(sound)));
    }

    private float calculateVolume(SoundInstance sound) {
        return sound.getVolume() * options.getSoundSourceVolume(sound.getSource());
    }

    private float calculatePitch(SoundInstance sound) {
        return sound.getPitch();
    }
}
