/*
 * Registers a Mod Menu config screen factory that hands every request to
 * UiModeScreenFactory.create with the parent screen.
 */
package com.solsatra.flashbackandroid.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class FlashDroidModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return UiModeScreenFactory::create;
    }
}
