// Stand-in for Minecraft's render buffer source: a buffer of vertices for each render type.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Keeps what is drawn: for each render type, its vertices as x, y, z, red, green, blue. */
    class BufferSource implements MultiBufferSource {
        public final Map<RenderType, List<float[]>> vertices = new LinkedHashMap<>();

        public VertexConsumer getBuffer(RenderType renderType) {
            List<float[]> buffer = vertices.computeIfAbsent(renderType, t -> new ArrayList<>());
            return new VertexConsumer() {
                public VertexConsumer addVertex(float x, float y, float z) {
                    buffer.add(new float[]{x, y, z, 1.0F, 1.0F, 1.0F});
                    return this;
                }

                public VertexConsumer setColor(float red, float green, float blue, float alpha) {
                    float[] last = buffer.get(buffer.size() - 1);
                    last[3] = red;
                    last[4] = green;
                    last[5] = blue;
                    return this;
                }
            };
        }
    }
}
