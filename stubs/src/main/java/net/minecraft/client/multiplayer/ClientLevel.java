// Stand-in for Minecraft's client world, present while a replay is open.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
