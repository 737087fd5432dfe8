/*
 * Draws and drives a paged settings panel over the replay screen, shown only while the HUD is on
 * and a replay is active. The panel reads and writes fields of the editor's "replayVisuals" object
 * by reflection, and marks the editor dirty after each change. draw paints either a small launcher
 * button or the open panel. onButton treats button code 0 as the start of a gesture and code 1 as
 * its end, and onMove turns vertical drags into scrolling. All three share the static open, page,
 * per-page scroll offsets and pointer gesture fields. A release counts as a tap only when no drag
 * was recognised and the page is unchanged since the press. The last page index, PAGE_COUNT, is
 * drawn and hit-tested by AndroidRenderOutputMenu.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Compact Flashback Visuals panel for the Android runtime.
 * All panel formatting, pagination, and scroll geometry is owned here. Replay render-resolution
 * controls are delegated to AndroidRenderOutputMenu.
 */
public final class AndroidVisualsCompat {
    /**
     * True while the full panel is shown. Set by a tap on the launcher, cleared by the close
     * button or forceClose.
     */
    public static boolean open;

    /**
     * Current page, from 0 to PAGE_COUNT inclusive, so the arrows cycle through six pages and the
     * last one belongs to the render output menu.
     */
    private static int page;
    /**
     * Number of item pages handled by itemsForPage. The index equal to this value is the extra
     * render output page.
     */
    private static final int PAGE_COUNT = 5;

    /**
     * ARGB colours; the high byte is alpha, so BG and the row colours are translucent.
     */
    private static final int BG = 0xAA000000, PANEL = 0xFF222222, ROW = 0xCC303030, ROW_ALT = 0xCC383838;
    private static final int ACCENT = 0xFF47A7FF, WHITE = 0xFFFFFFFF, MUTED = 0xFFBBBBBB;
    private static final int GREEN = 0xFF5CE06A, RED = 0xFFFF6B6B;

    /**
     * First visible row index for each page, including the render output page (hence the +1).
     * Every draw and tap clamps it again, because the item count and the number of visible rows
     * can change between frames.
     */
    private static final int[] scrollRows = new int[PAGE_COUNT + 1];

    /**
     * Set on a press and cleared by resetScrollGesture, so moves and releases with no recorded
     * press are ignored.
     */
    private static boolean pointerDown;
    /**
     * Becomes true once a drag passes the threshold; it then stays set until the gesture ends, so
     * the release is not treated as a tap.
     */
    private static boolean pointerMoved;
    /**
     * Set when the launcher tap opens the panel, so the release of that same touch is consumed
     * instead of tapping whatever panel control now lies under it.
     */
    private static boolean swallowNextRelease;
    private static double pointerStartX;
    private static double pointerStartY;
    /**
     * Scroll offset at press time. A drag adds whole rows relative to this value rather than to
     * the live offset.
     */
    private static int pointerStartRow;
    /**
     * Page at press time. If the page changes before the release, the release is ignored.
     */
    private static int pointerStartPage;

    /**
     * Minimum vertical travel in pixels before a move counts as a scroll drag.
     */
    private static final double SCROLL_DRAG_THRESHOLD = 10.0;

    /**
     * TIME_TOGGLE is drawn and tapped exactly like TOGGLE. AUDIO_TOGGLE rows act on the audio
     * settings classes instead of the visuals object.
     */
    private enum Kind { TOGGLE, NUMBER, ENUM, COLOR, TIME_TOGGLE, CLEAR_HIDDEN, AUDIO_TOGGLE }

    /**
     * One panel row. field names the reflected field, or is the key passed to the audio settings
     * for AUDIO_TOGGLE. step, min and max are used by NUMBER rows (COLOR rows also use step),
     * component is 0 to 2 for COLOR rows and -1 otherwise, and useSetter only matters for NUMBER
     * rows.
     */
    private static final class Item {
        final String label, field;
        final Kind kind;
        final double step, min, max;
        final int component;
        final boolean useSetter;

        /**
         * Rows that need no step or range get zeros, component -1 and no setter.
         */
        Item(String label, String field, Kind kind) { this(label, field, kind, 0, 0, 0, -1, false); }

        Item(String label, String field, Kind kind, double step, double min, double max, int component, boolean useSetter) {
            this.label = label;
            this.field = field;
            this.kind = kind;
            this.step = step;
            this.min = min;
            this.max = max;
            this.component = component;
            this.useSetter = useSetter;
        }
    }

