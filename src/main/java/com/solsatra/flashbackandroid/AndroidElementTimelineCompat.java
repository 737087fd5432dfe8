/*
 * Draws and handles taps for a touch timeline strip shown during replay. It has a bar with an
 * add-element button, a panel toggle, a selected-track label and keyframe controls, up to three
 * track rows with keyframe markers and a playhead, a menu of registry keyframe types, and two
 * modal dialogs (FOV value editor, delete-track confirmation). draw and onButton each take a fresh
 * copy of the scene's tracks under the editor's read lock, run normalizeSelection, and derive the
 * same geometry, so hit areas match what is painted. UI state lives in static volatile fields
 * shared by both paths. Every scene read or edit is done by reflection between an acquire and a
 * release in finally; edits then call markDirty.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Android-only Add Element panel for the Flashback timeline.
 *
 * Tracks and keyframes of the current editor scene are read and edited through reflection.
 */
public final class AndroidElementTimelineCompat {
    private AndroidElementTimelineCompat() {}

    /**
     * Bar and row heights in pixels; rows stack upward from the bar, so three visible rows put
     * their top 66 pixels above it.
     */
    private static final int BAR_H = 22;
    private static final int ROW_H = 22;
    private static final int MAX_TRACK_ROWS = 3;
    private static final int MAX_MENU_ROWS = 10;

    /**
     * panelOpen gates the track rows as well as the global +KF/-KF handlers; menuOpen only
     * controls the add-element list.
     */
    private static volatile boolean panelOpen = true;
    private static volatile boolean menuOpen = false;
    /**
     * Holds a scene track index, not a row number; -1 means none, and normalizeSelection replaces
     * any index missing from the current copy with the first track's.
     */
    private static volatile int selectedTrack = -1;
    /**
     * Names one keyframe as a track/tick pair; hasSelectedKey only treats it as selected while
     * that tick is still in the track's keyframes, so a stale pair is ignored.
     */
    private static volatile int selectedKeyTrack = -1;
    private static volatile int selectedKeyTick = -1;
    /**
     * Index of the first visible track row; menuPage is the first visible menu entry and is reset
     * to 0 each time the menu button is tapped.
     */
    private static volatile int trackPage = 0;
    private static volatile int menuPage = 0;
    // The selected track the page was last scrolled to.
    private static volatile int pageFollows = -1;

    /**
     * While modalMode is not MODAL_NONE, draw paints only the modal and onButton sends every left
     * tap to handleModalTap.
     */
    private static final int MODAL_NONE = 0;
    private static final int MODAL_FOV = 1;
    private static final int MODAL_DELETE_TRACK = 2;
    private static volatile int modalMode = MODAL_NONE;
    private static volatile int modalTrack = -1;
    /**
     * Captured when the FOV editor opens, so moving the playhead while the dialog is up does not
     * change the tick the keyframe is saved at.
     */
    private static volatile int modalTick = 0;
    /**
     * Kept within 1 to 110 through clampFov; modalExisting picks the UPDATE/ADD label and the
     * wording of the save messages.
     */
    private static volatile float modalFov = 70f;
    private static volatile boolean modalExisting = false;

    /**
     * Registry keyframe type with its id and display name, as listed in the add-element menu.
     */
    private record TypeInfo(Object type, String id, String name) {}
    /**
     * Read-only copy of one scene track: index is its position in keyframeTracks, and keyTicks are
     * the keyframe ticks in the map's key order.
     */
    private record TrackInfo(int index, String id, String name, boolean enabled, List<Integer> keyTicks) {}
    private record TrackLive(Object track, Object type, String name, String id) {}
    /**
     * existing is true only when the value came from a keyframe already stored at the edited tick.
     */
    private record FovValue(float value, boolean existing) {}
    /**
     * Menu rectangle plus how many entries fit in it; visibleRows is 0 when nothing can be shown.
     */
    private record MenuGeometry(int x, int y, int w, int h, int visibleRows) {}

    /**
     * Filled once by availableTypes; typesLoaded is written after cachedTypes, and both are
     * volatile, so a reader that sees the flag set also sees the list.
     */
    private static volatile List<TypeInfo> cachedTypes = List.of();
    private static volatile boolean typesLoaded = false;

