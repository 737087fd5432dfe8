// Stand-in for Minecraft's client-side player base class.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

public abstract class AbstractClientPlayer extends Entity {
}
