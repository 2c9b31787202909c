/*
 * Draws a panel with a bitmap layer on top, and the layer takes its bitmap or asset path, padding
 * and anchor from the public fields whenever updateLayer runs. applySettings must come first: it
 * creates the layer once and then calls updateLayer, and every later setBounds is copied to the
 * layer. While drawing, drawFill tints the layer and, with flag bit 4, shrinks its padding as the
 * panel's glint grows. draw then paints the layer over the panel at the panel's alpha.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;

public class IconItem extends Panel {
    private BitmapSprite layer = null;
    /**
     * Bit 2 sets hidden. Bit 4 flips the layer and makes its padding follow the glint, but only
     * when bit 2 is also set.
     */
    private int flags;

    public float[] position = { 0f, 0f, 0f, 0f };
    public float[] shadowOffset = { 0.005f, 0.005f, 0.005f, 0.005f };
    /**
     * Holds the panel insets plus shadowOffset for each side and is rebuilt by each updateLayer;
     * fadedRect is a reused scratch array that drawFill fills with scaled copies.
     */
    private float[] drawRect = new float[] { 0, 0, 0, 0 };
    private float[] fadedRect = new float[] { 0, 0, 0, 0 };
    public Bitmap bitmap = null;
    public String assetPath = null;
    public boolean untinted = true;
    public boolean keepAspectRatio = false;
    public int repeatMode = 2;

    public IconItem(float newXFactor, float newYFactor, float newWidthFactor, float newHeightFactor, int newFlags) {
        super(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
        setFlags(newFlags);
    }

    public IconItem(int newFlags) {
        setFlags(newFlags);
    }

    private void setFlags(int flagBits) {
        flags = flagBits;
        hidden = (flags & 2) == 2;
        // Rounding is turned on here only when bit 2 is clear.
        if (!hidden) setRounded(true);
    }

    @Override
    protected float drawFill(Canvas canvas, int overrideFill, long blinkTime, boolean draw) {
        // The layer's padding and tint are driven only when hidden is set and applySettings has created
        // the layer.
        boolean hasBitmap = (hidden && layer != null && drawRect != null);

        if (hasBitmap) {
            // The non-drawing pass restores the full padding and a transparent tint, undoing any
            // glint scaling from the previous frame.
            if (!draw) {
                layer.setPadding(drawRect);
                layer.setTint(Color.TRANSPARENT);
            }
            else {
                layer.setTint(overrideFill);
            }
        }

        float glintPower = super.drawFill(canvas, overrideFill, blinkTime, draw);

        if (draw && hasBitmap) {
            if ((flags & 4) == 4) {
                // Shrink the bitmap padding as the glint grows
                glintPower *= 2.f;
                if (glintPower > 1.f) glintPower = 1.f;
                // Example: a glint of 0.125 doubles to 0.25, whose square root 0.5 gives a scale
                // of 0.5, so each padding side halves. A glint of 0.5 or more gives scale 0 and no
                // padding, and the doubled, capped value is what gets returned.
                float scale = 1.f - (float)Math.sqrt(glintPower);
                fadedRect[0] = drawRect[0] * scale;
                fadedRect[1] = drawRect[1] * scale;
                fadedRect[2] = drawRect[2] * scale;
                fadedRect[3] = drawRect[3] * scale;
                layer.setPadding(fadedRect);
            }
        }

        return glintPower;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        int newHashValue = super.draw(canvas, clipShape);
        // -1 from the panel means nothing was drawn, so the layer is skipped as well.
        if (newHashValue == -1) return newHashValue;

        if (layer != null) {
            layer.setOpacity(alpha);
            layer.draw(canvas, clipShape);
        }

        return newHashValue;
    }

    @Override
    public void setBounds(float newXFactor, float newYFactor, float newWidthFactor, float newHeightFactor) {
        super.setBounds(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
        if (layer != null) layer.setFactors(newXFactor, newYFactor, newWidthFactor, newHeightFactor);
    }

    @Override
    public void applySettings() {
        if (layer == null) {
            // The layer is built once, so keepAspectRatio is read only at creation. Later changes need a
            // new layer.
            layer = new BitmapSprite(xFactor, yFactor, widthFactor, heightFactor, keepAspectRatio);
            if (hidden && (flags & 4) == 4) layer.setFlipped(true);
        }
        updateLayer();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (layer != null) layer.reload();
    }

    public Bitmap getBitmap() {
        // Null until applySettings has created the layer.
        return layer != null ? layer.getBitmap() : null;
    }

    public void updateLayer() {
        // Must follow applySettings, because it uses the layer without a null check.
        layer.setVertical(locked);
        layer.setCentered(flat);
        // Example: an inset of 0.01 with the default offset of 0.005 gives 0.015 on that side.
        drawRect = new float[] { insets[0] + shadowOffset[0], insets[1] + shadowOffset[1], insets[2] + shadowOffset[2], insets[3] + shadowOffset[3] };
        layer.setPadding(drawRect);
        layer.setAnchor(repeatMode);
        // A bitmap wins over assetPath, and untinted applies only to the path case.
        if (bitmap != null) {
            layer.setBitmap(bitmap);
        }
        else {
            layer.setPath(assetPath);
            layer.setUntinted(untinted);
        }
    }

}
