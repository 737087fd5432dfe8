// Stand-in for Fabric Loader's public API: the game directory and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getId().equals(id)).findFirst();
    }

    public List<ModContainer> getAllMods() {
        return mods;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void addMod(ModContainer mod) {
        mods.add(mod);
    }

    /** Creates each class named under the key in every mod's fabric.mod.json, through the game's class loader. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ModContainer mod : mods) {
            for (String name : mod.getEntrypoints(key)) {
                try {
                    // Fabric caches entrypoint instances and also takes Class::member references
                    // through language adapters; this stub creates new instances on each call from
                    // plain class names.
                    Class<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                    out.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not create entrypoint " + name + " of " + mod.getId(), e);
                }
            }
        }
        return out;
    }
}
