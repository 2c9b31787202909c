/*
 * Pairs a LabelledSpriteView with an IndicatorOverlay built without autoHide, so there is no
 * background icon and no dimming. Bounds, alpha, colours, insets, setup and release are forwarded
 * to both. The overlay's fill and stroke are transparent, so it adds only its icons.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.drawing.ClipShape;

public class OverlayWrapper extends LabelledSpriteView {

    private IndicatorOverlay overlay = null;

    public OverlayWrapper() {
        overlay = new IndicatorOverlay();
        overlay.fillColor = 0;
        overlay.strokeColor = 0;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        int newHashValue = super.draw(canvas, clipShape);
        if (newHashValue == -1) return newHashValue;

        return overlay.draw(canvas, clipShape);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        overlay.setAlpha(alpha);
    }

    @Override
    public void setBounds(float newXFactor, float newYFactor, float newWidthFactor, float newHeightFactor) {
        super.setBounds(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
        overlay.setBounds(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
    }

    @Override
    public void setHoverColor(int color) {
        super.setHoverColor(color);
        overlay.setHoverColor(color);
    }

    @Override
    public void setInsets(float[] newInsets) {
        super.setInsets(newInsets);
        overlay.setInsets(newInsets);
    }

    @Override
    public void setGlowColor(int color) {
        super.setGlowColor(color);
        overlay.setGlowColor(color);
    }

    @Override
    public void applySettings() {
        super.applySettings();
        overlay.applySettings();
    }

    public void setLayoutMode(int mode) {
        // The mode is passed on as a show duration: -1 hides the icons, 0 shows them with no
        // limit, and a positive value shows them for that many milliseconds.
        overlay.show(mode);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        overlay.releaseResources();
    }
}
