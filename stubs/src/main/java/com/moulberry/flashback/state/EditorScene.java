// Stand-in for the replay editor's scene: the keyframe tracks of the replay being edited.
package com.moulberry.flashback.state;

import java.util.ArrayList;
import java.util.List;

public class EditorScene {
    public final List<KeyframeTrack> keyframeTracks = new ArrayList<>();
}
