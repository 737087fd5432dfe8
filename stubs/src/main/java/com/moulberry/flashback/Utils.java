// Stand-in for the replay editor's utilities: the count of exports started.
package com.moulberry.flashback;

public final class Utils {
    public static int exportSequenceCount;

    private Utils() {}
}
