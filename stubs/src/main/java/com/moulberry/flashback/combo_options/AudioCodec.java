// Stand-in for the replay editor's audio codec choice.
package com.moulberry.flashback.combo_options;

public enum AudioCodec {
    AAC
}
