// Stand-in for the replay editor's (Flashback's) main class: whether a replay is open, and its replay server.
package com.moulberry.flashback;

import com.moulberry.flashback.playback.ReplayServer;

public final class Flashback {
    private static ReplayServer replayServer;

    private Flashback() {}

    public static boolean isInReplay() {
        return replayServer != null;
    }

    public static ReplayServer getReplayServer() {
        return replayServer;
    }

    /** The host opens and closes replays. */
    public static void setReplayServer(ReplayServer server) {
        replayServer = server;
    }
}
