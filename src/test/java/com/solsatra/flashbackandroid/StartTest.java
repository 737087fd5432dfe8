/*
 * Starts the host for three frames with no replay. It checks that the entrypoints log the live UI
 * switching setup with Android GUI selected, and that the mixin pass wrote a Minecraft class
 * carrying the injected tick method.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path gameDir;

    @Test
    void startRunsTheEntrypointsAndTheTickMixin() throws Exception {
        String out = Host.run(gameDir, "frame 3");
        assertTrue(out.contains("[Flash Droid] Preloaded Android + Native compatibility for live UI switching; selected=Android GUI"), out);
        assertTrue(out.contains("[Flash Droid] HUD callback registered (live-gated)"), out);
        assertTrue(out.contains("[Flash Droid] Live UI switching ready; active=Android GUI"), out);
        assertTrue(out.contains("[host] bye"), out);
        byte[] minecraft = Files.readAllBytes(gameDir.resolve(".mixin.out/class/net/minecraft/client/Minecraft.class"));
        // ISO-8859-1 maps each byte to one char, so the method name is found by plain text search.
        assertTrue(new String(minecraft, java.nio.charset.StandardCharsets.ISO_8859_1).contains("android$flashbackTick"));
    }
}
