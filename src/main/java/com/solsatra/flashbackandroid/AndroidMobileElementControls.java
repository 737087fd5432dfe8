/*
 * Routes touches, draws the scrollbar and adds keyframes for the element track list that
 * AndroidElementTimelineCompat shows in the replay editor. onOverlayButton offers each press in
 * turn to AndroidCompactReplayBar, AndroidInterpolationTypeCompat, AndroidVisualsCompat, this
 * scrollbar and AndroidElementTimelineCompat. onMove continues a scrollbar drag begun in
 * onTimelineButton through the shared scrollbarDrag and scrollbarDragOffset. drawScrollbar, the
 * hit test and the drag all read one array from scrollbarGeometry, which reads and clamps the
 * timeline's trackPage field by reflection. addCameraKeyframe records in lastAddWasCamera whether
 * a Camera keyframe was requested, and afterCameraAdded consumes that flag.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Elements list scrollbar and selected-element keyframe adding for the Android
 * editor. FlashBack's private timeline state is reached by reflection.
 */
public final class AndroidMobileElementControls {
    /**
     * Sizes are in pixels. The element bar and each track row are 22 tall, and at most three rows
     * are visible, so a page is the index of the first visible row.
     */
    private static final int BAR_H = 22;
    private static final int ROW_H = 22;
    private static final int MAX_TRACK_ROWS = 3;
    private static final int SCROLL_W = 30;
    private static final int SCROLL_ARROW_H = 30;
    private static final int SCROLL_RIGHT_MARGIN = 28;
    /**
     * Extra pixels on each side of the scrollbar that still count as a hit. The vertical slop in
     * onTimelineButton is a fixed 3.
     */
    private static final int SCROLL_HIT_SLOP = 10;
    /**
     * Colours are ARGB, with alpha in the top byte.
     */
    private static final int SCROLL_BG = 0xAA22252D;
    private static final int SCROLL_BUTTON = 0xCC303640;
    private static final int SCROLL_TRACK = 0xAA272B36;
    private static final int SCROLL_THUMB = 0xFF47B5E8;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * True from a press on the scrollbar track until the next press, a move with no scrollbar
     * shown, or an error.
     */
    private static volatile boolean scrollbarDrag;
    /**
     * Where inside the thumb the pointer grabbed, in pixels from the thumb's top.
     */
    private static volatile double scrollbarDragOffset;
    /**
     * Starts true, so afterCameraAdded runs the camera-mode sync when no addCameraKeyframe call
     * came before it.
     */
    private static volatile boolean lastAddWasCamera = true;

    private AndroidMobileElementControls() {
    }

    /**
     * Adds a keyframe to the selected non-Camera element when there is one;
     * otherwise adds a Camera keyframe.
     */
    public static void addCameraKeyframe() {
        // Any failure in the reflective lookup is logged and falls through to a Camera keyframe.
        // An example is isCamera or requestAddKeyframe not being declared with the track's exact
        // runtime class.
        try {
            Object track = selectedTrack();
            if (track != null && !isCamera(track)) {
                lastAddWasCamera = false;
                requestAdd(track);
                return;
            }
        } catch (Throwable throwable) {
            // Fall back to a Camera keyframe.
            try {
                AndroidCompat.log("Flash Droid selected-element add failed: " + AndroidCompat.root(throwable));
            } catch (Throwable ignored) {
            }
        }
        lastAddWasCamera = true;
        AndroidEditor26Compat.addCameraKeyframe();
    }

    public static void afterCameraAdded() {
        // Reads and resets the flag in one call, so only the add just made by addCameraKeyframe
        // decides whether the camera-mode sync runs. An add to another element skips it.
        boolean camera = lastAddWasCamera;
        lastAddWasCamera = true;
        if (camera) {
            AndroidCameraModeSyncCompat.afterCameraAdded();
        }
    }

