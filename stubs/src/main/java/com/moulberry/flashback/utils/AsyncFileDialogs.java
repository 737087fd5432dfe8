// Stand-in for the replay editor's file dialogs: the save dialog. There is no desktop here, so the dialog says what
// it asks and the player takes its suggestion, a file of that name in the export folder.
package com.moulberry.flashback.utils;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class AsyncFileDialogs {
    private AsyncFileDialogs() {}

    public static CompletableFuture<String> saveFileDialog(String title, String fileName, String extension, String[] filters) {
        String path = Path.of("flashback", "exports", fileName + "." + extension).toString();
        System.out.println("[host] save dialog: " + title + " -> " + path);
        return CompletableFuture.completedFuture(path);
    }
}
