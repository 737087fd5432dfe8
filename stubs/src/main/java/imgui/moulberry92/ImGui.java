// Stand-in for the ImGui binding the replay editor ships: the key state queries, held as plain sets.
package imgui.moulberry92;

import java.util.HashSet;
import java.util.Set;

public final class ImGui {
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Set<Integer> PRESSED = new HashSet<>();
    private static final Set<Integer> RELEASED = new HashSet<>();

    private ImGui() {}

    /** The host's input: a key going down or up this frame. */
    public static void setKey(int key, boolean down) {
        if (down && DOWN.add(key)) PRESSED.add(key);
        if (!down && DOWN.remove(key)) RELEASED.add(key);
    }

    /** Called at the end of a frame: presses and releases last one frame. */
    public static void endFrame() {
        PRESSED.clear();
        RELEASED.clear();
    }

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
