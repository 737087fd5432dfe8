// Stand-in for the replay editor's video container choice.
package com.moulberry.flashback.combo_options;

public enum VideoContainer {
    MP4
}
