// Stand-in for the replay editor's editor state: the current scene and the replay visuals. The host runs on one
// thread, so the lock only hands out stamps.
package com.moulberry.flashback.state;

import java.util.UUID;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.visuals.ReplayVisuals;
import net.minecraft.class_4184;

public class EditorState {
    public record StartAndEnd(int start, int end) { }

    private long stamps;
    private final EditorScene scene = new EditorScene();
    public final ReplayVisuals replayVisuals = new ReplayVisuals();
    public int dirtyCount;
    /** The entity the export's sound is heard from; null for the camera's own view. */
    public UUID audioSourceEntity;

    public long acquireRead() {
        return ++stamps;
    }

    public long acquireWrite() {
        return ++stamps;
    }

    public void release(long stamp) {
    }

    public EditorScene getCurrentScene(long stamp) {
        return scene;
    }

    public void markDirty() {
        dirtyCount++;
    }

    /** The first and last keyframe ticks over all tracks; 0..0 when there are none. */
    public StartAndEnd getFirstAndLastTicksInTracks() {
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (KeyframeTrack track : scene.keyframeTracks) {
            if (track.keyframesByTick.isEmpty()) continue;
            start = Math.min(start, track.keyframesByTick.firstKey());
            end = Math.max(end, track.keyframesByTick.lastKey());
        }
        return start > end ? new StartAndEnd(0, 0) : new StartAndEnd(start, end);
    }

    public class_4184 getAudioCamera() {
        return audioSourceEntity == null ? null : new class_4184();
    }

    /** The range an export starts with: the keyframed range, or the whole replay when there is none. */
    public StartAndEnd getExportStartAndEnd() {
        StartAndEnd tracks = getFirstAndLastTicksInTracks();
        if (tracks.end() > tracks.start() || Flashback.getReplayServer() == null) return tracks;
        return new StartAndEnd(0, Flashback.getReplayServer().getTotalReplayTicks());
    }

    /** A copy with its own tracks, for an export to change freely. */
    public EditorState copy() {
        EditorState copy = new EditorState();
        for (KeyframeTrack track : scene.keyframeTracks) {
            KeyframeTrack t = new KeyframeTrack(track.keyframeType);
            t.keyframesByTick.putAll(track.keyframesByTick);
            t.enabled = track.enabled;
            copy.scene.keyframeTracks.add(t);
        }
        return copy;
    }
}
