package com.solsatra.flashbackandroid.nativeui;

/**
 * Maps GLFW key codes to ImGuiKey values; 0 means no mapping, which ImGuiKeyShim reports as not
 * down, pressed or released.
 */
public final class NativeUiImGuiKeyMapper {
    private static final int OLD_SHIFT_BEGIN = 584;
    private static final int OLD_SHIFT_END = 616;
    private static final int OLD_TO_NEW_SHIFT = 12;
    private static final int IMGUI_MOD_BEGIN = 1 << 12;

    private NativeUiImGuiKeyMapper() {
    }

    public static int map(final int glfwKey) {
        // Values from 4096 (1 << 12) up pass through unchanged; no GLFW key code reaches this
        // range.
        if (glfwKey >= IMGUI_MOD_BEGIN) {
            return glfwKey;
        }

        // Legacy key values in 584..616 are shifted into the current ImGuiKey numbering.
        if (glfwKey >= OLD_SHIFT_BEGIN && glfwKey <= OLD_SHIFT_END) {
            // Example: 600 becomes 612, and 616 becomes 628. Because the table also yields
            // 584..616, map is not idempotent there: map(302) is 584, but map(584) is 596.
            return glfwKey + OLD_TO_NEW_SHIFT;
        }

        // Values already in the ImGuiKey range below 584 pass through unchanged.
        if (glfwKey >= 512 && glfwKey < OLD_SHIFT_BEGIN) {
            return glfwKey;
        }

        // GLFW key codes here are all below 512, so the range checks above never intercept them.
        return switch (glfwKey) {
            case 32 -> 524; // Space
            case 39 -> 596; // Apostrophe
            case 44 -> 597; // Comma
            case 45 -> 598; // Minus
            case 46 -> 599; // Period
            case 47 -> 600; // Slash
            case 48 -> 536; // 0
            case 49 -> 537; // 1
            case 50 -> 538; // 2
            case 51 -> 539; // 3
            case 52 -> 540; // 4
            case 53 -> 541; // 5
            case 54 -> 542; // 6
            case 55 -> 543; // 7
            case 56 -> 544; // 8
            case 57 -> 545; // 9
            case 59 -> 601; // Semicolon
            case 61 -> 602; // Equals
            // A..Z are contiguous: 65 + n maps to 546 + n, e.g. 90 (Z) maps to 571.
            case 65 -> 546; // A
            case 66 -> 547;
            case 67 -> 548;
            case 68 -> 549;
            case 69 -> 550;
            case 70 -> 551;
            case 71 -> 552;
            case 72 -> 553;
            case 73 -> 554;
            case 74 -> 555;
            case 75 -> 556;
            case 76 -> 557;
            case 77 -> 558;
            case 78 -> 559;
            case 79 -> 560;
            case 80 -> 561;
            case 81 -> 562;
            case 82 -> 563;
            case 83 -> 564;
            case 84 -> 565;
            case 85 -> 566;
            case 86 -> 567;
            case 87 -> 568;
            case 88 -> 569;
            case 89 -> 570;
            case 90 -> 571;
            case 91 -> 603; // Left bracket
            case 92 -> 604; // Backslash
            case 93 -> 605; // Right bracket
            case 96 -> 606; // GraveAccent
            case 256 -> 526; // Escape
            case 257 -> 525; // Enter
            case 258 -> 512; // Tab
            case 259 -> 523; // Backspace
            case 260 -> 521; // Insert
            case 261 -> 522; // Delete
            case 262 -> 514; // Right
            case 263 -> 513; // Left
            case 264 -> 516; // Down
            case 265 -> 515; // Up
            case 266 -> 517; // PageUp
            case 267 -> 518; // PageDown
            case 268 -> 519; // Home
            case 269 -> 520; // End
            case 280 -> 607; // CapsLock
            case 281 -> 608; // ScrollLock
            case 282 -> 609; // NumLock
            case 283 -> 610; // PrintScreen
            case 284 -> 611; // Pause
            // F1..F24 are contiguous: 290 + n maps to 572 + n, e.g. 313 (F24) maps to 595.
            case 290 -> 572; // F1
            case 291 -> 573; // F2
            case 292 -> 574; // F3
            case 293 -> 575; // F4
            case 294 -> 576; // F5
            case 295 -> 577; // F6
            case 296 -> 578; // F7
            case 297 -> 579; // F8
            case 298 -> 580; // F9
            case 299 -> 581; // F10
            case 300 -> 582; // F11
            case 301 -> 583; // F12
            case 302 -> 584; // F13
            case 303 -> 585; // F14
            case 304 -> 586; // F15
            case 305 -> 587; // F16
            case 306 -> 588; // F17
            case 307 -> 589; // F18
            case 308 -> 590; // F19
            case 309 -> 591; // F20
            case 310 -> 592; // F21
            case 311 -> 593; // F22
            case 312 -> 594; // F23
            case 313 -> 595; // F24
            case 320 -> 612; // Keypad0
            case 321 -> 613; // Keypad1
            case 322 -> 614; // Keypad2
            case 323 -> 615; // Keypad3
            case 324 -> 616; // Keypad4
            case 325 -> 617; // Keypad5
            case 326 -> 618; // Keypad6
            case 327 -> 619; // Keypad7
            case 328 -> 620; // Keypad8
            case 329 -> 621; // Keypad9
            case 330 -> 622; // KeypadDecimal
            case 331 -> 623; // KeypadDivide
            case 332 -> 624; // KeypadMultiply
            case 333 -> 625; // KeypadSubtract
            case 334 -> 626; // KeypadAdd
            // Shares 525 with Enter, so the two keys can't be told apart after mapping.
            case 335 -> 525; // KeypadEnter
            case 336 -> 628; // KeypadEqual
            case 340 -> 528; // LeftShift
            case 341 -> 527; // LeftCtrl
            case 342 -> 529; // LeftAlt
            case 343 -> 530; // LeftSuper
            case 344 -> 532; // RightShift
            case 345 -> 531; // RightCtrl
            case 346 -> 533; // RightAlt
            case 347 -> 534; // RightSuper
            case 348 -> 535; // Menu
            // Unlisted codes, including negatives such as GLFW_KEY_UNKNOWN (-1), map to 0.
            default -> 0;
        };
    }
}
