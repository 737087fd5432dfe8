/*
 * Each jar entry that Fabric and Mixin would look up is checked to exist. The test opens two built
 * jars: this module's and the one under ../mod. From fabric.mod.json it resolves every entrypoint
 * class, then every mixin config's plugin class and listed mixins. It then requires each legacy12x
 * mixin class found in the jar to be listed in some config. Last, it checks that the
 * Legacy121ClientInit class ships only in this module's jar.
 */
package com.solsatra.flashbackandroid;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.spongepowered.include.com.google.gson.Gson;

/** Reads the built 1.21.x jar as Fabric and Mixin would: every class its fabric.mod.json and mixin configs name is in it. */
class Jar121Test {
    @Test
    void entrypointsAndMixinConfigsNameClassesInTheJar() throws Exception {
        // Both paths are relative to the working directory, so both modules must already be built
        // before this test runs.
        try (JarFile jar = new JarFile("target/flash-droid-121-1.0.0.jar"); JarFile jar26 = new JarFile("../mod/target/flash-droid-1.0.0.jar")) {
            Map<?, ?> mod = json(jar, "fabric.mod.json");
            for (Object names : ((Map<?, ?>) mod.get("entrypoints")).values()) {
                for (Object name : (List<?>) names) assertClass(jar, (String) name);
            }
            Set<String> listed = new TreeSet<>();
            for (Object configName : (List<?>) mod.get("mixins")) {
                Map<?, ?> config = json(jar, (String) configName);
                if (config.get("plugin") != null) assertClass(jar, (String) config.get("plugin"));
                // Listed mixins are stored as jar paths, so they compare directly with entry names
                // below. For example, package a.b.legacy121.mixin with mixin FooMixin gives
                // a/b/legacy121/mixin/FooMixin.class.
                for (Object mixin : (List<?>) config.get("mixins")) listed.add(assertClass(jar, config.get("package") + "." + mixin));
            }
            Set<String> legacyMixins = new TreeSet<>();
            // The pattern takes top-level classes directly under a mixin/ folder of any legacy12
            // package, such as legacy121 or legacy1219. Names containing $ and classes in deeper
            // folders are left out.
            jar.stream().map(e -> e.getName()).filter(n -> n.matches(".*/legacy12\\d*/mixin/[^/$]+\\.class")).forEach(legacyMixins::add);
            assertTrue(listed.containsAll(legacyMixins), legacyMixins.toString());
            String legacyInit = "com/solsatra/flashbackandroid/legacy121/Legacy121ClientInit.class";
            assertNotNull(jar.getEntry(legacyInit));
            assertNull(jar26.getEntry(legacyInit));
        }
    }

    private static Map<?, ?> json(JarFile jar, String name) throws Exception {
        try (InputStreamReader in = new InputStreamReader(jar.getInputStream(jar.getEntry(name)), StandardCharsets.UTF_8)) {
            // Gson turns JSON objects into maps and arrays into lists, which is why the callers
            // cast values to Map and List.
            return new Gson().fromJson(in, Map.class);
        }
    }

    private static String assertClass(JarFile jar, String className) {
        String entry = className.replace('.', '/') + ".class";
        assertNotNull(jar.getEntry(entry), className);
        return entry;
    }
}
