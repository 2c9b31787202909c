/*
 * Controls the system UI through view visibility flags. hide and show apply one of two flag sets
 * built in the constructor from the bits of flags. The system's visibility callback, registered by
 * setup, reports the resulting state to the listener. Before Jelly Bean, the callback also hides
 * or shows the action bar and sets or clears the window's fullscreen flag. Because hide and show
 * only set flags, setup must run before the listener hears of any change.
 */
package com.valsano.perfectplayer.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Special Honeycomb customization wrapper for View
 * SYSTEM_UI_FLAG_LOW_PROFILE.
 *
 * @see com.valsano.perfectplayer.util.SystemUiHelper
 */
@TargetApi(11)
public class HoneycombSystemUiHelper extends LegacySystemUiHelper {

    private boolean uiVisible;

    // Flags applied when the system UI is shown
    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    // Flags applied when the system UI is hidden
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    // Any of these bits being set means the system UI is hidden
    private int listenMask = hideFlags;

    /**
     * Construct and initialize the helper
     */
    protected HoneycombSystemUiHelper(Activity activity, View decorView, int flags) {
        super(activity, decorView, flags);
        // this.flags was set by the superclass constructor and the field initializers have already
        // run, so listenMask holds only the low-profile bit at this point.
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Mask 6 matches when bit 2 or bit 4 is set, so bit 2 alone also adds the navigation
        // flags.
        if ((this.flags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            // Only the hide-navigation bit joins the mask, so the fullscreen bits set by hide are
            // not listened for.
            listenMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public void setup() {
        // This replaces the superclass setup entirely, so the window layout flags set there are
        // not applied on this path.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(showFlags);
    }

    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flags) {

            // The system UI counts as hidden while any of the listened bits is set.
            if ((flags & listenMask) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar bar = activity.getActionBar();
                    if (bar != null) {
                        bar.hide();
                    }
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(false);
                uiVisible = false;
            } else {
                // showFlags is applied again whenever the UI is reported visible, including when
                // the system revealed it without a call to show.
                view.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar bar = activity.getActionBar();
                    if (bar != null) {
                        bar.show();
                    }
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(true);
                uiVisible = true;
            }
        }
    };
}
