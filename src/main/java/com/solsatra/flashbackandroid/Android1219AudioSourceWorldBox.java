/*
 * Draws a light-blue wireframe around the entity chosen as the Audio Source while a replay is
 * open, reaching Flashback and Minecraft members only through reflection. render() reads the
 * chosen UUID from the editor state, finds the matching entity in the client level, reads its six
 * hitbox bounds, then builds twelve thin boxes of the same class and hands each one to a static
 * debug-box method found on a DebugRenderer class. The resolved draw method and box constructor
 * are cached in static fields across calls. Two flags limit the success message and the first
 * failure to one log line each.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

/**
 * Draws the current Audio Source entity's hitbox as twelve thin edge boxes through the
 * DebugRenderer AABB primitive.
 */
public final class Android1219AudioSourceWorldBox {
    /**
     * Colour and alpha passed, in this order, as the four float arguments of every edge draw.
     */
    private static final float RED = 0.30f;
    private static final float GREEN = 0.78f;
    private static final float BLUE = 1.00f;
    private static final float ALPHA = 0.86f;

    /** Half-thickness of each edge box. */
    private static final double THICKNESS = 0.018d;

    /**
     * Set after the first successful draw so the activation message is logged only once.
     */
    private static boolean renderedLogged;
    /**
     * Shared by every logOnce call, so only the first failure of any kind is logged; later
     * failures, even different ones, stay silent.
     */
    private static boolean failureLogged;
    /**
     * Cached draw method, reused while its first parameter still accepts the current box class.
     */
    private static Method debugBoxMethod;
    /**
     * Cached six-double box constructor, replaced when a box of a different class is seen.
     */
    private static Constructor<?> boxConstructor;

    private Android1219AudioSourceWorldBox() {
    }

    public static void render() {
        try {
            // Nothing is drawn when the feature is off, outside a replay, or while an export is
            // reported in progress.
            if (!AndroidFarAudioSettings.enabled() || !AndroidCompat.inReplay() || isExporting()) {
                return;
            }
            UUID sourceId = currentAudioSource();
            if (sourceId == null) {
                return;
            }
            Object entity = replayAudioEntity(sourceId);
            // Draws only when the found entity's UUID still equals the chosen one; an entity
            // without a readable UUID fails this check.
            if (entity == null || !sourceId.equals(entityUuid(entity))) {
                return;
            }
            Object box = boundingBox(entity);
            if (box == null) {
                return;
            }

            double minX = bound(box, "field_1323", "minX");
            double minY = bound(box, "field_1322", "minY");
            double minZ = bound(box, "field_1321", "minZ");
            double maxX = bound(box, "field_1320", "maxX");
            double maxY = bound(box, "field_1325", "maxY");
            double maxZ = bound(box, "field_1324", "maxZ");
            // Written as negated greater-than so that NaN bounds are rejected along with flat or
            // inverted boxes; for example minX = maxX = 2.0 gives no draw.
            if (!(maxX > minX) || !(maxY > minY) || !(maxZ > minZ)) {
                return;
            }

            // Looked up each frame but served from the cache after the first success; without it
            // nothing can be drawn and a single log line is written.
            Method primitive = resolveDebugBox(box.getClass());
            if (primitive == null) {
                logOnce("Audio Source box: DebugRenderer AABB primitive not found");
                return;
            }

            // Slightly enlarge the hitbox so the edges sit just outside the entity.
            double x0 = minX - 0.012;
            double y0 = minY - 0.012;
            double z0 = minZ - 0.012;
            double x1 = maxX + 0.012;
            double y1 = maxY + 0.012;
            double z1 = maxZ + 0.012;
            // Worked example: a hitbox spanning 0 to 1 on X becomes -0.012 to 1.012, and each edge
            // box extends 0.018 on either side of its edge line, so every edge is 0.036 thick and
            // straddles the enlarged corners.
            double h = THICKNESS;

            // Twelve boxes, one for every edge of the hitbox.
            // X-axis edges
            edge(primitive, box.getClass(), x0, y0 - h, z0 - h, x1, y0 + h, z0 + h);
            edge(primitive, box.getClass(), x0, y0 - h, z1 - h, x1, y0 + h, z1 + h);
            edge(primitive, box.getClass(), x0, y1 - h, z0 - h, x1, y1 + h, z0 + h);
            edge(primitive, box.getClass(), x0, y1 - h, z1 - h, x1, y1 + h, z1 + h);
            // Y-axis edges
            edge(primitive, box.getClass(), x0 - h, y0, z0 - h, x0 + h, y1, z0 + h);
            edge(primitive, box.getClass(), x1 - h, y0, z0 - h, x1 + h, y1, z0 + h);
            edge(primitive, box.getClass(), x0 - h, y0, z1 - h, x0 + h, y1, z1 + h);
            edge(primitive, box.getClass(), x1 - h, y0, z1 - h, x1 + h, y1, z1 + h);
            // Z-axis edges
            edge(primitive, box.getClass(), x0 - h, y0 - h, z0, x0 + h, y0 + h, z1);
            edge(primitive, box.getClass(), x1 - h, y0 - h, z0, x1 + h, y0 + h, z1);
            edge(primitive, box.getClass(), x0 - h, y1 - h, z0, x0 + h, y1 + h, z1);
            edge(primitive, box.getClass(), x1 - h, y1 - h, z0, x1 + h, y1 + h, z1);

            if (!renderedLogged) {
                renderedLogged = true;
                AndroidCompat.log("Audio Source box: Android world-hook light-blue hitbox active for " + sourceId);
            }
        } catch (Throwable error) {
            // Any reflective failure, including a missing bound field reported by bound(), ends
            // this frame's draw and is reported through the shared once-only flag.
            logOnce("Audio Source box render failed: " + AndroidCompat.root(error));
        }
    }

