// Stand-in host commands (part of the stand-in game loop): the sounds of the last export, the replay editor's audio
// source, the outline the last frame drew in the world; the editor asking for a file, and the launcher's side of the
// phone's file picker answering it.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.utils.AsyncFileDialogs;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.entity.Entity;

final class AudioCommands {
    private static final Path BRIDGE = Path.of(".droidbridge");

    private AudioCommands() {}

    static void register(Minecraft minecraft) {
        Main.command("sounds", a -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (SoundEngine.Played p : minecraft.getSoundManager().soundEngine.played) {
                counts.merge(String.format(Locale.ROOT, "%s volume=%.2f pitch=%.2f", p.source(), p.volume(), p.pitch()), 1, Integer::sum);
            }
            counts.forEach((sound, n) -> System.out.println("sounds: " + sound + " x" + n));
        });
        Main.command("audio", a -> {
            UUID source = Flashback.getReplayServer() == null ? null : Flashback.getReplayServer().getEditorState().audioSourceEntity;
            String who = "";
            if (source != null && minecraft.level != null) {
                for (Entity e : minecraft.level.entitiesForRendering()) if (source.equals(e.getUUID())) who = e.getClass().getSimpleName() + " ";
            }
            System.out.println("audio: source=" + (source == null ? "none" : who + source));
        });
        Main.command("outline", a -> {
            boolean drawn = false;
            for (Map.Entry<RenderType, List<float[]>> buffer : minecraft.levelRenderer.lastFrame.vertices.entrySet()) {
                if (buffer.getValue().isEmpty()) continue;
                float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (float[] v : buffer.getValue()) {
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], v[i]);
                        max[i] = Math.max(max[i], v[i]);
                    }
                }
                float[] c = buffer.getValue().get(0);
                System.out.printf(Locale.ROOT, "outline: %s %d vertices colour %.1f %.1f %.1f box %.1f %.1f %.1f to %.1f %.1f %.1f%n",
                        buffer.getKey(), buffer.getValue().size(), c[3], c[4], c[5], min[0], min[1], min[2], max[0], max[1], max[2]);
                drawn = true;
            }
            if (!drawn) System.out.println("outline: none");
        });
        // The replay editor's Open Replay: asks for a replay archive, starting at the given path.
        Main.command("openfile", a -> {
            String path = a.length > 1 ? a[1] : "";
            AsyncFileDialogs.openFileDialog("Open Replay", path, new String[]{"*.zip"})
                    .thenAccept(file -> System.out.println("[host] file for " + path + ": " + (file == null ? "nothing" : file)));
        });
        // The launcher answers the pending request with the picked path, or cancels it.
        Main.command("pick", a -> {
            try {
                Properties request = new Properties();
                try (Reader in = Files.newBufferedReader(BRIDGE.resolve("flashdroid-file-dialog.request.properties"))) {
                    request.load(in);
                }
                System.out.println("pick: description=" + request.getProperty("description") + " defaultPath="
                        + request.getProperty("defaultPath") + " filters=" + request.getProperty("filters"));
                Properties response = new Properties();
                response.setProperty("token", request.getProperty("token", ""));
                response.setProperty("status", a[1].equals("cancel") ? "cancel" : "ok");
                if (!a[1].equals("cancel")) response.setProperty("path", a[1]);
                Path temp = BRIDGE.resolve("launcher-response.tmp");
                try (Writer out = Files.newBufferedWriter(temp)) {
                    response.store(out, null);
                }
                Files.move(temp, BRIDGE.resolve("flashdroid-file-dialog.response.properties"), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
