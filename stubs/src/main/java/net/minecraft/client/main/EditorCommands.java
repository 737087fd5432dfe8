// Stand-in host commands (part of the stand-in game loop): read the replay editor's scene, place the camera, list a frame's fills.
package net.minecraft.client.main;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.KeyframeTrack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

final class EditorCommands {
    private EditorCommands() {}

    static void register(Minecraft minecraft) {
        // scene: each track (index, type id, enabled) and each keyframe with its values and interpolation
        Main.command("scene", a -> {
            if (Flashback.getReplayServer() == null) { System.out.println("scene: no replay"); return; }
            EditorScene scene = Flashback.getReplayServer().getEditorState().getCurrentScene(0);
            System.out.println("scene: " + scene.keyframeTracks.size() + " tracks");
            for (int i = 0; i < scene.keyframeTracks.size(); i++) {
                KeyframeTrack track = scene.keyframeTracks.get(i);
                StringBuilder line = new StringBuilder("scene: " + i + " " + track.keyframeType.id() + (track.enabled ? "" : " (disabled)"));
                for (Map.Entry<Integer, Keyframe> key : track.keyframesByTick.entrySet()) {
                    line.append(" | ").append(key.getKey()).append(' ').append(describe(key.getValue()));
                }
                System.out.println(line);
            }
        });
        // camera [x y z yaw pitch]: places the camera entity, then prints where it is, what it is, the perspective and the
        // view the last frame was drawn from
        Main.command("camera", a -> {
            Entity camera = minecraft.getCameraEntity();
            if (camera == null) { System.out.println("camera: none"); return; }
            if (a.length > 5) {
                camera.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                camera.setYRot(Float.parseFloat(a[4]));
                camera.setXRot(Float.parseFloat(a[5]));
            }
            Camera view = minecraft.mainCamera;
            System.out.println(String.format(Locale.ROOT, "camera: %.1f %.1f %.1f yaw=%.1f pitch=%.1f entity=%s %s view=%.1f %.1f %.1f yaw=%.1f pitch=%.1f",
                    camera.getX(), camera.getY(), camera.getZ(), camera.getYRot(), camera.getXRot(), camera.getClass().getSimpleName(),
                    minecraft.options.getCameraType(), view.getPosition().x, view.getPosition().y, view.getPosition().z, view.getYRot(), view.getXRot()));
        });
        // fills: each rectangle the last frame drew, with its colour
        Main.command("fills", a -> {
            if (minecraft.lastFrame == null) return;
            for (GuiGraphics.Fill f : minecraft.lastFrame.fills) {
                System.out.println(String.format("fill: %d %d %d %d %08X", f.x1(), f.y1(), f.x2(), f.y2(), f.color()));
            }
        });
    }

    /** The keyframe's own fields (name=value) and its interpolation. */
    private static String describe(Keyframe keyframe) {
        StringBuilder out = new StringBuilder(keyframe.getClass().getSimpleName());
        for (Field field : keyframe.getClass().getDeclaredFields()) {
            try {
                Object value = field.get(keyframe);
                if (value instanceof Vector3d v) value = String.format(Locale.ROOT, "(%.1f %.1f %.1f)", v.x, v.y, v.z);
                out.append(' ').append(field.getName()).append('=').append(value);
            } catch (IllegalAccessException e) {
                out.append(' ').append(field.getName()).append("=?");
            }
        }
        return out.append(' ').append(keyframe.interpolationType()).toString();
    }
}
