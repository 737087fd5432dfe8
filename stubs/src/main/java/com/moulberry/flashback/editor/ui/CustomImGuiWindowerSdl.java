// Stand-in for the replay editor's SDL window: takes SDL events one by one; an event no one consumed is the editor's own.
package com.moulberry.flashback.editor.ui;

import org.lwjgl.sdl.SDL_Event;

public class CustomImGuiWindowerSdl {
    private final int[] winWidth = {1600};
    private final int[] winHeight = {900};

    /** Returns true when the event was consumed. */
    public boolean handleEvent(SDL_Event event) {
        return false;
    }
}
