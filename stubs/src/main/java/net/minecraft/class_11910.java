// Stand-in for Minecraft 1.21.9+'s mouse button event record under its intermediary name; compile-time only.
package net.minecraft;

/** comp_4801 is the mouse button. */
public record class_11910(int comp_4801) {
}
