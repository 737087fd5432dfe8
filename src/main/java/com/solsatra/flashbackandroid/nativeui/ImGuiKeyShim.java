package com.solsatra.flashbackandroid.nativeui;

import imgui.moulberry92.ImGui;

/**
 * ImGuiKey API shim.
 *
 * <p>Translates GLFW key codes to ImGuiKey values before querying ImGui.
 * Keys without a mapping are reported as not down / not pressed / not released.</p>
 */
public final class ImGuiKeyShim {
    private ImGuiKeyShim() {
    }

    /**
     * A mapped value of 0 means no ImGuiKey exists; the short-circuit keeps ImGui from being
     * queried with it, so unmapped keys always read as false.
     */
    public static boolean isKeyDown(final int glfwKey) {
        final int key = NativeUiImGuiKeyMapper.map(glfwKey);
        return key != 0 && ImGui.isKeyDown(key);
    }

    public static boolean isKeyPressed(final int glfwKey) {
        final int key = NativeUiImGuiKeyMapper.map(glfwKey);
        return key != 0 && ImGui.isKeyPressed(key);
    }

    public static boolean isKeyPressed(final int glfwKey, final boolean allowRepeat) {
        final int key = NativeUiImGuiKeyMapper.map(glfwKey);
        return key != 0 && ImGui.isKeyPressed(key, allowRepeat);
    }

    public static boolean isKeyReleased(final int glfwKey) {
        final int key = NativeUiImGuiKeyMapper.map(glfwKey);
        return key != 0 && ImGui.isKeyReleased(key);
    }
}
