// Stand-in host commands (part of the stand-in game loop): open and close a replay, and the player's touches and keys.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.CustomImGuiWindowerSdl;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.playback.ReplayServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import org.lwjgl.sdl.SDL_Event;

final class InputCommands {
    private static final int SDL_KEY_DOWN = 768, SDL_KEY_UP = 769;
    private static final int SDL_FINGER_DOWN = 1792, SDL_FINGER_UP = 1793, SDL_FINGER_MOTION = 1794;

    private InputCommands() {}

    static void register(Minecraft minecraft) {
        long window = minecraft.getWindow().handle();
        int scale = minecraft.getWindow().getGuiScale();
        CustomImGuiWindowerSdl sdlWindow = new CustomImGuiWindowerSdl();

        Main.command("replay", a -> {
            try {
                String what = a.length > 1 ? a[1] : "";
                if (what.equals("open")) {
                    closeReplay(minecraft);
                    Path archive = Path.of("replays", (a.length > 3 ? a[3] : "replay") + ".zip");
                    Flashback.setReplayServer(new ReplayServer(archive, Main.intArg(a, 2, 2400)));
                    ReplayUI.init();
                    minecraft.level = new ClientLevel();
                    minecraft.player = new LocalPlayer();
                } else if (what.equals("close")) {
                    closeReplay(minecraft);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ReplayServer server = Flashback.getReplayServer();
            System.out.println(server == null ? "replay: none" : String.format(java.util.Locale.ROOT,
                    "replay: tick=%d/%d paused=%b rate=%.3f", server.getReplayTick(), server.getTotalReplayTicks(),
                    server.replayPaused, server.getDesiredTickRate(false)));
        });
        Main.command("press", a -> {
            minecraft.mouseHandler.onMove(window, Double.parseDouble(a[1]) * scale, Double.parseDouble(a[2]) * scale);
            minecraft.mouseHandler.onButton(window, new MouseButtonInfo(0, 0), 1);
        });
        Main.command("move", a -> minecraft.mouseHandler.onMove(window, Double.parseDouble(a[1]) * scale, Double.parseDouble(a[2]) * scale));
        Main.command("release", a -> {
            minecraft.mouseHandler.onMove(window, Double.parseDouble(a[1]) * scale, Double.parseDouble(a[2]) * scale);
            minecraft.mouseHandler.onButton(window, new MouseButtonInfo(0, 0), 0);
        });
        Main.command("tap", a -> {
            Main.run("press " + a[1] + " " + a[2]);
            Main.run("release " + a[1] + " " + a[2]);
        });
        Main.command("mouse", a -> System.out.println("mouse: grabbed=" + minecraft.mouseHandler.isMouseGrabbed()));
        Main.command("key", a -> {
            int before = minecraft.keyboardHandler.handledByGame;
            KeyEvent event = new KeyEvent(Integer.parseInt(a[1]), 0, Main.intArg(a, 2, 0));
            minecraft.keyboardHandler.keyPress(window, 1, event);
            minecraft.keyboardHandler.keyPress(window, 0, event);
            System.out.println("key: " + a[1] + (minecraft.keyboardHandler.handledByGame == before ? " taken from the game" : " reached the game"));
        });
        Main.command("sdl", a -> {
            SDL_Event event = SDL_Event.calloc();
            try {
                if (a[1].equals("key")) {
                    int scancode = Integer.parseInt(a[2]);
                    short mods = (short) Main.intArg(a, 3, 0);
                    event.key().type(SDL_KEY_DOWN).scancode(scancode).mod(mods).down(true);
                    boolean consumed = sdlWindow.handleEvent(event);
                    if (a.length > 4) { // held: one auto-repeat key down before the key up
                        event.key().repeat(true);
                        sdlWindow.handleEvent(event);
                    }
                    event.key().type(SDL_KEY_UP).scancode(scancode).mod(mods).down(false).repeat(false);
                    System.out.println("sdl: key " + scancode + (consumed ? " consumed" : " to the editor"));
                    sdlWindow.handleEvent(event);
                } else {
                    int type = a[2].equals("down") ? SDL_FINGER_DOWN : a[2].equals("up") ? SDL_FINGER_UP : SDL_FINGER_MOTION;
                    event.tfinger().type(type).x(Float.parseFloat(a[3])).y(Float.parseFloat(a[4]));
                    System.out.println("sdl: finger " + a[2] + (sdlWindow.handleEvent(event) ? " consumed" : " to the editor"));
                }
            } finally {
                event.free();
            }
        });
    }

    private static void closeReplay(Minecraft minecraft) throws IOException {
        ReplayServer server = Flashback.getReplayServer();
        if (server == null) return;
        Flashback.setReplayServer(null);
        server.close();
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setCameraEntity(null);
    }
}
