/*
 * Draws a progress bar along the top of its area, with the title under its left end and the
 * subtitle under its right end. The label widths from the last draw, plus padding, are kept for
 * the getters. Below that the flow matches the other timeline bars: background, progress and
 * buffered fill in an order set by enabled, then the outline. The return value is
 * calcTouchFraction over the full area height.
 */
package com.valsano.perfectplayer.drawing.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ShapeUtil;

/**
 * Progress bar drawn along the top of its area, with optional labels on its left and right below it.
 */
public class TopProgressBar extends com.valsano.perfectplayer.drawing.ProgressBar2 {
    private RectF barRect2 = new RectF();
    private RectF fillRect = new RectF();
    /**
     * Widths get 1% of canvas height added when non-zero. A null title or subtitle leaves the
     * previous value in place.
     */
    private float leftLabelWidth = 0;
    private float rightLabelWidth = 0;

    public float getLeftLabelWidth() {
        return leftLabelWidth;
    }

    public float getRightLabelWidth() {
        return rightLabelWidth;
    }

    @Override
    protected float drawContent(Canvas canvas) {
        float relScale = ((float) canvas.getHeight() / canvas.getWidth());

        if (title != null) {
            float w = relScale * 0.01f;
            // Labels sit in the bottom strip of height progress, below the bar.
            title.setBounds(left + w, top + (limit - progress), 0.1f, progress);
            title.setAlpha(opacity);
            leftLabelWidth = title.draw(canvas);
            if(leftLabelWidth > 0) {
                leftLabelWidth += 0.01f * canvas.getHeight();
            }
        }

        if (subtitle != null) {
            float w = relScale * 0.01f;
            subtitle.setBounds(left + right - 0.1f - w, top + (limit - progress), 0.1f, progress);
            subtitle.setAlpha(opacity);
            rightLabelWidth = subtitle.draw(canvas);
            if(rightLabelWidth > 0) {
                rightLabelWidth += 0.01f * canvas.getHeight();
            }
        }

        // The bar takes 75% of the band above the labels. Example: height 1000, limit 0.1,
        // progress 0.04 gives h = 45.
        float h = canvas.getHeight() * (limit - progress) * 0.75f;
        float l = canvas.getWidth() * left;
        float t = canvas.getHeight() * top;
        float r = canvas.getWidth() * right + l;
        float b = t + h;

        ShapeUtil.applyColorAlpha(ThemeResources.timelineBg, opacity, paint);
        barRect2.set(l, t, r, b);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barRect2, paint);

        if (enabled) {
            drawProgress(canvas, barRect2, h);
        }

        if (ratio > 0) {
            float fw = ratio / 100 * (canvas.getWidth() * right) + l;
            if (enabled) {
                // Enabled puts the buffered fill in the quarter between the bar and the labels, 15
                // px in the example.
                fillRect.set(l, t + h, fw, t + canvas.getHeight() * (limit - progress));
            } else {
                fillRect.set(l, t, fw, b);
            }
            ShapeUtil.applyColorAlpha(enabled ? ThemeResources.timelineLineBufferedOver : ThemeResources.timelineLineBuffered, opacity, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(fillRect, paint);
        }

        if (!enabled) {
            drawProgress(canvas, barRect2, h);
        }

        ShapeUtil.applyColorAlpha(ThemeResources.timelineLineStroke, opacity, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(barRect2, paint);
        // Widened to the full area height before the touch test, so the labels' strip also counts.
        l = barRect2.left;
        t = canvas.getHeight() * top;
        r = barRect2.right;
        b = t + canvas.getHeight() * limit;
        barRect2.set(l, t, r, b);

        return calcTouchFraction(barRect2);
    }
}
