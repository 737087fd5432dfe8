// Stand-in for Fabric API's 1.21.x HUD callback, which Legacy121ClientInit finds by name; compile-time only.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>();

    /** Called once a frame with the frame's draw context. */
    void onHudRender(Object drawContext, Object tickCounter);
}
