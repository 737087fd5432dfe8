// Stand-in for Fabric Loader's launcher: reads each fabric.mod.json on the class path, boots the real
// Mixin library with the mods' configs, calls the preLaunch and client entrypoints as Fabric does and
// hands over to the game (the stand-in Minecraft in stubs/). The working directory is the game directory.
package net.fabricmc.loader.impl.launch;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.ModOrigin;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Loader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.include.com.google.gson.Gson;

public final class Knot {
    private Knot() {}

    public static void main(String[] args) throws Throwable {
        ClassLoader appLoader = Knot.class.getClassLoader();
        GameClassLoader gameLoader = new GameClassLoader(appLoader);
        StandInMixinService.gameLoader = gameLoader;
        Thread.currentThread().setContextClassLoader(gameLoader);

        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(Path.of("").toAbsolutePath());
        readMods(appLoader, loader);

        MixinBootstrap.init();
        for (ModContainer mod : loader.getAllMods()) {
            for (String config : mod.getMixinConfigs()) Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        gameLoader.setTransformer(StandInMixinService.transformerFactory.createTransformer());
        MixinExtrasBootstrap.init();

        // As the phone's launcher does, FFmpeg's natives are loaded before any mod starts (the mod then tells JavaCPP
        // to load none itself).
        for (Class<?> ffmpeg : new Class<?>[]{avutil.class, avcodec.class, avformat.class}) Loader.load(ffmpeg);
        for (PreLaunchEntrypoint e : loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) e.onPreLaunch();
        // Fabric runs the main and client entrypoints from inside the game's client start-up; this
        // stub runs them all before Minecraft's main method.
        for (ModInitializer e : loader.getEntrypoints("main", ModInitializer.class)) e.onInitialize();
        for (ClientModInitializer e : loader.getEntrypoints("client", ClientModInitializer.class)) e.onInitializeClient();

        Class.forName("net.minecraft.client.main.Main", true, gameLoader)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static void readMods(ClassLoader appLoader, FabricLoader loader) throws Exception {
        Enumeration<URL> found = appLoader.getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            Map<?, ?> json;
            try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                // Fabric validates the metadata and its dependencies; this stub reads only id,
                // entrypoints and mixins and checks none of them.
                json = new Gson().fromJson(in, Map.class);
            }
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.get("entrypoints") instanceof Map<?, ?> declared) {
                declared.forEach((key, names) -> entrypoints.put((String) key, strings(names)));
            }
            List<String> mixins = strings(json.get("mixins"));
            loader.addMod(new ModContainer((String) json.get("id"), new ModOrigin(List.of(origin(url))), entrypoints, mixins));
        }
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        // Fabric also allows objects here (a mixin config with an environment, an entrypoint with
        // an adapter); any such item becomes its String.valueOf text.
        if (list instanceof List<?> items) for (Object item : items) out.add(String.valueOf(item));
        return out;
    }

    /** The jar or the class folder that holds the fabric.mod.json. */
    private static Path origin(URL url) throws Exception {
        if ("jar".equals(url.getProtocol())) {
            return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        }
        return Path.of(url.toURI()).getParent();
    }
}
