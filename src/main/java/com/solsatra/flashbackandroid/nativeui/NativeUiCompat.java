package com.solsatra.flashbackandroid.nativeui;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entrypoint for the Flash Droid Native UI. It only logs that the mod
 * was loaded.
 */
public class NativeUiCompat implements ModInitializer {
    public static final String MOD_ID = "droidbridge_flashback_android";
    /**
     * Public so other classes can log under the mod id; renaming MOD_ID renames this logger.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Flash Droid Native UI loaded - ImGui remap + Android patches");
    }
}
