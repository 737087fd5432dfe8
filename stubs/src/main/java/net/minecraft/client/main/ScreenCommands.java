// Stand-in host commands (part of the stand-in game loop): Mod Menu, the open screen and its buttons, Escape, and
// what the replay editor drew in the last frame.
package net.minecraft.client.main;

import java.util.Arrays;

import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.visuals.WorldRenderHook;
import com.terraformersmc.modmenu.gui.ModsScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ScreenCommands {
    private ScreenCommands() {}

    static void register(Minecraft minecraft) {
        Main.command("modmenu", a -> {
            ModsScreen mods = new ModsScreen(minecraft.screen);
            minecraft.setScreen(mods);
            mods.buttons.values().iterator().next().run();
            Main.run("screen");
        });
        Main.command("screen", a -> {
            Screen screen = minecraft.screen;
            if (screen == null) {
                System.out.println("screen: none");
                return;
            }
            Component message = screen instanceof ConfirmScreen c ? c.message : screen instanceof AlertScreen alert ? alert.message : null;
            System.out.println("screen: " + screen.getTitle().getString() + (message == null ? "" : "\nmessage: " + message.getString()));
            System.out.println("buttons: " + String.join(" | ", screen.buttons.keySet()));
        });
        Main.command("button", a -> {
            String label = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
            Runnable press = minecraft.screen == null ? null : minecraft.screen.buttons.get(label);
            if (press == null) {
                System.out.println("button: no \"" + label + "\" on this screen");
                return;
            }
            press.run();
            Main.run("screen");
        });
        Main.command("esc", a -> {
            if (minecraft.screen != null && minecraft.screen.shouldCloseOnEsc()) minecraft.screen.onClose();
            Main.run("screen");
        });
        Main.command("editor", a -> System.out.println("editor: ui=" + (ReplayUI.imguiContext == null ? "none" : "initialised")
                + " drawn=" + (ReplayUI.imguiContext == null ? "[]" : ReplayUI.imguiContext.windows)
                + " world visuals=" + (WorldRenderHook.visualsRendered ? "on" : "off")));
    }
}
