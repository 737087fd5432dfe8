/*
 * Exercises the Mod Menu GUI selector through Host.run scripts and direct calls, checking the log
 * and config/flash-droid-ui.properties. A choice made outside a replay is saved and survives a
 * restart, while the choice is locked during a replay. The Native GUI draws the editor instead of
 * the HUD, and a mode that cannot take over falls back to the previous one and saves it.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.playback.ReplayServer;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mod Menu GUI selector, its lock, and the Native GUI in a replay. */
class UiModeTest {
    @TempDir Path gameDir;

    @Test
    void choosingNativeGuiSavesItReturnsToModMenuAndHoldsOnTheNextStart() throws Exception {
        String out = Host.run(gameDir, "modmenu", "button Native GUI", "esc");
        assertTrue(out.contains("active=Android GUI"), out);
        assertTrue(out.contains("[Flash Droid] UI mode selected from menu: Native GUI\nscreen: Mods"), out);
        assertTrue(out.contains("Mod Menu close safety: replay player unavailable, returned directly to game\nscreen: none"), out);
        assertTrue(Files.readString(gameDir.resolve("config/flash-droid-ui.properties")).contains("uiMode=NATIVE"));
        // A run with no commands still starts the game, so its log shows the mode read back from
        // the saved file.
        assertTrue(Host.run(gameDir).contains("active=Native GUI"));
    }

    @Test
    void nativeGuiInAReplayDrawsTheEditorAndAndroidGuiBringsTheHudBack() throws Exception {
        // Only nativeGui=true is set, yet the run starts in the Native GUI.
        Host.config(gameDir, "flash-droid-ui.properties", "nativeGui=true\n");
        String out = Host.run(gameDir, "replay open 2400", "frame", "hud", "editor", "replay close",
                "modmenu", "button Android GUI", "replay open 2400", "frame", "hud");
        assertTrue(out.contains("active=Native GUI"), out);
        // The slice from the first replay line to the close covers only the Native GUI run, so no
        // HUD text may appear in it.
        String nativeReplay = out.substring(out.indexOf("replay: tick"), out.indexOf("replay: none"));
        assertFalse(nativeReplay.contains("hud: "), nativeReplay);
        assertTrue(nativeReplay.contains("editor: ui=initialised drawn=[Timeline 0/2400, Toolbar] world visuals=on"), nativeReplay);
        assertTrue(out.substring(out.indexOf("Native GUI -> Android GUI")).contains("hud: \"PLAY\""), out);
    }

    @Test
    void inAReplayTheSelectorIsLockedAndOkReturnsToTheGame() throws Exception {
        String out = Host.run(gameDir, "modmenu", "replay open 2400", "button Native GUI",
                "frame", "editor", "modmenu", "esc", "button OK");
        assertTrue(out.contains("became active\n[Flash Droid] Locked UI warning dismissed directly back to game\nscreen: none"), out);
        // The Android GUI stands the editor down, yet the world visuals render.
        assertTrue(out.contains("editor: ui=none drawn=[] world visuals=on"), out);
        // Reopening Mod Menu inside the replay shows the locked screen, which names the current
        // mode and offers a single OK button.
        assertTrue(out.contains("screen: Flash Droid UI Mode - Locked\nmessage: Current: Android GUI"), out);
        assertTrue(out.contains("buttons: OK\n[Flash Droid] Locked UI warning dismissed directly back to game\nscreen: none"), out);
        // No settings file is written, since the locked selector left the mode unchanged.
        assertFalse(Files.exists(gameDir.resolve("config/flash-droid-ui.properties")));
    }

    @Test
    void aFailedHandoffKeepsAndSavesTheModeBefore() throws Exception {
        // A replay is open but there is no game window, so the editor UI cannot be initialised.
        FabricLoader.getInstance().setGameDir(gameDir);
        Flashback.setReplayServer(new ReplayServer(gameDir.resolve("replay.zip"), 2400));
        UiModeConfig.setMode(UiModeConfig.Mode.NATIVE);
        // The call asks for NATIVE, but the mode reads ANDROID afterwards, and the file stores
        // ANDROID too.
        assertEquals(UiModeConfig.Mode.ANDROID, UiModeConfig.getMode());
        assertTrue(Files.readString(gameDir.resolve("config/flash-droid-ui.properties")).contains("uiMode=ANDROID"));
    }
}
