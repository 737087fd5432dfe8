// Stand-in for the replay editor's world render hook: while the editor is active, the replay visuals (camera path,
// guides) are drawn into the world.
package com.moulberry.flashback.visuals;

import com.moulberry.flashback.editor.ui.ReplayUI;

public final class WorldRenderHook {
    /** Whether the last world frame drew the replay visuals. */
    public static boolean visualsRendered;

    private WorldRenderHook() {}

    public static void renderHook() {
        visualsRendered = ReplayUI.isActive();
    }
}
