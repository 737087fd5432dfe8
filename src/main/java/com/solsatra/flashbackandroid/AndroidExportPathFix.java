/*
 * Finalizes an export by moving the output file and, on success, closes the far-audio and music
 * policies and posts a status line with the file size for 12 seconds. The parent directory is
 * created before the first attempt and again before the retry. A move that fails for any reason
 * other than a missing source propagates directly. When the retry cannot run, the first exception
 * is rethrown after the state is logged.
 */
package com.solsatra.flashbackandroid;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Moves the finished MP4 to its export target, creating the target parent first and retrying
 * once if the source file is briefly missing.
 */
public final class AndroidExportPathFix {
    private AndroidExportPathFix() {}

    public static Path move(Path source, Path target, CopyOption... options) throws IOException {
        // A null target skips directory creation and is left for Files.move to reject.
        Path parent = target == null ? null : target.getParent();
        if (parent != null) Files.createDirectories(parent);

        System.out.println("[Flashback Android Hybrid] Finalizing MP4: source=" + source
                + " exists=" + (source != null && Files.exists(source))
                + " target=" + target + " parent=" + parent
                + " parentExists=" + (parent == null || Files.exists(parent)));
        try {
            Path destination = Files.move(source, target, options);
            onComplete(destination);
            return destination;
        } catch (NoSuchFileException first) {
            // Wait up to about one second for the source to appear, then retry the move.
            boolean appeared = false;
            if (source != null && !Files.exists(source)) {
                // An interrupt restores the thread's flag and ends the wait, but the retry check
                // below still runs.
                for (int i = 0; i < 50 && !appeared; i++) {
                    appeared = Files.exists(source);
                    if (appeared) break;
                    try { Thread.sleep(20L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }

            // Recreated in case the directory disappeared while waiting.
            if (parent != null) Files.createDirectories(parent);
            if (source != null && Files.exists(source)) {
                Path destination = Files.move(source, target, options);
                onComplete(destination);
                return destination;
            }
            System.out.println("[Flashback Android Hybrid] MP4 finalize failed: sourceExists="
                    + (source != null && Files.exists(source))
                    + " parentExists=" + (parent == null || Files.exists(parent))
                    + " user.dir=" + System.getProperty("user.dir"));
            // Rethrows the original exception, so callers see the first failure and not a later
            // one.
            throw first;
        }
    }

    private static void onComplete(Path outputPath) {
        // The audio policies are closed before the status is built, so a formatting failure cannot
        // skip them.
        AndroidFarAudioSettings.finish();
        AndroidAudioSettings.finishMusicPolicy();
        try {
            long size = Files.exists(outputPath) ? Files.size(outputPath) : 0L;
            String name = outputPath.getFileName() == null
                    ? outputPath.toString() : outputPath.getFileName().toString();
            // Locale.ROOT keeps the decimal point fixed; for example, 1572864 bytes gives "1.5
            // MB", 2048 gives "2.0 KB" and 500 gives "500 B".
            String readable = size >= 1_048_576L
                    ? String.format(Locale.ROOT, "%.1f MB", size / 1_048_576.0)
                    : size >= 1_024L ? String.format(Locale.ROOT, "%.1f KB", size / 1_024.0)
                    : size + " B";
            AndroidCompat.status = "RENDER COMPLETE - " + name + " (" + readable + ")";
            AndroidCompat.statusUntil = System.currentTimeMillis() + 12_000L;
            AndroidCompat.log("MP4 render complete: " + outputPath.toAbsolutePath() + " size=" + size + " bytes");
        } catch (Throwable ignored) {
            // Falls back to a short message when the size or name could not be read.
            AndroidCompat.msg("RENDER COMPLETE");
            System.out.println("[Flashback Android Hybrid] MP4 finalized: " + outputPath);
        }
    }
}
