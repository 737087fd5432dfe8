/*
 * Runs the shared pre-launch bootstrap on client start, then hooks the HUD render callback
 * entirely through reflection. The callback and event types are named only as strings, so a
 * missing type is caught instead of breaking class loading. The hook is a dynamic proxy that
 * checks Android UI mode on each frame. It then draws the Android HUD and the speed indicator
 * through a Legacy121HudAdapter that wraps the callback's first argument.
 */
package com.solsatra.flashbackandroid.legacy121;

import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.AndroidPreLaunch;
import com.solsatra.flashbackandroid.UiModeConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ClientModInitializer;

public final class Legacy121ClientInit implements ClientModInitializer
{
    @Override
    public void onInitializeClient()
    {
        AndroidPreLaunch.bootstrap();
        registerLegacyHud();
        System.out.println("[Flash Droid] 1.21.9-1.21.11 compatibility active (live UI selector)");
    }

    private static void registerLegacyHud()
    {
        try
        {
            Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback");
            Object event = callbackClass.getField("EVENT").get(null);
            Method register = Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class);
            // Every call on the proxy runs this handler. It reads only args[0] and returns null.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, (proxy, method, args) ->
            {
                if (!UiModeConfig.isAndroid())
                {
                    return null;
                }

                if (args == null || args.length == 0 || args[0] == null)
                {
                    return null;
                }

                // Drawing errors are swallowed, so a failed frame skips its drawing instead of
                // throwing out of the render callback.
                try
                {
                    Legacy121HudAdapter adapter = new Legacy121HudAdapter(args[0]);
                    AndroidCompat.drawHud(adapter);
                    adapter.drawSpeedIndicator();
                }
                catch (Throwable ignored)
                {
                }

                return null;
            });
            register.invoke(event, callback);
            System.out.println("[Flash Droid] Legacy HUD callback registered (live-gated)");
        }
        catch (Throwable throwable)
        {
            // Any reflection failure leaves the HUD unregistered and only logs the cause, for
            // example when the callback class is absent.
            System.out.println("[Flash Droid] Legacy HUD callback unavailable: " + throwable);
        }
    }
}
