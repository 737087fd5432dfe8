/*
 * Turns a press and release on two regions of the touch-edit HUD into keyframe navigation. A press
 * on the left region arms direction -1 and a press on the right region arms +1. The next release
 * calls navigateSelectedKeyframe with that direction. The armed direction is the only state. It is
 * cleared on every release, and on every call while the HUD is off, touch edit is off, the visuals
 * panel is open, or the screen is under 180 by 120.
 */
package com.solsatra.flashbackandroid;

public final class AndroidTouchKeyframeNavFix
{
    private static int armedDirection;

    private AndroidTouchKeyframeNavFix()
    {
    }

    public static boolean onButton(double mouseX, double mouseY, int action)
    {
        if (!AndroidCompat.hud || !AndroidCompat.touchEdit || AndroidVisualsCompat.open)
        {
            armedDirection = 0;
            return false;
        }

        int width = AndroidCompat.width;
        int height = AndroidCompat.height;
        if (width < 180 || height < 120)
        {
            armedDirection = 0;
            return false;
        }

        int rowY = height - 96;
        int rowHeight = 22;
        // Example with width 400 and height 300: delX is max(208, 244) = 244, and the row spans y
        // 201 to 229. The left region then covers x 240 to 275 and the right region covers x 347
        // to 380. The two regions never overlap.
        int delX = Math.max(208, width - 156);
        boolean delete = mouseY >= rowY - 3 && mouseY <= rowY + rowHeight + 3 && mouseX >= delX - 4 && mouseX <= delX + 31;
        boolean add = mouseY >= rowY - 3 && mouseY <= rowY + rowHeight + 3 && mouseX >= delX + 103 && mouseX <= width - 20;
        int hit = delete ? -1 : (add ? 1 : 0);

        // A press arms the direction and reports the event as handled only when it lands on a
        // region.
        if (action == 1)
        {
            armedDirection = hit;
            return hit != 0;
        }

        // The release navigates even if the pointer has moved off the region since the press.
        if (action == 0)
        {
            int direction = armedDirection;
            armedDirection = 0;
            if (direction != 0)
            {
                AndroidElementTimelineCompat.navigateSelectedKeyframe(direction > 0);
                return true;
            }
        }

        return false;
    }
}
