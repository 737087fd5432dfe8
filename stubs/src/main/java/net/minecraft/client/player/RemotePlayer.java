// Stand-in for Minecraft's other players in the world (in a replay, the recorded player).
package net.minecraft.client.player;

public class RemotePlayer extends AbstractClientPlayer {
}
