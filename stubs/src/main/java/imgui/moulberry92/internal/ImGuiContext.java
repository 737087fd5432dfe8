// Stand-in for the ImGui binding's context: made for one window, it keeps the windows drawn in the current frame.
package imgui.moulberry92.internal;

import java.util.ArrayList;
import java.util.List;

public final class ImGuiContext {
    public final long window;
    public final List<String> windows = new ArrayList<>();

    public ImGuiContext(long window) {
        this.window = window;
    }

    public void newFrame() {
        windows.clear();
    }

    public void begin(String name) {
        windows.add(name);
    }
}
