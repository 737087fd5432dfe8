// Stand-in for Minecraft's GuiGraphics: records what a frame draws instead of rendering it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Only records fills and text, ignoring the font; Minecraft's GuiGraphics draws them on screen.
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) { }
    public record Fill(int x1, int y1, int x2, int y2, int color) { }

    private final int width, height;
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color));
    }
}
