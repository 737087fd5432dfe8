// Stand-in for Fabric Loader's mod container: one loaded mod and its fabric.mod.json.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
    private final String id;
    private final ModOrigin origin;
    private final Map<String, List<String>> entrypoints;
    private final List<String> mixinConfigs;

    public ModContainer(String id, ModOrigin origin, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
        this.id = id;
        this.origin = origin;
        this.entrypoints = entrypoints;
        this.mixinConfigs = mixinConfigs;
    }

    public String getId() {
        return id;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    /**
     * Fabric's ModContainer is an interface without this method; entrypoints come through
     * FabricLoader there.
     */
    public List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }
}
