/*
 * Builds a draggable menu for choosing a sleep-timer duration and, while a timer runs, shows the
 * remaining time in its header. The constructor fills a header badge and a list of badges, each
 * carrying its duration in minutes as its label, with "0" for the cancel entry. draw then rewrites
 * the header text once per elapsed second from sleepEndMillis before delegating to the
 * DraggableWidget drawing.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.OverlayBadge;

import java.util.ArrayList;
import java.util.Locale;

public class SleepTimerMenu extends DraggableWidget {
    /**
     * These are the durations offered, in minutes; the largest, 1440, is a full day.
     */
    private static final int[] PRESET_MINUTES = {5, 10, 15, 30, 60, 120, 240, 360, 720, 1440};

    /**
     * This is the end time in wall-clock milliseconds; 0 means no timer is running, which leaves
     * the header static and adds a cancel entry only when cancelOnly is set.
     */
    private long sleepEndMillis;
    /**
     * Starting at -1, which never equals a clamped seconds count, makes the first visible draw
     * always format the header.
     */
    private int lastShownSeconds = -1;

    public SleepTimerMenu(PlayerOverlayView overlayView, float x, float y, float width, float cellHeight, boolean cancelOnly, long sleepEnd) {
        super(overlayView, x, y, width, cellHeight);

        sleepEndMillis = sleepEnd;

        // A scroll bar is shown only when the preset durations are listed.
        setScrollBarEnabled(!cancelOnly);

        OverlayBadge item0 = new OverlayBadge();
        item0.primaryTextValue  = MainActivity.appContext.getString(R.string.text_sleep_timer);
        item0.textColor  = ThemeResources.windowTitle;
        item0.fillColor = ThemeResources.windowTitleBg;
        item0.maxLines  = 1;
        item0.setMarquee(true, 2000, 2000);
        setHeader(item0);

        // The capacity matches the entries added below: one for cancel-only, the presets plus
        // cancel while a timer runs, and otherwise the presets alone.
        ArrayList<Panel> panels = new ArrayList<>(cancelOnly ? 1 : sleepEnd != 0 ? PRESET_MINUTES.length + 1 : PRESET_MINUTES.length);

        // "cancel" entry whenever a timer is running or only cancelling is offered
        if (cancelOnly || sleepEnd != 0) {
            OverlayBadge item = new OverlayBadge();
            item.primaryTextValue = MainActivity.appContext.getString(R.string.text_cancel);
            item.textColor = ThemeResources.windowItem;
            item.maxLines = 1;
            item.label = "0";

            panels.add(item);
        }

        if (!cancelOnly) {
            String min  = " " + MainActivity.appContext.getString(R.string.text_minute_short);
            String hour = " " + MainActivity.appContext.getString(R.string.text_hour_short);

            for (int minutes : PRESET_MINUTES) {
                OverlayBadge item = new OverlayBadge();

                // The mixed hours-and-minutes text applies to a value like 90; each preset here is
                // either below 60 or a whole number of hours, so 120 gives "2" plus the hour
                // string and 15 gives "15" plus the minute string.
                int minute = minutes % 60;
                int hours  = minutes / 60;

                item.primaryTextValue = minute > 0 && hours > 0 ? hours + hour + " " + minute + min : hours > 0 ? hours + hour : minute + min;
                item.textColor = ThemeResources.windowItem;
                item.maxLines = 1;
                // The label carries the duration in minutes as text, matching the "0" label of the
                // cancel entry.
                item.label = Integer.toString(minutes);

                panels.add(item);
            }

        }

        setItems(panels);
    }

    @Override
    public int[] draw(Canvas canvas) {
        if (sleepEndMillis != 0 && isVisible()) {
            // Integer division truncates to whole seconds, and a timer already past its end shows
            // zeros rather than a negative count.
            long secondsLeft = (sleepEndMillis - System.currentTimeMillis()) / 1000;
            if (secondsLeft < 0) {
                secondsLeft = 0;
            }

            if (secondsLeft != lastShownSeconds) {
                lastShownSeconds = (int) secondsLeft;

                // For example, 3725 seconds left gives 1 hour, 2 minutes and 5 seconds and the
                // suffix 01:02:05. Under an hour the hours field is dropped, so 125 seconds gives
                // 02:05, and Locale.US keeps the digits ASCII.
                int hours        = lastShownSeconds/3600;
                int minutes      = (lastShownSeconds - hours*3600) / 60;
                int seconds      = (lastShownSeconds - hours*3600) % 60;

                if (hours == 0) {
                    ((OverlayBadge)header).primaryTextValue = String.format(Locale.US, MainActivity.appContext.getString(R.string.text_sleep_timer) + " %02d:%02d", minutes, seconds);
                } else {
                    ((OverlayBadge)header).primaryTextValue = String.format(Locale.US, MainActivity.appContext.getString(R.string.text_sleep_timer) + " %02d:%02d:%02d", hours, minutes, seconds);
                }

                // This runs only when the text has changed, which limits the work to once per
                // second.
                header.applySettings();
            }
        }

        return super.draw(canvas);
    }
}
