// Stand-in for Minecraft 1.21.x's camera under its intermediary name; compile-time only (the 1.21.x jar is not started here).
package net.minecraft;

public class class_4184 {
}
