/*
 * Draws a sprite that fades in, stays visible, fades out and then stops, with a progress bar
 * painted over it at the same opacity. After setTimings and start, each draw call advances a phase
 * sequence chosen by which of rampMillis, holdMillis and fadeMillis is still nonzero. Each phase
 * change restarts startTimeMillis, and each duration is zeroed once its phase ends. setProgress
 * supplies the fill level that drawBar renders, reload detaches the bar so draw stops, and
 * isActive combines these flags.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ShapeUtil;

public class TimedProgressBar extends BitmapSprite {
    /**
     * This stays 0 while idle; the clock starts on the first draw after start, not at the start
     * call itself.
     */
    private long  startTimeMillis = 0;
    private int   rampMillis      = 0;
    private int   fadeMillis      = 0;
    private int   holdMillis      = 0;

    private boolean finished      = false;
    private boolean startRequested = false;
    private boolean started       = false;
    /**
     * This is set by enableHoldClear; without it the hold phase restarts each time it elapses.
     */
    private boolean clearHoldOnCycle = false;
    private boolean detached      = false;
    private boolean paused        = false;

    private float progressPercent = 0;
    private RectF progressRect = new RectF();

    private Path clipPath = null;
    private Paint paint = new Paint();

    public TimedProgressBar(float x, float y, float width, float height, boolean centerHorizontally) {
        super(x, y, width, height, centerHorizontally);
        setVertical(false);
    }

    /**
     * A zero duration skips that phase; if all three are zero, the first draw after start marks
     * the bar finished without painting.
     */
    public void setTimings(int rampMs, int holdMs, int fadeMs) {
        rampMillis = rampMs;
        holdMillis = holdMs;
        fadeMillis = fadeMs;
    }

    public void drawBar(Canvas canvas, float alpha) {
        // Nothing is painted after the sequence ends unless the bar is paused, which switches to
        // the overlay placement below.
        if (finished && !paused) return;

        paint.setAntiAlias(true);

        float left, top, width, bottom;

        // outer bar
        if (!finished) {
            RectF bounds = getBounds();

            // Sizes are fractions of the sprite bounds, with defaults when the theme gives none;
            // for example, bounds of 1000×400 at the origin with no theme values give left 250,
            // top 300, width 500 and bottom 310.
            left   = bounds.left + bounds.width()* (ThemeResources.splashProgressBarWidth > 0 ? (1- ThemeResources.splashProgressBarWidth)/2 : 0.25f);
            top    = bounds.top + bounds.height()* (ThemeResources.splashProgressBarTopPos > 0 ? ThemeResources.splashProgressBarTopPos : 0.75f);
            width  = bounds.width()* (ThemeResources.splashProgressBarWidth > 0 ? ThemeResources.splashProgressBarWidth : 0.5f);
            bottom = top + bounds.height()* (ThemeResources.splashProgressBarHeight > 0 ? ThemeResources.splashProgressBarHeight : 0.025f);

            // A zero background color means no background fill is drawn.
            if (ThemeResources.splashProgressBarBg != 0) {
                progressRect.set(left, top, left + width, bottom);
                ShapeUtil.applyColorAlpha(ThemeResources.splashProgressBarBg, alpha, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(progressRect, paint);
            }
        } else {
            // Once finished, the bar is placed from the overlay layout fractions instead of the
            // sprite bounds and is 0.006 of the canvas height thick. Without the info bar on top,
            // its width leaves room for one cell height, taken from the left edge unless the
            // layout is right-to-left.
            if (ThemeResources.isInfoBarOnTop()) {
                left   = canvas.getWidth() * PlayerOverlayView.itemX +  canvas.getHeight() * 0.01f;
                top    = canvas.getHeight() * (PlayerOverlayView.itemY + PlayerOverlayView.cellHeight * 2 - 0.01f);
                width  = canvas.getWidth() * PlayerOverlayView.itemWidth - canvas.getHeight() * 0.02f;
            } else {
                left   = PlayerOverlayView.isRightToLeft ? canvas.getWidth() * PlayerOverlayView.itemX + canvas.getHeight() * 0.01f : canvas.getWidth() * PlayerOverlayView.itemX + canvas.getHeight() * (PlayerOverlayView.cellHeight +0.01f);
                top    = canvas.getHeight() * (PlayerOverlayView.itemY + 0.012999999f - 0.006f);
                width  = canvas.getWidth() * PlayerOverlayView.itemWidth - canvas.getHeight() * (PlayerOverlayView.cellHeight+0.025999999f);
            }

            bottom = top + canvas.getHeight() * 0.006f;

            progressRect.set(left, top, left + width, bottom);
            ShapeUtil.applyColorAlpha(ThemeResources.splashProgressBarBgFinished, alpha, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(progressRect, paint);
        }

        // progress fill
        progressRect.set(left, top, progressPercent/100f*width + left, bottom);
        ShapeUtil.applyColorAlpha(finished ? ThemeResources.splashProgressBarFgFinished : ThemeResources.splashProgressBarFg, alpha, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(progressRect, paint);

        // bar border
        progressRect.set(left, top, left + width, bottom);
        ShapeUtil.applyColorAlpha(ThemeResources.splashProgressBarStroke, alpha, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(progressRect, paint);

    }

    @Override
    public void draw(Canvas canvas) {
        // detached is set by reload and never cleared here, so a reloaded bar stops drawing.
        if (finished || detached) return;

        if (startTimeMillis == 0 && !startRequested) return;

        if (startRequested) {
            startRequested = false;
            startTimeMillis = System.currentTimeMillis();
        }

        long now = System.currentTimeMillis();

        float alpha;

        if (rampMillis != 0) {
            // For example, with a 400 ms ramp, 100 ms after start gives alpha 0.25. Once alpha
            // passes 1, the ramp is zeroed and the clock restarted, so the hold is measured from
            // the end of the ramp.
            alpha = (float) (now - startTimeMillis) / (float) rampMillis;
            if (alpha > 1) {
                rampMillis = 0;
                alpha = 1;
                startTimeMillis = System.currentTimeMillis();
            }

        } else if (holdMillis != 0) {
            // fully visible while holding
            alpha = 1;
            if ((float) (now - startTimeMillis) / (float) holdMillis > 1) {
                // Unless enableHoldClear was called, holdMillis stays set and this branch keeps
                // restarting its clock, so the fade phase is not reached.
                if (clearHoldOnCycle) holdMillis = 0;
                startTimeMillis = System.currentTimeMillis();
            }

        } else if (fadeMillis != 0) {
            alpha = 1f - (float) (now - startTimeMillis) / (float) fadeMillis;
            // Alpha is clamped at 0 and fadeMillis is cleared, so the next draw falls to the final
            // branch and marks the bar finished.
            if (alpha < 0) {
                alpha = 0;
                fadeMillis = 0;
            }
        } else {
            // Resetting startTimeMillis also makes the idle check above true.
            startTimeMillis = 0;
            finished = true;
            return;
        }

        // In split style the sprite and bar are clipped to the rounded bounds, with a radius of
        // one sixth of a cell height in pixels; this save must stay paired with the restore at the
        // end.
        if (ThemeResources.isSplitStyle()) {
            canvas.save();

            if (clipPath == null) {
                clipPath = new Path();
            } else {
                clipPath.reset();
            }

            float radius = PlayerOverlayView.cellHeight * canvas.getHeight() / 6f;
            clipPath.addRoundRect(getBounds(), radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        // The same alpha is passed to drawBar, so the bar fades together with the sprite.
        setOpacity(alpha);
        super.draw(canvas);

        drawBar(canvas, alpha);

        if (ThemeResources.isSplitStyle()) {
            canvas.restore();
        }
    }

    /**
     *
     * @param percentage 0..100
     */
    public void setProgress(float percentage) {
        // For example, -5 becomes 0 and 130 becomes 100.
        progressPercent = percentage < 0 ? 0 : (percentage > 100) ? 100 : percentage;
    }

    @Override
    public void reload() {
        super.reload();
        detached = true;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isActive() {
        // This is false only when the bar is detached, finished and not paused at the same time.
        return !detached || !finished || paused;
    }

    public boolean isDetached() {
        return detached;
    }

    public void enableHoldClear() {
        clearHoldOnCycle = true;
    }

    public void start() {
        // Only the first call has any effect, and nothing resets started, so a bar runs its
        // sequence once.
        if (started) return;

        startRequested = true;
        started = true;
    }
}
