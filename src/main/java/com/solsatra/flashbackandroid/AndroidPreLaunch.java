/*
 * Loads the FFmpeg and JavaCPP native libraries on Android before anything uses them. Both Fabric
 * entrypoints and AndroidNativeExportBridge call bootstrap. bootstrap is synchronized and returns
 * early once ffmpegReady is set, so the load succeeds at most once, and a failed attempt leaves
 * the flag false so a later call tries again. The libraries come from a directory already
 * extracted by the launcher if one holds all of them; otherwise they are copied out of this jar
 * into a temp directory. The JavaCPP loadlibraries property is set to false first and cleared
 * again if loading fails.
 */
package com.solsatra.flashbackandroid;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class AndroidPreLaunch implements ClientModInitializer, PreLaunchEntrypoint {
    /**
     * Public flag, true only after every entry in LIBS has loaded in one pass.
     */
    public static volatile boolean ffmpegReady = false;
    /**
     * bootstrap is synchronized and reentrant, so this flag only stops a nested call on the same
     * thread while a load is in progress.
     */
    private static volatile boolean bootstrapping = false;

    /**
     * The libraries are loaded strictly in this array order, so each one must follow anything it
     * links against.
     */
    private static final String[] LIBS = {
            "libjnijavacpp.so",
            "libavutil.so", "libjniavutil.so",
            "libswresample.so", "libjniswresample.so",
            "libavcodec.so", "libjniavcodec.so",
            "libavformat.so", "libjniavformat.so",
            "libswscale.so", "libjniswscale.so"
    };

    @Override
    public void onPreLaunch() {
        bootstrap();
    }

    @Override
    public void onInitializeClient() {
        bootstrap();
    }

    public static synchronized void bootstrap() {
        try {
            // Set on every call, even when the call then returns early because the libraries are
            // ready or the platform is not Android.
            System.setProperty("org.bytedeco.javacpp.loadlibraries", "false");
        } catch (Throwable ignored) {
        }

        if (ffmpegReady || bootstrapping || !isAndroid()) {
            return;
        }
        bootstrapping = true;
        int loaded = 0;
        String current = "<none>";
        String source = "launcher-extracted";
        try {
            // Prefer natives the launcher already extracted for this mod.
            Path nativeDir = launcherExtractedDir();
            if (nativeDir == null) {
                // Otherwise copy the arm64-v8a natives out of this jar under java.io.tmpdir.
                nativeDir = Path.of(System.getProperty("java.io.tmpdir", "."), "flash-droid-natives");
                Files.createDirectories(nativeDir);
                extractFromJar(nativeDir);
                source = "jar-extract";
            }
            for (String lib : LIBS) {
                current = lib;
                Path libPath = nativeDir.resolve(lib);
                // A missing library aborts the pass; current and loaded then report which file
                // failed and how many had already loaded.
                if (!Files.isRegularFile(libPath)) {
                    throw new FileNotFoundException(libPath.toString());
                }
                System.load(libPath.toAbsolutePath().toString());
                loaded++;
            }
            ffmpegReady = loaded == LIBS.length;
            if (ffmpegReady) {
                log("FFmpeg 8.1.2 / JavaCPP 1.5.15 Android runtime ready: " + loaded + "/" + LIBS.length + " source=" + source);
            }
        } catch (Throwable t) {
            ffmpegReady = false;
            try {
                // After a failure the property is removed, so JavaCPP goes back to its default
                // loading behaviour.
                System.clearProperty("org.bytedeco.javacpp.loadlibraries");
            } catch (Throwable ignored) {
            }
            log("FFmpeg 8 bootstrap failed at " + current + " after " + loaded + "/" + LIBS.length + ": " + t);
        } finally {
            bootstrapping = false;
        }
    }

    /**
     * Looks for this mod's arm64-v8a natives under the launcher's javacpp directory
     * below java.home. Uses reflection so there is no compile-time dependency on the
     * Fabric loader API; returns null when any library is missing.
     */
    private static Path launcherExtractedDir() {
        try {
            String javaHome = System.getProperty("java.home");
            if (javaHome == null) {
                return null;
            }
            Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabricLoader.getMethod("getInstance").invoke(null);
            if (!(fabricLoader.getMethod("getModContainer", String.class)
                    .invoke(loader, "droidbridge_flashback_android") instanceof Optional<?> container)
                    || container.isEmpty()) {
                return null;
            }
            Object origin = Class.forName("net.fabricmc.loader.api.ModContainer")
                    .getMethod("getOrigin").invoke(container.get());
            if (!(Class.forName("net.fabricmc.loader.api.metadata.ModOrigin")
                    .getMethod("getPaths").invoke(origin) instanceof List<?> paths)) {
                return null;
            }
            for (Object entry : paths) {
                if (!(entry instanceof Path modJar)) {
                    continue;
                }
                Path leaf = modJar.getFileName();
                if (leaf == null) {
                    continue;
                }
                // Example: a mod jar named mod.jar is looked up at
                // java.home/lib/jli/javacpp/mod.jar/lib/arm64-v8a.
                Path nativeDir = Path.of(
                        javaHome, "lib", "jli", "javacpp", leaf.toString(), "lib", "arm64-v8a");
                boolean allPresent = true;
                for (String lib : LIBS) {
                    if (!Files.isRegularFile(nativeDir.resolve(lib))) {
                        allPresent = false;
                        break;
                    }
                }
                // The first origin path whose directory holds the full set is used; a partial set
                // is ignored.
                if (allPresent) {
                    return nativeDir;
                }
            }
        } catch (Throwable t) {
            log("Launcher native dir lookup failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return null;
    }

    /**
     * Copies this jar's arm64-v8a natives into the given directory so System.load
     * can load them from real files.
     */
    private static void extractFromJar(Path destDir) throws Exception {
        for (String lib : LIBS) {
            Path dest = destDir.resolve(lib);
            String resource = "/lib/arm64-v8a/" + lib;
            try (InputStream in = AndroidPreLaunch.class.getResourceAsStream(resource)) {
                if (in == null) {
                    throw new FileNotFoundException(resource);
                }
                // Overwrites files left from an earlier run in the shared temp directory, so a
                // stale copy cannot be loaded.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static boolean isAndroid() {
        try {
            String vm = System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String runtime = System.getProperty("java.runtime.name", "").toLowerCase(Locale.ROOT);
            // Any one of these signals counts as Android. If reading them throws, Android is
            // assumed.
            return vm.contains("dalvik") || os.contains("android") || runtime.contains("android") || System.getenv("ANDROID_ROOT") != null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void log(String message) {
        System.out.println("[Flashback Android Hybrid] " + message);
    }
}
