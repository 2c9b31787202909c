package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;

/**
 * Row of up to three square IconItems plus, with autoHide, a PlaybackStateIcon background.
 * Visibility and fading are timed by show().
 */
public class IndicatorOverlay extends Panel {
    private IconItem topIcon = null;
    private IconItem middleIcon = null;
    private IconItem bottomIcon = null;
    private boolean autoHide = false;

    private PlaybackStateIcon background = null;

    private Bitmap topBitmap = null;
    private Bitmap middleBitmap = null;
    private Bitmap customBitmap = null;

    private int duration = -1;
    private long startTime = 0;
    private long hideTime = 0;
    private float progress = 1;

    public IndicatorOverlay() {
        this(false);
    }

    public IndicatorOverlay(boolean autoHide) {
        this.autoHide = autoHide;

        topBitmap = ThemeResources.getIcon(2316);
        middleBitmap = ThemeResources.getIcon(2317);
    }

    private int drawIcons(Canvas canvas, ClipShape clipShape) {
        // While hidden, no icons are drawn and 0 is returned.
        if (!isVisible()) return 0;

        updateProgress();
        int newHashValue = 0;

        if (topIcon != null) {
            // Height is passed as the width too, and heightFactor * height / width converts it to
            // a width fraction so icons stay square. For example, 0.1 on 1920x1080 gives 0.05625.
            topIcon.setBounds(xFactor, yFactor, heightFactor, heightFactor);
            topIcon.setAlpha(progress);
            int hashValue = topIcon.draw(canvas, clipShape);
            // +100/+200/+300 tell the icons apart. When several report a hash, the last one drawn
            // wins.
            if (hashValue > 0) newHashValue = hashValue + 100;
        }

        if (middleIcon != null) {
            float offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            middleIcon.setBounds(xFactor + widthFactor - offset, yFactor, heightFactor, heightFactor);
            middleIcon.setAlpha(progress);
            int hashValue = middleIcon.draw(canvas, clipShape);
            if (hashValue > 0) newHashValue = hashValue + 200;
        }

        if (bottomIcon != null) {
            float offset;
            // In right-to-left layouts the bottom icon sits one icon width in from the left.
            // Otherwise it sits two icon widths in from the right edge.
            if (PlayerOverlayView.isRightToLeft) offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            else offset = widthFactor - 2f * heightFactor * canvas.getHeight() / canvas.getWidth();
            bottomIcon.setBounds(xFactor + offset, yFactor, heightFactor, heightFactor);
            bottomIcon.setAlpha(progress);
            int hashValue = bottomIcon.draw(canvas, clipShape);
            if (hashValue > 0) newHashValue = hashValue + 300;
        }

        return newHashValue;
    }

    private void updateProgress() {
        progress = 1.0f;

        long now = System.currentTimeMillis();

        // Fade in over 250 ms after hideTime, clamped to 0..1.
        if (hideTime == 0) progress = 1.f;
        else {
            progress = (float)(now - hideTime) / 250;

            if (progress < 0) progress = 0;
            else if (progress > 1) progress = 1;
        }

        // Fade out over the last 250 ms of a positive duration. For example, with duration 1000,
        // 850 ms after start gives -(850 - 1000) / 250 = 0.6.
        if (progress == 1 && duration > 0 && startTime != 0 && now - startTime > duration - 250) {
            progress = -(float)(now - startTime - duration) / 250;

            if (progress < 0) progress = 0;
            else if (progress > 1) progress = 1;
        }
    }

