// Stand-in for Minecraft's client world, present while a replay is open: the replay's recorded player stands in it, a
// few blocks from where the camera starts.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = List.of(new RemotePlayer());

    public ClientLevel() {
        players.get(0).setPos(3, 64, 4);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(players);
    }
}
