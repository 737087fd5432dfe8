/*
 * Fabric client entry point that runs AndroidPreLaunch.bootstrap and then registers a HUD element
 * entirely through reflection on Fabric and Minecraft classes looked up by name. An Identifier is
 * built by trying static two-argument factories in turn. The HUD element is a dynamic proxy that
 * forwards render calls to AndroidCompat.drawHud. The Android check happens inside the proxy on
 * every call, not at registration. registerTick builds an end-of-tick listener proxy in the same
 * way.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ClientModInitializer;

public final class AndroidClientInit implements ClientModInitializer {
    /**
     * A HUD registration failure is logged rather than thrown, so client initialization still
     * completes.
     */
    @Override public void onInitializeClient() { AndroidPreLaunch.bootstrap(); try { registerHud(); } catch (Throwable t) { log("HUD init failed: " + t); } }

    /**
     * Resolved by reflection. The listener is a dynamic proxy for whatever interface the
     * one-argument register method takes, or, where that parameter is erased, the event's type
     * argument.
     */
    static void registerTick() throws Exception {
        Class<?> events = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents");
        Object evt = events.getField("END_CLIENT_TICK").get(null); if (evt == null) return;
        Method register = null;
        // Takes the first one-argument register method in the order getMethods reports them.
        for (Method m : evt.getClass().getMethods()) if (m.getName().equals("register") && m.getParameterCount() == 1) { register = m; break; }
        if (register == null) return;
        Class<?> iface = register.getParameterTypes()[0];
        // Falls back to the first type argument of the field's generic type, so a field typed as
        // an event of some listener type yields that listener type.
        if (!iface.isInterface()) iface = (Class<?>) ((ParameterizedType) events.getField("END_CLIENT_TICK").getGenericType()).getActualTypeArguments()[0];
        // Only onEndTick with at least one argument is forwarded, passing that first argument to
        // AndroidCompat.tick; outside Android mode every call does nothing.
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, (p,m,a) -> { if (!UiModeConfig.isAndroid()) return null; if (m.getName().equals("onEndTick") && a != null && a.length > 0) AndroidCompat.tick(a[0]); return null; });
        register.invoke(evt, proxy);
    }

    static void registerHud() throws Exception {
        Class<?> registry = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry");
        Class<?> hud = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");
        Class<?> identifier = Class.forName("net.minecraft.resources.Identifier");
        Object id = null;
        // Factory names are tried in this order, and the first non-null result wins; an exception
        // from one candidate just moves on to the next.
        for (String name : new String[]{"of", "fromNamespaceAndPath", "tryParse"}) {
            for (Method m : identifier.getMethods()) if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && m.getParameterCount() == 2) { try { id = m.invoke(null, "flashback_android_hybrid", "editor_hud"); } catch (Throwable ignored) {} if (id != null) break; }
            if (id != null) break;
        }
        // With no identifier, registration is skipped without any log line.
        if (id == null) return;
        // Both render and extractRenderState are forwarded with their first argument, so either
        // HUD callback name reaches drawHud.
        Object element = Proxy.newProxyInstance(hud.getClassLoader(), new Class[]{hud}, (p,m,a) -> { if (!UiModeConfig.isAndroid()) return null; String n = m.getName(); if (("render".equals(n) || "extractRenderState".equals(n)) && a != null && a.length >= 1) AndroidCompat.drawHud(a[0]); return null; });
        registry.getMethod("addLast", identifier, hud).invoke(null, id, element);
        log("HUD callback registered (live-gated)");
    }

    static void log(String s) { System.out.println("[Flash Droid] " + s); }
}
