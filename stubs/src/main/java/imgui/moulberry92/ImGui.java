// Stand-in for the ImGui binding the replay editor ships: the key state queries, held as plain sets. Only the
// unjoined ImGuiKeyShim asks them, and no host input reaches them, so they stay empty.
package imgui.moulberry92;

import java.util.HashSet;
import java.util.Set;

public final class ImGui {
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Set<Integer> PRESSED = new HashSet<>();
    private static final Set<Integer> RELEASED = new HashSet<>();

    private ImGui() {}

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    public static boolean isKeyPressed(int key) {
        return PRESSED.contains(key);
    }

    public static boolean isKeyPressed(int key, boolean repeat) {
        return PRESSED.contains(key) || (repeat && DOWN.contains(key));
    }

    public static boolean isKeyReleased(int key) {
        return RELEASED.contains(key);
    }
}
