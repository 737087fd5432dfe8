/*
 * Translates SDL key, modifier and mouse-button values into GLFW codes, and decides which GLFW
 * keys act as the mod's shortcuts. glfwKeyFromEvent first accepts codes that are already GLFW
 * shortcut values, then reads them as SDL scancodes (USB HID order) or SDL key codes. This lets
 * one integer be read either way without keypad keys being taken for letters.
 */
package com.solsatra.flashbackandroid;

import org.lwjgl.glfw.GLFW;

/** Shared SDL3/Android key and shortcut behavior. */
public final class AndroidSdl3InputCompat {
    /**
     * SDL sets bit 30 on key codes for keys without a character, with the scancode in the lower
     * bits.
     */
    private static final int SDLK_SCANCODE_MASK = 1 << 30;

    private AndroidSdl3InputCompat() {
    }

    /**
     * Order matters. Codes already in the GLFW shortcut ranges pass through first (a scancode
     * only when the table does not know it: keypad 1 and 2 share the numbers of GLFW's Y and Z),
     * then the scancode table, then a key code carrying the scancode bit, and last ASCII letters,
     * digits and space. Returns -1 when nothing matches.
     */
    public static int glfwKeyFromEvent(int scancode, int keyCode) {
        // Apart from Y (89) and Z (90), every GLFW code accepted here is 260 or more, above the
        // largest scancode in the table (0xE7 = 231).
        if (isKnownSyntheticGlfw(keyCode)) return keyCode;
        // Scancode 89 is in the table as keypad 1, so it is not passed through as Y. Values of 260
        // and up are unknown to the table and pass.
        if (isKnownSyntheticGlfw(scancode) && glfwKeyFromScancode(scancode) < 0) return scancode;

        int mapped = glfwKeyFromScancode(scancode);
        if (mapped >= 0) return mapped;
        if ((keyCode & SDLK_SCANCODE_MASK) != 0) {
            // An F1 key code of 0x4000003A drops the bit, leaves 0x3A and maps to F1.
            mapped = glfwKeyFromScancode(keyCode & ~SDLK_SCANCODE_MASK);
            if (mapped >= 0) return mapped;
        }
        // GLFW letter codes are the uppercase ASCII values, so 'a' (97) becomes 65, GLFW_KEY_A.
        // Digit codes already match.
        if (keyCode >= 'a' && keyCode <= 'z') return 'A' + (keyCode - 'a');
        if (keyCode >= 'A' && keyCode <= 'Z') return keyCode;
        if (keyCode >= '0' && keyCode <= '9') return keyCode;
        if (keyCode == ' ') return GLFW.GLFW_KEY_SPACE;
        return -1;
    }

