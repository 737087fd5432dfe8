// Stand-in for Mod Menu's mod list: a config button for each mod with a "modmenu" entrypoint; closing it goes back.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModsScreen extends Screen {
    private final Screen previousScreen;

    public ModsScreen(Screen previousScreen) {
        super(Component.literal("Mods"));
        this.previousScreen = previousScreen;
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (String name : mod.getEntrypoints("modmenu")) {
                // Mod Menu creates entrypoints once and offers no button when the factory gives no
                // screen; each click here creates one and opens even null.
                addButton(Component.literal("Configure " + mod.getId()), () -> {
                    ConfigScreenFactory<?> factory = ((ModMenuApi) create(name)).getModConfigScreenFactory();
                    Minecraft.getInstance().setScreen(factory.create(this));
                });
            }
        }
    }

    private static Object create(String name) {
        try {
            return Class.forName(name, true, ModsScreen.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(previousScreen);
    }
}
