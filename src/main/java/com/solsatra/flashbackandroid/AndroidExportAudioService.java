/*
 * Coordinates the audio helpers across one export session. begin arms the service, and tick
 * forwards each tick to the capture policy, to music export when music is enabled, and to the
 * speed helper. beforeLoopbackCapture applies far-audio settings and counts captures, and finish
 * tears the helpers down in order. Calls other than begin do nothing while the service is
 * inactive, and each helper call is wrapped on its own so that one failure does not skip the rest.
 * Memory heartbeats are logged on the first capture, on every 900th, and at finish.
 */
package com.solsatra.flashbackandroid;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

/**
 * Drives the export audio helpers while a Flashback export is active and logs periodic
 * memory heartbeats during loopback capture.
 */
public final class AndroidExportAudioService {
    /**
     * Gates every call except begin; finish clears it, so a second finish does nothing.
     */
    private static boolean active;
    /**
     * Number of loopback captures since begin; it is also the frame count printed in heartbeats.
     */
    private static long captureCalls;

    // Heartbeat diagnostics; the bean and Method lookups are resolved lazily on first heartbeat.
    private static BufferPoolMXBean directPool;
    private static Method pointerTotalBytes;
    private static Method pointerPhysicalBytes;
    private static boolean metricsResolved;

    private AndroidExportAudioService() {}

    public static void begin() {
        active = true;
        captureCalls = 0L;
        AndroidCompat.log("Export audio service armed (Flashback 0.43.6 doExport loopback hook)");
    }

    public static void tick() {
        if (!active) return;
        try { AndroidAudioCapturePolicy.tick(); } catch (Throwable ignored) {}
        try { if (AndroidAudioSettings.musicEnabled()) AndroidMusicExportCompat.tick(); } catch (Throwable ignored) {}
        try { AndroidAudioSpeedCompat.tick(); } catch (Throwable ignored) {}
    }

    public static void beforeLoopbackCapture() {
        if (!active) return;
        long n = ++captureCalls;
        try { AndroidFarAudioSettings.applyBeforeLoopbackCapture(); } catch (Throwable ignored) {}
        // Heartbeats fire at captures 1, 900, 1800 and so on.
        if (n == 1L || n % 900L == 0L) logHeartbeat(n);
    }

    public static void finish() {
        if (!active) return;
        active = false;
        try { AndroidAudioSpeedCompat.finish(); } catch (Throwable ignored) {}
        try { AndroidAudioCapturePolicy.finish(); } catch (Throwable ignored) {}
        try { AndroidFarAudioSettings.finish(); } catch (Throwable ignored) {}
        // The final heartbeat reports the total count before the count is reset.
        logHeartbeat(captureCalls);
        AndroidCompat.log("Export audio service finished captures=" + captureCalls);
        captureCalls = 0L;
    }

    private static void logHeartbeat(long n) {
        try {
            resolveMetrics();
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free; each value is shifted right by 20 to print whole MiB.
            long heapUsed = rt.totalMemory() - rt.freeMemory();
            long heapTotal = rt.totalMemory();
            long heapMax = rt.maxMemory();
            // -1 marks a missing direct pool; -1 >> 20 still prints as -1.
            long direct = directPool == null ? -1L : directPool.getMemoryUsed();
            long directCount = directPool == null ? -1L : directPool.getCount();
            long cppTotal = invokeLong(pointerTotalBytes);
            long cppPhys = invokeLong(pointerPhysicalBytes);
            AndroidCompat.log("Export capture heartbeat frames=" + n
                    + " heap=" + (heapUsed >> 20) + "/" + (heapTotal >> 20) + "/" + (heapMax >> 20) + "MiB"
                    + " direct=" + (direct >> 20) + "MiB(" + directCount + ")"
                    + " javacpp=" + (cppTotal >> 20) + "MiB"
                    + " rss=" + (cppPhys >> 20) + "MiB");
        } catch (Throwable ignored) {
            AndroidCompat.log("Export capture heartbeat frames=" + n + " metrics=unavailable");
        }
    }

    /**
     * The flag is set before the lookups, so they are attempted once only; any that fail leave
     * their reference null for good.
     */
    private static synchronized void resolveMetrics() {
        if (metricsResolved) return;
        metricsResolved = true;
        try {
            for (BufferPoolMXBean bean : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if (bean != null && "direct".equalsIgnoreCase(bean.getName())) { directPool = bean; break; }
            }
        } catch (Throwable ignored) {}
        try {
            // Loaded with initialize false, so the class's static initializer does not run here.
            Class<?> pointer = Class.forName("org.bytedeco.javacpp.Pointer", false,
                    AndroidExportAudioService.class.getClassLoader());
            pointerTotalBytes = pointer.getMethod("totalBytes");
            pointerPhysicalBytes = pointer.getMethod("physicalBytes");
        } catch (Throwable ignored) {}
    }

    private static long invokeLong(Method m) {
        // -1L << 20 is -1048576, which prints as -1 MiB after the >> 20 in the heartbeat.
        if (m == null) return -1L << 20;
        try { Object v = m.invoke(null); return v instanceof Number n ? n.longValue() : -1L << 20; }
        catch (Throwable ignored) { return -1L << 20; }
    }
}
