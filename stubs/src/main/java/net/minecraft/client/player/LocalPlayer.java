// Stand-in for Minecraft's local player (in a replay, the free camera).
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
}
