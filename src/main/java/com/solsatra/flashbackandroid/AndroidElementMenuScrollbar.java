/*
 * Draws and drives a scrollbar beside the element menu list. The menu's open flag, page and track
 * data are static members of AndroidElementTimelineCompat, reached through reflection. geometry()
 * recomputes the whole layout on each call from the screen size and item counts, and clamps the
 * stored menu page into range as a side effect; onButton, onMove and draw all work from its
 * result. Pressing an arrow steps one page, while pressing the rail starts a drag that onMove
 * follows and a release ends. Reflection failures read as closed or zero, which hides the
 * scrollbar.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class AndroidElementMenuScrollbar {
    private static final String OWNER = "com.solsatra.flashbackandroid.AndroidElementTimelineCompat";
    /**
     * True from a rail press until its release; cleared whenever the menu is closed or no geometry
     * is available.
     */
    private static volatile boolean dragging;
    private static Class<?> owner;
    private static Field menuOpenField;
    private static Field menuPageField;
    private static Field panelOpenField;
    private static Field trackPageField;
    private static Method availableTypesMethod;
    private static Method snapshotTracksMethod;

    private AndroidElementMenuScrollbar() {}

    private static void resolve() throws Exception {
        // owner is assigned last, so it is non-null only after every lookup succeeded; a failed
        // lookup leaves it null, and the lookup is retried on the next call.
        if (owner != null) return;
        Class<?> c = Class.forName(OWNER, false, AndroidElementMenuScrollbar.class.getClassLoader());
        Field menuOpen = c.getDeclaredField("menuOpen");
        Field menuPage = c.getDeclaredField("menuPage");
        Field panelOpen = c.getDeclaredField("panelOpen");
        Field trackPage = c.getDeclaredField("trackPage");
        Method availableTypes = c.getDeclaredMethod("availableTypes");
        Method snapshotTracks = c.getDeclaredMethod("snapshotTracks");
        menuOpen.setAccessible(true);
        menuPage.setAccessible(true);
        panelOpen.setAccessible(true);
        trackPage.setAccessible(true);
        availableTypes.setAccessible(true);
        snapshotTracks.setAccessible(true);
        menuOpenField = menuOpen;
        menuPageField = menuPage;
        panelOpenField = panelOpen;
        trackPageField = trackPage;
        availableTypesMethod = availableTypes;
        snapshotTracksMethod = snapshotTracks;
        owner = c;
    }

    private static boolean menuOpen() {
        try { resolve(); return menuOpenField.getBoolean(null); } catch (Throwable ignored) { return false; }
    }

    private static int typeCount() {
        try {
            resolve();
            Object types = availableTypesMethod.invoke(null);
            return types instanceof List<?> l ? l.size() : 0;
        } catch (Throwable ignored) { return 0; }
    }

    private static int trackCount() {
        try {
            resolve();
            Object tracks = snapshotTracksMethod.invoke(null);
            return tracks instanceof List<?> l ? l.size() : 0;
        } catch (Throwable ignored) { return 0; }
    }

    private static int menuPage() {
        // Negative stored pages read as 0, and any failure reads as page 0.
        try { resolve(); return Math.max(0, menuPageField.getInt(null)); } catch (Throwable ignored) { return 0; }
    }

    private static void setMenuPage(int page) {
        try { resolve(); menuPageField.setInt(null, Math.max(0, page)); } catch (Throwable ignored) {}
    }

    private static boolean panelOpen() {
        try { resolve(); return panelOpenField.getBoolean(null); } catch (Throwable ignored) { return false; }
    }

    private static int trackPage() {
        try { resolve(); return Math.max(0, trackPageField.getInt(null)); } catch (Throwable ignored) { return 0; }
    }

    private record Geometry(int x, int y, int w, int h, int visibleRows, int totalRows,
                            int upX0, int upY0, int upX1, int upY1,
                            int downX0, int downY0, int downX1, int downY1,
                            int railX0, int railX1, int railY0, int railY1,
                            int thumbY0, int thumbY1, int maxPage) {}

    /**
     * Returns null when the screen is below 180x120, when there are no types, or when the rail
     * would be too narrow. Example with an 800x480 screen, 25 types and the panel closed: panelH
     * 384, 10 rows, maxPage 15, listH 224, listY 158, rail x 203 to 216, arrows 16 px tall, rail y
     * 176 to 364, thumb 75 px.
     */
    private static Geometry geometry() {
        int sw = AndroidCompat.width;
        int sh = AndroidCompat.height;
        if (sw < 180 || sh < 120) return null;
        int total = typeCount();
        if (total <= 0) return null;
        // Element menu list layout, with the scrollbar placed to the right of it.
        int buttonY = sh - 72;
        int menuY = buttonY - 22 - 2;
        int reserved = 0;
        if (panelOpen()) {
            int tracks = trackCount();
            // Reserves up to three 22 px rows for the tracks from trackPage onward; for example, 5
            // tracks at track page 4 reserve one row.
            reserved = Math.min(3, Math.max(0, tracks - trackPage()));
        }
        int panelH = menuY - reserved * 22;
        int menuX = 10;
        int menuW = Math.min(190, sw - 20);
        int visibleRows = Math.min(10, total);
        // Rows are capped at 10 and by the panel height (8 px padding, 22 px per row), with a
        // minimum of 1.
        visibleRows = Math.min(visibleRows, Math.max(1, (panelH - 8) / 22));
        if (visibleRows <= 0) return null;
        int maxPage = Math.max(0, total - visibleRows);
        int page = Math.min(Math.max(0, menuPage()), maxPage);
        // Writes the clamped page back, so a list that shrank never leaves the stored page past
        // maxPage.
        if (page != menuPage()) setMenuPage(page);
        int visible = Math.min(visibleRows, Math.max(0, total - page));
        int listH = visible * 22 + 4;
        // Anchors the list to the bottom of the panel with a 2 px gap, keeping its top at least 4
        // px from the screen edge.
        int listY = Math.max(4, panelH - listH - 2);
        int railX0 = menuX + menuW + 3;
        int railX1 = Math.min(sw - 3, railX0 + 13);
        if (railX1 <= railX0 + 4) return null;
        int buttonH = Math.min(16, Math.max(10, listH / 5));
        int upY0 = listY;
        int upY1 = Math.min(listY + listH, upY0 + buttonH);
        int downY1 = listY + listH;
        // Keeps the down arrow at least 6 px below the up arrow, even for short lists.
        int downY0 = Math.max(upY1 + 6, downY1 - buttonH);
        int railY0 = upY1 + 2;
        int railY1 = downY0 - 2;
        // Drops the 2 px rail margins when they would leave no rail between the arrows.
        if (railY1 <= railY0) { railY0 = upY1; railY1 = downY0; }
        int railH = Math.max(1, railY1 - railY0);
        // Thumb height is the visible fraction of the rail, at least 14 px; for example, 188 *
        // 10/25 rounds to 75. It fills the whole rail when nothing scrolls.
        int thumbH = maxPage == 0 ? railH : Math.min(railH, Math.max(14, (int) Math.round(railH * (visibleRows / (double) total))));
        int travel = Math.max(0, railH - thumbH);
        // With travel 113, page 15 of 15 puts the thumb at railY0 + 113, flush with the rail
        // bottom.
        int thumbY0 = railY0 + (maxPage == 0 ? 0 : (int) Math.round(travel * (page / (double) maxPage)));
        return new Geometry(menuX, listY, menuW, listH, visible, total, railX0, upY0, railX1, upY1, railX0, downY0, railX1, downY1, railX0, railX1, railY0, railY1, thumbY0, thumbY0 + thumbH, maxPage);
    }

    private static boolean inside(double x, double y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1;
    }

    /**
     * Maps the pointer y so the thumb's center follows it, clamps the ratio to 0..1 and rounds to
     * a page. In the 800x480 example, y 270 gives (270 - 176 - 37.5) / 113 = 0.5, which is page
     * round(7.5) = 8.
     */
    private static void updateFromY(double y, Geometry g) {
        if (g.maxPage <= 0) { setMenuPage(0); return; }
        int thumbH = g.thumbY1 - g.thumbY0;
        // Travel is at least 1, which keeps the division defined when the thumb fills the rail.
        double travel = Math.max(1.0, g.railY1 - g.railY0 - thumbH);
        double ratio = Math.max(0.0, Math.min(1.0, (y - g.railY0 - thumbH / 2.0) / travel));
        setMenuPage((int) Math.round(ratio * g.maxPage));
    }

    /**
     * Action 0 is a press and 1 a release; a true return means the event was consumed. Hit boxes
     * are widened by 4 px for the arrows and 5 px for the rail. The arrows are tested before the
     * rail, so the overlap in the padding goes to the arrows.
     */
    public static boolean onButton(double x, double y, int action) {
        if (!menuOpen()) { dragging = false; return false; }
        Geometry g = geometry();
        if (g == null || g.maxPage <= 0) { dragging = false; return false; }
        if (action == 0) {
            if (inside(x, y, g.upX0 - 4, g.upY0 - 2, g.upX1 + 4, g.upY1 + 2)) {
                dragging = false;
                setMenuPage(Math.max(0, menuPage() - 1));
                return true;
            }
            if (inside(x, y, g.downX0 - 4, g.downY0 - 2, g.downX1 + 4, g.downY1 + 2)) {
                dragging = false;
                setMenuPage(Math.min(g.maxPage, menuPage() + 1));
                return true;
            }
            if (inside(x, y, g.railX0 - 5, g.railY0 - 2, g.railX1 + 5, g.railY1 + 2)) {
                dragging = true;
                updateFromY(y, g);
                return true;
            }
        }
        // A release applies the final position once and ends the drag; a release with no drag in
        // progress is not consumed.
        if (action == 1 && dragging) {
            updateFromY(y, g);
            dragging = false;
            return true;
        }
        return false;
    }

    /**
     * Moves are consumed only while a rail drag is in progress.
     */
    public static boolean onMove(double x, double y) {
        if (!dragging || !menuOpen()) return false;
        Geometry g = geometry();
        if (g == null) { dragging = false; return false; }
        updateFromY(y, g);
        return true;
    }

    /**
     * Computing geometry here also applies the page clamp on each frame. The thumb is inset 1 px
     * from the rail edges, and draw failures are logged instead of thrown.
     */
    public static void draw(Object graphics) {
        if (!menuOpen()) { dragging = false; return; }
        Geometry g = geometry();
        if (g == null || g.maxPage <= 0) return;
        try {
            AndroidCompat.fill(graphics, g.upX0, g.upY0, g.upX1, g.upY1, 0xff242424);
            AndroidCompat.fill(graphics, g.downX0, g.downY0, g.downX1, g.downY1, 0xff242424);
            AndroidCompat.draw(graphics, "^", g.upX0 + 3, g.upY0 + 3, 0xffffffff);
            AndroidCompat.draw(graphics, "v", g.downX0 + 3, g.downY0 + 3, 0xffffffff);
            AndroidCompat.fill(graphics, g.railX0, g.railY0, g.railX1, g.railY1, 0xff242424);
            AndroidCompat.fill(graphics, g.railX0 + 1, g.thumbY0, g.railX1 - 1, g.thumbY1, 0xff4aa3f0);
        } catch (Throwable t) {
            try { AndroidCompat.log("Element scrollbar draw failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {}
        }
    }
}
