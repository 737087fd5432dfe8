// Stand-in for Minecraft's alert screen: a message and one button that runs the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    public final Component message;
    private final boolean closeOnEsc;

    public AlertScreen(Runnable callback, Component title, Component message, Component ok, boolean closeOnEsc) {
        super(title);
        this.message = message;
        this.closeOnEsc = closeOnEsc;
        addButton(ok, callback);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return closeOnEsc;
    }
}
