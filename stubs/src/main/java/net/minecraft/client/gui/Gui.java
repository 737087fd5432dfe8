// Stand-in for Minecraft's in-game GUI: draws the HUD elements, in order, over the world each frame.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class Gui {
    public void render(GuiGraphics graphics) {
        for (HudElement element : HudElementRegistry.elements()) element.render(graphics, 1.0F);
    }
}