    /**
     * Paints nothing when the visuals panel is open, the HUD is off, no replay is active, or the
     * screen is smaller than 180 by 120; any error is logged and not thrown to the caller.
     */
    public static void draw(Object ctx) {
        if (AndroidVisualsCompat.open) return;
        try {
            if (ctx == null || !AndroidCompat.hud || !AndroidCompat.inReplay()) return;
            int width = AndroidCompat.width;
            int height = AndroidCompat.height;
            if (width < 180 || height < 120) return;

            // Tracks are re-read on every frame so rows follow edits made anywhere;
            // normalizeSelection may move the selection and page before anything is measured.
            List<TrackInfo> tracks = snapshotTracks();
            normalizeSelection(tracks);

            // A modal replaces the whole strip rather than being drawn over it.
            if (modalMode != MODAL_NONE) {
                drawModal(ctx, width, height, tracks);
                return;
            }

            // The bar sits 72 pixels plus its own height plus a 2-pixel gap above the bottom edge:
            // with height 400, barY = 400 - 72 - 22 - 2 = 304.
            int barY = height - 72 - BAR_H - 2;
            // Rows shown are the tracks left from trackPage, capped at three: 5 tracks on page 3
            // give min(3, 2) = 2 rows, so rowsY = 304 - 44 = 260.
            int rowsVisible = panelOpen ? Math.min(MAX_TRACK_ROWS, Math.max(0, tracks.size() - trackPage)) : 0;
            int rowsY = barY - rowsVisible * ROW_H;

            drawBar(ctx, tracks, width, barY);
            if (panelOpen) drawRows(ctx, tracks, width, rowsY, rowsVisible);
            // The menu is painted after the rows so it overlaps them.
            if (menuOpen) drawMenu(ctx, width, rowsY);
            if (modalMode != MODAL_NONE) drawModal(ctx, width, height, tracks);
        } catch (Throwable t) {
            try { AndroidCompat.log("Element timeline draw failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns true when the tap is consumed; only button 0 is handled, and checks run in order
     * modal, menu, bar, rows.
     */
    public static boolean onButton(double mx, double my, int button) {
        if (!AndroidCompat.hud || !AndroidCompat.inReplay()) return false;
        if (button != 0) return false;
        try {
            int width = AndroidCompat.width;
            int height = AndroidCompat.height;
            if (width < 180 || height < 120) return false;

            // Same copy-and-normalize step and same geometry formulas as draw, so hit areas line
            // up with the last painted frame as long as the track list has not changed in between.
            List<TrackInfo> tracks = snapshotTracks();
            normalizeSelection(tracks);
            int barY = height - 72 - BAR_H - 2;
            int rowsVisible = panelOpen ? Math.min(MAX_TRACK_ROWS, Math.max(0, tracks.size() - trackPage)) : 0;
            int rowsY = barY - rowsVisible * ROW_H;

            if (modalMode != MODAL_NONE) return handleModalTap(mx, my, width, height, tracks);
            if (menuOpen) {
                // The menu rectangle is rebuilt from the current type count and menuPage, the same
                // way drawMenu sizes it.
                MenuGeometry geo = menuGeometry(width, rowsY, availableTypes().size());
                if (inside(mx, my, geo.x, geo.y, geo.x + geo.w, geo.y + geo.h)) {
                    // Entries start 2 pixels below geo.y: with geo.y = 100, a tap at y = 147 gives
                    // (147 - 102) / 22 = 2, the third visible entry.
                    int row = (int) ((my - geo.y - 2) / ROW_H);
                    if (row >= 0 && row < geo.visibleRows) {
                        int idx = menuPage + row;
                        List<TypeInfo> types = availableTypes();
                        if (idx >= 0 && idx < types.size()) {
                            addTrack(types.get(idx));
                            return true;
                        }
                    }
                    // A tap inside the menu but off any entry is still consumed so it cannot reach
                    // the rows beneath.
                    return true;
                }
                // A tap outside the menu closes it and then falls through to the bar and row
                // checks, so the same tap can also act on them.
                menuOpen = false;
            }

            if (inside(mx, my, 24, barY, width - 24, barY + BAR_H)) return handleBarTap(mx, tracks, width, barY);

            // The row area spans from rowsY down to the bar; it is empty when the panel is closed
            // because rowsY then equals barY.
            if (panelOpen && my >= rowsY && my < barY) {
                int row = trackPage + (int) ((my - rowsY) / ROW_H);
                if (row < 0 || row >= tracks.size()) return false;
                TrackInfo track = tracks.get(row);
                // Selection changes before the buttons are checked, so tapping anywhere on a row
                // also selects its track.
                selectedTrack = track.index;
                int labelW = labelWidth(width);
                // The + and X buttons sit at the right end of the label column; these offsets must
                // match the ones in drawRows.
                int addX1 = 24 + labelW - 46;
                int addX2 = 24 + labelW - 25;
                int delX1 = 24 + labelW - 23;
                int delX2 = 24 + labelW - 2;
                if (mx >= addX1 && mx <= addX2) { requestAddKeyframe(track); return true; }
                if (mx >= delX1 && mx <= delX2) { openDeleteTrackConfirm(track.index); return true; }
                if (mx >= 24 + labelW && mx <= width - 64) {
                    // Near a marker the tap selects that keyframe and moves the playhead to it;
                    // otherwise it scrubs.
                    Integer keyTick = keyframeAtX(track, mx, 24 + labelW, width - 64);
                    if (keyTick != null) {
                        selectedKeyTrack = track.index;
                        selectedKeyTick = keyTick;
                        AndroidCompat.setTick(keyTick);
                        AndroidCompat.msg(track.name + " keyframe selected at " + AndroidCompat.format(keyTick / 20.0));
                    } else {
                        clearSelectedKey();
                        // Maps x linearly from the timeline span onto 0..maxTick: with width 400,
                        // labelW is 126, so the span is 150 to 336, and a tap at 243 gives t = 93
                        // / 186 = 0.5, half of maxTick.
                        double t = Math.max(0.0, Math.min(1.0, (mx - (24 + labelW)) / (double) Math.max(1, width - 64 - (24 + labelW))));
                        AndroidCompat.setTick((int) Math.round(AndroidCompat.maxTick() * t));
                    }
                }
                // Taps on the label column outside its two buttons are consumed after only
                // selecting the track.
                return true;
            }
            return false;
        } catch (Throwable t) {
            try { AndroidCompat.log("Element timeline touch failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {}
            return false;
        }
    }

    /**
     * Lets a global add action target the selected element track; returns false, so the caller
     * knows it was not taken, when the panel is closed, nothing is selected, or the selected track
     * is a camera track.
     */
    public static boolean consumeGlobalAdd() {
        try {
            TrackInfo selected = selectedTrackInfo(snapshotTracks());
            if (!panelOpen || selected == null || isCamera(selected)) return false;
            requestAddKeyframe(selected);
            return true;
        } catch (Throwable t) {
            AndroidCompat.log("Element +KF failed: " + AndroidCompat.root(t));
            return false;
        }
    }

    /**
     * Deletes the selected keyframe if the selected track has one, otherwise whatever keyframe
     * sits at the current tick; the same guards as consumeGlobalAdd apply.
     */
    public static boolean consumeGlobalDelete() {
        try {
            TrackInfo selected = selectedTrackInfo(snapshotTracks());
            if (!panelOpen || selected == null || isCamera(selected)) return false;
            if (hasSelectedKey(selected)) deleteKeyframeAt(selected.index, selectedKeyTick);
            else deleteKeyframe(selected.index);
            return true;
        } catch (Throwable t) {
            AndroidCompat.log("Element -KF failed: " + AndroidCompat.root(t));
            return false;
        }
    }

    /**
     * Paints the bar in the same layout that handleBarTap tests against: menu button 26..98,
     * toggle 101..122, then the label and a four-button navigation group.
     */
    private static void drawBar(Object ctx, List<TrackInfo> tracks, int width, int y) throws Exception {
        AndroidCompat.fill(ctx, 24, y, width - 24, y + BAR_H, 0xDD11131A);
        button(ctx, 26, y + 2, 98, y + BAR_H - 2, "+ ELEMENT", menuOpen);
        button(ctx, 101, y + 2, 122, y + BAR_H - 2, panelOpen ? "^" : "v", false);

        TrackInfo selected = selectedTrackInfo(tracks);
        boolean selectedMatchesKey = hasSelectedKey(selected);
        // The selected-track label sits to the right of the open/close toggle.
        int labelX = 128;
        // The navigation group ends at width - 24 and starts at width - 156 but never left of 208:
        // width 400 gives navX = 244, so the last button spans 348 to 376.
        int navX = Math.max(208, width - 156);
        String label = selected == null
                ? "TRACK: none"
                : selectedMatchesKey
                ? "TRACK: " + selected.name + " @ " + AndroidCompat.format(selectedKeyTick / 20.0)
                : "TRACK: " + selected.name;
        // Label length allows about one character per 6 pixels: (244 - 128) / 6 = 19 characters at
        // width 400.
        AndroidCompat.draw(ctx, compact(label, Math.max(8, (navX - labelX) / 6)), labelX, y + 6, selected == null ? 0xFFAAAAAA : 0xFFFFFFFF);
        button(ctx, navX, y + 2, navX + 30, y + BAR_H - 2, "<", false);
        // Middle buttons follow the key selection: EDIT only for a selected keyframe on an FOV
        // track, DEL whenever a keyframe is selected; handleBarTap makes the same choice.
        button(ctx, navX + 32, y + 2, navX + 66, y + BAR_H - 2, selectedMatchesKey && isFov(selected) ? "EDIT" : "+KF", false);
        button(ctx, navX + 68, y + 2, navX + 102, y + BAR_H - 2, selectedMatchesKey ? "DEL" : "-KF", false);
        button(ctx, navX + 104, y + 2, width - 24, y + BAR_H - 2, ">", false);
    }

    /**
     * Draws `visible` rows starting at trackPage; the caller derived `visible` from the list size,
     * so trackPage + row stays in range.
     */
    private static void drawRows(Object ctx, List<TrackInfo> tracks, int width, int rowsY, int visible) throws Exception {
        int labelW = labelWidth(width);
        // max is at least 1 so the ratio divisions below never divide by zero; the playhead tick
        // is clamped into 0..max.
        int max = Math.max(1, AndroidCompat.maxTick());
        int tick = Math.max(0, Math.min(max, AndroidCompat.currentTick()));
        for (int row = 0; row < visible; row++) {
            TrackInfo track = tracks.get(trackPage + row);
            int y = rowsY + row * ROW_H;
            int bottom = y + ROW_H - 1;
            boolean selected = track.index == selectedTrack;
            AndroidCompat.fill(ctx, 24, y, width - 64, bottom, selected ? 0xE52C3342 : 0xD51A1D26);
            AndroidCompat.fill(ctx, 24 + labelW, y, 24 + labelW + 1, bottom, 0xFF555A66);

            int btnRight = 24 + labelW;
            int addX1 = btnRight - 46;
            int addX2 = btnRight - 25;
            int delX1 = btnRight - 23;
            int delX2 = btnRight - 2;

            // Leaves room for the + and X buttons: labelW 126 gives (126 - 58) / 6 = 11
            // characters, never fewer than 5.
            int nameLimit = Math.max(5, (labelW - 58) / 6);
            AndroidCompat.draw(ctx, compact(track.name, nameLimit), 28, y + 7, track.enabled ? 0xFFFFFFFF : 0xFF888888);
            button(ctx, addX1, y + 2, addX2, bottom - 1, "+", false);
            button(ctx, delX1, y + 2, delX2, bottom - 1, "X", false);

            // Markers and playhead are inset 3 pixels from both ends of the timeline area,
            // matching keyframeAtX.
            int trackX1 = 24 + labelW + 3;
            int trackX2 = width - 64 - 3;
            int ey = y + 11;
            AndroidCompat.fill(ctx, trackX1, ey, trackX2, ey + 1, 0xFF4B4F59);
            for (int key : track.keyTicks) {
                // Each key sits at key/max along the strip, clamped so ticks past maxTick stay at
                // the right end: trackX1 153, trackX2 333, max 200 puts key 50 at 153 + round(180
                // * 0.25) = 198.
                double ratio = Math.max(0.0, Math.min(1.0, key / (double) max));
                int x = trackX1 + (int) Math.round((trackX2 - trackX1) * ratio);
                // The selected keyframe is red and 6 pixels wide; others are 4 pixels wide, blue
                // on the selected track and grey elsewhere.
                boolean selectedKey = track.index == selectedKeyTrack && key == selectedKeyTick;
                AndroidCompat.fill(ctx, x - (selectedKey ? 3 : 2), y + 3, x + (selectedKey ? 3 : 2), bottom - 2, selectedKey ? 0xFFFF2D2D : selected ? 0xFF4FC3F7 : 0xFFDADDE5);
            }
            int cursorX = trackX1 + (int) Math.round((trackX2 - trackX1) * (tick / (double) max));
            AndroidCompat.fill(ctx, cursorX, y + 2, cursorX + 1, bottom - 1, 0xFFFFFF00);
        }
    }

    /**
     * Lists types from menuPage on, one per row; FOV types get their own colours.
     */
    private static void drawMenu(Object ctx, int width, int rowsY) throws Exception {
        List<TypeInfo> types = availableTypes();
        MenuGeometry geo = menuGeometry(width, rowsY, types.size());
        if (geo.visibleRows <= 0) return;
        AndroidCompat.fill(ctx, geo.x, geo.y, geo.x + geo.w, geo.y + geo.h, 0xF21B1E29);
        for (int row = 0; row < geo.visibleRows; row++) {
            int idx = menuPage + row;
            if (idx >= types.size()) break;
            TypeInfo type = types.get(idx);
            int y = geo.y + 2 + row * ROW_H;
            AndroidCompat.fill(ctx, geo.x + 2, y, geo.x + geo.w - 2, y + ROW_H - 1, "FOV".equalsIgnoreCase(type.id) ? 0xE5324052 : 0xD5272B36);
            AndroidCompat.draw(ctx, compact(type.name, Math.max(12, (geo.w - 12) / 6)), geo.x + 7, y + 5, "FOV".equalsIgnoreCase(type.id) ? 0xFF7FDBFF : 0xFFFFFFFF);
        }
    }

    /**
     * The ranges mirror drawBar's buttons; every tap on the bar returns true, including taps in
     * the gaps and on the label.
     */
    private static boolean handleBarTap(double mx, List<TrackInfo> tracks, int width, int y) {
        if (mx >= 26 && mx < 98) { menuOpen = !menuOpen; menuPage = 0; return true; }
        // The new toggle state passes through AndroidElementPanelToggleFix.acceptToggle, and its
        // return value becomes panelOpen.
        if (mx >= 101 && mx < 122) { panelOpen = AndroidElementPanelToggleFix.acceptToggle(!panelOpen); return true; }
        int navX = Math.max(208, width - 156);
        TrackInfo selected = selectedTrackInfo(tracks);
        if (mx >= navX && mx < navX + 30) {
            if (selected != null) navigateSelectedKeyframe(false);
            return true;
        }
        if (mx >= navX + 32 && mx < navX + 66) {
            if (selected != null) {
                // A selected FOV keyframe opens the editor at that keyframe's tick; otherwise the
                // add path runs at the current tick.
                if (hasSelectedKey(selected) && isFov(selected)) openFovEditor(selected.index, selectedKeyTick);
                else requestAddKeyframe(selected);
            }
            return true;
        }
        if (mx >= navX + 68 && mx < navX + 102) {
            if (selected != null) {
                // A selected keyframe is removed by its own tick; without one, the keyframe at the
                // playhead is removed, if any.
                if (hasSelectedKey(selected)) deleteKeyframeAt(selected.index, selectedKeyTick);
                else deleteKeyframe(selected.index);
            }
            return true;
        }
        if (mx >= navX + 104 && mx <= width - 24) {
            if (selected != null) navigateSelectedKeyframe(true);
            return true;
        }
        return true;
    }

    /**
     * The label is placed 4 pixels in and vertically centred but never closer than 4 pixels to the
     * top: an 18-pixel button gives an offset of max(4, 5) = 5.
     */
    private static void button(Object ctx, int x1, int y1, int x2, int y2, String label, boolean active) throws Exception {
        AndroidCompat.fill(ctx, x1, y1, x2, y2, active ? 0xFF1976D2 : 0xFF2B2F3A);
        AndroidCompat.draw(ctx, label, x1 + 4, y1 + Math.max(4, ((y2 - y1) - 8) / 2), 0xFFFFFFFF);
    }

    /**
     * Dims the whole screen first; the dialog rectangles here must match those in handleModalTap.
     */
    private static void drawModal(Object ctx, int width, int height, List<TrackInfo> tracks) throws Exception {
        AndroidCompat.fill(ctx, 0, 0, width, height, 0x88000000);
        if (modalMode == MODAL_FOV) {
            // Dialog width is width - 24, kept within 250..380, and the dialog is centred but at
            // least 8 pixels from the top.
            int w = Math.min(380, Math.max(250, width - 24));
            int h = 126;
            int x = (width - w) / 2;
            int y = Math.max(8, (height - h) / 2);
            AndroidCompat.fill(ctx, x, y, x + w, y + h, 0xFA252936);
            AndroidCompat.draw(ctx, "FOV KEYFRAME", x + 14, y + 10, 0xFFFFFFFF);
            AndroidCompat.draw(ctx, String.format(Locale.ROOT, "%.1f deg", modalFov), x + w - 90, y + 10, 0xFFBFE5FF);
            int sliderX1 = x + 16, sliderX2 = x + w - 16, sliderY = y + 31;
            AndroidCompat.fill(ctx, sliderX1, sliderY + 8, sliderX2, sliderY + 12, 0xFF555A66);
            // Maps the 1..110 range onto the slider: FOV 55.5 gives (55.5 - 1) / 109 = 0.5, the
            // slider's midpoint.
            int knobX = sliderX1 + (int) Math.round((sliderX2 - sliderX1) * Math.max(0.0, Math.min(1.0, (modalFov - 1.0) / 109.0)));
            AndroidCompat.fill(ctx, sliderX1, sliderY + 7, knobX, sliderY + 13, 0xFF4FC3F7);
            AndroidCompat.fill(ctx, knobX - 5, sliderY + 2, knobX + 5, sliderY + 18, 0xFFFFFFFF);
            int by = y + 56;
            // Four step buttons share the inner width with three 4-pixel gaps: w = 380 gives bw =
            // (380 - 32 - 12) / 4 = 84.
            int bw = (w - 32 - 12) / 4;
            button(ctx, x + 16, by, x + 16 + bw, by + 24, "-5", false);
            button(ctx, x + 16 + bw + 4, by, x + 16 + bw * 2 + 4, by + 24, "-1", false);
            button(ctx, x + 16 + (bw + 4) * 2, by, x + 16 + bw * 3 + 8, by + 24, "+1", false);
            button(ctx, x + 16 + (bw + 4) * 3, by, x + 16 + bw * 4 + 12, by + 24, "+5", false);
            int ay = y + 91;
            button(ctx, x + 16, ay, x + 104, ay + 25, modalExisting ? "UPDATE" : "ADD", true);
            button(ctx, x + 112, ay, x + 200, ay + 25, "CANCEL", false);
            AndroidCompat.draw(ctx, "1 - 110 deg", x + w - 88, ay + 8, 0xFFAAAAAA);
        } else if (modalMode == MODAL_DELETE_TRACK) {
            TrackInfo track = null;
            // The track is looked up by index in the current copy; if it is gone, the prompt says
            // "track".
            for (TrackInfo t : tracks) if (t.index == modalTrack) { track = t; break; }
            String name = track == null ? "track" : track.name;
            int w = Math.min(340, Math.max(240, width - 24));
            int h = 82;
            int x = (width - w) / 2;
            int y = Math.max(8, (height - h) / 2);
            AndroidCompat.fill(ctx, x, y, x + w, y + h, 0xFA252936);
            AndroidCompat.draw(ctx, "DELETE " + compact(name.toUpperCase(Locale.ROOT), 24) + " TRACK?", x + 14, y + 13, 0xFFFFFFFF);
            AndroidCompat.draw(ctx, "All keyframes in this track will be removed.", x + 14, y + 31, 0xFFBBBBBB);
            button(ctx, x + 14, y + 50, x + 104, y + 75, "DELETE", true);
            button(ctx, x + 112, y + 50, x + 202, y + 75, "CANCEL", false);
        }
    }

    /**
     * Recomputes the dialog rectangles from drawModal; any tap while a modal is open returns true,
     * so taps outside the dialog neither pass through nor close it.
     */
    private static boolean handleModalTap(double mx, double my, int width, int height, List<TrackInfo> tracks) {
        if (modalMode == MODAL_FOV) {
            int w = Math.min(380, Math.max(250, width - 24));
            int h = 126;
            int x = (width - w) / 2;
            int y = Math.max(8, (height - h) / 2);
            int sliderX1 = x + 16, sliderX2 = x + w - 16, sliderY = y + 31;
            // The slider hit band is taller than the drawn bar (24 pixels) to make it easier to
            // touch.
            if (inside(mx, my, sliderX1, sliderY - 2, sliderX2, sliderY + 22)) {
                // Reverses the knob mapping: a tap at the slider midpoint gives 1 + 109 * 0.5 =
                // 55.5 degrees.
                double t = Math.max(0.0, Math.min(1.0, (mx - sliderX1) / (double) Math.max(1, sliderX2 - sliderX1)));
                modalFov = clampFov((float) (1.0 + 109.0 * t));
                return true;
            }
            int by = y + 56;
            int bw = (w - 32 - 12) / 4;
            if (inside(mx, my, x + 16, by, x + 16 + bw, by + 24)) { modalFov = clampFov(modalFov - 5f); return true; }
            if (inside(mx, my, x + 16 + bw + 4, by, x + 16 + bw * 2 + 4, by + 24)) { modalFov = clampFov(modalFov - 1f); return true; }
            if (inside(mx, my, x + 16 + (bw + 4) * 2, by, x + 16 + bw * 3 + 8, by + 24)) { modalFov = clampFov(modalFov + 1f); return true; }
            if (inside(mx, my, x + 16 + (bw + 4) * 3, by, x + 16 + bw * 4 + 12, by + 24)) { modalFov = clampFov(modalFov + 5f); return true; }
            int ay = y + 91;
            if (inside(mx, my, x + 16, ay, x + 104, ay + 25)) { saveFovKeyframe(); return true; }
            if (inside(mx, my, x + 112, ay, x + 200, ay + 25)) { closeModal(); return true; }
            return true;
        }
        if (modalMode == MODAL_DELETE_TRACK) {
            int w = Math.min(340, Math.max(240, width - 24));
            int h = 82;
            int x = (width - w) / 2;
            int y = Math.max(8, (height - h) / 2);
            // modalTrack is copied first because closeModal resets it to -1 before the delete
            // runs.
            if (inside(mx, my, x + 14, y + 50, x + 104, y + 75)) { int track = modalTrack; closeModal(); deleteTrack(track); return true; }
            if (inside(mx, my, x + 112, y + 50, x + 202, y + 75)) { closeModal(); return true; }
            return true;
        }
        return false;
    }

    /**
     * modalFov and modalTick are left as they are; the next openFovEditor overwrites both.
     */
    private static void closeModal() {
        modalMode = MODAL_NONE;
        modalTrack = -1;
        modalExisting = false;
    }

    private static float clampFov(float value) {
        return Math.max(1f, Math.min(110f, value));
    }

    /**
     * A third of the screen width, kept within 82..126: width 300 gives 100.
     */
    private static int labelWidth(int width) {
        return Math.max(82, Math.min(126, width / 3));
    }

    /**
     * The menu sits at x = 10, up to 190 wide, directly above the track rows.
     */
    private static MenuGeometry menuGeometry(int width, int rowsY, int size) {
        int menuW = Math.min(190, width - 20);
        // Counts whole rows that fit above rowsY with an 8-pixel margin, but at least one.
        int maxRows = Math.max(1, (rowsY - 8) / ROW_H);
        // Rows are the entries left from menuPage, capped by space and by ten: 14 types, menuPage
        // 0 and rowsY 260 give maxRows 11, so 10 rows and menuH = 224.
        int rows = Math.min(MAX_MENU_ROWS, Math.min(size - menuPage, maxRows));
        if (rows < 0) rows = 0;
        int menuH = rows * ROW_H + 4;
        // The menu bottom sits 2 pixels above the rows, but the top never goes above y = 4: here
        // menuY = 260 - 224 - 2 = 34.
        int menuY = Math.max(4, rowsY - menuH - 2);
        return new MenuGeometry(10, menuY, menuW, menuH, rows);
    }

    /**
     * If the selected index is gone, selection moves to the first track. When the selection has
     * changed, the page is then scrolled so the selected row is one of the three visible: row 5
     * seen from page 0 moves the page to 3. Otherwise the page stays where the track scrollbar put
     * it. An empty list resets both.
     */
    private static void normalizeSelection(List<TrackInfo> tracks) {
        if (tracks.isEmpty()) {
            selectedTrack = -1;
            trackPage = 0;
            return;
        }
        boolean found = false;
        for (TrackInfo t : tracks) if (t.index == selectedTrack) { found = true; break; }
        if (!found) selectedTrack = tracks.get(0).index;
        int selectedRow = 0;
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).index == selectedTrack) { selectedRow = i; break; }
        if (selectedTrack != pageFollows) {
            if (selectedRow < trackPage) trackPage = selectedRow;
            if (selectedRow >= trackPage + MAX_TRACK_ROWS) trackPage = Math.max(0, selectedRow - MAX_TRACK_ROWS + 1);
            pageFollows = selectedTrack;
        }
        // A page past the last track is pulled back to show the last three: 2 tracks with page 4
        // become page 0, 6 tracks with page 7 become page 3.
        if (trackPage > Math.max(0, tracks.size() - 1)) trackPage = Math.max(0, tracks.size() - MAX_TRACK_ROWS);
    }

    /**
     * Returns null when the selected index is not in the given copy.
     */
    private static TrackInfo selectedTrackInfo(List<TrackInfo> tracks) {
        for (TrackInfo t : tracks) if (t.index == selectedTrack) return t;
        return null;
    }

    private static boolean isCamera(TrackInfo track) {
        // Camera tracks are recognised by id "CAMERA" or by name "camera", ignoring case.
        return track != null && ("CAMERA".equalsIgnoreCase(track.id) || track.name.toLowerCase(Locale.ROOT).equals("camera"));
    }

    private static boolean isFov(TrackInfo track) {
        return track != null && ("FOV".equalsIgnoreCase(track.id) || "FOV".equalsIgnoreCase(track.name));
    }

    private static boolean hasSelectedKey(TrackInfo track) {
        // True only if the track is the one holding the key selection and that tick is still among
        // its keyframes.
        return track != null && track.index == selectedKeyTrack && selectedKeyTick >= 0 && track.keyTicks.contains(selectedKeyTick);
    }

    private static void clearSelectedKey() {
        selectedKeyTrack = -1;
        selectedKeyTick = -1;
    }

    /**
     * Returns the keyframe whose marker is within 10 pixels of x, using the same 3-pixel inset as
     * drawRows; because the test is <=, a later key in keyTicks wins a tie.
     */
    private static Integer keyframeAtX(TrackInfo track, double x, int trackX1, int trackX2) {
        if (track == null || track.keyTicks.isEmpty()) return null;
        int max = Math.max(1, AndroidCompat.maxTick());
        Integer best = null;
        double bestDist = 10.0;
        for (int key : track.keyTicks) {
            double keyX = trackX1 + 3 + (trackX2 - trackX1 - 6) * Math.max(0.0, Math.min(1.0, key / (double) max));
            double dist = Math.abs(x - keyX);
            if (dist <= bestDist) {
                bestDist = dist;
                best = key;
            }
        }
        return best;
    }

    /**
     * Bounds are inclusive on all four sides.
     */
    private static boolean inside(double mx, double my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    /**
     * Strings longer than max keep max - 1 characters plus an ellipsis: "Camera Position" with max
     * 8 becomes "Camera " plus the ellipsis; a max of 2 or less cuts without one.
     */
    private static String compact(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        if (max <= 2) return value.substring(0, Math.max(0, max));
        return value.substring(0, max - 1) + "…";
    }

    /**
     * Copies every track while holding the editor's read lock; the stamp is released in finally
     * only if acquire returned. Any reflection failure gives an empty list, not a partial one.
     */
    private static List<TrackInfo> snapshotTracks() {
        Object editor = AndroidCompat.editor();
        if (editor == null) return List.of();
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, "acquireRead"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return List.of();
            Object tracksObj = publicField(scene, "keyframeTracks");
            if (!(tracksObj instanceof List<?> tracks)) return List.of();
            List<TrackInfo> out = new ArrayList<>(tracks.size());
            for (int i = 0; i < tracks.size(); i++) {
                Object track = tracks.get(i);
                Object type = publicField(track, "keyframeType");
                // Tracks without a type, or whose name call fails, are labelled by 1-based
                // position, such as "Track 1".
                String name = type == null ? "Track " + (i + 1) : safeInvokeString(type, "name", "Track " + (i + 1));
                String id = type == null ? "" : safeInvokeString(type, "id", "");
                boolean enabled = true;
                // enabled stays true when the track has no readable public boolean field of that
                // name.
                try { enabled = track.getClass().getField("enabled").getBoolean(track); } catch (Throwable ignored) {}
                List<Integer> ticks = new ArrayList<>();
                Object ticksObj = publicField(track, "keyframesByTick");
                if (ticksObj instanceof Map<?, ?> map) {
                    // Keys that are not Numbers are skipped; the ticks keep the map's key order.
                    for (Object obj : map.keySet()) if (obj instanceof Number n) ticks.add(n.intValue());
                }
                out.add(new TrackInfo(i, id, name, enabled, ticks));
            }
            return out;
        } catch (Throwable t) {
            return List.of();
        } finally {
            if (locked) release(editor, stamp);
        }
    }

    /**
     * Double-checked loading: the volatile flag avoids locking once loaded, and the synchronized
     * block stops two threads from querying the registry together.
     */
    private static List<TypeInfo> availableTypes() {
        if (typesLoaded) return cachedTypes;
        synchronized (AndroidElementTimelineCompat.class) {
            if (typesLoaded) return cachedTypes;
            List<TypeInfo> out = new ArrayList<>();
            try {
                Class<?> registry = Class.forName("com.moulberry.flashback.keyframe.KeyframeRegistry");
                Object res = registry.getMethod("getTypes").invoke(null);
                if (res instanceof List<?> types) {
                    for (Object type : types) {
                        if (type == null) continue;
                        boolean normal = true;
                        // Types without a canBeCreatedNormally method stay in the list; a type
                        // whose method returns anything but true is left out.
                        try { normal = Boolean.TRUE.equals(type.getClass().getMethod("canBeCreatedNormally").invoke(type)); } catch (Throwable ignored) {}
                        if (!normal) continue;
                        String name = safeInvokeString(type, "name", type.getClass().getSimpleName());
                        // The id falls back to the upper-cased name, which keeps the FOV checks
                        // working by name.
                        String id = safeInvokeString(type, "id", name.toUpperCase(Locale.ROOT));
                        out.add(new TypeInfo(type, id, name));
                    }
                }
            } catch (Throwable t) {
                AndroidCompat.log("Add Element registry unavailable: " + AndroidCompat.root(t));
            }
            // The result is cached even when loading failed, so a missing registry is logged once
            // and not queried again.
            cachedTypes = List.copyOf(out);
            typesLoaded = true;
            return cachedTypes;
        }
    }

    private static void addTrack(TypeInfo info) {
        AndroidTrackCompatFix.addElementTrack(info);
    }

    /**
     * FOV tracks open the value editor at the current tick; every other track type goes straight
     * to addKeyframe.
     */
    private static void requestAddKeyframe(TrackInfo track) {
        if (track == null) return;
        if ("FOV".equalsIgnoreCase(track.id) || "FOV".equalsIgnoreCase(track.name)) {
            openFovEditor(track.index);
        } else {
            addKeyframe(track.index);
        }
    }

    private static void openFovEditor(int track) { openFovEditor(track, AndroidCompat.currentTick()); }

    /**
     * Reads the starting value, records whether a keyframe already exists at that tick, and closes
     * the add-element menu.
     */
    private static void openFovEditor(int track, int tick) {
        modalMode = MODAL_FOV;
        modalTrack = track;
        modalTick = tick;
        FovValue value = readFovValue(track, modalTick);
        modalExisting = value.existing;
        modalFov = clampFov(value.value);
        menuOpen = false;
        AndroidCompat.log("Android FOV editor opened track=" + track + " tick=" + modalTick + " value=" + modalFov + " existing=" + modalExisting);
    }

    /**
     * Tries sources in order: a keyframe already at the tick (existing = true), the replay visuals
     * FOV override when it is switched on, the game's FOV option, and finally 70.
     */
    private static FovValue readFovValue(int track, int tick) {
        Object editor = AndroidCompat.editor();
        long stamp = 0L; boolean locked = false;
        try {
            if (editor != null) {
                stamp = acquire(editor, "acquireRead"); locked = true;
                Object scene = currentScene(editor, stamp);
                if (scene != null) {
                    Object tracksObj = publicField(scene, "keyframeTracks");
                    if (tracksObj instanceof List<?> tracks && track >= 0 && track < tracks.size()) {
                        Object ticksObj = publicField(tracks.get(track), "keyframesByTick");
                        if (ticksObj instanceof Map<?, ?> map) {
                            // The int tick is boxed to Integer for the lookup, so it only matches
                            // Integer keys.
                            Object keyframe = map.get(tick);
                            if (keyframe != null) {
                                Object fov = findFieldValue(keyframe, "fov");
                                if (fov instanceof Number n) return new FovValue(n.floatValue(), true);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {} finally { if (locked) release(editor, stamp); }
        try {
            if (editor != null) {
                Object visuals = findFieldValue(editor, "replayVisuals");
                Object override = findFieldValue(visuals, "overrideFov");
                Object value = findFieldValue(visuals, "overrideFovAmount");
                if (Boolean.TRUE.equals(override) && value instanceof Number n) return new FovValue(n.floatValue(), false);
            }
        } catch (Throwable ignored) {}
        try {
            // Reads the value held by the game options' fov setting through its zero-argument get
            // method.
            Object mc = Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
            Object options = findFieldValue(mc, "options");
            if (options != null) {
                Method fovMethod = findMethod(options.getClass(), "fov", 0);
                if (fovMethod != null) {
                    Object option = fovMethod.invoke(options);
                    Method get = findMethod(option.getClass(), "get", 0);
                    if (get != null) {
                        Object v = get.invoke(option);
                        if (v instanceof Number n) return new FovValue(n.floatValue(), false);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return new FovValue(70f, false);
    }

    /**
     * Builds an FOVKeyframe from the clamped value and stores it at modalTick under the write
     * lock. On success it selects the track and the new keyframe; the modal closes in finally
     * whether or not saving worked.
     */
    private static void saveFovKeyframe() {
        int track = modalTrack;
        int tick = modalTick;
        float value = clampFov(modalFov);
        try {
            Class<?> fovClass = Class.forName("com.moulberry.flashback.keyframe.impl.FOVKeyframe");
            Object keyframe = fovClass.getConstructor(float.class).newInstance(value);
            Object editor = AndroidCompat.editor();
            if (editor == null) throw new IllegalStateException("No editor state");
            long stamp = 0L; boolean locked = false;
            try {
                stamp = acquire(editor, "acquireWrite"); locked = true;
                Object scene = currentScene(editor, stamp);
                if (scene == null) throw new IllegalStateException("No active scene");
                Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
                Method setKeyframe = scene.getClass().getMethod("setKeyframe", int.class, int.class, keyframeClass);
                // setKeyframe is given the track index and the tick captured when the dialog
                // opened.
                setKeyframe.invoke(scene, track, tick, keyframe);
                invokeNoArg(editor, "markDirty");
            } finally { if (locked) release(editor, stamp); }
            // Selection is updated after the lock is released so the new keyframe shows as
            // selected on the next frame.
            selectedTrack = track; selectedKeyTrack = track; selectedKeyTick = tick;
            AndroidCompat.msg((modalExisting ? "Updated" : "Added") + " FOV " + String.format(Locale.ROOT, "%.1f", value) + " at " + AndroidCompat.format(tick / 20.0));
            AndroidCompat.log("Native FOV keyframe " + (modalExisting ? "updated" : "added") + " track=" + track + " tick=" + tick + " fov=" + value);
        } catch (Throwable t) {
            AndroidCompat.log("FOV keyframe save failed: " + AndroidCompat.root(t));
            AndroidCompat.msg("FOV keyframe save failed");
        } finally { closeModal(); }
    }

    private static void openDeleteTrackConfirm(int track) {
        modalMode = MODAL_DELETE_TRACK;
        modalTrack = track;
        menuOpen = false;
    }

    /**
     * Builds an undo list (re-add the track at the same index, then restore a copy of each
     * keyframe) and a redo list (remove it) and pushes them as one history entry. If no entry was
     * pushed, the track is removed from the list directly.
     */
    private static void deleteTrack(int index) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return;
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, "acquireWrite"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return;
            Object tracksObj = publicField(scene, "keyframeTracks");
            if (!(tracksObj instanceof List<?> tracks) || index < 0 || index >= tracks.size()) return;
            Object track = tracks.get(index);
            Object type = publicField(track, "keyframeType");
            String name = type == null ? "Track" : safeInvokeString(type, "name", "Track");
            Object ticks = publicField(track, "keyframesByTick");
            List<Object> actions = new ArrayList<>();
            List<Object> inverse = new ArrayList<>();
            try {
                Class<?> typeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
                Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
                Class<?> addClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$AddTrack");
                Class<?> setKeyClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
                Class<?> removeClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveTrack");
                // The first undo action recreates the track at its old index so the SetKeyframe
                // actions that follow have a track to fill.
                actions.add(addClass.getConstructor(typeClass, int.class).newInstance(type, index));
                if (ticks instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        if (!(entry.getKey() instanceof Number n) || entry.getValue() == null) continue;
                        Object copy = invokeNoArg(entry.getValue(), "copy");
                        actions.add(setKeyClass.getConstructor(typeClass, int.class, int.class, keyframeClass).newInstance(type, index, n.intValue(), copy));
                    }
                }
                inverse.add(removeClass.getConstructor(typeClass, int.class).newInstance(type, index));
            } catch (Throwable ignored) {}
            // If a class lookup fails partway, inverse stays empty, historyOk is false, and the
            // direct removal path is used.
            boolean historyOk = !actions.isEmpty() && !inverse.isEmpty() && pushHistory(scene, actions, inverse, "Delete " + name + " track");
            if (!historyOk) tracks.remove(index);
            invokeNoArg(editor, "markDirty");
            // Clearing the selection lets normalizeSelection pick the first track on the next
            // frame; the page steps back one row.
            selectedTrack = -1; clearSelectedKey(); trackPage = Math.max(0, trackPage - 1);
            AndroidCompat.msg(name + " track deleted");
            AndroidCompat.log("Native Flashback track deleted index=" + index + " name=" + name + " history=" + historyOk);
        } catch (Throwable t) {
            AndroidCompat.log("Delete track failed: " + AndroidCompat.root(t));
            AndroidCompat.msg("Delete track failed");
        } finally { if (locked) release(editor, stamp); }
    }

    private static void deleteKeyframe(int track) {
        deleteKeyframeAt(track, AndroidCompat.currentTick());
    }

    /**
     * Needs keyframesByTick to be a TreeMap; any other map type leaves the track unchanged without
     * a message.
     */
    private static void deleteKeyframeAt(int track, int tick) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return;
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, "acquireWrite"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return;
            Object tracksObj = publicField(scene, "keyframeTracks");
            if (!(tracksObj instanceof List<?> tracks) || track < 0 || track >= tracks.size()) return;
            Object t = tracks.get(track);
            Object ticksObj = publicField(t, "keyframesByTick");
            if (!(ticksObj instanceof TreeMap<?, ?> baseMap)) return;
            @SuppressWarnings("unchecked")
            TreeMap<Integer, Object> map = (TreeMap<Integer, Object>) baseMap;
            Object keyframe = map.get(tick);
            // Returning here still releases the write lock through finally.
            if (keyframe == null) { AndroidCompat.msg("No keyframe at " + AndroidCompat.format(tick / 20.0)); return; }
            // The list entry is only removed directly when no history entry could be pushed.
            boolean historyOk = pushDeleteHistory(scene, t, track, tick, keyframe);
            if (!historyOk) map.remove(tick);
            invokeNoArg(editor, "markDirty");
            // Clears the key selection only if the deleted keyframe was the selected one.
            if (selectedKeyTrack == track && selectedKeyTick == tick) clearSelectedKey();
            AndroidCompat.msg("Keyframe deleted at " + AndroidCompat.format(tick / 20.0));
        } catch (Throwable t) {
            AndroidCompat.log("Element keyframe delete failed: " + AndroidCompat.root(t));
        } finally { if (locked) release(editor, stamp); }
    }

    /**
     * higherKey and lowerKey are strict and wrap around: with keys 20, 60, 100 and the playhead at
     * 60, next gives 100 and previous 20; at 100, next wraps to 20.
     */
    private static void navigateKeyframe(int track, boolean next) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return;
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, "acquireRead"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return;
            Object tracksObj = publicField(scene, "keyframeTracks");
            if (!(tracksObj instanceof List<?> tracks) || track < 0 || track >= tracks.size()) return;
            Object ticksObj = publicField(tracks.get(track), "keyframesByTick");
            if (!(ticksObj instanceof TreeMap<?, ?> map) || map.isEmpty()) return;
            int current = AndroidCompat.currentTick();
            @SuppressWarnings("unchecked")
            TreeMap<Integer, Object> keyframes = (TreeMap<Integer, Object>) map;
            Integer target = next ? keyframes.higherKey(current) : keyframes.lowerKey(current);
            if (target == null) target = next ? keyframes.firstKey() : keyframes.lastKey();
            selectedKeyTrack = track;
            selectedKeyTick = target;
            AndroidCompat.setTick(target);
            AndroidCompat.msg((next ? "Next" : "Previous") + " element keyframe: " + AndroidCompat.format(target / 20.0));
        } catch (Throwable t) {
            AndroidCompat.log("Element navigation failed: " + AndroidCompat.root(t));
        } finally {
            if (locked) release(editor, stamp);
        }
    }

    /**
     * Pairs a RemoveTrack undo with an AddTrack redo for a track created at the given index.
     */
    private static boolean pushAddTrackHistory(Object scene, Object type, int index, String name) {
        try {
            Class<?> typeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            Class<?> removeClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveTrack");
            Class<?> addClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$AddTrack");
            Object remove = removeClass.getConstructor(typeClass, int.class).newInstance(type, index);
            Object add = addClass.getConstructor(typeClass, int.class).newInstance(type, index);
            return pushHistory(scene, List.of(remove), List.of(add), "Create " + name + " track");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * First tries the static pushDeleteHistory helper on AndroidEditor26Compat, counting only a
     * true result; otherwise pairs a SetKeyframe undo holding a copy of the keyframe with a
     * RemoveKeyframe redo.
     */
    private static boolean pushDeleteHistory(Object scene, Object track, int index, int tick, Object keyframe) {
        try {
            Method fix = Class.forName("com.solsatra.flashbackandroid.AndroidEditor26Compat")
                    .getDeclaredMethod("pushDeleteHistory", Object.class, Object.class, int.class, int.class, Object.class);
            fix.setAccessible(true);
            Object ok = fix.invoke(null, scene, track, index, tick, keyframe);
            if (Boolean.TRUE.equals(ok)) return true;
        } catch (Throwable ignored) {}
        try {
            Object type = publicField(track, "keyframeType");
            Class<?> typeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
            Class<?> setClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
            Class<?> removeClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveKeyframe");
            Object copy = invokeNoArg(keyframe, "copy");
            Object undo = setClass.getConstructor(typeClass, int.class, int.class, keyframeClass).newInstance(type, index, tick, copy);
            Object redo = removeClass.getConstructor(typeClass, int.class, int.class).newInstance(type, index, tick);
            return pushHistory(scene, List.of(undo), List.of(redo), "Remove keyframe");
        } catch (Throwable t) { return false; }
    }

    /**
     * Wraps the two lists and a description in an EditorSceneHistoryEntry and passes it to the
     * scene's push method. Every caller passes the undo actions first and the redo actions second;
     * any failure returns false.
     */
    private static boolean pushHistory(Object scene, List<?> actions, List<?> reverse, String desc) {
        try {
            Class<?> entryClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryEntry");
            Object entry = entryClass.getConstructor(List.class, List.class, String.class).newInstance(actions, reverse, desc);
            Method push = scene.getClass().getMethod("push", entryClass);
            push.invoke(scene, entry);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Looks up one track under a read or write lock and returns it with its type, name and id;
     * returns null on any failure, and the lock is released before returning.
     */
    private static TrackLive liveTrack(int index, boolean write) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return null;
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, write ? "acquireWrite" : "acquireRead"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return null;
            Object tracksObj = publicField(scene, "keyframeTracks");
            if (!(tracksObj instanceof List<?> tracks) || index < 0 || index >= tracks.size()) return null;
            Object track = tracks.get(index);
            Object type = publicField(track, "keyframeType");
            String name = type == null ? "Element" : safeInvokeString(type, "name", "Element");
            String id = type == null ? "" : safeInvokeString(type, "id", "");
            return new TrackLive(track, type, name, id);
        } catch (Throwable t) {
            return null;
        } finally { if (locked) release(editor, stamp); }
    }

    /**
     * Stores the keyframe at the current tick under the write lock and marks the editor dirty;
     * returns without a change if there is no scene.
     */
    private static void setKeyframeFallback(int track, Object keyframe) throws Exception {
        Object editor = AndroidCompat.editor();
        long stamp = 0L; boolean locked = false;
        try {
            stamp = acquire(editor, "acquireWrite"); locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) return;
            Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
            Method m = scene.getClass().getMethod("setKeyframe", int.class, int.class, keyframeClass);
            m.invoke(scene, track, AndroidCompat.currentTick(), keyframe);
            invokeNoArg(editor, "markDirty");
        } finally { if (locked) release(editor, stamp); }
    }

    /**
     * Uses the replay visuals FOV override when it is on, otherwise 70; returns null if the
     * FOVKeyframe class cannot be built.
     */
    private static Object createFallbackFovKeyframe() {
        try {
            float currentFov = 70f;
            Object editor = AndroidCompat.editor();
            if (editor != null) {
                Object visuals = findFieldValue(editor, "replayVisuals");
                Object override = findFieldValue(visuals, "overrideFov");
                Object value = findFieldValue(visuals, "overrideFovAmount");
                if (Boolean.TRUE.equals(override) && value instanceof Number n) currentFov = n.floatValue();
            }
            Class<?> fovClass = Class.forName("com.moulberry.flashback.keyframe.impl.FOVKeyframe");
            return fovClass.getConstructor(float.class).newInstance(currentFov);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The stamp returned by the lock method; a non-numeric or null result becomes 0, which release
     * then passes back unchanged.
     */
    private static long acquire(Object editor, String name) throws Exception {
        Object value = invokeNoArg(editor, name);
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Prefers a one-argument getCurrentScene that takes the lock stamp, falling back to the
     * no-argument form.
     */
    private static Object currentScene(Object editor, long stamp) throws Exception {
        Method m = findMethod(editor.getClass(), "getCurrentScene", 1);
        if (m != null) return m.invoke(editor, stamp);
        return invokeNoArg(editor, "getCurrentScene");
    }

    /**
     * Errors are swallowed so the finally blocks that call this can never throw.
     */
    private static void release(Object editor, long stamp) {
        try {
            Method m = findMethod(editor.getClass(), "release", 1);
            if (m != null) m.invoke(editor, stamp);
        } catch (Throwable ignored) {}
    }

    /**
     * Looks for a public field, including inherited ones, then any declared field up the class
     * chain; throws NoSuchFieldException when neither exists.
     */
    private static Object publicField(Object value, String name) throws Exception {
        Field f;
        try {
            f = value.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            f = findField(value.getClass(), name);
        }
        if (f == null) throw new NoSuchFieldException(name);
        f.setAccessible(true);
        return f.get(value);
    }

    /**
     * Returns null for a null target, a missing field or any error, so chained lookups such as
     * replayVisuals then overrideFov just yield null.
     */
    private static Object findFieldValue(Object value, String name) {
        try {
            if (value == null) return null;
            Field f = findField(value.getClass(), name);
            if (f == null) return null;
            return f.get(value);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the first declaration found going from the class to its superclasses, made
     * accessible.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Matches only by name and parameter count, not by parameter types, and a subclass's method is
     * found before a superclass's.
     */
    private static Method findMethod(Class<?> cls, String name, int args) {
        Class<?> c = cls;
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args) {
                    m.setAccessible(true);
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Throws NoSuchMethodException when no zero-argument method with that name is declared
     * anywhere in the class chain.
     */
    private static Object invokeNoArg(Object target, String method) throws Exception {
        Method m = findMethod(target.getClass(), method, 0);
        if (m == null) throw new NoSuchMethodException(method);
        return m.invoke(target);
    }

    /**
     * Any failure or a null result gives the fallback; other results are converted with
     * String.valueOf.
     */
    private static String safeInvokeString(Object target, String method, String fallback) {
        try {
            Object value = invokeNoArg(target, method);
            return value == null ? fallback : String.valueOf(value);
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Jumps to the next or previous keyframe of the selected track. For camera tracks
     * the camera is also moved to that keyframe once the cursor sits on it.
     */
    public static void navigateSelectedKeyframe(boolean next) {
        List<TrackInfo> tracks = snapshotTracks();
        normalizeSelection(tracks);
        TrackInfo selected = selectedTrackInfo(tracks);
        if (selected == null) return;

        int track = selected.index;
        // navigateKeyframe writes selectedKeyTrack and selectedKeyTick; if it returns early (no
        // keyframes), an earlier selection on this track is what the check below sees.
        navigateKeyframe(track, next);

        if (isCamera(selected) && selectedKeyTrack == track && selectedKeyTick >= 0) {
            int cursor = AndroidCompat.currentTick();
            if (cursor == selectedKeyTick) {
                AndroidCameraNavigationCompat.navigateToCameraTick(selectedKeyTick);
            }
        }
    }

    /**
     * Lets callers know a dialog currently owns all left taps.
     */
    public static boolean isModalOpen() {
        return modalMode != MODAL_NONE;
    }

    /**
     * Non-FOV keyframes are added by Android263SelectedElementAddFix.addKeyframe, given the track
     * index.
     */
    private static void addKeyframe(int track) {
        Android263SelectedElementAddFix.addKeyframe(track);
    }

}
