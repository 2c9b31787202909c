/*
 * Shows one EventTimeline row per channel under a TimeScale header and draws a vertical marker for
 * the current time across all rows. Every row and the header share one time offset, timeShift,
 * which is copied from the selected row. Each draw syncs the header to that offset, draws the
 * carousel, and reports any change in the selected row's current programme to the listener. It
 * then paints the marker and applies any selection deferred by setShift. Finally it acts on the
 * cursor that the carousel returned. setShift either clears the offset at once or changes the
 * selected row's mode and leaves copying its offset to the next draw.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.EventTimeline;
import com.valsano.perfectplayer.clock.IndicatorWrapper;
import com.valsano.perfectplayer.clock.TimeScale;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;

/**
 * List of channels with programme timelines and a marker for the current time
 */
public class EpgTimelineView extends Carousel {

    /**
     * A single rectangle reused for all three marker layers, so drawing allocates none.
     */
    private RectF bounds2 = new RectF();
    /**
     * Offset in milliseconds added to the system clock; 0 means live, and it selects the "Shifted"
     * marker colours.
     */
    private int timeShift = 0;
    /**
     * Row whose offset is copied to all rows on the next draw; -1 means none is pending.
     */
    private int pendingIndex2 = -1;
    /**
     * Last programme reported, compared by reference to detect changes.
     */
    private EpgProgramme lastSelected = null;
    private EpgInfoListener listener2 = null;
    private ChannelListPanel itemCallback = null;
    private Paint paint6 = new Paint();

    public EpgTimelineView(PlayerOverlayView owner, ChannelListPanel itemCallback) {

        // The bounds start at zero; a background colour is used only in split style.
        super(owner,
                0f, 0f, 0f, 0f,
                ThemeResources.isSplitStyle() ? ThemeResources.windowBg : 0,
                0, 0);

        setSnapToItem(false);
        if (ThemeResources.isSplitStyle()) {
            final float INSET = 0.002f;
            setItemInsets(new float[]{INSET, INSET, INSET, INSET});
        } else if (PlayerOverlayView.isRightToLeft) {
            // right-to-left
            setItemTransform(ThemeResources.scaleMargins(1.0f, 1.0f, 1.0f, 0.0f));
            setItemInsets(ThemeResources.scaleMargins(1.0f, 1.0f, 1.0f, 0.0f));
        } else {
            setItemTransform(ThemeResources.scaleMargins(1.0f, 0.0f, 1.0f, 1.0f));
            setItemInsets(ThemeResources.scaleMargins(1.0f, 0.0f, 1.0f, 1.0f));
        }

        Panel scale = new TimeScale();
        scale.fillColor = ThemeResources.windowTitleBg;

        setHeader(scale);

        this.itemCallback = itemCallback;
    }

    private void selectItem(int index) {
        // All timelines take the chosen row's offset so every row scrolls together. Every item
        // must be an EventTimeline, as setChannels builds them.
        timeShift = ((EventTimeline)items.get(index)).getOffset();
        for (EventTimeline tl : (ArrayList<EventTimeline>) (ArrayList) items) {
            tl.setOffset(timeShift);
        }
    }

    /**
     * Returns null when there are no items or no row is selected; with updateState set it also
     * records the result, which stops draw from reporting it again.
     */
    private EpgProgramme findCurrent(boolean updateState) {
        EpgProgramme current = null;
        if (items != null) {
            int index = getSelectedIndex();
            if (index >= 0) {
                EventTimeline timeline = (EventTimeline)items.get(index);
                current = timeline.getCurrentEvent();
                if (updateState) {
                    lastSelected = current;
                }
            }
        }
        return current;
    }

    public void setListener(EpgInfoListener listener) {
        this.listener2 = listener;
    }

    @Override
    public int[] draw(Canvas canvas) {

        // The header offset is set before drawing, so the time scale lines up with the rows.
        Panel panel = header;
        if (panel != null) {
            TimeScale scale = (TimeScale) panel;
            scale.setOffset(timeShift);
        }

        int[] cursor = super.draw(canvas);

        EpgProgramme current = findCurrent(false);
        // A null result after a selected programme is also reported, so listeners can receive
        // null.
        if (lastSelected != current) {
            if (listener2 != null) {
                listener2.onEpgInfoChanged(current);
            }
            lastSelected = current;
        }

        long curTime = System.currentTimeMillis() + timeShift;

        // The window starts 30 minutes before now and spans 2 hours, so now always sits at
        // 1800000/7200000 = one quarter of the width, and the shift cancels out. In right-to-left
        // layout this is three quarters from relX.
        long startTime = curTime - 1800_000;
        int interval = 7200_000;


        paint6.setAntiAlias(true);

        float pos;

        if (PlayerOverlayView.isRightToLeft) {
            // right-to-left layout
            pos = relX + relWidth - (curTime - startTime) * relWidth / interval;
        } else {
            pos = relX + (curTime - startTime) * relWidth / interval;
        }

        // Half the item transform's vertical span, in pixels, offsets all three marker layers to
        // the left.
        float arrowWidth = ((itemTransform[3] - itemTransform[1]) / 2.0f) * canvas.getHeight();

        final float MARKER_SIZE = 0.0028f;
        final float MARKER_BORDER = 0.0042f;

        float position = pos * canvas.getWidth();
        float lineWidth = canvas.getHeight() * MARKER_SIZE;
        float lineWidth2 = canvas.getHeight() * MARKER_BORDER;

        float left = position - arrowWidth;
        float top = (relY + PlayerOverlayView.density) * canvas.getHeight();
        float bottom = top + (relHeight - PlayerOverlayView.density) * canvas.getHeight();

        // Shadow layer: starts at the left edge and is lineWidth2/2 + lineWidth wide.
        bounds2.set(left, top, left + lineWidth2 / 2.0f + lineWidth, bottom);

        ShapeUtil.applyColorAlpha(ThemeResources.epgNow3Shadow, animFactor, paint6);
        paint6.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds2, paint6);

