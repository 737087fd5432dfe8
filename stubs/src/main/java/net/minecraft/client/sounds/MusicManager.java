// Stand-in for Minecraft's music manager: starts a music track whenever none plays and the pause before it is over.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class MusicManager {
    private static final int TRACK_TICKS = 2400, PAUSE_TICKS = 600;

    private final SoundManager soundManager;
    private SoundInstance currentMusic;
    /** Ticks until the next track; none before the first. */
    private int nextSongDelay;
    private int trackTicksLeft;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void tick() {
        if (currentMusic != null && --trackTicksLeft <= 0) stopPlaying();
        if (currentMusic == null && nextSongDelay-- <= 0) {
            currentMusic = new SimpleSoundInstance(SoundSource.MUSIC, 1.0F, 1.0F);
            trackTicksLeft = TRACK_TICKS;
            soundManager.play(currentMusic);
        }
    }

    public void stopPlaying() {
        currentMusic = null;
        nextSongDelay = PAUSE_TICKS;
    }
}