    public static void drawScrollbar(Object context) {
        if (AndroidVisualsCompat.open) {
            return;
        }
        try {
            int[] g = scrollbarGeometry();
            if (g == null || context == null) {
                scrollbarDrag = false;
                return;
            }
            // The slots follow scrollbarGeometry's array layout. The bar draws a background, up
            // and down buttons of height arrow, a track inset 5 px and a thumb inset 3 px; with
            // width 30 and arrow 30 the glyphs sit at x + 12, 11 px down in each button.
            int x = g[0], y = g[1], width = g[2], height = g[3];
            int arrow = g[4], thumbY = g[5], thumbHeight = g[6];
            int bottom = y + height;
            AndroidCompat.fill(context, x, y, x + width, bottom, SCROLL_BG);
            AndroidCompat.fill(context, x, y, x + width, y + arrow, SCROLL_BUTTON);
            AndroidCompat.fill(context, x, bottom - arrow, x + width, bottom, SCROLL_BUTTON);
            AndroidCompat.draw(context, "^", x + Math.max(8, width / 2 - 3),
                    y + Math.max(7, arrow / 2 - 4), WHITE);
            AndroidCompat.draw(context, "v", x + Math.max(8, width / 2 - 3),
                    bottom - arrow + Math.max(7, arrow / 2 - 4), WHITE);
            AndroidCompat.fill(context, x + 5, y + arrow + 1, x + width - 5,
                    bottom - arrow - 1, SCROLL_TRACK);
            AndroidCompat.fill(context, x + 3, thumbY, x + width - 3, thumbY + thumbHeight,
                    SCROLL_THUMB);
        } catch (Throwable throwable) {
            try {
                AndroidCompat.log("Flash Droid element scrollbar draw failed: " + AndroidCompat.root(throwable));
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean onOverlayButton(double x, double y, int button) {
        // A new press ends a scrollbar drag whose release another control took.
        if (button == 0) scrollbarDrag = false;
        if (AndroidCompactReplayBar.onEditorButton(x, y, button)) {
            return true;
        }
        if (AndroidInterpolationTypeCompat.onButton(x, y, button)) {
            return true;
        }
        if (!AndroidCompat.hud) {
            return false;
        }
        try {
            if (AndroidVisualsCompat.onButton(x, y, button)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // The scrollbar gets the press before AndroidElementTimelineCompat, so a press it takes
        // never reaches the timeline.
        if (onTimelineButton(x, y, button)) {
            return true;
        }
        try {
            return AndroidElementTimelineCompat.onButton(x, y, button);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void onButton(double x, double y, int button) {
        if (onOverlayButton(x, y, button)) {
            return;
        }
        // A press that no overlay control takes goes to AndroidCompat's general handler.
        AndroidCompat.onButton(x, y, button);
    }

    public static boolean onTimelineButton(double x, double y, int button) {
        if (!AndroidCompat.hud) {
            return false;
        }
        try {
            if (visualsOpen()) {
                scrollbarDrag = false;
                return false;
            }
            // Only button 0 starts a scrollbar action. Any other button ends a running drag and is
            // consumed, so it does not reach the timeline.
            if (button != 0) {
                if (scrollbarDrag) {
                    scrollbarDrag = false;
                    return true;
                }
                return false;
            }

            int[] g = scrollbarGeometry();
            if (g == null) {
                return false;
            }
            int sx = g[0], sy = g[1], sw = g[2], sh = g[3], arrow = g[4];
            int thumbY = g[5], thumbHeight = g[6], maxPage = g[7], page = g[8];
            int bottom = sy + sh;
            // The hit area reaches 10 px left and right of the drawn bar and 3 px above and below
            // it.
            if (x < sx - SCROLL_HIT_SLOP || x >= sx + sw + SCROLL_HIT_SLOP
                    || y < sy - 3 || y >= bottom + 3) {
                return false;
            }

            // The arrow zones step one page, clamp to 0..maxPage and never start a drag.
            if (y < sy + arrow) {
                setTrackPage(Math.max(0, page - 1));
                scrollbarDrag = false;
                return true;
            }
            if (y >= bottom - arrow) {
                setTrackPage(Math.min(maxPage, page + 1));
                scrollbarDrag = false;
                return true;
            }

            scrollbarDrag = true;
            // A press on the thumb keeps its grab point so the thumb does not jump. A press
            // elsewhere on the track centres the thumb on the pointer and jumps there at once.
            if (y >= thumbY && y < thumbY + thumbHeight) {
                scrollbarDragOffset = y - thumbY;
            } else {
                scrollbarDragOffset = thumbHeight / 2.0;
                setPageFromPointer(y, scrollbarDragOffset, g);
            }
            return true;
        } catch (Throwable throwable) {
            scrollbarDrag = false;
            try {
                AndroidCompat.log("Flash Droid element scrollbar touch failed: " + AndroidCompat.root(throwable));
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    public static void onMove(double x, double y) {
        if (AndroidCompactReplayBar.onEditorMove(x, y)) {
            return;
        }
        // Geometry is recomputed on every move. If the panel closes or the tracks drop to three or
        // fewer mid-drag, the drag ends and the move goes to AndroidCompat instead.
        if (scrollbarDrag) {
            try {
                int[] g = scrollbarGeometry();
                if (g != null) {
                    setPageFromPointer(y, scrollbarDragOffset, g);
                    return;
                }
            } catch (Throwable throwable) {
                try {
                    AndroidCompat.log("Flash Droid element scrollbar drag failed: " + AndroidCompat.root(throwable));
                } catch (Throwable ignored) {
                }
            }
            scrollbarDrag = false;
        }
        AndroidCompat.onMove(x, y);
    }

    /**
     * Maps the pointer to a page by where the thumb's top would land in the free track space. On a
     * 400-high screen, trackTop is 269, the track is 4 px and the thumb fills it, so range is 1.
     * Then y 270 with offset 2 gives -1, ratio 0 and page 0, while y 272 gives ratio 1 and page
     * maxPage.
     */
    private static void setPageFromPointer(double y, double dragOffset, int[] g) throws Exception {
        int sy = g[1], sh = g[3], arrow = g[4], thumbHeight = g[6], maxPage = g[7];
        if (maxPage <= 0) {
            setTrackPage(0);
            return;
        }
        int trackTop = sy + arrow + 1;
        int trackBottom = sy + sh - arrow - 1;
        int range = Math.max(1, trackBottom - trackTop - thumbHeight);
        double ratio = Math.max(0.0, Math.min(1.0, (y - dragOffset - trackTop) / range));
        setTrackPage((int) Math.round(ratio * maxPage));
    }

    /**
     * Returns {x, y, width, height, arrowHeight, thumbY, thumbHeight, maxPage, page},
     * or null when no scrollbar is shown.
     */
    private static int[] scrollbarGeometry() throws Exception {
        // No scrollbar is shown on screens smaller than 180 by 120, outside a replay, with the HUD
        // hidden or with the element panel closed.
        if (!AndroidCompat.hud || !AndroidCompat.inReplay()
                || AndroidCompat.width < 180 || AndroidCompat.height < 120 || !panelOpen()) {
            return null;
        }
        List<?> tracks = snapshotTracks();
        if (tracks == null || tracks.size() <= MAX_TRACK_ROWS) {
            return null;
        }
        // The stored page is clamped to 0..size - 3 and written back, so a page left too high
        // after tracks were removed is corrected here. With 6 tracks maxPage is 3.
        int maxPage = Math.max(0, tracks.size() - MAX_TRACK_ROWS);
        int page = Math.max(0, Math.min(maxPage, getTrackPage()));
        if (page != getTrackPage()) {
            setTrackPage(page);
        }
        // Because page is at most size - MAX_TRACK_ROWS, this count equals MAX_TRACK_ROWS whenever
        // this line is reached.
        int visibleCount = Math.min(MAX_TRACK_ROWS, Math.max(0, tracks.size() - page));
        if (visibleCount <= 0) {
            return null;
        }
        // The rows end 72 + BAR_H + 2 px above the screen bottom. With a height of 400 and 3 rows,
        // y is 400 - 96 - 66 = 238.
        int y = AndroidCompat.height - 72 - BAR_H - 2 - visibleCount * ROW_H;
        int visibleHeight = visibleCount * ROW_H;
        int x = AndroidCompat.width - SCROLL_RIGHT_MARGIN - SCROLL_W;
        int trackTop = y + SCROLL_ARROW_H + 1;
        int trackBottom = y + visibleHeight - SCROLL_ARROW_H - 1;
        int trackRange = Math.max(1, trackBottom - trackTop);
        // Thumb height is the visible share of tracks times the track length, at least 16 px but
        // never longer than the track. With 6 tracks and a 4 px track that is max(16, 2) capped to
        // 4.
        int thumbHeight = Math.min(trackRange,
                Math.max(16, (int) Math.round(trackRange * (MAX_TRACK_ROWS / (double) tracks.size()))));
        int thumbRange = Math.max(0, trackRange - thumbHeight);
        // The thumb moves over the leftover track length in proportion to page / maxPage. When the
        // thumb fills the track, thumbRange is 0 and the thumb stays at trackTop.
        int thumbY = trackTop + (maxPage <= 0 ? 0 : (int) Math.round(((double) page / maxPage) * thumbRange));
        return new int[]{x, y, SCROLL_W, visibleHeight, SCROLL_ARROW_H, thumbY,
                thumbHeight, maxPage, page};
    }

    private static Object selectedTrack() throws Exception {
        List<?> tracks = snapshotTracks();
        if (tracks == null || tracks.isEmpty()) {
            return null;
        }
        // normalizeSelection runs first on the same snapshot, so selectedTrackInfo reads a
        // selection that is valid for this track list.
        Method normalize = AndroidElementTimelineCompat.class.getDeclaredMethod(
                "normalizeSelection", List.class);
        normalize.setAccessible(true);
        normalize.invoke(null, tracks);
        Method selected = AndroidElementTimelineCompat.class.getDeclaredMethod(
                "selectedTrackInfo", List.class);
        selected.setAccessible(true);
        return selected.invoke(null, tracks);
    }

    private static List<?> snapshotTracks() throws Exception {
        Method method = AndroidElementTimelineCompat.class.getDeclaredMethod("snapshotTracks");
        method.setAccessible(true);
        return (List<?>) method.invoke(null);
    }

    private static boolean panelOpen() throws Exception {
        Field field = AndroidElementTimelineCompat.class.getDeclaredField("panelOpen");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /**
     * Reads AndroidVisualsCompat.open by reflection and treats any failure as closed.
     */
    private static boolean visualsOpen() {
        try {
            Field field = AndroidVisualsCompat.class.getDeclaredField("open");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int getTrackPage() throws Exception {
        Field field = AndroidElementTimelineCompat.class.getDeclaredField("trackPage");
        field.setAccessible(true);
        // A negative stored page reads as 0, and setTrackPage likewise never writes a negative
        // value.
        return Math.max(0, field.getInt(null));
    }

    private static void setTrackPage(int page) throws Exception {
        Field field = AndroidElementTimelineCompat.class.getDeclaredField("trackPage");
        field.setAccessible(true);
        field.setInt(null, Math.max(0, page));
    }

    private static boolean isCamera(Object track) throws Exception {
        // getDeclaredMethod needs an exact parameter type. It finds isCamera only when that method
        // is declared with the track's runtime class, and throws NoSuchMethodException otherwise.
        Method method = AndroidElementTimelineCompat.class.getDeclaredMethod(
                "isCamera", track.getClass());
        method.setAccessible(true);
        return Boolean.TRUE.equals(method.invoke(null, track));
    }

    private static void requestAdd(Object track) throws Exception {
        // Uses the same exact-class lookup as isCamera. An error thrown here reaches
        // addCameraKeyframe, which then adds a Camera keyframe instead.
        Method method = AndroidElementTimelineCompat.class.getDeclaredMethod(
                "requestAddKeyframe", track.getClass());
        method.setAccessible(true);
        method.invoke(null, track);
    }
}
