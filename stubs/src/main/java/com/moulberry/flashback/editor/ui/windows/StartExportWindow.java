// Stand-in for the replay editor's export window: the range and bitrate it shows, and the export settings it makes
// from the config when the player starts an export, asking the save dialog where the video goes.
package com.moulberry.flashback.editor.ui.windows;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.FlashbackConfig;
import com.moulberry.flashback.exporting.ExportSettings;
import com.moulberry.flashback.utils.AsyncFileDialogs;
import imgui.moulberry92.type.ImString;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class StartExportWindow {
    public static final int[] startEndTick = new int[2];
    public static final ImString bitrate = new ImString("8m");

    private StartExportWindow() {}

    /** The settings of the export the window starts; completes with null when the save dialog is cancelled. */
    public static CompletableFuture<ExportSettings> createExportSettings(String name, FlashbackConfig config) {
        FlashbackConfig.InternalExport export = config.internalExport;
        String title = name == null ? "Export" : name;
        return AsyncFileDialogs.saveFileDialog("Export Video", title, export.container.name().toLowerCase(Locale.ROOT),
                new String[]{"*." + export.container.name().toLowerCase(Locale.ROOT)}).thenApply(path -> {
            if (path == null) return null;
            Entity camera = Minecraft.getInstance().getCameraEntity();
            return new ExportSettings(title, Flashback.getReplayServer().getEditorState().copy(), camera.position(),
                    camera.getYRot(), camera.getXRot(), export.resolution[0], export.resolution[1], startEndTick[0],
                    startEndTick[1], export.projection, 1.0F, export.framerate[0], false, false, export.container,
                    export.videoCodec, export.selectedVideoEncoder, parseBitrate(bitrate.get()), false, false,
                    export.noGui, export.recordAudio, export.stereoAudio, export.audioCodec, Path.of(path), null);
        });
    }

    /** "20m" is 20 000 000 bits a second, "800k" 800 000. */
    private static int parseBitrate(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        int scale = t.endsWith("m") ? 1_000_000 : t.endsWith("k") ? 1_000 : 1;
        return (int) (Double.parseDouble(scale == 1 ? t : t.substring(0, t.length() - 1)) * scale);
    }
}
