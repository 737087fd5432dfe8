/*
 * Touch replay controls: a row of six buttons (-5s, play/pause, +5s, speed down, speed up, render)
 * above a dark panel with a time readout and a horizontal scrub slider, all positioned from the
 * GUI size. drawHud stores guiWidth and guiHeight into AndroidCompat.width and height, and the hit
 * tests and scrubTo read them, so input uses the size from the last draw. The element menu
 * scrollbar gets input first. An open visuals panel disables the bar and ends any slider drag.
 * sliderDrag carries a scrub from a press on the slider through later moves until a button-1 call
 * ends it.
 */
package com.solsatra.flashbackandroid;

public final class AndroidCompactReplayBar {
    private static boolean sliderDrag;
    private AndroidCompactReplayBar() {}

    // Layout bounds derived from the current GUI width and height.
    private static int visualX0(int width) { return Math.max(8, (int)(width * 0.81)); }
    private static int visualX1(int width) { return Math.max(12, width - 24); }
    private static int rowY0(int height) { return Math.max(4, height - 68); }
    private static int rowY1(int height) { return height - 46; }
    private static int leftX(int width) { return Math.max(12, (int)(width * 0.04)); }

    /**
     * For a 400x240 GUI: controls span x 16..320 at y 172..194, the panel spans 16..376 by
     * 198..234, and the slider runs from 24 to 368 at y 227.
     */
    private static int controlsX0(int width) { return leftX(width); }
    private static int controlsX1(int width) { return Math.max(12, visualX0(width) - 4); }
    private static int panelX0(int width) { return controlsX0(width); }
    private static int panelX1(int width) { return Math.max(panelX0(width) + 24, visualX1(width)); }
    private static int panelY0(int height) { return height - 42; }
    private static int panelY1(int height) { return height - 6; }
    private static int sliderX0(int width) { return panelX0(width) + 8; }
    private static int sliderX1(int width) { return panelX1(width) - 8; }
    private static int sliderY(int height) { return height - 13; }

    /**
     * Bounds are inclusive on all four edges.
     */
    private static boolean inside(double x, double y, int x0, int y0, int x1, int y1) { return x >= x0 && x <= x1 && y >= y0 && y <= y1; }

    /**
     * Splits the control row into six equal cells; with controls 16..320 and x 120, (104*6)/304 is
     * about 2.05, giving cell 2 (+5s). The floor of 6 keeps the divisor positive on narrow
     * screens, and x exactly at the right edge yields 6, which is rejected.
     */
    private static int buttonIndex(double x, double y, int width, int height) {
        int cx0 = controlsX0(width), cx1 = controlsX1(width), y0 = rowY0(height), y1 = rowY1(height);
        if (!inside(x, y, cx0, y0, cx1, y1)) return -1;
        int cell = (int)(((x - cx0) * 6.0) / Math.max(6, cx1 - cx0));
        return cell >= 0 && cell < 6 ? cell : -1;
    }

    /**
     * The hit area reaches 7 pixels above and below the line, a 15-pixel-tall target.
     */
    private static boolean inSlider(double x, double y, int width, int height) { int sy = sliderY(height); return inside(x, y, sliderX0(width), sy - 7, sliderX1(width), sy + 7); }

    private static void scrubTo(double x) {
        // A slider with no width is ignored, which avoids dividing by zero or a negative span.
        int width = AndroidCompat.width, sx0 = sliderX0(width), sx1 = sliderX1(width); if (sx1 <= sx0) return;
        // Clamped to 0..1 so touches beyond either end pin to start or end; with the slider at
        // 24..368, x 196 gives 0.5 and with maxTick 2400 the tick becomes 1200.
        double n = Math.max(0.0, Math.min(1.0, (x - sx0) / (sx1 - sx0)));
        AndroidCompat.setTick((int)Math.round(Math.max(0, AndroidCompat.maxTick()) * n));
    }

    private static void activate(int index) {
        switch (index) {
            // 100 ticks is 5 seconds at the 20 ticks per second used for the time display; seeking
            // back stops at 0 and seeking forward stops at maxTick.
            case 0: AndroidCompat.setTick(Math.max(0, AndroidCompat.currentTick() - 100)); AndroidCompat.msg("-5s"); AndroidCompat.log("Compact replay control: -5s"); break;
            // The old paused state is read first, so the message names the new state.
            case 1: boolean paused = AndroidCompat.paused(); AndroidCompat.setPaused(!paused); AndroidCompat.msg(paused ? "Playing" : "Paused"); AndroidCompat.log("Compact replay control: " + (paused ? "PLAY" : "PAUSE")); break;
            case 2: AndroidCompat.setTick(Math.min(AndroidCompat.maxTick(), AndroidCompat.currentTick() + 100)); AndroidCompat.msg("+5s"); AndroidCompat.log("Compact replay control: +5s"); break;
            case 3: AndroidReplaySpeedCompat.adjustSpeed(false); AndroidCompat.log("Compact replay control: -SPD"); break;
            case 4: AndroidReplaySpeedCompat.adjustSpeed(true); AndroidCompat.log("Compact replay control: +SPD"); break;
            case 5: AndroidCompat.log("Compact replay control: RENDER"); AndroidRenderDispatchGuard.quickRenderMp4Once(); break;
            default: break;
        }
    }

