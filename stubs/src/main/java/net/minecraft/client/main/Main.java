// Stand-in for Minecraft's main: the game loop, driven by one command a line on standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class Main {
    private static final Map<String, Consumer<String[]>> COMMANDS = new LinkedHashMap<>();
    private static boolean running = true;

    private Main() {}

    /** Adds a command of the host; args[0] is the command's name. */
    public static void command(String name, Consumer<String[]> action) {
        COMMANDS.put(name, action);
    }

    static int intArg(String[] args, int index, int fallback) {
        return args.length > index ? Integer.parseInt(args[index]) : fallback;
    }

    /**
     * Ignores its arguments and runs host commands read from standard input, one a line, until
     * quit or end of input; Minecraft's main instead parses launch options and starts the game.
     */
    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft();
        command("frame", a -> {
            for (int i = intArg(a, 1, 1); i > 0; i--) minecraft.runTick(true);
        });
        command("hud", a -> {
            GuiGraphics frame = minecraft.lastFrame;
            if (frame == null) return;
            for (GuiGraphics.Text t : frame.texts) System.out.println("hud: \"" + t.text() + "\" " + t.x() + " " + t.y());
        });
        command("quit", a -> running = false);
        InputCommands.register(minecraft);
        VisualsCommands.register();
        ExportCommands.register();
        ScreenCommands.register(minecraft);
        AudioCommands.register(minecraft);
        EditorCommands.register(minecraft);
        System.out.println("[host] ready; commands: " + String.join(", ", COMMANDS.keySet()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            run(line);
        }
        System.out.println("[host] bye");
    }

    /** Runs one command line. */
    static void run(String line) {
        String[] words = line.split("\\s+");
        Consumer<String[]> action = COMMANDS.get(words[0]);
        if (action == null) {
            System.out.println("[host] unknown command: " + words[0]);
            return;
        }
        try {
            action.accept(words);
        } catch (RuntimeException e) {
            System.out.println("[host] " + words[0] + " failed: " + e);
        }
    }
}