        // Border layer: lineWidth2 wide and centred on the shadow's left edge.
        bounds2.set( bounds2.left - lineWidth2 / 2.0f, top, bounds2.left - lineWidth2 / 2.0f + lineWidth2, bottom);
        ShapeUtil.applyColorAlpha(timeShift == 0 ? ThemeResources.epgNow2 : ThemeResources.epgNow2Shifted, animFactor, paint6);
        canvas.drawRect(bounds2, paint6);

        // Core line: lineWidth wide and centred on the marker position, drawn last so it sits on
        // top.
        left = pos * canvas.getWidth() - MARKER_SIZE * canvas.getHeight() / 2.0f - arrowWidth;
        bounds2.set(left, top, left + lineWidth, bottom);

        ShapeUtil.applyColorAlpha(timeShift == 0 ? ThemeResources.epgNow1 : ThemeResources.epgNow1Shifted, animFactor, paint6);
        canvas.drawRect(bounds2, paint6);

        // Runs after setShift has changed the row's mode, so the row's new offset is spread to
        // every row.
        if (pendingIndex2 >= 0) {
            selectItem(pendingIndex2);
            pendingIndex2 = -1;
        }

        if (cursor != null) {
            // A row index in cursor[0] selects that row, keeps the channel list in step and
            // notifies the owner. Otherwise cursor[1] values above 200 apply audio settings,
            // values from 101 to 200 restore speed (for example 150), and lower values do nothing.
            if (cursor[0] != -1) {
                int index =  cursor[0];
                selectItem(index);
                itemCallback.setSelectedIndex(index);
                owner.handleSelect(1);
            } else {
                if (cursor[1] > 200) {
                    owner.applyAudioSettings();
                } else if (cursor[1] > 100) {
                    owner.restoreSpeed();
                }
            }
        }

        return cursor;
    }

    public void setChannels(ArrayList<ChannelItem> channels) {
        // A null list clears the rows.
        if (channels == null) {
            setItems((ArrayList<Panel>)null);
        } else {
            ArrayList<Panel> list = new ArrayList<Panel>(channels.size());
            for (int i=0;i<channels.size();i++) {
                EventTimeline timeline = new EventTimeline();
                timeline.itemStyle = 201;
                timeline.itemColor = ThemeResources.epgProgramme;
                timeline.channel = channels.get(i);
                // New rows inherit the current shift, so a rebuilt list stays aligned with the
                // header.
                if (timeShift != 0) timeline.setOffset(timeShift);
                list.add(timeline);
            }
            setItems(list);
        }
    }

    /**
     * A duration of 0 resets every row and the shift at once. Any other value changes only the
     * selected row's mode and defers the shared offset to the next draw. Nothing happens when
     * there are no items or no row is selected.
     */
    public void setShift(int duration) {
        if (duration == 0) {
            if (items != null) {
                // Reset the time shift on every timeline
                for (EventTimeline tl : (ArrayList<EventTimeline>) (ArrayList) items) {
                    tl.setOffset(0);
                }
            }
            timeShift = 0;
        } else if (items != null){
            int index = getSelectedIndex();
            if (index >= 0) {
                pendingIndex2 = getSelectedIndex();
                final EventTimeline timeline = (EventTimeline) items.get(pendingIndex2);
                timeline.setMode(duration);
            }
        }
    }

    public void setProgress(int percentage) {
        final Panel timeScale = header;
        // Has an effect only when the header is an IndicatorWrapper.
        if (timeScale != null && timeScale instanceof IndicatorWrapper) {
            ((IndicatorWrapper)timeScale).show(percentage);
        }
    }

    public EpgProgramme getCurrentProgramme() {
        // Records the result as last selected, so the next draw does not report it to the
        // listener.
        return findCurrent(true);
    }

    public boolean isTimeShifted() {
        return timeShift != 0;
    }

    public void forgetLastSelected() {
        // The next draw then reports the current programme again, unless it is null.
        lastSelected = null;
    }
}
