// Stand-in for Minecraft's sound manager: plays sounds through its sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(options);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    /**
     * A category's volume changed: the sounds of it still playing take it on. The stand-in's sounds are over within
     * the tick they start in, so none is left to change; the next one reads its volume from the options.
     */
    public void updateSourceVolume(SoundSource source, float volume) {
    }
}
