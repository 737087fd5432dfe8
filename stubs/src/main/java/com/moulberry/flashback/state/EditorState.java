// Stand-in for the replay editor's editor state: the audio camera that DistantAudioExportMixin121 redirects.
package com.moulberry.flashback.state;

import java.util.UUID;

import net.minecraft.class_4184;

public class EditorState {
    /** The entity the export's sound is heard from; null for the camera's own view. */
    public UUID audioSourceEntity;

    public class_4184 getAudioCamera() {
        return audioSourceEntity == null ? null : new class_4184();
    }
}