    private static void edge(Method primitive, Class<?> boxClass,
                             double x0, double y0, double z0,
                             double x1, double y1, double z1) throws Exception {
        Object edge = newBox(boxClass, x0, y0, z0, x1, y1, z1);
        if (edge != null) {
            primitive.invoke(null, edge, RED, GREEN, BLUE, ALPHA);
        }
    }

    private static Object newBox(Class<?> boxClass, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) throws Exception {
        Constructor<?> ctor = boxConstructor;
        // Comparing the declaring class makes a box of another class trigger a fresh constructor
        // lookup instead of a failing call.
        if (ctor == null || ctor.getDeclaringClass() != boxClass) {
            ctor = boxClass.getDeclaredConstructor(double.class, double.class, double.class,
                    double.class, double.class, double.class);
            ctor.setAccessible(true);
            boxConstructor = ctor;
        }
        return ctor.newInstance(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Tries each candidate DebugRenderer class name in turn for a static void method taking a box
     * and four floats, and returns the first match after caching it and logging its name. A class
     * that fails to load is skipped. Null means no match, and because nothing is cached then, the
     * whole search repeats on the next call.
     */
    private static Method resolveDebugBox(Class<?> boxClass) {
        Method cached = debugBoxMethod;
        // The cache is reused only while the box class still fits the first parameter.
        if (cached != null && cached.getParameterTypes()[0].isAssignableFrom(boxClass)) {
            return cached;
        }
        for (String owner : new String[]{"net.minecraft.class_863",
                "net.minecraft.client.render.debug.DebugRenderer",
                "net.minecraft.client.renderer.debug.DebugRenderer"}) {
            try {
                Class<?> debugRenderer = Class.forName(owner, false,
                        Android1219AudioSourceWorldBox.class.getClassLoader());
                for (Method method : debugRenderer.getDeclaredMethods()) {
                    if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    // Assignability is accepted in either direction, so a parameter declared as a
                    // subtype or a supertype of the hitbox class matches; declared-method order is
                    // not specified, so with several matches the chosen one is whichever comes
                    // first.
                    if (params.length == 5
                            && (params[0].isAssignableFrom(boxClass) || boxClass.isAssignableFrom(params[0]))
                            && params[1] == float.class && params[2] == float.class
                            && params[3] == float.class && params[4] == float.class) {
                        method.setAccessible(true);
                        debugBoxMethod = method;
                        AndroidCompat.log("Audio Source box: using DebugRenderer primitive "
                                + debugRenderer.getName() + "." + method.getName());
                        return method;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Finds the chosen entity in the client level: first the entity whose id is the replay
     * server's local player id, used only if its UUID matches, then a linear scan of the level's
     * entities. Returns null without a replay server, client or level, or on any reflective
     * failure.
     */
    private static Object replayAudioEntity(UUID targetId) {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Method replayMethod = flashback.getDeclaredMethod("getReplayServer");
            replayMethod.setAccessible(true);
            Object replay = replayMethod.invoke(null);
            if (replay == null) {
                return null;
            }
            int entityId = ((Number) replay.getClass().getMethod("getLocalPlayerId").invoke(replay)).intValue();
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) {
                return null;
            }
            Object level = fieldValue(minecraft, "field_1687", "level", "world");
            if (level == null) {
                return null;
            }
            // One lookup by numeric id avoids scanning every entity when the chosen source is that
            // entity.
            Object byId = entityById(level, entityId);
            if (byId != null && targetId.equals(entityUuid(byId))) {
                return byId;
            }
            // invokeNoArg only sees public methods, so the scan runs only if one of these names is
            // public on the level class or its supertypes.
            Object entities = invokeNoArg(level, "method_18112", "entitiesForRendering", "getEntities");
            if (entities instanceof Iterable<?> iterable) {
                for (Object entity : iterable) {
                    if (entity != null && targetId.equals(entityUuid(entity))) {
                        return entity;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks from the level's class up through its superclasses and calls each one-int-argument
     * method with either name, returning the first non-null result; a null result or a throwing
     * call moves on to the next candidate.
     */
    private static Object entityById(Object level, int entityId) {
        for (Class<?> cursor = level.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != int.class) {
                        continue;
                    }
                    String name = method.getName();
                    if (!name.equals("method_8469") && !name.equals("getEntityById")) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(level, entityId);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the first result, searching from the entity's own class upward, of a zero-argument
     * non-primitive method whose name or return type matches and whose value passes looksLikeBox.
     * Methods that throw or return something else are skipped, so null means no candidate yielded
     * a box.
     */
    private static Object boundingBox(Object entity) {
        for (Class<?> cursor = entity.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() != 0 || method.getReturnType().isPrimitive()) {
                        continue;
                    }
                    String name = method.getName();
                    String returns = method.getReturnType().getName();
                    boolean nameMatches = name.equals("method_5829")
                            || name.equals("getBoundingBox")
                            || name.equals("getBoundingBoxForCulling");
                    boolean returnMatches = "net.minecraft.class_238".equals(returns)
                            || returns.endsWith(".AABB") || returns.endsWith(".Box");
                    // Either match is enough, so an unfamiliar getter that returns a box type is
                    // also tried.
                    if (!nameMatches && !returnMatches) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(entity);
                    if (!looksLikeBox(value)) {
                        continue;
                    }
                    return value;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static boolean looksLikeBox(Object value) {
        if (value == null) {
            return false;
        }
        String name = value.getClass().getName();
        return "net.minecraft.class_238".equals(name) || name.endsWith(".AABB") || name.endsWith(".Box");
    }

    /**
     * Reads one bound as a double, trying the first name and then the second on the box class and
     * its superclasses. Missing both throws NoSuchFieldException naming the second, which render
     * catches and reports once.
     */
    private static double bound(Object box, String intermediaryName, String mappedName) throws Exception {
        for (String name : new String[]{intermediaryName, mappedName}) {
            Field field = findField(box.getClass(), name);
            if (field != null) {
                field.setAccessible(true);
                return ((Number) field.get(box)).doubleValue();
            }
        }
        throw new NoSuchFieldException(mappedName);
    }

    /**
     * Reads the audioSourceEntity field of the current editor state; a missing state or field, a
     * non-UUID value or any reflective failure yields null, which stops render.
     */
    private static UUID currentAudioSource() {
        try {
            Class<?> stateClass = Class.forName("com.moulberry.flashback.state.EditorStateManager");
            Method current = stateClass.getDeclaredMethod("getCurrent");
            current.setAccessible(true);
            Object state = current.invoke(null);
            if (state == null) {
                return null;
            }
            Field field = findField(state.getClass(), "audioSourceEntity");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object value = field.get(state);
            return value instanceof UUID uuid ? uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the UUID from the first zero-argument, UUID-returning method with one of the three
     * names, searching from the concrete class up; null input or no usable method gives null.
     */
    private static UUID entityUuid(Object entity) {
        if (entity == null) {
            return null;
        }
        for (Class<?> cursor = entity.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() != 0 || !UUID.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    String name = method.getName();
                    if (!name.equals("method_5667") && !name.equals("getUUID") && !name.equals("getUuid")) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(entity);
                    if (value instanceof UUID uuid) {
                        return uuid;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Any failure counts as not exporting, so the box is still drawn when the export flag cannot
     * be read.
     */
    private static boolean isExporting() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Method exporting = flashback.getDeclaredMethod("isExporting");
            exporting.setAccessible(true);
            return Boolean.TRUE.equals(exporting.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first non-null value among the named fields, each looked up on the owner's class
     * and superclasses; a name whose field is missing, null or unreadable falls through to the
     * next.
     */
    private static Object fieldValue(Object owner, String... names) {
        if (owner == null) {
            return null;
        }
        for (String name : names) {
            try {
                Field field = findField(owner.getClass(), name);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(owner);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Calls the first public no-argument method with one of the names that succeeds; a missing or
     * throwing method falls through to the next name, and the result itself may be null.
     */
    private static Object invokeNoArg(Object owner, String... names) {
        if (owner == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = owner.getClass().getMethod(name);
                method.setAccessible(true);
                return method.invoke(owner);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The nearest declaration wins: the search starts at the given class and climbs, so a subclass
     * field shadows one of the same name higher up.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static void logOnce(String message) {
        if (!failureLogged) {
            failureLogged = true;
            AndroidCompat.log(message);
        }
    }
}
