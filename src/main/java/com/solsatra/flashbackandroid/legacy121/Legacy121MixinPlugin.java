package com.solsatra.flashbackandroid.legacy121;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Picks the mixins of the 1.21.x jar for the running release. 1.21.9 brought the key event record
 * class_11908 and the input shapes of legacy1219/: from there on each legacy1219 mixin takes the
 * place of its legacy121 twin (same name, ending in 121 instead of 1219); before 1.21.9 the
 * legacy1219 mixins stay out. The legacy121 mixins without a twin apply on every 1.21.x release.
 */
public final class Legacy121MixinPlugin implements IMixinConfigPlugin
{
    private static final boolean KEY_EVENT_RECORD = exists("net.minecraft.class_11908");

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName)
    {
        if (mixinClassName.endsWith("1219"))
        {
            return KEY_EVENT_RECORD;
        }

        return !KEY_EVENT_RECORD || !exists(mixinClassName.replace(".legacy121.", ".legacy1219.") + "9");
    }

    private static boolean exists(String className)
    {
        return Legacy121MixinPlugin.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }

    @Override
    public void onLoad(String mixinPackage)
    {
    }

    @Override
    public String getRefMapperConfig()
    {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets)
    {
    }

    @Override
    public List<String> getMixins()
    {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo)
    {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo)
    {
    }
}
