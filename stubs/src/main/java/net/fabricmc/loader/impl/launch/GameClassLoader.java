// Stand-in for Fabric Loader's game class loader: defines the game's and the mods' classes itself,
// each passed through the Mixin transformer, and leaves the libraries to the parent loader.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.", "net.fabricmc.loader.", "net.fabricmc.api.", "org.slf4j.",
            "org.junit.", "org.lwjgl.", "org.bytedeco.", "org.joml."
    };

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file as it is on the class path, untransformed; null if there is none. */
    byte[] rawBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // Unlike the default ClassLoader.loadClass, which asks the parent first for every
                // name, this one sends only these prefixes to the parent and defines every other
                // class itself from the parent's class-file bytes.
                if (parentFirst(name)) return getParent().loadClass(name);
                byte[] bytes;
                try {
                    bytes = rawBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                IMixinTransformer t = transformer;
                if (t != null) bytes = t.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
