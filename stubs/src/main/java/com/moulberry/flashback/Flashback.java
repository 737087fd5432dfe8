// Stand-in for the replay editor's (Flashback's) main class: whether a replay is open, its replay server, its
// config and the export job it runs next.
package com.moulberry.flashback;

import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.playback.ReplayServer;

public final class Flashback {
    private static ReplayServer replayServer;
    private static final FlashbackConfig CONFIG = new FlashbackConfig();
    /** A queued export: the game loop runs it on its next frame and clears it when done. */
    public static ExportJob EXPORT_JOB;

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

    public static FlashbackConfig getConfig() {
        return CONFIG;
    }

    public static boolean isExporting() {
        return EXPORT_JOB != null;
    }
}
