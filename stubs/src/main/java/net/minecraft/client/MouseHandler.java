// Stand-in for Minecraft's mouse handler: the cursor position, and the grab a click in the world takes.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos, ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A press in the world, with no screen open, grabs the mouse for looking around. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (action == 1 && minecraft.screen == null && !mouseGrabbed) grabMouse();
    }

    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
