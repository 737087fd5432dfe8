// Stand-in for the replay editor's keyframe change: what a keyframe does to the game when applied.
package com.moulberry.flashback.keyframe.change;

import com.moulberry.flashback.keyframe.handler.KeyframeHandler;

public interface KeyframeChange {
    void apply(KeyframeHandler handler);
}
