// Stand-in for Minecraft's mouse button event data.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
