// Stand-in for the replay editor's replay visuals: plain settings of how the replay is shown.
package com.moulberry.flashback.visuals;

public class ReplayVisuals {
    public boolean cameraPath = true;
}
