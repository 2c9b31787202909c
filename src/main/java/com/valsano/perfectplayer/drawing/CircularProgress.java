/*
 * Draws a pie-style progress indicator. renderBitmap paints a background disc, a wedge of sweep
 * times 360 degrees and an optional outline into a cached square bitmap. draw then scales that
 * bitmap into a square placed by fractions of the canvas. Callers set layout, offsets, sweep and
 * alpha before calling draw, and a negative sweep hides the indicator. The bitmap and paint are
 * shared by both methods. draw re-renders only when the size changes, the cache is older than
 * three seconds, or the sweep has moved by more than 0.03, and release frees the bitmap.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.valsano.perfectplayer.ThemeResources;

public class CircularProgress
{
    private Bitmap bitmap = null;
    private long lastUpdate = 0;
    /**
     * Sweep used for the cached bitmap, compared with sweep to decide whether a re-render is
     * needed.
     */
    private float lastSweep = -1;
    private float xFactor;
    private float yFactor;
    private float sizeFactor;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Fraction of a full circle from 0 to 1; the initial -1 keeps draw from painting anything
     * until setSweep is called.
     */
    private float sweep = -1;
    private float alpha = 1;
    private Path arcPath = new Path();
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Paint paint = new Paint();

    private void renderBitmap(int size)
    {
        // A bitmap of the same width is cleared to transparent and reused instead of being
        // reallocated.
        if (bitmap != null && bitmap.getWidth() == size)
            bitmap.eraseColor(0);
        else
        {
            if (bitmap != null)
                bitmap.recycle();

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);

        dstRect.set(0, 0, size, size);
        // The paint is shared with draw, which changes its alpha, so the flags, alpha, style and
        // stroke are reset before painting.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);

        if (ThemeResources.listItemProgressBarBg != 0)
        {
            paint.setColor(ThemeResources.listItemProgressBarBg);
            canvas.drawOval(dstRect, paint);
        }

        paint.setColor(ThemeResources.listItemProgressBarFg);

        // Angle 270 is twelve o'clock and a positive sweep runs clockwise, so a sweep of 0.25
        // fills the top-right quarter. Below API 21 the wedge is built as a closed path from the
        // centre; newer versions get the same wedge from drawArc with useCenter.
        if (Build.VERSION.SDK_INT < 21)
        {
            arcPath.rewind();
            arcPath.moveTo(size / 2f, size / 2f);
            arcPath.arcTo(dstRect, 270, 360 * sweep);
            arcPath.close();
            canvas.drawPath(arcPath, paint);
        }
        else
            canvas.drawArc(dstRect, 270, 360 * sweep, true, paint);

        if (ThemeResources.listItemProgressBarStroke != 0)
        {
            paint.setColor(ThemeResources.listItemProgressBarStroke);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawOval(dstRect, paint);
        }

        // Records what the cache now holds, for the staleness checks in draw.
        lastSweep = sweep;
        lastUpdate = System.currentTimeMillis();
    }

    public float draw(Canvas canvas)
    {
        if (sweep < 0)
            return 0f;

        // offsetY is a fraction of canvas height, trimmed from both ends of the square, while
        // offsetX is added in pixels. For height 100, sizeFactor 0.5 and offsetY 0.05, the margin
        // is 5 and the side is 50 - 10 = 40.
        float margin = offsetY * canvas.getHeight();
        float size = sizeFactor * canvas.getHeight() - 2 * margin;

        int sizeInt = Math.round(size);

        if (bitmap == null || bitmap.getWidth() != sizeInt || lastUpdate == 0
            || lastUpdate < System.currentTimeMillis() - 3000 /* aged 3 secs */
            || Math.abs(sweep - lastSweep) > 0.03f)
            renderBitmap(sizeInt);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Alpha is applied only when the cached bitmap is drawn, so fading does not force a
        // re-render.
        paint.setAlpha(Math.round(255 * alpha));

        float top = yFactor * canvas.getHeight() + margin;
        float bottom = sizeFactor * canvas.getHeight() + top - 2 * margin;
        float left = xFactor * canvas.getWidth() + offsetX;
        // The width is set equal to the height so the square keeps its aspect; in the example
        // above draw returns 40, the horizontal space used.
        float right = left + bottom - top;

        dstRect.set(left, top, right, bottom);
        srcRect.set(0, 0, sizeInt, sizeInt);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        return right - left;
    }

    public void release()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    public void setLayout(float xFactor, float yFactor, float sizeFactor)
    {
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        this.sizeFactor = sizeFactor;
    }

    public void setSweep(float sweep)
    {
        this.sweep = sweep;
    }

    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY)
    {
        this.offsetY = offsetY;
    }
}
