// Stand-in for Minecraft 1.21.x's client play connection under its intermediary name; compile-time only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_634 {
    private final List<String> sentCommands = new ArrayList<>();

    /** Sends a chat command (without its slash); true when it was sent. */
    public boolean method_45731(String command) {
        return sentCommands.add(command);
    }
}
