// Stand-in for Minecraft's client: one frame per runTick, which draws the HUD elements into a recording GuiGraphics.
package net.minecraft.client;

import com.moulberry.flashback.Flashback;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    private final Window window = new Window(1600, 900, 2);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public GuiGraphics lastFrame;
    private Entity cameraEntity;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The entity the camera sees from; the local player until another is set. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public Window getWindow() {
        return window;
    }

    /** One frame: a game tick (the open replay plays on), then the HUD. */
    public void runTick(boolean renderLevel) {
        if (Flashback.getReplayServer() != null) Flashback.getReplayServer().tick();
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        for (HudElement element : HudElementRegistry.elements()) element.render(graphics, 1.0F);
        lastFrame = graphics;
    }
}
