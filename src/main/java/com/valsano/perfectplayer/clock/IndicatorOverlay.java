/*
 * Draws a row of up to three square buttons (left, right and an optional custom one) over a panel,
 * plus a background state icon when built with autoHide. show starts a timer that isVisible and
 * updateProgress read on each draw. The row fades in over 250 ms, stays, and then fades out over
 * the last 250 ms of a positive duration. applySettings creates the icons and the background, and
 * setBitmap adds, swaps or removes the custom icon. Every position is recomputed on each draw from
 * the panel's bounds and the layout direction.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;

public class IndicatorOverlay extends Panel {
    private IconItem leftIcon = null;
    private IconItem rightIcon = null;
    private IconItem customIcon = null;
    private boolean autoHide = false;

    private PlaybackStateIcon background = null;

    private Bitmap leftBitmap = null;
    private Bitmap rightBitmap = null;
    private Bitmap customBitmap = null;

    /**
     * -1 hides the row, 0 shows it with no time limit, and a positive value is a lifetime in ms
     * counted from startTime. It starts at -1, so nothing shows before show is called.
     */
    private int duration = -1;
    private long startTime = 0;
    /**
     * Zero turns the fade-in off.
     */
    private long fadeInStart = 0;
    private float fadeAlpha = 1;

    public IndicatorOverlay() {
        this(false);
    }

    public IndicatorOverlay(boolean autoHide) {
        this.autoHide = autoHide;

        leftBitmap = ThemeResources.getIcon(2316);
        rightBitmap = ThemeResources.getIcon(2317);
    }

    private int drawIcons(Canvas canvas, ClipShape clipShape) {
        if (!isVisible()) return 0;

        updateProgress();
        int newHashValue = 0;

        if (leftIcon != null) {
            leftIcon.setBounds(xFactor, yFactor, heightFactor, heightFactor);
            leftIcon.setAlpha(fadeAlpha);
            int hashValue = leftIcon.draw(canvas, clipShape);
            // Each drawn icon reports its value offset by 100, 200 or 300. A later icon overrides
            // an earlier one, so custom wins over right and right over left.
            if (hashValue > 0) newHashValue = hashValue + 100;
        }

        if (rightIcon != null) {
            // Converts the height factor into a width factor so the icons stay square. Example:
            // heightFactor 0.1 on a 1920x1080 canvas gives 0.05625, and the right icon starts that
            // far in from the right edge.
            float offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            rightIcon.setBounds(xFactor + widthFactor - offset, yFactor, heightFactor, heightFactor);
            rightIcon.setAlpha(fadeAlpha);
            int hashValue = rightIcon.draw(canvas, clipShape);
            if (hashValue > 0) newHashValue = hashValue + 200;
        }

        if (customIcon != null) {
            float offset;
            // In right-to-left layouts the custom icon sits one icon width in from the left.
            // Otherwise it sits two icon widths in from the right edge.
            if (PlayerOverlayView.isRightToLeft) offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            else offset = widthFactor - 2f * heightFactor * canvas.getHeight() / canvas.getWidth();
            customIcon.setBounds(xFactor + offset, yFactor, heightFactor, heightFactor);
            customIcon.setAlpha(fadeAlpha);
            int hashValue = customIcon.draw(canvas, clipShape);
            if (hashValue > 0) newHashValue = hashValue + 300;
        }

        return newHashValue;
    }

    private void updateProgress() {
        fadeAlpha = 1.0f;

        long now = System.currentTimeMillis();

        // Fade in over 250 ms after fadeInStart, clamped to 0..1.
        if (fadeInStart == 0) fadeAlpha = 1.f;
        else {
            // Example: 100 ms after fadeInStart this gives 0.4.
            fadeAlpha = (float)(now - fadeInStart) / 250;

            if (fadeAlpha < 0) fadeAlpha = 0;
            else if (fadeAlpha > 1) fadeAlpha = 1;
        }

        // The fade-out only begins once the fade-in is complete. Example: with duration 3000 and
        // 2900 ms elapsed, alpha is (3000 - 2900) / 250 = 0.4, and past 3000 ms it clamps to 0.
        if (fadeAlpha == 1 && duration > 0 && startTime != 0 && now - startTime > duration - 250) {
            fadeAlpha = -(float)(now - startTime - duration) / 250;

            if (fadeAlpha < 0) fadeAlpha = 0;
            else if (fadeAlpha > 1) fadeAlpha = 1;
        }
    }

    private void updateIcons() {
        if (leftIcon == null) {
            // With flag 2 the icon's drawFill drives its layer padding and tint. With flag 1 it
            // does not, and the icon is rounded at construction.
            leftIcon = new IconItem(xFactor, yFactor, heightFactor, heightFactor, ThemeResources.isNotClassic() ? 2 : 1);
            float leftPadding = 0.006f + getInsets()[1];
            // Left and right insets always sum to 0.02. For example, a panel left inset of 0.004
            // gives 0.010 and 0.010.
            leftIcon.setInsets(new float[] { 0.01f, leftPadding, 0.01f, 0.02f - leftPadding });
            leftIcon.setLocked(true);
            leftIcon.bitmap = leftBitmap;
            leftIcon.repeatMode = 1;
            leftIcon.fillColor = ThemeResources.buttonBg;
            leftIcon.setHoverColor(ThemeResources.buttonPressed);
            leftIcon.setGlowColor(ThemeResources.buttonRollover);
            leftIcon.setRounded(true);
            // applySettings builds the icon's layer. setBitmap later relies on it existing before
            // updateLayer.
            leftIcon.applySettings();
        }

        if (rightIcon == null) {
            rightIcon = new IconItem(0, 0, 0, 0, ThemeResources.isNotClassic() ? 2 : 1);
            float rightPadding = 0.006f + getInsets()[3];
            // Mirrors the left icon: the right inset grows with the panel's right inset, and the
            // pair still sums to 0.02.
            rightIcon.setInsets(new float[] { 0.01f, 0.02f - rightPadding, 0.01f, rightPadding });
            rightIcon.setLocked(true);
            rightIcon.bitmap = rightBitmap;
            rightIcon.repeatMode = 1;
            rightIcon.fillColor = ThemeResources.buttonBg;
            rightIcon.setHoverColor(ThemeResources.buttonPressed);
            rightIcon.setGlowColor(ThemeResources.buttonRollover);
            rightIcon.setRounded(true);
            rightIcon.applySettings();
        }

        // The custom icon exists only while customBitmap is non-null. Left and right are created
        // just above, so their insets can be read.
        if (customBitmap != null && customIcon == null) {
            customIcon = new IconItem(0, 0, 0, 0, ThemeResources.isNotClassic() ? 2 : 1);
            if (PlayerOverlayView.isRightToLeft) {
                // Derived from the neighbouring icon's right inset, so the pair still sums to
                // 0.02. Example: with a panel left inset of 0, the left icon's right inset is
                // 0.014, which gives 0.006 - 0.014 = -0.008 here and 0.028 on the other side.
                float leftPadding = 0.006f - leftIcon.getInsets()[3];
                customIcon.setInsets(new float[] { 0.01f, leftPadding, 0.01f, 0.02f - leftPadding });
            }
            else {
                float rightPadding = 0.006f - rightIcon.getInsets()[1];
                customIcon.setInsets(new float[] { 0.01f, 0.02f - rightPadding, 0.01f, rightPadding });
            }
            customIcon.setLocked(true);
            customIcon.bitmap = customBitmap;
            customIcon.repeatMode = 1;
            customIcon.fillColor = ThemeResources.buttonBg;
            customIcon.setHoverColor(ThemeResources.buttonPressed);
            customIcon.setGlowColor(ThemeResources.buttonRollover);
            customIcon.setRounded(true);
            customIcon.applySettings();
        }
        else if (customBitmap == null && customIcon != null) {
            customIcon.releaseResources(); // Clean up resources
            customIcon = null;
        }
    }

    private boolean isVisible() {
        long now = System.currentTimeMillis();

        // Duration 0 never expires. An expired or -1 state is reset to -1 with startTime cleared,
        // so later calls see it as hidden.
        if (duration != 0 && (duration == -1 || now - startTime > duration)) {
            startTime = 0;
            duration = -1;
            return false;
        }

        return true;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        int newHashValue = super.draw(canvas, clipShape);
        if (newHashValue == -1) return newHashValue;

        if (background != null) {
            float offset;
            // The background takes the slot the custom icon does not use: next to the left icon
            // normally, and two icon widths in from the right in right-to-left layouts.
            if (PlayerOverlayView.isRightToLeft) offset = widthFactor - heightFactor * 2f * canvas.getHeight() / canvas.getWidth();
            else offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            background.setFactors(xFactor + offset, yFactor, heightFactor, heightFactor);
            background.draw(canvas, clipShape);
        }

        int iconsHashValue = drawIcons(canvas, clipShape);
        // An icon's value replaces the panel's only when it is positive.
        if (iconsHashValue > 0) newHashValue = iconsHashValue;
        return newHashValue;
    }

    public void setBitmap(Bitmap newBitmap) {
        customBitmap = newBitmap;

        // An existing custom icon is reused and only its layer is refreshed. Otherwise updateIcons
        // creates it, along with the left and right icons if applySettings has not yet done so.
        if (customIcon != null) {
            if (newBitmap == null) {
                customIcon.releaseResources();
                customIcon = null;
            }
            else {
                customIcon.bitmap = newBitmap;
                customIcon.updateLayer();
            }
        }
        else if (newBitmap != null) updateIcons();
    }

    @Override
    public void applySettings() {
        super.applySettings();
        updateIcons();

        // Built once, only for autoHide; its position is set in draw.
        if (autoHide && background == null) {
            background = new PlaybackStateIcon(0, 0, 0, 0, false);
            background.setVertical(true);
            background.setState(0, -1);
            background.setPadding(new float[] { 0.01f, 0.01f, 0.01f, 0.01f });
        }
    }

    public void show(int duration) {
        long now = System.currentTimeMillis();

        // Visibility is checked before the new duration is stored, so the fade-in restarts only
        // when the row was hidden. Calling show again while visible only extends the timer, and -1
        // clears the fade-in.
        if (!isVisible() && duration >= 0) {
            fadeInStart = now;
        }
        else if (duration == -1) {
            fadeInStart = 0;
        }

        this.duration = duration;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Only resources are released here. The icons and background stay referenced, so a later
        // applySettings reuses them rather than recreating them.
        if (leftIcon != null) leftIcon.releaseResources();
        if (rightIcon != null) rightIcon.releaseResources();
        if (customIcon != null) customIcon.releaseResources();
        if (background != null) background.reload();
    }

    public void setDimmed(boolean newDimmed) {
        // Has no effect unless autoHide was set and applySettings has created the background.
        if (background == null) return;

        if (newDimmed) background.setState(1, 0);
        else background.setState(0, -1);
    }
}
