// Stand-in for Minecraft's keyboard handler: counts the key events the game itself handled.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    public int handledByGame;

    public void keyPress(long window, int action, KeyEvent event) {
        handledByGame++;
    }
}
