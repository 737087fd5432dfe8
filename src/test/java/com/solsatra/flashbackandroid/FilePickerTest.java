package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The replay editor asks for a file; the launcher (the host's pick command) answers through .droidbridge/. */
class FilePickerTest {
    @TempDir Path gameDir;

    @Test
    void theRequestCarriesTitleAndPathAndThePickGoesBack() throws Exception {
        String out = Host.run(gameDir, "openfile replays/old.zip", "pick /sdcard/new.zip", "wait 500",
                "openfile replays/old.zip", "pick cancel", "wait 500");
        assertTrue(out.contains("pick: description=Open Replay defaultPath=replays/old.zip filters=*.zip\n"), out);
        assertTrue(out.contains("[host] file for replays/old.zip: /sdcard/new.zip\n"), out);
        assertTrue(out.contains("[host] file for replays/old.zip: nothing\n"), out);
        assertFalse(out.contains("open dialog"), out);
    }

    @Test
    void anAnswerToAnotherRequestIsLeftAlone() throws Exception {
        String out = Host.run(gameDir, "openfile first.zip", "openfile second.zip", "pick /sdcard/new.zip", "wait 500");
        assertTrue(out.contains("[host] file for second.zip: /sdcard/new.zip\n"), out);
        // The first watcher may lose the shared response file to the second one (a failure, so null).
        assertFalse(out.contains("file for first.zip: /sdcard/new.zip"), out);
    }
}
