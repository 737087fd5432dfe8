// Stand-in for Minecraft's options: the player's volume of each sound category.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    /** The stand-in's player keeps every category at full volume. */
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
