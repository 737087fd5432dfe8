// Stand-in for Minecraft's client world, present while a replay is open: the replay's recorded player starts in it a
// few blocks from the camera, facing east.
package net.minecraft.client.multiplayer;

import java.util.List;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.playback.ReplayServer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.LevelEntityGetter;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = List.of(new RemotePlayer());

    public ClientLevel() {
        players.get(0).setPos(3, 64, 4);
        players.get(0).setYRot(-90);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(players);
    }

    /** The world clock as the replay shows it: one more each replay tick, so it follows playback and seeks. */
    public long getDefaultClockTime() {
        ReplayServer replay = Flashback.getReplayServer();
        return replay == null ? 0 : replay.getReplayTick();
    }

    public LevelEntityGetter getEntities() {
        return new LevelEntityGetter(players);
    }
}