    public static boolean onEditorButton(double x, double y, int button) {
        if (!AndroidCompat.hud || !AndroidCompat.inReplay()) return false;
        if (AndroidVisualsCompat.open) { sliderDrag = false; return false; }
        int width = AndroidCompat.width, height = AndroidCompat.height; if (width <= 0 || height <= 0) return false;
        // The scrollbar strip sits just right of a menu up to 190 wide starting at x 10; for width
        // 400 it covers x 199..220.
        int menuW = Math.min(190, width - 20), menuX0 = 10 + menuW - 1, menuX1 = Math.min(width - 1, 10 + menuW + 20);
        if (x >= menuX0 && x <= menuX1 && AndroidElementMenuScrollbar.onButton(x, y, button)) { sliderDrag = false; return true; }
        int index = buttonIndex(x, y, width, height);
        // Any button on a control cell consumes the event, but only button 0 triggers the action.
        if (index >= 0) { sliderDrag = false; if (button == 0) droidbridge$activateOnce(index); return true; }
        // AndroidCompat.drag is cleared so general drag handling does not also act on this touch.
        if (button == 0 && inSlider(x, y, width, height)) { sliderDrag = true; AndroidCompat.drag = false; scrubTo(x); return true; }
        if (button == 1 && sliderDrag) { if (inSlider(x, y, width, height)) scrubTo(x); sliderDrag = false; AndroidCompat.drag = false; return true; }
        return false;
    }

    public static boolean onEditorMove(double x, double y) {
        if (AndroidElementMenuScrollbar.onMove(x, y)) { sliderDrag = false; return true; }
        // While a scrub is active, every move seeks to the new x.
        if (!sliderDrag) return false; AndroidCompat.drag = false; scrubTo(x); return true;
    }

    public static void drawHud(Object g) {
        // Non-Integer results leave the previous size in place.
        try { Object w = AndroidCompat.call(g, "guiWidth"), h = AndroidCompat.call(g, "guiHeight"); if (w instanceof Integer) AndroidCompat.width = (Integer) w; if (h instanceof Integer) AndroidCompat.height = (Integer) h; } catch (Throwable ignored) {}
        // Visuals are drawn on every path, and after the bar, so they appear even when the bar is
        // hidden and always on top of it.
        if (!AndroidCompat.hud || !AndroidCompat.inReplay()) { AndroidVisualsCompat.draw(g); return; }
        int width = AndroidCompat.width, height = AndroidCompat.height; if (width <= 0 || height <= 0) { AndroidVisualsCompat.draw(g); return; }
        if (AndroidVisualsCompat.open) { sliderDrag = false; AndroidVisualsCompat.draw(g); return; }
        try {
            int cx0 = controlsX0(width), cx1 = controlsX1(width), y0 = rowY0(height), y1 = rowY1(height);
            String[] labels = new String[]{"-5s", AndroidCompat.paused() ? "PLAY" : "PAUSE", "+5s", "-SPD", "+SPD", "RENDER"};
            int span = Math.max(6, cx1 - cx0);
            for (int i = 0; i < 6; i++) {
                // Cell edges come from rounded fractions of the same span used by buttonIndex; the
                // -2 leaves a 2-pixel gap between cells.
                int a = cx0 + (int)Math.round(span * (i / 6.0));
                int b = cx0 + (int)Math.round(span * ((i + 1) / 6.0)) - 2;
                AndroidCompat.fill(g, a, y0, b, y1, 0xE6333A46);
                AndroidCompat.draw(g, labels[i], a + 5, y0 + 7, 0xFFFFFFFF);
            }
            int px0 = panelX0(width), px1 = panelX1(width), py0 = panelY0(height), py1 = panelY1(height);
            AndroidCompat.fill(g, px0, py0, px1, py1, 0xE6000000);
            String time = AndroidCompat.format(AndroidCompat.currentTick() / 20.0) + " / " + AndroidCompat.format(AndroidCompat.maxTick() / 20.0), state = AndroidCompat.paused() ? "PAUSED" : "PLAYING";
            AndroidCompat.draw(g, time + "  \u00b7  " + state, px0 + 8, py0 + 4, 0xFFFFFFFF);
            int sx0 = sliderX0(width), sx1 = sliderX1(width), sy = sliderY(height);
            AndroidCompat.fill(g, sx0, sy - 1, sx1, sy + 1, 0xFF555555);
            int maxTick = Math.max(0, AndroidCompat.maxTick());
            // With maxTick 0 the knob sits at the slider start instead of dividing by zero.
            double norm = maxTick > 0 ? Math.max(0, Math.min(1, AndroidCompat.currentTick() / (double)maxTick)) : 0;
            int knob = sx0 + (int)Math.round((sx1 - sx0) * norm);
            AndroidCompat.fill(g, knob - 2, sy - 6, knob + 2, sy + 6, 0xFFFFFF00);
            // A status message stays visible until the statusUntil time in milliseconds.
            if (System.currentTimeMillis() < AndroidCompat.statusUntil && AndroidCompat.status != null) AndroidCompat.draw(g, AndroidCompat.status, 5, 45, 0xFFFFFF00);
        } catch (Throwable t) { try { AndroidCompat.log("Compact replay bar draw failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {} }
        AndroidVisualsCompat.draw(g); AndroidElementMenuScrollbar.draw(g);
    }



    /**
     * Last action index (-1 before any) and its time; the time is refreshed even on an ignored
     * repeat, so steady rapid taps stay suppressed until 220 ms pass with no tap.
     */
    private static int droidbridge$lastCompactAction = -1; private static long droidbridge$lastCompactActionNanos = 0L;
    // Ignores repeats of the same button within 220 ms.
    private static void droidbridge$activateOnce(int index) { long now=System.nanoTime(); if (index==droidbridge$lastCompactAction && now-droidbridge$lastCompactActionNanos<220_000_000L) { droidbridge$lastCompactActionNanos=now; return; } droidbridge$lastCompactAction=index; droidbridge$lastCompactActionNanos=now; activate(index); }

}
