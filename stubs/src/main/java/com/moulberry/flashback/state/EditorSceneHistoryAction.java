// Stand-in for the replay editor's history actions: one change each to the scene's tracks.
package com.moulberry.flashback.state;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.KeyframeType;

public interface EditorSceneHistoryAction {
    void apply(EditorScene scene);

    record AddTrack(KeyframeType<?> type, int trackIndex) implements EditorSceneHistoryAction {
        public void apply(EditorScene scene) {
            scene.keyframeTracks.add(trackIndex, new KeyframeTrack(type));
        }
    }

    record RemoveTrack(KeyframeType<?> type, int trackIndex) implements EditorSceneHistoryAction {
        public void apply(EditorScene scene) {
            scene.keyframeTracks.remove(trackIndex);
        }
    }

    record SetKeyframe(KeyframeType<?> type, int trackIndex, int tick, Keyframe keyframe) implements EditorSceneHistoryAction {
        public void apply(EditorScene scene) {
            scene.keyframeTracks.get(trackIndex).keyframesByTick.put(tick, keyframe);
        }
    }

    record RemoveKeyframe(KeyframeType<?> type, int trackIndex, int tick) implements EditorSceneHistoryAction {
        public void apply(EditorScene scene) {
            scene.keyframeTracks.get(trackIndex).keyframesByTick.remove(tick);
        }
    }
}
