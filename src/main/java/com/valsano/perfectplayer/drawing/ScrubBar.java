/*
 * Draws a vertical scroll bar for a carousel and turns touches into scrolling each frame. update
 * returns false when the content fits or the bar is disabled. Otherwise it draws the thumb and the
 * track outline and reads the shared TouchTracker state. Dragging the thumb scrolls in proportion
 * to the track, dragging elsewhere on the carousel surface scrolls directly and builds a fling
 * velocity that decays over later frames, and tapping the track off the thumb pages by one screen
 * of items. Consumed drag positions are written back to TouchTracker so each frame handles only
 * new movement.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;

import java.util.ArrayList;

public class ScrubBar
{
    /**
     * Only state 1 enables the bar; any other value makes update return false.
     */
    int state = 1;
    private float startFraction;
    private float topFraction;
    private float widthFraction;
    private float range;
    private RectF hitRect = new RectF();
    private float alpha = 1f;
    /**
     * Fling speed in fractions of canvas height per frame; 0 means no fling is active.
     */
    private float velocity = 0f;
    private long lastTime = 0;
    /**
     * Touch position at the last surface drag; -1 means none is recorded.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    private Paint paint = new Paint();
    /**
     * Fraction of canvas height used as padding at each end of the bar rectangles, read from the
     * theme once per instance.
     */
    private float thumbSize = ThemeResources.getVerticalMargin() / 2f;

    public ScrubBar(int state, float startFraction, float topFraction, float widthFraction, float range)
    {
        this.state = state;
        this.startFraction = startFraction;
        this.widthFraction = widthFraction;
        this.topFraction = topFraction;
        this.range = range;
    }

    public void reset()
    {
        velocity = 0f;
        lastTime = 0;
        lastTouchX = -1;
        lastTouchY = -1;
    }

    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    /**
     * Fling state is cleared only when one of the values really changes, so calling this every
     * frame with the same bounds keeps a fling running.
     */
    public void setBounds(float startFraction, float topFraction, float widthFraction, float range)
    {
        if (this.startFraction != startFraction || this.widthFraction != widthFraction
            || this.topFraction != topFraction || this.range != range)
        {
            this.startFraction = startFraction;
            this.widthFraction = widthFraction;
            this.topFraction = topFraction;
            this.range = range;
            reset();
        }
    }

    public boolean update(Carousel carousel, Canvas canvas, ArrayList<Panel> items, float offset,
        float itemSize)
    {
        if (items == null || state != 1)
            return false;

        // No bar is needed when the visible range covers all the items; the epsilon treats a
        // near-exact fit as fitting.
        if (range - offset >= items.size() * itemSize
            || Math.abs(range - offset - items.size() * itemSize) < 0.0000001f)
            return false;

        paint.setAntiAlias(true);

        // Thumb length is visible squared over content, i.e. the visible fraction of the track.
        // For example, visible 0.5 and content 2.0 give 0.125. The value is clamped to 0.03 so it
        // stays grabbable, and the clamped length is used for drag mapping.
        float scrollBarSize = (float) (Math.pow(range - offset, 2) / (items.size() * itemSize));
        float thumbPixels = thumbSize * canvas.getHeight();

        if (scrollBarSize < 0.03f)
            scrollBarSize = 0.03f;

        // Maximum scroll distance. The scroll offset maps linearly onto the free track length:
        // with visible 0.5, content 2.0 and thumb 0.125, scrolledHeight is 1.5, and an offset of
        // 0.75 puts the thumb at 0.75 × 0.375 / 1.5 = 0.1875.
        float scrolledHeight = items.size() * itemSize - (range - offset);
        float y = carousel.getScrollOffset() * (range - offset - scrollBarSize) / scrolledHeight;

        // This first rectangle spans the whole carousel width and is used only for hitArea. Y
        // comes from the last drag if a drag is in progress, otherwise from the primary touch.
        float x1 = startFraction * canvas.getWidth();
        float y1 = (topFraction + offset) * canvas.getHeight() + thumbPixels / 2;
        float x2 = x1 + widthFraction * canvas.getWidth();
        float y2 = y1 + (range - offset) * canvas.getHeight() - thumbPixels;

        hitRect.set(x1, y1, x2, y2);

        boolean hitArea = hitRect.contains(TouchTracker.getPrimaryX(),
            TouchTracker.getLastDragY() == -1 ? TouchTracker.getPrimaryY() : TouchTracker.getLastDragY());

        // In right-to-left layout the bar sits at the left edge, inset by the padding; otherwise
        // it fills the last edgeWidth of the carousel.
        x1 = PlayerOverlayView.isRightToLeft ? (startFraction * canvas.getWidth() + thumbPixels) :
            ((startFraction + widthFraction - carousel.edgeWidth) * canvas.getWidth());
        x2 = x1 + carousel.edgeWidth * canvas.getWidth() - thumbPixels;
        y1 = (topFraction + offset + y) * canvas.getHeight() + thumbPixels / 2;
        y2 = y1 + scrollBarSize * canvas.getHeight() - thumbPixels;

        hitRect.set(x1, y1, x2, y2);

        ShapeUtil.applyColorAlpha(ThemeResources.scrollBarFg, this.alpha, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(hitRect, paint);

        boolean inThumb = hitRect.contains(TouchTracker.getPrimaryX(),
            TouchTracker.getLastDragY() == -1 ? TouchTracker.getPrimaryY() : TouchTracker.getLastDragY());
        boolean inClickedThumb = hitRect.contains(TouchTracker.getReleaseX(), TouchTracker.getReleaseY());
        // Saved before hitRect is reused for the track, for deciding which way a tap pages.
        float thumbTop = hitRect.top;

        x1 = PlayerOverlayView.isRightToLeft ? (startFraction * canvas.getWidth() + thumbPixels) :
            ((startFraction + widthFraction - carousel.edgeWidth) * canvas.getWidth());
        x2 = x1 + carousel.edgeWidth * canvas.getWidth() - thumbPixels;
        y1 = (topFraction + offset) * canvas.getHeight() + thumbPixels / 2;
        y2 = y1 + (range - offset) * canvas.getHeight() - thumbPixels;

        // From here on, hitRect is the whole track, used for the surface test, the tap test and
        // the pointer range check.
        hitRect.set(x1, y1, x2, y2);

        ShapeUtil.applyColorAlpha(ThemeResources.scrollBarStroke, this.alpha, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(hitRect, paint);

        boolean inSurface = hitArea && !hitRect.contains(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY());

        // A primary touch at a different place from the last surface drag sample stops any fling.
        if (lastTouchX != -1 && lastTouchY != -1 && TouchTracker.getPrimaryX() != -1
            && TouchTracker.getPrimaryY() != -1)
            if (lastTouchX != TouchTracker.getPrimaryX() || lastTouchY != TouchTracker.getPrimaryY())
                reset();

        if (!inThumb && !inSurface)
        {
            // A tap is a release on the track outside the thumb, at the same rounded pixel as the
            // touch. It pages by the visible item count, for example 0.5 / 0.1 gives 5 items, up
            // if the tap is above the thumb.
            if (hitRect.contains(TouchTracker.getReleaseX(), TouchTracker.getReleaseY()) && !inClickedThumb &&
                Math.round(TouchTracker.getPrimaryX()) == Math.round(TouchTracker.getReleaseX()) &&
                Math.round(TouchTracker.getPrimaryY()) == Math.round(TouchTracker.getReleaseY()))
            {
                int offsetPx = Math.round((range - offset) / itemSize);
                carousel.scrollByItems(TouchTracker.getReleaseY() < thumbTop ? -offsetPx : offsetPx);
            }
            else if (velocity == 0f)
                return true;
            else
            {
                // Each frame divides the fling by 2·dt + 1. At 16 ms that is a division by 1.032,
                // and scrolling stops once the speed is below 0.0001.
                float dt = (System.currentTimeMillis() - lastTime) / 1000f;
                velocity /= (dt * 2 + 1);

                if (Math.abs(velocity) > 0.0001f)
                {
                    carousel.scrollBy(velocity);
                    lastTime = System.currentTimeMillis();
                    return true;
                }
            }

            // Reached after a page jump or a fling that has died out.
            reset();
        }
        else if (TouchTracker.getPointerY() >= hitRect.top && TouchTracker.getPointerY() <= hitRect.bottom)
        {
            // Movement since the last consumed drag position, or since touch-down on the first
            // frame of a drag.
            float dy = TouchTracker.getPointerY() -
                (TouchTracker.getLastDragY() == -1 ? TouchTracker.getPrimaryY() : TouchTracker.getLastDragY());

            if (inThumb)
            {
                // Converts thumb pixels into content scroll. With scrolledHeight 1.5, a free track
                // of 0.375 and height 1000, a 10 px drag scrolls 1.5 × 10 / 375 = 0.04.
                carousel.scrollBy(scrolledHeight * dy / ((range - offset - scrollBarSize) * canvas.getHeight()));
                reset();
            }
            else
            {
                // A surface drag moves content against the finger. The velocity is a running
                // average of these steps so that release carries on as a fling.
                float carouselOffset = -dy / canvas.getHeight();
                carousel.scrollBy(carouselOffset);

                if (velocity == 0f)
                    velocity = carouselOffset;
                else
                    velocity = (velocity + carouselOffset) / 2f;

                lastTouchX = TouchTracker.getPrimaryX();
                lastTouchY = TouchTracker.getPrimaryY();
                lastTime = System.currentTimeMillis();
            }

            // Storing the consumed position makes the next frame's dy incremental. The travelled
            // distance is added to the vertical travel.
            TouchTracker.setLastDragY(TouchTracker.getPointerY());
            TouchTracker.setVerticalTravel(TouchTracker.getVerticalTravel() + Math.abs(dy));
        }

        // Returned whenever the bar was drawn, whether or not the touch was used.
        return true;
    }
}
