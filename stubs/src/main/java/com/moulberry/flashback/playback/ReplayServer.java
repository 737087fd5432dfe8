// Stand-in for the replay editor's replay server: plays a replay of a given length, one game tick a frame at the desired
// rate, showing the client its recorded player.
package com.moulberry.flashback.playback;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.moulberry.flashback.state.EditorState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class ReplayServer {
    /** The editor state (keyframes, visuals) of each replay archive, kept for when that replay is opened again. */
    private static final Map<Path, EditorState> EDITOR_STATES = new HashMap<>();
    public boolean replayPaused;
    public final UUID playbackUUID = UUID.randomUUID();
    public final FileSystem playbackFileSystem;
    private final EditorState editorState;
    private final int totalTicks;
    private double tick;
    private float desiredTickRate = 20.0F;

    /** Opens the replay archive (a zip, made if missing) and starts paused at tick 0. */
    public ReplayServer(Path archive, int totalTicks) throws IOException {
        Files.createDirectories(archive.toAbsolutePath().getParent());
        this.playbackFileSystem = FileSystems.newFileSystem(archive, Map.of("create", "true"));
        this.editorState = EDITOR_STATES.computeIfAbsent(archive.toAbsolutePath().normalize(), path -> new EditorState());
        this.totalTicks = totalTicks;
        this.replayPaused = true;
    }

    public EditorState getEditorState() {
        return editorState;
    }

    public int getReplayTick() {
        return (int) tick;
    }

    public double getPartialReplayTick() {
        return tick;
    }

    public int getTotalReplayTicks() {
        return totalTicks;
    }

    public void goToReplayTick(int target) {
        tick = Math.max(0, Math.min(totalTicks, target));
        playRecording();
    }

    public void setDesiredTickRate(float ticksPerSecond, boolean save) {
        desiredTickRate = ticksPerSecond;
    }

    /** The rate set for playback; the flag the mod passes changes nothing here. */
    public float getDesiredTickRate(boolean flag) {
        return desiredTickRate;
    }

    /** One game tick (1/20 s): playback moves on by the desired rate and stops at the end. */
    public void tick() {
        if (replayPaused) return;
        tick = Math.min(totalTicks, tick + desiredTickRate / 20.0);
        if (tick >= totalTicks) replayPaused = true;
        playRecording();
    }

    /** Shows the world as recorded at the current tick: the recorded player walks east (+x) a block a second. */
    private void playRecording() {
        if (Minecraft.getInstance().level == null) return;
        Entity recorded = Minecraft.getInstance().level.players().get(0);
        recorded.setPos(3 + tick / 20, 64, 4);
    }

    public void close() throws IOException {
        playbackFileSystem.close();
    }
}