    private AndroidVisualsCompat() {}

    /**
     * Applies the far-audio setting on every call before any visibility check, then paints nothing
     * unless the HUD is on and a replay is running. Any failure is logged, so a drawing error
     * never propagates to the caller.
     */
    public static void draw(Object canvas) {
        try {
            AndroidFarAudioSettings.applyAfterVanillaListener();
            if (!AndroidCompat.hud || !AndroidCompat.inReplay()) return;
            int w = AndroidCompat.width, h = AndroidCompat.height;
            if (w <= 0 || h <= 0) return;

            if (!open) {
                // The launcher sits in the bottom right. For example, w = 800 and h = 480 give
                // left = 648, right = 776, top = 412 and bottom = 434; onButton accepts taps 3 px
                // beyond the top and bottom edges.
                int left = Math.max(8, (int)(w * 0.81)), right = w - 24;
                int top = Math.max(4, h - 68), bottom = h - 46;
                AndroidCompat.fill(canvas, left, top, right, bottom, 0xE6333A46);
                AndroidCompat.fill(canvas, left, top, right, top + 2, ACCENT);
                AndroidCompat.draw(canvas, "VISUALS", left + 7, top + 7, WHITE);
                return;
            }

            int margin = 24, top = 10;
            // Both sizes have a floor of 120 px. For example, h = 480 gives panelH = max(120, 480
            // - 88) = 392.
            int panelW = Math.max(120, w - margin * 2), panelH = Math.max(120, h - 78 - top);
            AndroidCompat.fill(canvas, 0, 0, w, h, BG);
            AndroidCompat.fill(canvas, margin, top, margin + panelW, top + panelH, PANEL);
            AndroidCompat.fill(canvas, margin, top, margin + panelW, top + 3, ACCENT);
            AndroidCompat.draw(canvas, "FLASH DROID  -  VISUALS", margin + 10, top + 9, WHITE);
            AndroidCompat.draw(canvas, pageTitle(page), margin + 10, top + 25, MUTED);
            // The arrow glyphs are drawn inside the 32 px tap zones that handleTap checks
            // (margin+144 to +176 and +176 to +208).
            AndroidCompat.draw(canvas, "<", margin + 154, top + 9, WHITE);
            AndroidCompat.draw(canvas, ">", margin + 186, top + 9, WHITE);
            AndroidCompat.draw(canvas, "X", margin + panelW - 20, top + 9, RED);

            // The render output page draws its own content under the shared header, and no item
            // rows are built for it.
            if (page == PAGE_COUNT) {
                AndroidRenderOutputMenu.drawContent(canvas, margin, top, panelW, panelH);
                return;
            }

            Object visuals = visuals(AndroidCompat.editor());
            if (visuals == null) {
                AndroidCompat.draw(canvas, "Replay visuals are not available", margin + 10, top + 52, RED);
                return;
            }
            List<Item> items = itemsForPage(visuals, page);
            int start = top + 45, rowH = 25;
            // Rows are 25 px tall below a 52 px header. With panelH = 392, visibleRows = 340 / 25
            // = 13; a page of 10 items then gives maxScroll 0 and no scroll bar, while 23 items
            // give maxScroll 10.
            int visibleRows = Math.max(1, (panelH - 52) / rowH);
            int maxScroll = Math.max(0, items.size() - visibleRows);
            scrollRows[page] = clamp(scrollRows[page], 0, maxScroll);
            boolean scrollable = maxScroll > 0;
            int contentW = panelW - 14;
            // Rows shrink by 22 px when scrollable, to make room for the 20 px scroll bar drawn at
            // panelW - 24.
            int rowW = contentW - (scrollable ? 22 : 0);

            // Stops at whichever comes first, the visible row limit or the end of the list.
            for (int row = 0; row < visibleRows && scrollRows[page] + row < items.size(); row++) {
                drawItem(canvas, visuals, items.get(scrollRows[page] + row), margin + 7, start + row * rowH, rowW);
            }

            if (scrollable) {
                int sx = margin + panelW - 24;
                drawScrollBar(canvas, sx, start, 20, visibleRows * rowH, items.size(), visibleRows, scrollRows[page]);
            }
            String footer = scrollable
                    ? "Swipe or use ^ / v to scroll. Changes are saved to Flashback."
                    : "Tap a toggle or use - / +. Changes are saved to Flashback.";
            AndroidCompat.draw(canvas, footer, margin + 10, top + panelH - 20, MUTED);
        } catch (Throwable t) {
            AndroidCompat.log("Visuals draw failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Returns whether the event was consumed. While the panel is open, every button event is
     * consumed, so input never reaches the view below it.
     */
    public static boolean onButton(double x, double y, int button) {
        int w = AndroidCompat.width, h = AndroidCompat.height;
        if (!AndroidCompat.hud || !AndroidCompat.inReplay()) return false;

        if (!open) {
            // A pending swallowed release is consumed even when the panel is closed, so a stale
            // flag cannot leak into later input.
            if (button == 1 && swallowNextRelease) {
                swallowNextRelease = false;
                resetScrollGesture();
                return true;
            }
            if (button != 0) return false;
            // Same launcher rectangle as draw, extended 3 px up and down for easier tapping.
            int left = Math.max(8, (int)(w * 0.81)), right = w - 24;
            int y0 = Math.max(4, h - 71), y1 = h - 43;
            if (x < left || x > right || y < y0 || y > y1) return false;
            // Opening always starts on the first page, but keeps the saved scroll offsets of each
            // page.
            open = true;
            page = 0;
            resetScrollGesture();
            swallowNextRelease = true;
            AndroidCompat.msg("Visuals opened");
            return true;
        }

        // Repeats draw's geometry so that hit-testing matches what was painted.
        int margin = 24, top = 10;
        int panelW = Math.max(120, w - margin * 2);
        int panelH = Math.max(120, h - 78 - top);
        // A press only records the gesture start; all actions happen on the release.
        if (button == 0) {
            pointerDown = true;
            pointerMoved = false;
            pointerStartX = x;
            pointerStartY = y;
            pointerStartPage = page;
            pointerStartRow = scrollRows[page];
            return true;
        }
        // Button codes other than 0 and 1 are consumed and do nothing.
        if (button != 1) return true;
        if (swallowNextRelease) {
            swallowNextRelease = false;
            resetScrollGesture();
            return true;
        }
        if (!pointerDown) return true;

        // Copied before resetScrollGesture, because the reset clears these fields.
        boolean wasDrag = pointerMoved;
        int downPage = pointerStartPage;
        resetScrollGesture();
        // A drag, or a page change between press and release, cancels the tap.
        if (wasDrag || downPage != page) return true;

        return handleTap(x, y, margin, top, panelW, panelH);
    }

    /**
     * Hit-tests in order: the render output menu on its own page, then the previous, next and
     * close header buttons, then the scroll bar, then the item rows. Taps that hit nothing are
     * still consumed.
     */
    private static boolean handleTap(double x, double y, int margin, int top, int panelW, int panelH) {
        if (page == PAGE_COUNT && AndroidRenderOutputMenu.handleTap(x, y, margin, top, panelW, panelH)) return true;

        if (x >= margin + 144 && x < margin + 176 && y >= top && y < top + 42) {
            // Previous page with wrap-around: from page 0, (0 + 5) % 6 = 5, the render output
            // page.
            page = (page + PAGE_COUNT + 1 - 1) % (PAGE_COUNT + 1);
            resetScrollGesture();
            return true;
        }
        if (x >= margin + 176 && x < margin + 208 && y >= top && y < top + 42) {
            // Next page with wrap-around: from page 5, 6 % 6 = 0.
            page = (page + 1) % (PAGE_COUNT + 1);
            resetScrollGesture();
            return true;
        }
        if (x >= margin + panelW - 32 && x <= margin + panelW && y >= top && y < top + 42) {
            open = false;
            resetScrollGesture();
            AndroidCompat.msg("Visuals closed");
            return true;
        }
        // Taps outside the panel are consumed, so the panel stays modal.
        if (x < margin || x > margin + panelW || y < top || y > top + panelH) return true;

        try {
            Object visuals = visuals(AndroidCompat.editor());
            if (visuals == null) return true;
            List<Item> items = itemsForPage(visuals, page);
            int start = top + 45, rowH = 25;
            int visibleRows = Math.max(1, (panelH - 52) / rowH);
            int maxScroll = Math.max(0, items.size() - visibleRows);
            // Rebuilds the same rows and scroll range as draw, so the tapped row is the one on
            // screen.
            scrollRows[page] = clamp(scrollRows[page], 0, maxScroll);
            boolean scrollable = maxScroll > 0;

            if (scrollable) {
                int sx = margin + panelW - 24;
                int sy = start;
                int sw = 20;
                int sh = visibleRows * rowH;
                // The top 25 px scrolls up one row and the bottom 25 px scrolls down one row; the
                // middle jumps in proportion. With sh = 325 and maxScroll = 10, a tap 137 px below
                // sy + 25 gives ratio 137 / 275 ≈ 0.5, so the offset becomes 5.
                if (x >= sx && x <= sx + sw && y >= sy && y < sy + sh) {
                    if (y < sy + rowH) scrollRows[page] = clamp(scrollRows[page] - 1, 0, maxScroll);
                    else if (y >= sy + sh - rowH) scrollRows[page] = clamp(scrollRows[page] + 1, 0, maxScroll);
                    else {
                        double ratio = (y - (sy + rowH)) / Math.max(1.0, sh - rowH * 2.0);
                        scrollRows[page] = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
                    }
                    return true;
                }
            }

            // The cast truncates toward zero, so a y up to one row above start still yields row 0.
            // The exact bounds check below rejects that case.
            int row = (int)((y - start) / rowH);
            if (row < 0 || row >= visibleRows) return true;
            int absoluteIndex = scrollRows[page] + row;
            if (absoluteIndex < 0 || absoluteIndex >= items.size()) return true;
            Item item = items.get(absoluteIndex);
            int rowX = margin + 7;
            int rowW = panelW - 14 - (scrollable ? 22 : 0);
            if (x < rowX || x > rowX + rowW) return true;
            if (y < start + row * rowH || y >= start + (row + 1) * rowH) return true;

            // Audio rows change only the audio settings and do not mark the editor dirty.
            if (item.kind == Kind.AUDIO_TOGGLE) {
                if ("farAudio".equals(item.field)) AndroidFarAudioSettings.toggle();
                else AndroidAudioSettings.toggleForField(item.field);
            } else if (item.kind == Kind.CLEAR_HIDDEN) {
                // Empties the hidden-entity collection and then marks the editor dirty.
                clearHidden(visuals);
                dirty(AndroidCompat.editor());
            } else if (item.kind == Kind.TOGGLE || item.kind == Kind.TIME_TOGGLE) {
                toggleBoolean(visuals, item.field);
                dirty(AndroidCompat.editor());
            } else {
                // Left of the value's middle (it is drawn from rowW - 150) decreases, right of it increases.
                boolean decrease = x < rowX + rowW - 120;
                double direction = decrease ? -1.0 : 1.0;
                if (item.kind == Kind.NUMBER) {
                    // The step is signed by the tapped side, and the result is clamped to the
                    // row's range.
                    adjustNumber(visuals, item.field, direction * item.step, item.min, item.max, item.useSetter);
                    dirty(AndroidCompat.editor());
                } else if (item.kind == Kind.ENUM) {
                    // Cycles one enum constant forward or backward, wrapping at both ends.
                    cycleEnum(visuals, item.field, decrease ? -1 : 1);
                    dirty(AndroidCompat.editor());
                } else if (item.kind == Kind.COLOR) {
                    // Changes one colour channel by the signed step, clamped to 0..1 inside
                    // adjustColor.
                    adjustColor(visuals, item.field, item.component, direction * item.step);
                    dirty(AndroidCompat.editor());
                }
            }
        } catch (Throwable t) {
            // Errors are logged, and the tap is still reported as consumed.
            AndroidCompat.log("Visuals click failed: " + AndroidCompat.root(t));
        }
        return true;
    }

    /**
     * On the render output page moves are consumed without scrolling; when the panel is closed
     * they pass through. Scrolling happens only during a press on a page that has more rows than
     * fit.
     */
    public static boolean onMove(double x, double y) {
        if (open && page == PAGE_COUNT) return true;
        if (!open) return false;
        if (!pointerDown) return true;
        int top = 10, h = AndroidCompat.height;
        int panelH = Math.max(120, h - 78 - top);
        try {
            Object visuals = visuals(AndroidCompat.editor());
            if (visuals == null) return true;
            List<Item> items = itemsForPage(visuals, page);
            int rowH = 25;
            int visibleRows = Math.max(1, (panelH - 52) / rowH);
            int maxScroll = Math.max(0, items.size() - visibleRows);
            if (maxScroll <= 0) return true;

            double dx = x - pointerStartX;
            double dy = y - pointerStartY;
            if (!pointerMoved) {
                // A drag is recognised only after at least 10 px of vertical travel that also
                // exceeds the horizontal travel. After that, every move scrolls, including small
                // ones.
                if (Math.abs(dy) < SCROLL_DRAG_THRESHOLD || Math.abs(dy) <= Math.abs(dx)) return true;
                pointerMoved = true;
            }
            // A downward drag raises the offset and shows later rows. For example, dy = 60 rounds
            // to 2 rows, so the offset becomes pointerStartRow + 2, clamped to the page's range.
            int delta = (int) Math.round(dy / rowH);
            scrollRows[page] = clamp(pointerStartRow + delta, 0, maxScroll);
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Full reset: unlike the close button, this also drops a pending swallowed release and zeroes
     * the scroll offset of every page.
     */
    public static void forceClose() {
        open = false;
        page = 0;
        swallowNextRelease = false;
        resetScrollGesture();
        for (int i = 0; i < scrollRows.length; i++) scrollRows[i] = 0;
    }

    /**
     * Marks the start page as the current page, so a stale gesture cannot look like a page change.
     */
    private static void resetScrollGesture() {
        pointerDown = false;
        pointerMoved = false;
        pointerStartX = 0;
        pointerStartY = 0;
        pointerStartRow = 0;
        pointerStartPage = page;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Paints up and down buttons 25 px tall, a track and a proportional thumb. For h = 325, total
     * = 23, visible = 13 and scroll = 5, trackH = 271, thumbH = round(271 × 13 / 23) = 153, and
     * the thumb sits round(118 × 5 / 10) = 59 px down the track. The floor of 1 on maxScroll
     * avoids dividing by zero.
     */
    private static void drawScrollBar(Object canvas, int x, int y, int w, int h, int total, int visible, int scroll) throws Exception {
        int button = 25;
        AndroidCompat.fill(canvas, x, y, x + w, y + h, 0xAA151515);
        AndroidCompat.fill(canvas, x, y, x + w, y + button, 0xCC3A3A3A);
        AndroidCompat.draw(canvas, "^", x + 7, y + 8, WHITE);
        AndroidCompat.fill(canvas, x, y + h - button, x + w, y + h, 0xCC3A3A3A);
        AndroidCompat.draw(canvas, "v", x + 7, y + h - button + 8, WHITE);
        int maxScroll = Math.max(1, total - visible);
        int trackY = y + button + 2;
        int trackH = Math.max(1, h - button * 2 - 4);
        int thumbH = Math.max(12, (int)Math.round(trackH * (visible / (double)total)));
        int thumbY = trackY + (int)Math.round(Math.max(0, trackH - thumbH) * (scroll / (double)maxScroll));
        AndroidCompat.fill(canvas, x + 4, trackY, x + w - 4, y + h - button - 2, 0xAA555555);
        AndroidCompat.fill(canvas, x + 2, thumbY, x + w - 2, thumbY + thumbH, ACCENT);
    }

    private static String pageTitle(int pageIndex) { return AndroidRenderOutputMenu.pageTitle(pageIndex); }

    /**
     * Builds a fresh list on each call. Reflected rows are added only when the visuals object has
     * the field, so row counts depend on its class. Audio rows and the unhide row are added
     * without that check.
     */
    private static List<Item> itemsForPage(Object visuals, int pageIndex) {
        List<Item> items = new ArrayList<>();
        switch (pageIndex) {
            case 0:
                addToggle(items, visuals, "Chat", "showChat");
                addToggle(items, visuals, "Boss Bar", "showBossBar");
                addToggle(items, visuals, "Title Text", "showTitleText");
                addToggle(items, visuals, "Scoreboard", "showScoreboard");
                addToggle(items, visuals, "Action Bar", "showActionBar");
                addToggle(items, visuals, "Hotbar", "showHotbar");
                break;
            case 1:
                addToggle(items, visuals, "Render Blocks", "renderBlocks");
                addToggle(items, visuals, "Render Entities", "renderEntities");
                addToggle(items, visuals, "Render Players", "renderPlayers");
                addToggle(items, visuals, "Render Particles", "renderParticles");
                addToggle(items, visuals, "Render Sky", "renderSky");
                addToggle(items, visuals, "Render Nametags", "renderNametags");
                addToggle(items, visuals, "Render Beacon Beams", "renderBeaconBeams");
                addColor(items, visuals, "Sky Colour - Red", "skyColour", 0);
                addColor(items, visuals, "Sky Colour - Green", "skyColour", 1);
                addColor(items, visuals, "Sky Colour - Blue", "skyColour", 2);
                break;
            case 2:
                addToggle(items, visuals, "Override Fog", "overrideFog");
                addNumber(items, visuals, "Fog Start", "overrideFogStart", 0.5, -256, 1024, false);
                addNumber(items, visuals, "Fog End", "overrideFogEnd", 0.5, -256, 2048, false);
                addToggle(items, visuals, "Override Fog Colour", "overrideFogColour");
                addColor(items, visuals, "Fog Colour - Red", "fogColour", 0);
                addColor(items, visuals, "Fog Colour - Green", "fogColour", 1);
                addColor(items, visuals, "Fog Colour - Blue", "fogColour", 2);
                addToggle(items, visuals, "Override FOV", "overrideFov");
                addNumber(items, visuals, "FOV", "overrideFovAmount", 1.0, 1, 179, true);
                // The time override becomes a toggle when its field is a boolean and a cycling row
                // otherwise. cycleEnum changes it only if the type is an enum.
                if (hasField(visuals, "overrideTimeOfDay")) {
                    Class<?> type = field(visuals, "overrideTimeOfDay").getType();
                    if (type == boolean.class || type == Boolean.class) addToggle(items, visuals, "Override Time", "overrideTimeOfDay");
                    else addEnum(items, visuals, "Time", "overrideTimeOfDay");
                }
                addToggle(items, visuals, "Night Vision", "overrideNightVision");
                break;
            case 3:
                addToggle(items, visuals, "Camera Shake", "overrideCameraShake");
                addToggle(items, visuals, "Split X / Y", "cameraShakeSplitParams");
                addNumber(items, visuals, "Shake X Frequency", "cameraShakeXFrequency", 0.1, 0, 100, false);
                addNumber(items, visuals, "Shake X Amplitude", "cameraShakeXAmplitude", 0.05, 0, 100, false);
                addNumber(items, visuals, "Shake Y Frequency", "cameraShakeYFrequency", 0.1, 0, 100, false);
                addNumber(items, visuals, "Shake Y Amplitude", "cameraShakeYAmplitude", 0.05, 0, 100, false);
                addToggle(items, visuals, "Camera Roll", "overrideRoll");
                addNumber(items, visuals, "Roll", "overrideRollAmount", 1.0, -180, 180, false);
                addEnum(items, visuals, "Weather", "overrideWeatherMode");
                break;
            default:
                // Passes an empty key to AndroidAudioSettings for the main audio toggle.
                items.add(new Item("Render Audio (AAC Stereo)", "", Kind.AUDIO_TOGGLE));
                items.add(new Item("Render Music (Minecraft)", "music", Kind.AUDIO_TOGGLE));
                items.add(new Item("Distant Audio (Listen From Player)", "farAudio", Kind.AUDIO_TOGGLE));
                items.add(new Item("Render Audio at Render Speed", "syncAudioSpeed", Kind.AUDIO_TOGGLE));
                items.add(new Item("Render Music at Render Speed", "syncMusicSpeed", Kind.AUDIO_TOGGLE));
                addToggle(items, visuals, "Rule of Thirds Guide", "ruleOfThirdsGuide");
                addToggle(items, visuals, "Center Guide", "centerGuide");
                addToggle(items, visuals, "Camera Path", "cameraPath");
                addEnum(items, visuals, "Sizing", "sizing");
                addToggle(items, visuals, "Aspect Ratio", "changeAspectRatio");
                addToggle(items, visuals, "Disable Server Resource Pack", "disableServerResourcePack");
                items.add(new Item("Unhide All Export Entities", "hideDuringExport", Kind.CLEAR_HIDDEN));
                break;
        }
        return items;
    }

    /**
     * Paints the row background, the label and a value string 150 px from the right edge. The
     * shade is picked from the parity of y / 27. Missing or unreadable values show "N/A".
     */
    private static void drawItem(Object canvas, Object visuals, Item item, int x, int y, int w) throws Exception {
        AndroidCompat.fill(canvas, x, y, x + w, y + 24, ((y / 27) & 1) == 0 ? ROW : ROW_ALT);
        AndroidCompat.draw(canvas, item.label, x + 8, y + 8, WHITE);
        String value = "N/A";
        int color = MUTED;
        if (item.kind == Kind.AUDIO_TOGGLE) {
            boolean enabled = "farAudio".equals(item.field)
                    ? AndroidFarAudioSettings.enabled()
                    : AndroidAudioSettings.enabledForField(item.field);
            value = enabled ? "[x]" : "[ ]";
            color = enabled ? GREEN : RED;
        } else if (item.kind == Kind.TOGGLE || item.kind == Kind.TIME_TOGGLE) {
            Boolean enabled = getBoolean(visuals, item.field);
            if (enabled != null) {
                value = enabled ? "[x]" : "[ ]";
                color = enabled ? GREEN : RED;
            }
        } else {
            if (item.kind == Kind.NUMBER) {
                Number n = getNumber(visuals, item.field);
                // Numbers are shown with one decimal, between the "-" and "+" tap halves.
                if (n != null) { value = String.format("-   %.1f   +", n.doubleValue()); color = WHITE; }
            } else if (item.kind == Kind.ENUM) {
                Object v = getValue(visuals, item.field);
                if (v != null) { value = "< " + friendly(v) + " >"; color = WHITE; }
            } else if (item.kind == Kind.COLOR) {
                // Colour rows always show a value; an unreadable component shows as 0.00.
                value = String.format("-  %.2f  +", colorComponent(visuals, item.field, item.component));
                color = WHITE;
            } else if (item.kind == Kind.CLEAR_HIDDEN) {
                value = "[x]"; color = WHITE;
            }
        }
        AndroidCompat.draw(canvas, value, x + w - 150, y + 8, color);
    }

    /**
     * Uses toString, so enum names such as A_B are shown as "A B".
     */
    private static String friendly(Object value) { return String.valueOf(value).replace('_', ' '); }

    /**
     * Each add helper skips a field the visuals object does not declare, so a missing setting has
     * no row.
     */
    private static void addToggle(List<Item> items, Object target, String label, String field) {
        if (hasField(target, field)) items.add(new Item(label, field, Kind.TOGGLE));
    }

    private static void addNumber(List<Item> items, Object target, String label, String field, double step, double min, double max, boolean useSetter) {
        if (hasField(target, field)) items.add(new Item(label, field, Kind.NUMBER, step, min, max, -1, useSetter));
    }

    private static void addEnum(List<Item> items, Object target, String label, String field) {
        if (hasField(target, field)) items.add(new Item(label, field, Kind.ENUM));
    }

    private static void addColor(List<Item> items, Object target, String label, String field, int component) {
        // Colour channels move in steps of 0.05 within 0..1.
        if (hasField(target, field)) items.add(new Item(label, field, Kind.COLOR, 0.05, 0, 1, component, false));
    }

    /**
     * Reads the editor's replayVisuals field through the hierarchy search; any failure yields
     * null, which callers treat as not available.
     */
    private static Object visuals(Object editor) {
        if (editor == null) return null;
        try { Field f = field(editor, "replayVisuals"); return f == null ? null : f.get(editor); }
        catch (Throwable t) { return null; }
    }

    /**
     * Calls the editor's public no-argument markDirty after each change so it is saved; a missing
     * method or a failure is ignored.
     */
    private static void dirty(Object editor) {
        if (editor == null) return;
        try { editor.getClass().getMethod("markDirty").invoke(editor); } catch (Throwable ignored) {}
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with this name, made accessible. Returns null for a null target or when no class
     * declares it.
     */
    private static Field field(Object target, String name) {
        if (target == null) return null;
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try { Field f = cls.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (Throwable ignored) {}
        }
        return null;
    }

    private static boolean hasField(Object target, String name) { return field(target, name) != null; }

    private static Object getValue(Object target, String name) {
        try { Field f = field(target, name); return f == null ? null : f.get(target); }
        catch (Throwable t) { return null; }
    }

    /**
     * Returns null unless the value is a Boolean. Primitive fields come back boxed from Field.get,
     * so they pass.
     */
    private static Boolean getBoolean(Object target, String name) {
        Object o = getValue(target, name);
        return o instanceof Boolean ? (Boolean) o : null;
    }

    private static Number getNumber(Object target, String name) {
        Object o = getValue(target, name);
        return o instanceof Number ? (Number) o : null;
    }

    /**
     * Flips only fields whose current value is a Boolean; anything else is left unchanged.
     */
    private static void toggleBoolean(Object target, String name) {
        try {
            Field f = field(target, name);
            if (f == null) return;
            Object v = f.get(target);
            if (v instanceof Boolean) f.set(target, !((Boolean)v));
        } catch (Throwable ignored) {}
    }

    /**
     * Converts to the field's numeric type, rounding for int and long. Fields of any other type
     * are left unchanged.
     */
    private static void setNumber(Object target, String name, double value) {
        try {
            Field f = field(target, name);
            if (f == null) return;
            Class<?> t = f.getType();
            if (t == float.class || t == Float.class) f.set(target, (float)value);
            else if (t == double.class || t == Double.class) f.set(target, value);
            else if (t == int.class || t == Integer.class) f.set(target, (int)Math.round(value));
            else if (t == long.class || t == Long.class) f.set(target, Math.round(value));
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps the new value to [min, max]; for example, a FOV of 179 plus 1 stays 179. For the FOV
     * row, the first public one-argument setFov receives the value as a float and the direct write
     * is skipped; if no such method exists or the call throws, the field is written directly.
     */
    private static void adjustNumber(Object target, String name, double delta, double min, double max, boolean useSetter) {
        Number current = getNumber(target, name);
        if (current == null) return;
        double value = Math.max(min, Math.min(max, current.doubleValue() + delta));
        if (useSetter && "overrideFovAmount".equals(name)) {
            try {
                for (Method m : target.getClass().getMethods()) {
                    if (m.getName().equals("setFov") && m.getParameterCount() == 1) { m.invoke(target, (float)value); return; }
                }
            } catch (Throwable ignored) {}
        }
        setNumber(target, name, value);
    }

    /**
     * Finds the current constant by identity. If the value is null or not found, the index stays
     * 0. With three constants at index 0 and direction -1, (0 - 1 + 3) % 3 = 2 selects the last
     * one.
     */
    private static void cycleEnum(Object target, String name, int direction) {
        try {
            Field f = field(target, name);
            if (f == null || !f.getType().isEnum()) return;
            Object current = f.get(target);
            Object[] values = f.getType().getEnumConstants();
            int index = 0;
            for (int i = 0; i < values.length; i++) if (values[i] == current) index = i;
            f.set(target, values[(index + (direction < 0 ? -1 : 1) + values.length) % values.length]);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads a channel from an array by index, or from a public x, y or z field for indexes 0 to 2.
     * Any failure returns 0.0.
     */
    private static double colorComponent(Object target, String field, int component) {
        Object c = getValue(target, field);
        if (c == null) return 0.0;
        try {
            if (c.getClass().isArray()) return ((Number)Array.get(c, component)).doubleValue();
            String[] names = {"x", "y", "z"};
            Object v = c.getClass().getField(names[component]).get(c);
            return ((Number)v).doubleValue();
        } catch (Throwable ignored) {}
        return 0.0;
    }

    /**
     * Mutates the colour object held by the field in place, as an array element or a public x, y
     * or z field; the field itself is never reassigned. For example, 0.98 + 0.05 is clamped to
     * 1.0.
     */
    private static void adjustColor(Object target, String field, int component, double delta) {
        try {
            Field f = field(target, field);
            if (f == null) return;
            Object c = f.get(target);
            double value = Math.max(0.0, Math.min(1.0, colorComponent(target, field, component) + delta));
            if (c != null && c.getClass().isArray()) Array.set(c, component, (float)value);
            else if (c != null) {
                String[] names = {"x", "y", "z"};
                Field comp = c.getClass().getField(names[component]);
                if (comp.getType() == float.class) comp.setFloat(c, (float)value);
                else comp.setDouble(c, value);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Empties the hideDuringExport value in place when it is a Collection or a Map; any other type
     * is left alone.
     */
    private static void clearHidden(Object visuals) {
        try {
            Field f = field(visuals, "hideDuringExport");
            if (f == null) return;
            Object coll = f.get(visuals);
            if (coll instanceof Collection) ((Collection<?>)coll).clear();
            else if (coll instanceof Map) ((Map<?, ?>)coll).clear();
        } catch (Throwable ignored) {}
    }
}
