// Stand-in for the replay editor's replay visuals: plain settings of how the replay is shown.
package com.moulberry.flashback.visuals;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ReplayVisuals {
    public enum WeatherMode { NONE, CLEAR, RAIN, THUNDER }
    public enum Sizing { KEEP_ASPECT_RATIO, FILL }

    public boolean cameraPath = true;

    public boolean showChat = true, showBossBar = true, showTitleText = true, showScoreboard = true, showActionBar = true,
            showHotbar = true;
    public boolean renderBlocks = true, renderEntities = true, renderPlayers = true, renderParticles = true,
            renderSky = true, renderNametags = true, renderBeaconBeams = true;
    public float[] skyColour = {0.5F, 0.7F, 1.0F};
    public boolean overrideFog, overrideFogColour;
    public float overrideFogStart = 0.0F, overrideFogEnd = 256.0F;
    public float[] fogColour = {0.7F, 0.8F, 1.0F};
    public boolean overrideFov;
    public float overrideFovAmount = 70.0F;
    public boolean overrideTimeOfDay, overrideNightVision;
    public boolean overrideCameraShake, cameraShakeSplitParams;
    public float cameraShakeXFrequency = 1.0F, cameraShakeXAmplitude = 1.0F, cameraShakeYFrequency = 1.0F,
            cameraShakeYAmplitude = 1.0F;
    public boolean overrideRoll;
    public float overrideRollAmount = 0.0F;
    public WeatherMode overrideWeatherMode = WeatherMode.NONE;
    public boolean ruleOfThirdsGuide, centerGuide, changeAspectRatio, disableServerResourcePack;
    public Sizing sizing = Sizing.KEEP_ASPECT_RATIO;
    public final Set<UUID> hideDuringExport = new HashSet<>();
}