    private void updateIcons() {
        if (topIcon == null) {
            topIcon = new IconItem(xFactor, yFactor, heightFactor, heightFactor, ThemeResources.isNotClassic() ? 2 : 1);
            float topPadding = 0.006f + getInsets()[1];
            // Top and bottom insets always sum to 0.02. For example, a panel top inset of 0.004
            // gives 0.010 and 0.010.
            topIcon.setInsets(new float[] { 0.01f, topPadding, 0.01f, 0.02f - topPadding });
            topIcon.setLocked(true);
            topIcon.bitmap = topBitmap;
            topIcon.repeatMode = 1;
            topIcon.fillColor = ThemeResources.buttonBg;
            topIcon.setHoverColor(ThemeResources.buttonPressed);
            topIcon.setGlowColor(ThemeResources.buttonRollover);
            topIcon.setRounded(true);
            // applySettings builds the icon's layer. setBitmap later relies on it existing before
            // updateLayer.
            topIcon.applySettings();
        }

        if (middleIcon == null) {
            middleIcon = new IconItem(0, 0, 0, 0, ThemeResources.isNotClassic() ? 2 : 1);
            float bottomPadding = 0.006f + getInsets()[3];
            middleIcon.setInsets(new float[] { 0.01f, 0.02f - bottomPadding, 0.01f, bottomPadding });
            middleIcon.setLocked(true);
            middleIcon.bitmap = middleBitmap;
            middleIcon.repeatMode = 1;
            middleIcon.fillColor = ThemeResources.buttonBg;
            middleIcon.setHoverColor(ThemeResources.buttonPressed);
            middleIcon.setGlowColor(ThemeResources.buttonRollover);
            middleIcon.setRounded(true);
            middleIcon.applySettings();
        }

        // The bottom icon exists only while customBitmap is non-null. Top and middle are created
        // just above, so their insets can be read.
        if (customBitmap != null && bottomIcon == null) {
            bottomIcon = new IconItem(0, 0, 0, 0, ThemeResources.isNotClassic() ? 2 : 1);
            if (PlayerOverlayView.isRightToLeft) {
                float topPadding = 0.006f - topIcon.getInsets()[3];
                bottomIcon.setInsets(new float[] { 0.01f, topPadding, 0.01f, 0.02f - topPadding });
            }
            else {
                float bottomPadding = 0.006f - middleIcon.getInsets()[1];
                bottomIcon.setInsets(new float[] { 0.01f, 0.02f - bottomPadding, 0.01f, bottomPadding });
            }
            bottomIcon.setLocked(true);
            bottomIcon.bitmap = customBitmap;
            bottomIcon.repeatMode = 1;
            bottomIcon.fillColor = ThemeResources.buttonBg;
            bottomIcon.setHoverColor(ThemeResources.buttonPressed);
            bottomIcon.setGlowColor(ThemeResources.buttonRollover);
            bottomIcon.setRounded(true);
            bottomIcon.applySettings();
        }
        else if (customBitmap == null && bottomIcon != null) {
            bottomIcon.releaseResources(); // Clean up resources
            bottomIcon = null;
        }
    }

    private boolean isVisible() {
        long now = System.currentTimeMillis();

        // An expired or -1 duration is reset to -1, so the overlay stays hidden until show() is
        // called again. A duration of 0 never expires.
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
            // The background takes the second slot: one icon width from the left, or two from the
            // right in right-to-left layouts.
            if (PlayerOverlayView.isRightToLeft) offset = widthFactor - heightFactor * 2f * canvas.getHeight() / canvas.getWidth();
            else offset = heightFactor * canvas.getHeight() / canvas.getWidth();
            background.setFactors(xFactor + offset, yFactor, heightFactor, heightFactor);
            background.draw(canvas, clipShape);
        }

        int iconsHashValue = drawIcons(canvas, clipShape);
        // A positive icon hash replaces the panel's own value.
        if (iconsHashValue > 0) newHashValue = iconsHashValue;
        return newHashValue;
    }

    public void setBitmap(Bitmap newBitmap) {
        customBitmap = newBitmap;

        if (bottomIcon != null) {
            if (newBitmap == null) {
                bottomIcon.releaseResources();
                bottomIcon = null;
            }
            else {
                bottomIcon.bitmap = newBitmap;
                bottomIcon.updateLayer();
            }
        }
        else if (newBitmap != null) updateIcons();
    }

    @Override
    public void applySettings() {
        super.applySettings();
        updateIcons();

        // The background is created only with autoHide. setDimmed does nothing without it.
        if (autoHide && background == null) {
            background = new PlaybackStateIcon(0, 0, 0, 0, false);
            background.setVertical(true);
            background.setState(0, -1);
            background.setPadding(new float[] { 0.01f, 0.01f, 0.01f, 0.01f });
        }
    }

    public void show(int duration) {
        long now = System.currentTimeMillis();

        // The fade-in restarts only when the overlay is currently hidden. Calling isVisible here
        // may itself reset an expired duration to -1.
        if (!isVisible() && duration >= 0) {
            hideTime = now;
        }
        else if (duration == -1) {
            hideTime = 0;
        }

        this.duration = duration;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (topIcon != null) topIcon.releaseResources();
        if (middleIcon != null) middleIcon.releaseResources();
        if (bottomIcon != null) bottomIcon.releaseResources();
        if (background != null) background.reload();
    }

    public void setDimmed(boolean newDimmed) {
        if (background == null) return;

        if (newDimmed) background.setState(1, 0);
        else background.setState(0, -1);
    }
}
