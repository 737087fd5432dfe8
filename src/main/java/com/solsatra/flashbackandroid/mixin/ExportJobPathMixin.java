/*
 * Splits ExportJob behaviour on whether the native export backend is active. With it active, the
 * finished file moves with plain Files.move and run ends by finishing the native export. Otherwise
 * the move goes through AndroidExportPathFix, and the export audio service is driven through the
 * whole job. It begins at doExport, ticks on each client tick, gets a hook before every loopback
 * capture overload, and finishes at the end of run.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidExportAudioService;
import com.solsatra.flashbackandroid.AndroidExportPathFix;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.moulberry.flashback.exporting.ExportJob", remap = false)
public abstract class ExportJobPathMixin {

    /**
     * Redirects the Files.move call made inside run. require = 1 fails mixin application if no
     * such call exists.
     */
    @Redirect(
            method = "run",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/nio/file/Files;move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;",
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private Path droidbridge$moveCompletedExport(Path source, Path target, CopyOption[] options) throws IOException {
        // Any IOException from either move propagates to run, just as it would from the original
        // call.
        if (AndroidNativeExportBridge.nativeBackendActive()) {
            return Files.move(source, target, options);
        }
        // Without the native backend, the path fix decides how the move happens.
        return AndroidExportPathFix.move(source, target, options);
    }

    /**
     * begin must come before tick, beforeLoopbackCapture and finish. Each of these hooks checks
     * the backend state on its own.
     */
    @Inject(method = "doExport", at = @At("HEAD"), remap = false)
    private void droidbridge$beginExportAudio(CallbackInfo ci) {
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        AndroidExportAudioService.begin();
    }

    /**
     * audioReady is not passed on; the service ticks on every client tick while the native backend
     * is off.
     */
    @Inject(method = "tickClient", at = @At("HEAD"), remap = false)
    private void droidbridge$serviceExportAudio(boolean audioReady, CallbackInfo ci) {
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        AndroidExportAudioService.tick();
    }

    /**
     * The five overloads cover byte, short, int, float and ByteBuffer samples. Each needs its full
     * descriptor because the name alone matches all of them. All five share the same guard.
     */
    @Inject(method = "captureLoopback([B)V", at = @At("HEAD"), remap = false)
    private void droidbridge$beforeLoopbackBytes(CallbackInfo ci) {
        if (!AndroidNativeExportBridge.nativeBackendActive()) AndroidExportAudioService.beforeLoopbackCapture();
    }

    @Inject(method = "captureLoopback([S)V", at = @At("HEAD"), remap = false)
    private void droidbridge$beforeLoopbackShorts(CallbackInfo ci) {
        if (!AndroidNativeExportBridge.nativeBackendActive()) AndroidExportAudioService.beforeLoopbackCapture();
    }

    @Inject(method = "captureLoopback([I)V", at = @At("HEAD"), remap = false)
    private void droidbridge$beforeLoopbackInts(CallbackInfo ci) {
        if (!AndroidNativeExportBridge.nativeBackendActive()) AndroidExportAudioService.beforeLoopbackCapture();
    }

    @Inject(method = "captureLoopback([F)V", at = @At("HEAD"), remap = false)
    private void droidbridge$beforeLoopbackFloats(CallbackInfo ci) {
        if (!AndroidNativeExportBridge.nativeBackendActive()) AndroidExportAudioService.beforeLoopbackCapture();
    }

    @Inject(method = "captureLoopback(Ljava/nio/ByteBuffer;)V", at = @At("HEAD"), remap = false)
    private void droidbridge$beforeNativeLoopback(CallbackInfo ci) {
        if (!AndroidNativeExportBridge.nativeBackendActive()) AndroidExportAudioService.beforeLoopbackCapture();
    }

    /**
     * TAIL fires at run's final return, so if an exception leaves run, neither finish call runs.
     */
    @Inject(method = "run", at = @At("TAIL"), remap = false)
    private void droidbridge$finishExportAudio(CallbackInfo ci) {
        // The backend state is read again here rather than remembered from doExport. It must stay
        // the same for the whole export for begin and finish to pair up.
        if (AndroidNativeExportBridge.nativeBackendActive()) {
            AndroidNativeExportBridge.finishNativeExport();
        } else {
            AndroidExportAudioService.finish();
        }
    }
}