    /**
     * Letters fill 0x04..0x1D in order. Digits run 1..9 from 0x1E with 0 last at 0x27, so 0x20
     * gives GLFW 3. Unlisted scancodes give -1.
     */
    public static int glfwKeyFromScancode(int scancode) {
        if (scancode >= 0x04 && scancode <= 0x1D) return GLFW.GLFW_KEY_A + (scancode - 0x04);
        if (scancode >= 0x1E && scancode <= 0x26) return GLFW.GLFW_KEY_1 + (scancode - 0x1E);
        if (scancode == 0x27) return GLFW.GLFW_KEY_0;
        return switch (scancode) {
            case 0x28 -> GLFW.GLFW_KEY_ENTER;
            case 0x29 -> GLFW.GLFW_KEY_ESCAPE;
            case 0x2A -> GLFW.GLFW_KEY_BACKSPACE;
            case 0x2B -> GLFW.GLFW_KEY_TAB;
            case 0x2C -> GLFW.GLFW_KEY_SPACE;
            case 0x3A -> GLFW.GLFW_KEY_F1;
            case 0x3B -> GLFW.GLFW_KEY_F2;
            case 0x3C -> GLFW.GLFW_KEY_F3;
            case 0x3D -> GLFW.GLFW_KEY_F4;
            case 0x3E -> GLFW.GLFW_KEY_F5;
            case 0x3F -> GLFW.GLFW_KEY_F6;
            case 0x40 -> GLFW.GLFW_KEY_F7;
            case 0x41 -> GLFW.GLFW_KEY_F8;
            case 0x42 -> GLFW.GLFW_KEY_F9;
            case 0x43 -> GLFW.GLFW_KEY_F10;
            case 0x44 -> GLFW.GLFW_KEY_F11;
            case 0x45 -> GLFW.GLFW_KEY_F12;
            case 0x49 -> GLFW.GLFW_KEY_INSERT;
            case 0x4A -> GLFW.GLFW_KEY_HOME;
            case 0x4B -> GLFW.GLFW_KEY_PAGE_UP;
            case 0x4C -> GLFW.GLFW_KEY_DELETE;
            case 0x4D -> GLFW.GLFW_KEY_END;
            case 0x4E -> GLFW.GLFW_KEY_PAGE_DOWN;
            case 0x4F -> GLFW.GLFW_KEY_RIGHT;
            case 0x50 -> GLFW.GLFW_KEY_LEFT;
            case 0x51 -> GLFW.GLFW_KEY_DOWN;
            case 0x52 -> GLFW.GLFW_KEY_UP;
            case 0x59 -> GLFW.GLFW_KEY_KP_1;
            case 0x5A -> GLFW.GLFW_KEY_KP_2;
            case 0x5B -> GLFW.GLFW_KEY_KP_3;
            case 0x5C -> GLFW.GLFW_KEY_KP_4;
            case 0x5D -> GLFW.GLFW_KEY_KP_5;
            case 0x68 -> GLFW.GLFW_KEY_F13;
            case 0x69 -> GLFW.GLFW_KEY_F14;
            case 0x6A -> GLFW.GLFW_KEY_F15;
            case 0x6B -> GLFW.GLFW_KEY_F16;
            case 0x6C -> GLFW.GLFW_KEY_F17;
            case 0x6D -> GLFW.GLFW_KEY_F18;
            case 0x6E -> GLFW.GLFW_KEY_F19;
            case 0x6F -> GLFW.GLFW_KEY_F20;
            case 0x70 -> GLFW.GLFW_KEY_F21;
            case 0x71 -> GLFW.GLFW_KEY_F22;
            case 0x72 -> GLFW.GLFW_KEY_F23;
            case 0x73 -> GLFW.GLFW_KEY_F24;
            case 0x74 -> GLFW.GLFW_KEY_F25;
            case 0xE0 -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case 0xE1 -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case 0xE2 -> GLFW.GLFW_KEY_LEFT_ALT;
            case 0xE3 -> GLFW.GLFW_KEY_LEFT_SUPER;
            case 0xE4 -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case 0xE5 -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case 0xE6 -> GLFW.GLFW_KEY_RIGHT_ALT;
            case 0xE7 -> GLFW.GLFW_KEY_RIGHT_SUPER;
            default -> -1;
        };
    }

    /**
     * GLFW's INSERT..END span also covers Delete, the arrows, Page Up/Down and Home. Apart from
     * Ctrl for Y and Z, modifiers play no part.
     */
    public static boolean isFlashDroidShortcut(int key, int modifiers) {
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && (key == GLFW.GLFW_KEY_Y || key == GLFW.GLFW_KEY_Z)) return true;
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_5) return true;
        if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_5) return true;
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return true;
        return key >= GLFW.GLFW_KEY_INSERT && key <= GLFW.GLFW_KEY_END;
    }

    private static boolean isKnownSyntheticGlfw(int key) {
        return (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_5)
                || (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25)
                || (key >= GLFW.GLFW_KEY_INSERT && key <= GLFW.GLFW_KEY_END)
                || (key >= GLFW.GLFW_KEY_LEFT_SHIFT && key <= GLFW.GLFW_KEY_RIGHT_SUPER)
                || key == GLFW.GLFW_KEY_Y
                || key == GLFW.GLFW_KEY_Z;
    }

    /**
     * Each mask covers the two SDL bits for the left and right key of one modifier, so either side
     * sets the single GLFW flag. For example, 0x040 (left Ctrl) gives GLFW_MOD_CONTROL.
     */
    public static int glfwModsFromSdl(int mod) {
        int out = 0;
        if ((mod & 0x003) != 0) out |= GLFW.GLFW_MOD_SHIFT;
        if ((mod & 0x0c0) != 0) out |= GLFW.GLFW_MOD_CONTROL;
        if ((mod & 0x300) != 0) out |= GLFW.GLFW_MOD_ALT;
        if ((mod & 0xc00) != 0) out |= GLFW.GLFW_MOD_SUPER;
        return out;
    }

    /**
     * SDL counts buttons from 1 with middle as 2 and right as 3, while GLFW has right as 1 and
     * middle as 2. Unknown buttons give -1.
     */
    public static int glfwMouseButtonFromSdl(int button) {
        return switch (button) {
            case 1 -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case 2 -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            case 3 -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case 4 -> GLFW.GLFW_MOUSE_BUTTON_4;
            case 5 -> GLFW.GLFW_MOUSE_BUTTON_5;
            default -> -1;
        };
    }
}
