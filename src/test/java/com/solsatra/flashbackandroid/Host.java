package com.solsatra.flashbackandroid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Runs the start as the player does: the stand-in host in a fresh JVM, in a game directory, fed
 * one command a line; returns all it printed.
 */
final class Host {
    private Host() {}

    /** Writes a settings file into the game directory's config/, as the mod leaves them. */
    static void config(Path gameDir, String file, String text) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config").resolve(file), text);
    }

    static String run(Path gameDir, String... commands) throws IOException, InterruptedException {
        Files.createDirectories(gameDir);
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmixin.debug.export=true", "-cp", classPath, "net.fabricmc.loader.impl.launch.Knot")
                .directory(gameDir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return out;
    }
}
