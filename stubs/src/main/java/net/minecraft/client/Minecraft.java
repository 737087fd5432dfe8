// Stand-in for Minecraft's client: one frame per runTick, which draws the HUD elements into a recording GuiGraphics.
package net.minecraft.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.visuals.WorldRenderHook;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    private final Window window = new Window(1600, 900, 2);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public GuiGraphics lastFrame;
    private Entity cameraEntity;
    /** The view the world is drawn from, set up each frame from the camera entity. */
    public final Camera mainCamera = new Camera();
    public final Options options = new Options();
    private final SoundManager soundManager = new SoundManager(options);
    private final MusicManager musicManager = new MusicManager(soundManager);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The entity the camera sees from; the local player until another is set. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * One frame: a game tick (the open replay plays on), the camera and the world, the HUD, then the replay editor's UI;
     * or, when the replay editor has an export queued, that export to its end.
     */
    public void runTick(boolean renderLevel) {
        if (Flashback.EXPORT_JOB != null) {
            try {
                Flashback.EXPORT_JOB.run();
            } catch (Exception e) {
                System.out.println("[host] export failed: " + e);
            }
            Flashback.EXPORT_JOB = null;
        } else {
            if (Flashback.getReplayServer() != null) Flashback.getReplayServer().tick();
            WorldRenderHook.renderHook();
            if (level != null) {
                CameraType view = options.getCameraType();
                mainCamera.setup(level, getCameraEntity(), !view.isFirstPerson(), view.isMirrored(), 1.0F);
                levelRenderer.renderLevel(1.0F);
            }
            renderGui();
            ReplayUI.draw();
            ReplayUI.drawOverlay();
        }
    }

    /** Draws the HUD elements into a new recording GuiGraphics, kept as the last frame. */
    public GuiGraphics renderGui() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.render(graphics);
        lastFrame = graphics;
        return graphics;
    }
}
