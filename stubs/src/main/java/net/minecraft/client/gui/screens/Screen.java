// Stand-in for Minecraft's screen base class: a title and the buttons the screen shows.
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    /** The buttons by label, in order; pressing one runs its action. */
    public final Map<String, Runnable> buttons = new LinkedHashMap<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    protected void addButton(Component label, Runnable onPress) {
        buttons.put(label.getString(), onPress);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** What Escape does: back to the game. */
    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }
}
