/*
 * Draws an on-screen playback indicator sprite whose picture is chosen on each frame from an
 * integer state set by setState. setState records the state, an auto-hide delay and the time of
 * the change. draw first asks isShowing, which clears the state to 0 once that delay has passed,
 * then picks a bitmap for states 1 to 4 and hands off to the BitmapSprite drawing. lastState
 * carries the previous frame's state, so play and pause images are set on a change and cached from
 * the sprite on the following frame.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ClipShape;

public class PlaybackStateIcon extends BitmapSprite {
    /**
     * These four frames make up the state-1 animation, and the constructor loads the set matching
     * centerHorizontally.
     */
    private Bitmap animFrame0 = null;
    private Bitmap animFrame1 = null;
    private Bitmap animFrame2 = null;
    private Bitmap animFrame3 = null;
    private Bitmap stateIcon  = null;
    /**
     * Play and pause images are left null under a non-classic theme; draw then uses setPath with
     * the theme's play.png or pause.png and keeps whatever bitmap the sprite holds on the next
     * frame.
     */
    private Bitmap playIcon   = null;
    private Bitmap pauseIcon  = null;

    private int state = 0;
    private int lastState = 0;
    /**
     * A value of 0 keeps the icon showing indefinitely, -1 hides it at the next isShowing check,
     * and a positive value hides it that many milliseconds after setState.
     */
    private int autoHideMillis = 0;
    private long stateChangedMillis = 0;

    public PlaybackStateIcon(float x, float y, float width, float height, boolean centerHorizontally) {
        super(x, y, width, height, true);

        setGravity(2);
        setVertical(false);

        animFrame0 = ThemeResources.getIcon(centerHorizontally ? 1101 : 2200);
        animFrame1 = ThemeResources.getIcon(centerHorizontally ? 1102 : 2201);
        animFrame2 = ThemeResources.getIcon(centerHorizontally ? 1103 : 2202);
        animFrame3 = ThemeResources.getIcon(centerHorizontally ? 1104 : 2203);
        stateIcon  = ThemeResources.getIcon(1100);

        if (ThemeResources.isNotClassic()) {
            playIcon  = pauseIcon = null;
        } else {
            playIcon  = ThemeResources.getIcon(centerHorizontally ? 1105 : 2204);
            pauseIcon = ThemeResources.getIcon(centerHorizontally ? 1106 : 2205);
        }

        if (ThemeResources.isSplitStyle()) {
            setUntinted(false);
        }
    }

    /**
     * The auto-hide delay in isShowing counts from this call, so calling it again, even with the
     * same state, restarts that delay.
     */
    public void setState(int state, int autoHideMillis) {
        this.state      = state;
        this.autoHideMillis = autoHideMillis;
        stateChangedMillis  = System.currentTimeMillis();
    }

    @Override
    public void draw(Canvas canvas, ClipShape clipShape) {
        // isShowing may itself reset state to 0 when the delay has expired, so it must run before
        // the state check below.
        if (!isShowing()) return;

        long now = System.currentTimeMillis();

        // nothing to show
        if (state == 0) return;

        switch (state) {
            case 1: {
                // animation cycles through four frames every two seconds
                if ((int) (now % 2000) < 500) {
                    setBitmap(animFrame0);
                } else if ((int) (now % 2000) < 1000) {
                    setBitmap(animFrame1);
                } else if ((int) (now % 2000) < 1500) {
                    setBitmap(animFrame2);
                } else if ((int) (now % 2000) < 2000) {
                    setBitmap(animFrame3);
                }
            } break;

            case 2: {
                setBitmap(stateIcon);
            } break;

            case 4: {
                // state did not change
                if (state == lastState) {
                    if (pauseIcon == null) {
                        pauseIcon = getBitmap();
                    }
                } else if (pauseIcon != null) {
                    setBitmap(pauseIcon);
                } else {
                    setPath(ThemeResources.themeUri("pause.png"));
                }
            } break;

            // This is the same handling as the pause case, caching into playIcon.
            case 3: {
                // state did not change
                if (state == lastState) {
                    if (playIcon == null) {
                        playIcon = getBitmap();
                    }
                } else if (playIcon != null) {
                    setBitmap(playIcon);
                } else {
                    setPath(ThemeResources.themeUri("play.png"));
                }
            } break;

        }

        // This is updated before drawing so the next frame sees this frame's state as the previous
        // one.
        lastState = state;
        super.draw(canvas, clipShape);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, null);
    }

    public int getState() {
        return state;
    }

    /**
     * Check should we show state item
     */
    public boolean isShowing() {
        long now = System.currentTimeMillis();

        // The state is cleared as a side effect, so getState reports 0 until setState is called
        // again.
        if (autoHideMillis != 0 && (autoHideMillis == -1 || (now - stateChangedMillis) > autoHideMillis)) {
            state = 0;
            return false;
        }

        return true;
    }
}
