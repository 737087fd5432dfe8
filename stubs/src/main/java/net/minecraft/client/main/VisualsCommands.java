// Stand-in host command (part of the stand-in game loop): prints the open replay's visuals as they stand.
package net.minecraft.client.main;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.state.EditorState;

final class VisualsCommands {
    private VisualsCommands() {}

    static void register() {
        Main.command("visuals", a -> {
            if (Flashback.getReplayServer() == null) {
                System.out.println("visuals: none");
                return;
            }
            EditorState editor = Flashback.getReplayServer().getEditorState();
            try {
                for (Field f : editor.replayVisuals.getClass().getFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Object value = f.get(editor.replayVisuals);
                    System.out.println("visuals: " + f.getName() + "="
                            + (value instanceof float[] c ? java.util.Arrays.toString(c) : value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("visuals: dirty=" + editor.dirtyCount);
        });
    }
}
