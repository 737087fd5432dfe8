// Stand-in for the replay editor's scene: the keyframe tracks of the replay being edited, with their undo history.
package com.moulberry.flashback.state;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.moulberry.flashback.keyframe.Keyframe;

public class EditorScene {
    public final List<KeyframeTrack> keyframeTracks = new ArrayList<>();
    private final List<EditorSceneHistoryEntry> history = new ArrayList<>();
    private int historyPosition;

    /** Puts a keyframe at a tick of a track, as an entry of the history. */
    public void setKeyframe(int trackIndex, int tick, Keyframe keyframe) {
        KeyframeTrack track = keyframeTracks.get(trackIndex);
        Keyframe previous = track.keyframesByTick.get(tick);
        EditorSceneHistoryAction undo = previous == null
                ? new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick)
                : new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, previous);
        push(new EditorSceneHistoryEntry(List.of(undo),
                List.of(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, keyframe)),
                "Set " + track.keyframeType.name() + " keyframe"));
    }

    /** Does the entry's redo actions and records it; entries undone before are dropped. */
    public void push(EditorSceneHistoryEntry entry) {
        for (EditorSceneHistoryAction action : entry.redo()) action.apply(this);
        history.subList(historyPosition, history.size()).clear();
        history.add(entry);
        historyPosition = history.size();
    }

    public void undo(Consumer<String> description) {
        if (historyPosition == 0) return;
        EditorSceneHistoryEntry entry = history.get(--historyPosition);
        for (EditorSceneHistoryAction action : entry.undo()) action.apply(this);
        description.accept(entry.description());
    }

    public void redo(Consumer<String> description) {
        if (historyPosition == history.size()) return;
        EditorSceneHistoryEntry entry = history.get(historyPosition++);
        for (EditorSceneHistoryAction action : entry.redo()) action.apply(this);
        description.accept(entry.description());
    }
}
