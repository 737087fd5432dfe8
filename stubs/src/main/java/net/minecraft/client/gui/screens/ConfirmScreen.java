// Stand-in for Minecraft's yes/no screen: the callback gets true for yes, false for no.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    public final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.message = message;
        addButton(yes, () -> callback.accept(true));
        addButton(no, () -> callback.accept(false));
    }
}
