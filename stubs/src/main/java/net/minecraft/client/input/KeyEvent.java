// Stand-in for Minecraft's key event data.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
