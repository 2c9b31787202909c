/*
 * Draws a seek track centred vertically in its area, with the title on the left and the subtitle
 * on the right. The width each label draws is taken off the track, so the track sits between them.
 * When roundedTimeline is set, the track is drawn and clipped as a rounded rectangle. The layering
 * order is background, then progress and buffered fill in an order that depends on enabled, then
 * the outline. The return value is calcTouchFraction over the full area height.
 */
package com.valsano.perfectplayer.drawing.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ProgressBar2;
import com.valsano.perfectplayer.drawing.ShapeUtil;

/**
 * Seek bar with a vertically centered track and optional title and subtitle on its left and right.
 */
public class SeekBar extends ProgressBar2 {
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    private RectF trackRect = new RectF();
    private RectF fillRect = new RectF();
    private float textOffset = 0;

    public SeekBar(){
        Paint.FontMetrics fontMetrics =  paint.getFontMetrics();
        float descendHeight = -(fontMetrics.top - fontMetrics.ascent) ;
        float ascendHeight = fontMetrics.bottom - fontMetrics.descent;
        // textOffset is the gap between the space above the ascent and below the descent, divided
        // by the full line height and halved. Example: top -10, ascent -8, descent 2, bottom 3
        // gives (2 - 1) / 13 / 2, about 0.038.
        textOffset = (descendHeight - ascendHeight) / (fontMetrics.bottom - fontMetrics.top) / 2;

    }

    @Override
    protected float drawContent(Canvas canvas) {
        float titleWidth = 0;

        if (title != null) {
            // Each label gets a 0.1-wide box. The width it returns, plus padding of 0.75% of the
            // height, is reserved on that side.
            title.setBounds(left, top, 0.1f, limit);
            float padding = canvas.getHeight() * 0.0075f;
            title.setAlpha(opacity);
            titleWidth = padding + title.draw(canvas);
        }

        float subtitleWidth = 0;
        if (subtitle != null) {
            subtitle.setBounds(left + right - 0.1f, top, 0.1f, limit);
            float padding = canvas.getHeight() * 0.0075f;
            subtitle.setAlpha(opacity);
            subtitleWidth = subtitle.draw(canvas) + padding;
        }

        float trackHeight = canvas.getHeight() * limit * 0.375f;
        // A height of 0.375 starting at 0.3125 of limit centres the track at 0.5 of limit, shifted
        // by textOffset.
        float trackTop = top + limit * 0.3125f + limit * textOffset;

        float trackLeft = canvas.getWidth() * left + titleWidth;
        float trackTopPx = canvas.getHeight() * trackTop;
        // The right end is the area's right edge minus subtitleWidth, because trackLeft already
        // includes titleWidth.
        float trackRight = canvas.getWidth() * right + trackLeft - (titleWidth + subtitleWidth);
        float trackBottom = trackTopPx + trackHeight;

        ShapeUtil.applyColorAlpha(ThemeResources.timelineBg, opacity, paint);
        trackRect.set(trackLeft, trackTopPx, trackRight, trackBottom);
        paint.setStyle(Paint.Style.FILL);

        if (ThemeResources.roundedTimeline) {
            canvas.drawRoundRect(trackRect, trackHeight / 2, trackHeight / 2, paint);
        } else {
            canvas.drawRect(trackRect, paint);
        }

        if (ThemeResources.roundedTimeline) {
            // The clip is widened by 1 px left and 2 px right. No save or restore surrounds it, so
            // it holds for the rest of this method.
            clipRect.set(trackLeft - 1, trackTopPx, trackRight + 2, trackBottom);
            clipPath.rewind();
            clipPath.addRoundRect(clipRect, trackHeight / 2, trackHeight / 2, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        if (enabled) {
            drawProgress(canvas, trackRect, trackHeight);
        }

        if (ratio > 0) {
            // Example: ratio 25 on a 600 px track gives fillWidth = trackLeft + 150.
            float fillWidth = ratio / 100 * (canvas.getWidth() * right - (titleWidth + subtitleWidth)) + trackLeft;

            if (enabled) {
                // Enabled keeps the buffered fill to the bottom quarter of the track.
                fillRect.set(trackLeft, trackTopPx + (0.75f * trackHeight), fillWidth, trackBottom);
            } else {
                fillRect.set(trackLeft, trackTopPx, fillWidth, trackBottom);
            }

            ShapeUtil.applyColorAlpha(enabled ? ThemeResources.timelineLineBufferedOver : ThemeResources.timelineLineBuffered, opacity, paint);
            paint.setStyle(Paint.Style.FILL);
            if (ThemeResources.roundedTimeline & !enabled) {
                canvas.drawRoundRect(fillRect, trackHeight / 2, trackHeight / 2, paint);
            } else {
                canvas.drawRect(fillRect, paint);
            }
        }

        if (!enabled) {
            drawProgress(canvas, trackRect, trackHeight);
        }

        ShapeUtil.applyColorAlpha(ThemeResources.timelineLineStroke, opacity, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        if (ThemeResources.roundedTimeline) {
            canvas.drawRoundRect(trackRect, trackHeight / 2, trackHeight / 2, paint);
        } else {
            canvas.drawRect(trackRect, paint);
        }
        // The touch rectangle keeps the track's x span but covers the full area height.
        float l = trackRect.left;
        float t = canvas.getHeight() * top;
        float r = trackRect.right;
        float b = t + canvas.getHeight() * limit;

        trackRect.set(l, t, r, b);

        return calcTouchFraction(trackRect);
    }
}
