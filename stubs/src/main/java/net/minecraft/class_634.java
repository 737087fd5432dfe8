// Stand-in for Minecraft 1.21.x's client play connection under its intermediary name; compile-time only.
package net.minecraft;

public class class_634 {
    /** Sends a chat command (without its slash); true when it was sent. */
    public boolean method_45731(String command) {
        return true;
    }
}
