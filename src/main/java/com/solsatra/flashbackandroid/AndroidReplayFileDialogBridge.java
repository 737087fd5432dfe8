/*
 * Asks a launcher outside the JVM to show a file picker, using two properties files in a
 * .droidbridge folder under the working directory as the channel. open writes a request holding a
 * random token, a default path, a title and a filter list, then starts a daemon thread that polls
 * for a response carrying the same token and completes the returned future. A chosen path
 * completes it with that path. Cancel, a blank path, any error and the timeout complete it with
 * null rather than exceptionally, so callers test only for null.
 */
package com.solsatra.flashbackandroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * File-based bridge from the Minecraft JVM to the Android launcher's file picker.
 * The JVM writes a request file into .droidbridge/ and waits for the Android launcher
 * to write a matching response file.
 */
public final class AndroidReplayFileDialogBridge {
    private static final String BRIDGE_DIR = ".droidbridge";
    private static final String REQUEST_NAME = "flashdroid-file-dialog.request.properties";
    private static final String RESPONSE_NAME = "flashdroid-file-dialog.response.properties";
    /**
     * At 100 ms per poll this allows about 9,000 checks of the response file for one request.
     */
    private static final long TIMEOUT_MINUTES = 15L;

    private AndroidReplayFileDialogBridge() {
    }

    public static CompletableFuture<String> open(String currentPath, String title, String... filters) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            // The user.dir property falls back to "." when missing and is made absolute before the
            // bridge folder is resolved under it.
            Path bridge = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize().resolve(BRIDGE_DIR);
            Files.createDirectories(bridge);
            Path request = bridge.resolve(REQUEST_NAME);
            Path response = bridge.resolve(RESPONSE_NAME);
            // Clears any earlier response before the new request exists. A leftover response with
            // another token would otherwise stay in place and be re-read on every poll.
            Files.deleteIfExists(response);
            String token = UUID.randomUUID().toString();
            Properties payload = new Properties();
            payload.setProperty("token", token);
            // Null arguments become empty strings because Properties rejects null values.
            payload.setProperty("defaultPath", currentPath == null ? "" : currentPath);
            payload.setProperty("description", title == null ? "" : title);
            payload.setProperty("filters", joinFilters(filters));
            // Written through a temporary file and a rename so the request file is never seen
            // half-written.
            writeAtomic(request, payload);
            log("Android file picker requested token=" + token + " filters=" + payload.getProperty("filters"));

            Thread watcher = new Thread(() -> waitForResponse(future, response, request, token), "FlashDroid-Android-FilePicker");
            watcher.setDaemon(true);
            watcher.start();
        } catch (Throwable throwable) {
            log("Android file picker bridge failed to start: " + root(throwable));
            future.complete(null);
        }
        return future;
    }

    /**
     * Polls every 100 ms until the future is done, by this thread or any other, or the deadline
     * passes. Only a response with a matching token is consumed, and both files are then deleted.
     * A status of "ok" in any case with a non-blank trimmed path yields that path. Everything else
     * yields null, and a missing status counts as "cancel".
     */
    private static void waitForResponse(CompletableFuture<String> future, Path response, Path request, String token) {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(TIMEOUT_MINUTES);
        try {
            while (!future.isDone() && System.nanoTime() < deadline) {
                if (Files.isRegularFile(response)) {
                    Properties payload = load(response);
                    if (token.equals(payload.getProperty("token", ""))) {
                        Files.deleteIfExists(response);
                        Files.deleteIfExists(request);
                        String status = payload.getProperty("status", "cancel");
                        if ("ok".equalsIgnoreCase(status)) {
                            String selectedPath = payload.getProperty("path", "").trim();
                            if (!selectedPath.isEmpty()) {
                                log("Android file picker selected " + selectedPath);
                                future.complete(selectedPath);
                            } else {
                                future.complete(null);
                            }
                        } else {
                            // Statuses other than "ok" are only logged, with their message when
                            // one is present. The caller sees null, just as for a cancel.
                            String message = payload.getProperty("message", "");
                            log("Android file picker " + status + (message.isEmpty() ? "" : ": " + message));
                            future.complete(null);
                        }
                        return;
                    }
                }
                Thread.sleep(100L);
            }
            if (!future.isDone()) {
                log("Android file picker timed out waiting for Android launcher response");
                future.complete(null);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            future.complete(null);
        } catch (Throwable throwable) {
            log("Android file picker bridge response failed: " + root(throwable));
            future.complete(null);
        } finally {
            // Runs on every exit, timeout and errors included, so no request file outlives its
            // watcher. A failed delete is ignored.
            try {
                Files.deleteIfExists(request);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Trims each filter and joins them with ';', skipping null and blank entries. With nothing
     * left the result is "*": {" *.zip ", "", "*.txt"} gives "*.zip;*.txt", and {null} gives "*".
     */
    private static String joinFilters(String[] filters) {
        if (filters == null || filters.length == 0) return "*";
        StringBuilder out = new StringBuilder();
        for (String filter : filters) {
            if (filter == null || filter.isBlank()) continue;
            if (out.length() > 0) out.append(';');
            out.append(filter.trim());
        }
        return out.length() == 0 ? "*" : out.toString();
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }

    /**
     * Writes to a sibling named after the target plus ".tmp", then renames it over the target. If
     * the file system refuses the atomic move with an IOException, a plain replacing move is used
     * without the all-at-once guarantee.
     */
    private static void writeAtomic(Path target, Properties properties) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Flash Droid Android file dialog bridge");
        }
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Walks to the deepest cause for a shorter log line. The self-cause check stops a throwable
     * that names itself as its cause from looping.
     */
    private static String root(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        return String.valueOf(current);
    }

    /**
     * If the AndroidCompat call throws anything, including a linkage error, the message goes to
     * standard output with a fixed prefix instead.
     */
    private static void log(String message) {
        try {
            AndroidCompat.log(message);
        } catch (Throwable ignored) {
            System.out.println("[Flashback Android Hybrid] " + message);
        }
    }
}
