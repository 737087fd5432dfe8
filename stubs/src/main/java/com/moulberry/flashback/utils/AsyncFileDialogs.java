// Stand-in for the replay editor's file dialogs: the open and the save dialog. There is no desktop here, so a dialog
// says what it asks and the player takes its suggestion: the file it starts at, or one of that name in the export
// folder.
package com.moulberry.flashback.utils;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class AsyncFileDialogs {
    private AsyncFileDialogs() {}

    public static CompletableFuture<String> openFileDialog(String title, String defaultPath, String[] filters) {
        System.out.println("[host] open dialog: " + title + " -> " + defaultPath);
        return CompletableFuture.completedFuture(defaultPath);
    }

    public static CompletableFuture<String> saveFileDialog(String title, String fileName, String extension, String[] filters) {
        String path = Path.of("flashback", "exports", fileName + "." + extension).toString();
        System.out.println("[host] save dialog: " + title + " -> " + path);
        return CompletableFuture.completedFuture(path);
    }
}
