// Stand-in for Minecraft 1.21.9+'s key event record under its intermediary name; compile-time only.
package net.minecraft;

/** comp_4795 is the GLFW key code; comp_4797 is what KeyboardHandlerMixin1219 hands to AndroidKeyInput.onKey as its modifiers. */
public record class_11908(int comp_4795, int comp_4797) {
}
