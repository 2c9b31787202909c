/*
 * Pairs an OverlayBadge with an IndicatorOverlay that covers the same bounds. Geometry, alpha,
 * colours, insets, setup and release are forwarded to both so they stay in step. The indicator's
 * fill and stroke are 0, which is fully transparent as an Android color int, so only its icons and
 * background are painted over the badge.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.drawing.ClipShape;

public class IndicatorWrapper extends OverlayBadge {

    private IndicatorOverlay indicator = null;

    public IndicatorWrapper(boolean autoHide) {
        indicator = new IndicatorOverlay(autoHide);
        indicator.fillColor = 0;
        indicator.strokeColor = 0;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        int newHashValue = super.draw(canvas, clipShape);
        if (newHashValue == -1) return newHashValue;

        // Once the badge has drawn, its own value is dropped; whatever the indicator returns,
        // including -1, goes to the caller.
        return indicator.draw(canvas, clipShape);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        indicator.setAlpha(alpha);
    }

    @Override
    public void setBounds(float newXFactor, float newYFactor, float newWidthFactor, float newHeightFactor) {
        super.setBounds(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
        indicator.setBounds(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
    }

    @Override
    public void setHoverColor(int color) {
        super.setHoverColor(color);
        indicator.setHoverColor(color);
    }

    @Override
    public void setInsets(float[] newInsets) {
        super.setInsets(newInsets);
        indicator.setInsets(newInsets);
    }

    @Override
    public void setGlowColor(int color) {
        super.setGlowColor(color);
        indicator.setGlowColor(color);
    }

    public void setBitmap(Bitmap bitmap) {
        indicator.setBitmap(bitmap);
    }

    @Override
    public void applySettings() {
        super.applySettings();
        // The indicator's applySettings creates its icons and, with autoHide, the background. setDimmed
        // has no effect before that.
        indicator.applySettings();
    }

    /**
     * Follows IndicatorOverlay.show: -1 hides, 0 shows with no limit, and a positive value shows
     * for that many milliseconds.
     */
    public void show(int duration) {
        indicator.show(duration);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        indicator.releaseResources();
    }

    public void setDimmed(boolean newDimmed) {
        indicator.setDimmed(newDimmed);
    }
}
