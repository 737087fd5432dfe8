// Stand-in for the replay editor's ImGui UI: init (run as a replay opens) makes its ImGui context on the game window;
// while a replay is open it is active and each frame draws its windows.
package com.moulberry.flashback.editor.ui;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.playback.ReplayServer;
import imgui.moulberry92.internal.ImGuiContext;
import net.minecraft.client.Minecraft;

public final class ReplayUI {
    public static ImGuiContext imguiContext;

    private ReplayUI() {}

    public static void init() {
        imguiContext = new ImGuiContext(Minecraft.getInstance().getWindow().handle());
    }

    public static boolean isActive() {
        return imguiContext != null && Flashback.isInReplay();
    }

    /** The editor's windows. */
    public static void draw() {
        if (imguiContext == null) return;
        imguiContext.newFrame();
        if (!isActive()) return;
        ReplayServer server = Flashback.getReplayServer();
        imguiContext.begin("Timeline " + server.getReplayTick() + "/" + server.getTotalReplayTicks());
    }

    /** The toolbar over the game view. */
    public static void drawOverlay() {
        if (isActive()) imguiContext.begin("Toolbar");
    }
}
