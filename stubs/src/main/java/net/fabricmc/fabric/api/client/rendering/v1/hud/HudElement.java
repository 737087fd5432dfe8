// Stand-in for Fabric API's HUD element: drawn once a frame with the frame's GuiGraphics.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphics;

public interface HudElement {
    void render(GuiGraphics graphics, float partialTick);
}
