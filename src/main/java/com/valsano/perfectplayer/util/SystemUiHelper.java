package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Shows and hides the system UI of an activity, depending on the Android
 * version of the device.
 */
public abstract class SystemUiHelper {

    /**
     * Stands in for a null listener, so subclasses call listener without null checks.
     */
    private static VisibilityListener NO_OP_LISTENER = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) { }
    };

    protected VisibilityListener listener = NO_OP_LISTENER;

    protected Activity activity;
    protected View view;
    protected int flags;

    /**
     * flags is a bit set read by the subclasses. Bit 1 and bits 2/4 select different window
     * behaviour.
     */
    protected SystemUiHelper(Activity activity, View decorView, int flags) {
        this.activity = activity;
        this.view = decorView;
        this.flags = flags;
    }

    /**
     * Hides the system UI.
     */
    public abstract void hide();
    /**
     * Shows the system UI again.
     */
    public abstract void show();


    /**
     * Setup default values and listeners, depending on how the helper was
     * created.
     */
    public abstract void setup();

    public void setListener(VisibilityListener visibilityListener) {
        if (visibilityListener != null) {
            this.listener = visibilityListener;
        } else {
            this.listener = NO_OP_LISTENER;
        }
    }

    public interface VisibilityListener {
        /**
         * Called when the Visiblity of the navigation controls changes
         *
         * @param visible whether the system UI is visible
         */
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Static class initializer method that generates either a
     * {@link com.valsano.perfectplayer.util.HoneycombSystemUiHelper} or a
     * {@link com.valsano.perfectplayer.util.LegacySystemUiHelper},
     * depending on the version of Android which is being run on the device.
     *
     * @param activity the hosting activity to operate upon
     * @param decorView the view whose system UI visibility is controlled
     * @return either a post- or pre-Honeycomb version of SystemUiHelper
     */
    public static SystemUiHelper create(Activity activity, View decorView, int flags) {
        // API 11 and later get view system UI flags. Older devices only get window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombSystemUiHelper(activity, decorView, flags);
        }
        return new LegacySystemUiHelper(activity, decorView, flags);
    }
}
