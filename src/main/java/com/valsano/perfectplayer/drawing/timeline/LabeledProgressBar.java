/*
 * Draws a timeline bar with a label row above it. The row holds title, a " - " separator and
 * subtitle, placed from the right in right-to-left layouts and from the left otherwise. Each text
 * draw returns its width in pixels, and that running width becomes the offset of the next piece,
 * so missing pieces close up. The bar sits in the band between progress and limit and gets a
 * background, buffered fill and progress plus an outline. The return value is calcTouchFraction
 * over the full area height.
 */
package com.valsano.perfectplayer.drawing.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.ShapeUtil;

public class LabeledProgressBar extends com.valsano.perfectplayer.drawing.ProgressBar2 {
    /**
     * The separator is drawn only when the text before it has non-zero width.
     */
    private ScrollingText label = new ScrollingText(" - ", ThemeResources.timelineText);
    private RectF barRect3 = new RectF();
    private RectF fillRect = new RectF();

    @Override
    protected float drawContent(Canvas canvas) {
        // relScale turns 1% of canvas height into a width fraction. Example: 1080 / 1920 = 0.5625
        // gives a gap of 0.005625 of the width.
        float relScale = ((float) canvas.getHeight() / canvas.getWidth());
        float titleSpace = 0.3f;

        // Right-to-left draws the subtitle at the right end first. The separator and the title are
        // right-aligned and pushed left by the accumulated width.
        if (PlayerOverlayView.isRightToLeft){
            float subtitleWidth = 0;
            if (subtitle != null) {
                float w = relScale * 0.01f;
                subtitle.setBounds(left + right - titleSpace - w, top, titleSpace, progress);
                subtitle.setAlpha(opacity);
                subtitleWidth += subtitle.draw(canvas);
            }
            if (subtitleWidth > 0) {
                label.setBounds(left + right - titleSpace - relScale * 0.01f, top, titleSpace, progress);
                label.setOffsets(-subtitleWidth, 0, 0, 0);
                label.setAlignment(2);
                label.setAlpha(opacity);
                subtitleWidth += label.draw(canvas);
            }

            if (title != null) {
                title.setBounds(left + right - titleSpace - relScale * 0.01f, top, titleSpace, progress);
                title.setOffsets(-subtitleWidth, 0, 0, 0);
                title.setAlignment(2);
                title.setAlpha(opacity);
                title.draw(canvas);

            }
        } else {
            float titleWidth = 0;
            if (title != null) {
                float w = relScale * 0.01f;
                title.setBounds(left + w, top, titleSpace, progress);
                title.setAlpha(opacity);
                titleWidth += title.draw(canvas);
            }

            if (titleWidth > 0) {
                label.setBounds(left + relScale * 0.01f, top, titleSpace, progress);
                label.setOffsets(titleWidth, 0, -titleWidth, 0);
                label.setAlpha(opacity);
                titleWidth += label.draw(canvas);
            }

            if (subtitle != null) {
                subtitle.setBounds(left + relScale * 0.01f, top, titleSpace, progress);
                subtitle.setOffsets(titleWidth, 0, -titleWidth, 0);
                subtitle.setAlignment(0);
                subtitle.setAlpha(opacity);
                subtitle.draw(canvas);
            }
        }

        // Example: height 1000, top 0.8, limit 0.1, progress 0.04 give h = 45, t = 855, b = 900,
        // so the bar fills the lower three quarters of the band.
        float h = canvas.getHeight() * (limit - progress) * 0.75f;
        float l = canvas.getWidth() * left;
        float t = canvas.getHeight() * (top + limit) - h;
        // right is a width fraction, so r is l plus that width.
        float r = canvas.getWidth() * right + l;
        float b = t + h;

        ShapeUtil.applyColorAlpha(ThemeResources.timelineBg, opacity, paint);
        barRect3.set(l, t, r, b);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barRect3, paint);

        if (enabled) {
            // Enabled: progress is drawn before the buffered fill, which then lies above the bar.
            // Disabled: the buffered fill goes first and progress is drawn on top of it.
            drawProgress(canvas, barRect3, h);
        }

        if (ratio > 0) {
            // ratio is a percentage. Example: ratio 50, width 1000, right 0.8 gives fw = l + 400.
            float fw = ratio / 100 * (canvas.getWidth() * right) + l;

            if (enabled) {
                // Enabled puts the buffered strip in the quarter above the bar. In the example
                // that runs from 840 to 855.
                fillRect.set(l, t - (canvas.getHeight() * (limit - progress) - h), fw, t);
            } else {
                fillRect.set(l, t, fw, b);
            }
            ShapeUtil.applyColorAlpha(enabled ? ThemeResources.timelineLineBufferedOver : ThemeResources.timelineLineBuffered, opacity, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(fillRect, paint);

        }

        if (!enabled) {
            drawProgress(canvas, barRect3, h);
        }

        ShapeUtil.applyColorAlpha(ThemeResources.timelineLineStroke, opacity, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(barRect3, paint);
        // The rectangle is widened to the full area height, so the touch area is taller than the
        // drawn bar.
        l = barRect3.left;
        t = canvas.getHeight() * top;
        r = barRect3.right;
        b = t + canvas.getHeight() * limit;
        barRect3.set(l, t, r, b);

        return calcTouchFraction(barRect3);
    }
}
