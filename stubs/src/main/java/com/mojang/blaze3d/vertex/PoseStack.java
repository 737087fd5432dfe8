// Stand-in for Minecraft's matrix stack used while rendering.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
