// Stand-in for Minecraft's lookup of a world's entities.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class LevelEntityGetter {
    private final Iterable<? extends Entity> entities;

    public LevelEntityGetter(Iterable<? extends Entity> entities) {
        this.entities = entities;
    }

    /** The entity with that UUID, or null. */
    public Entity get(UUID uuid) {
        for (Entity entity : entities) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }
}
