/*
 * Shows and hides the system UI through window flags alone. Bit 2 of flags turns on the fullscreen
 * toggling, and a clear bit 1 makes setup extend the window layout over the whole screen. hide and
 * show notify the listener directly after changing the window.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Provides Device specific implementations.
 *
 * @see com.valsano.perfectplayer.util.SystemUiHelper
 */
public class LegacySystemUiHelper extends SystemUiHelper {

    /**
     * Construct and initialize the helper
     */
    protected LegacySystemUiHelper(Activity activity, View decorView, int flags) {
        super(activity, decorView, flags);
    }

    @Override
    public void hide() {
        if ((flags & 2) != 0) {
            activity.getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The listener is notified at once, whether or not bit 2 caused a change to the window.
        listener.onVisibilityChanged(false);
    }

    @Override
    public void setup() {
        if ((flags & 1) == 0) {
            activity
                    .getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void show() {
        if ((flags & 2) != 0) {
            // setFlags with a value of 0 and the fullscreen mask clears only that flag and leaves
            // the other window flags as they were.
            activity.getWindow()
                    .setFlags(0,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        listener.onVisibilityChanged(true);
    }
}
