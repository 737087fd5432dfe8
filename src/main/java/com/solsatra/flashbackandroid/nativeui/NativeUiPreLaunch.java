package com.solsatra.flashbackandroid.nativeui;

/**
 * Started by UnifiedPreLaunch; runs the once-only native bootstrap.
 */
public final class NativeUiPreLaunch {
    public void onPreLaunch() {
        NativeBootstrap.init();
    }
}
