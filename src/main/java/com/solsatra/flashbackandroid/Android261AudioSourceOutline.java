/*
 * Draws a green entity hitbox around the player whose UUID matches the recorded player's UUID. It
 * draws only while far audio is enabled, a replay is active and Flashback is not exporting. The
 * line render type, the buffer source's getBuffer method and a static seven-argument renderHitbox
 * are all found by reflection, and each is kept in a static field once found. draw first asks
 * shouldDraw, then takes a line buffer from the buffer source and passes it to renderHitbox.
 * Failures in either method are caught and share one log flag, so only the first is reported.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

public final class Android261AudioSourceOutline {
    /**
     * Set by resolveRenderHitbox on its first match and not cleared afterwards, so later calls
     * skip the search even if the argument types differ.
     */
    private static Method renderHitbox;
    private static Method getBuffer;
    /**
     * Holds only a non-null result, so while no render type has been found the lookup is repeated
     * on every draw.
     */
    private static Object lineRenderType;
    /**
     * Shared by draw and shouldDraw and never reset, so after the first logged failure every later
     * one is silent.
     */
    private static boolean failureLogged;

    private Android261AudioSourceOutline() {
    }

    /**
     * Each lookup that yields null ends the draw quietly; only thrown errors reach logOnce.
     */
    public static void draw(Object poseStack, Object bufferSource, Object player, float partialTick) {
        try {
            if (!shouldDraw(player) || poseStack == null || bufferSource == null) return;
            Object renderType = lineRenderType();
            if (renderType == null) return;
            // Resolved from the runtime classes of the actual objects, so the cached method is
            // reused only while it still fits this buffer source.
            Method getBuffer = resolveGetBuffer(bufferSource.getClass(), renderType.getClass());
            if (getBuffer == null) return;
            Object vertexConsumer = getBuffer.invoke(bufferSource, renderType);
            if (vertexConsumer == null) return;
            Method hitbox = resolveRenderHitbox(poseStack, vertexConsumer, player);
            if (hitbox == null) return;
            // Green hitbox outline (r=0, g=1, b=0).
            hitbox.invoke(null, poseStack, vertexConsumer, player, partialTick, 0.0f, 1.0f, 0.0f);
        } catch (Throwable error) {
            logOnce("26.1 Audio Source hitbox draw failed: " + AndroidCompat.root(error));
        }
    }

    /**
     * The cheap settings and replay checks run before the reflective UUID lookups. Returns true
     * only when both UUIDs are present and equal.
     */
    public static boolean shouldDraw(Object player) {
        try {
            if (!AndroidFarAudioSettings.enabled()) return false;
            if (player == null || !AndroidCompat.inReplay() || isExporting()) return false;
            UUID playerUuid = entityUuid(player);
            UUID recordedUuid = recordedPlayerUuid();
            return playerUuid != null && recordedUuid != null && recordedUuid.equals(playerUuid);
        } catch (Throwable error) {
            logOnce("26.1 Audio Source hitbox check failed: " + AndroidCompat.root(error));
            return false;
        }
    }

    /**
     * Looks up AndroidCameraModeCompat's private helpers by name and parameter count alone. Any
     * missing method, null target or non-UUID result gives null, which makes shouldDraw return
     * false.
     */
    private static UUID recordedPlayerUuid() {
        try {
            Method resolveTarget = null;
            Method entityUuid = null;
            for (Method method : AndroidCameraModeCompat.class.getDeclaredMethods()) {
                if (method.getName().equals("resolveTarget") && method.getParameterCount() == 0) {
                    resolveTarget = method;
                }
                if (method.getName().equals("entityUuid") && method.getParameterCount() == 1) {
                    entityUuid = method;
                }
            }
            if (resolveTarget == null || entityUuid == null) return null;
            resolveTarget.setAccessible(true);
            entityUuid.setAccessible(true);
            Object recordedPlayer = resolveTarget.invoke(null);
            if (recordedPlayer == null) return null;
            Object uuid = entityUuid.invoke(null, recordedPlayer);
            // A non-UUID result, including null, is treated as no recorded player.
            return uuid instanceof UUID id ? id : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the three public method names in order and returns the first that yields a UUID. A
     * missing method, an exception or a non-UUID value moves on to the next name, and null comes
     * back if none succeeds.
     */
    private static UUID entityUuid(Object player) {
        for (String name : new String[]{"getUUID", "getUuid", "method_5667"}) {
            try {
                Method method = player.getClass().getMethod(name);
                Object value = method.invoke(player);
                if (value instanceof UUID uuid) return uuid;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Loads Flashback without initializing it. If the class or method is absent, or the result is
     * not Boolean true, this reports false, so exporting is never assumed.
     */
    private static boolean isExporting() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback", false, Android261AudioSourceOutline.class.getClassLoader());
            Method method = flashback.getDeclaredMethod("isExporting");
            method.setAccessible(true);
            Object value = method.invoke(null);
            return value instanceof Boolean exporting && exporting;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries "lines" before "lineStrip". Only a missing method is skipped here; any other
     * reflection error propagates to draw's catch.
     */
    private static Object lineRenderType() throws Exception {
        if (lineRenderType != null) return lineRenderType;
        Class<?> renderTypeClass = Class.forName("net.minecraft.client.renderer.RenderType", false, Android261AudioSourceOutline.class.getClassLoader());
        for (String name : new String[]{"lines", "lineStrip"}) {
            try {
                Method method = renderTypeClass.getDeclaredMethod(name);
                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value == null) continue;
                lineRenderType = value;
                return value;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * The cache is reused only when its declaring class is a supertype of the current buffer
     * source. Otherwise the public getBuffer overloads are scanned and the first one is taken
     * whose parameter is related to the render type class in either direction.
     */
    private static Method resolveGetBuffer(Class<?> bufferSourceType, Class<?> renderTypeClass) {
        if (getBuffer != null && getBuffer.getDeclaringClass().isAssignableFrom(bufferSourceType)) {
            return getBuffer;
        }
        for (Method candidate : bufferSourceType.getMethods()) {
            if (candidate.getParameterCount() != 1 || !candidate.getName().equals("getBuffer")) {
                continue;
            }
            Class<?> parameter = candidate.getParameterTypes()[0];
            if (parameter.isAssignableFrom(renderTypeClass) || renderTypeClass.isAssignableFrom(parameter)) {
                candidate.setAccessible(true);
                getBuffer = candidate;
                return candidate;
            }
        }
        return null;
    }

    /**
     * A candidate must be static, named renderHitbox and take seven parameters. Its first three
     * parameters must accept the given pose stack, consumer and player, and its last four must be
     * float.
     */
    private static Method resolveRenderHitbox(Object poseStack, Object vertexConsumer, Object player) {
        if (renderHitbox != null) return renderHitbox;
        try {
            Class<?> dispatcherType = Class.forName("net.minecraft.client.renderer.entity.EntityRenderDispatcher", false, Android261AudioSourceOutline.class.getClassLoader());
            for (Method method : dispatcherType.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 7 || !method.getName().equals("renderHitbox")) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!params[0].isInstance(poseStack) || !params[1].isInstance(vertexConsumer) || !params[2].isInstance(player)) {
                    continue;
                }
                if (params[3] != float.class || params[4] != float.class || params[5] != float.class || params[6] != float.class) {
                    continue;
                }
                method.setAccessible(true);
                renderHitbox = method;
                return method;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Relies on the single static flag, so messages after the first are dropped whichever method
     * raised them.
     */
    private static void logOnce(String message) {
        if (failureLogged) return;
        failureLogged = true;
        AndroidCompat.log(message);
    }
}
