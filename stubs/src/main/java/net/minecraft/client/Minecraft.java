// Stand-in for Minecraft's client: one frame per runTick, which draws the HUD elements into a recording GuiGraphics.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    private final Window window = new Window(1600, 900, 2);
    public GuiGraphics lastFrame;
    private Entity cameraEntity;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public Window getWindow() {
        return window;
    }

    public void runTick(boolean renderLevel) {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        for (HudElement element : HudElementRegistry.elements()) element.render(graphics, 1.0F);
        lastFrame = graphics;
    }
}
