/*
 * Shows the details of one EPG programme as a carousel window. The header is a marquee badge
 * holding the title. Below it are rows for the channel, start, stop and category, then a scrolling
 * description. update() creates the row panels on its first call and only refreshes their text
 * afterwards, then hands them to the carousel in a fixed order. onLayout stacks the rows under the
 * header and gives the last row a taller height. draw() dismisses the owner's hint whenever the
 * drawn cursor's fourth value is positive.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.TextMarqueeOverlay;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.model.ChannelItem;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Window showing the details of an EPG programme
 */
public class EpgInfoWindow extends Carousel {

    /**
     * Height of the description row, three cells tall; it also sets how many text lines that row
     * holds.
     */
    public static final float ROW_HEIGHT = PlayerOverlayView.cellHeight * 3.0f;

    private OverlayBadge background = null;
    private CyclingLabel startLabel = null;
    private CyclingLabel stopLabel = null;
    private CyclingLabel channelLabel = null;
    private CyclingLabel categoryLabel = null;
    private TextMarqueeOverlay durationBar = null;

    private SimpleDateFormat dateFormat = null;

    public EpgInfoWindow(PlayerOverlayView owner, float x, float y, float width, float height) {
        super(owner, x, y, width, height, ThemeResources.windowBg, 0, 0);

        // Only numeric date fields are formatted, so the US locale fixes digit output regardless
        // of the device locale.
        if (PlayerOverlayView.is24HourClock) {
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        } else {
            // In 12-hour mode the AM/PM markers are replaced with lowercase "am"/"pm"; these
            // symbols are set after construction, so they override the US ones.
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[] {"am", "pm"});
            dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
            dateFormat.setDateFormatSymbols(symbols);
        }

        setLayoutEnabled(false);
        setShadowEnabled(!ThemeResources.isSplitStyle());

        setActive(true);
        setSelectedIndex(-1);
    }

    public void update(EpgProgramme prog, ChannelItem channelItem) {
        // Panels are built only on the first update and reused; later calls change only their text
        // values.
        if (background == null) {
            background = new OverlayBadge();
            background.fillColor = ThemeResources.windowTitleBg;
            background.textColor = ThemeResources.windowTitle;
            background.textAlignment = 1;
            background.setMarquee(true, 2000, 2000);
        }
        background.primaryTextValue = prog.title;
        setHeader(background);

        if (channelLabel == null) {
            channelLabel = new CyclingLabel();
            channelLabel.cyclingTextColor = channelLabel.textColor = ThemeResources.windowItem;
            channelLabel.setScale2(0.4f);
            channelLabel.setTextScrolling(true, 2000, 2000);
        }
        channelLabel.primaryTextValue = MainActivity.appContext.getString(R.string.osd_epg_info_window_channel);
        channelLabel.texts = new String[]{channelItem.uniqueKey};


        if (startLabel == null) {
            startLabel = new CyclingLabel();
            startLabel.cyclingTextColor = startLabel.textColor = ThemeResources.windowItem;
            startLabel.setScale2(0.4f);
            startLabel.setTextScrolling(true, 2000, 2000);
        }
        startLabel.primaryTextValue = MainActivity.appContext.getString(R.string.osd_epg_info_window_start);
        // A start of 0 is treated as unknown and shown as an empty string instead of a formatted
        // epoch time; the long is boxed, and DateFormat reads it as epoch milliseconds.
        startLabel.texts = new String[]{prog.start == 0 ? "" : dateFormat.format(prog.start)};

        if (stopLabel == null) {
            stopLabel = new CyclingLabel();
            stopLabel.cyclingTextColor = stopLabel.textColor = ThemeResources.windowItem;
            stopLabel.setScale2(0.4f);
            stopLabel.setTextScrolling(true, 2000, 2000);
        }
        stopLabel.primaryTextValue = MainActivity.appContext.getString(R.string.osd_epg_info_window_stop);
        stopLabel.texts = new String[]{prog.stop == 0 ? "" : dateFormat.format(prog.stop)};


        if (categoryLabel == null) {
            categoryLabel = new CyclingLabel();
            categoryLabel.cyclingTextColor = categoryLabel.textColor = ThemeResources.windowItem;
            categoryLabel.setScale2(0.4f);
            categoryLabel.setTextScrolling(true, 2000, 2000);
        }
        categoryLabel.primaryTextValue = MainActivity.appContext.getString(R.string.osd_epg_info_window_category);
        // A null category becomes an empty string, so the label never receives null.
        categoryLabel.texts = new String[]{prog.category == null ? "" : prog.category};

        if (durationBar == null) {
            durationBar = new TextMarqueeOverlay();
            durationBar.textColor = ThemeResources.windowItem;
            // Splits the row height, minus the top and bottom insets and a 0.020 margin, into four
            // text lines; for example, a 0.3 row with 0.01 insets gives (0.3 - 0.04) / 4 = 0.065.
            durationBar.lineHeightRatio = (ROW_HEIGHT - (durationBar.getInsets()[0] + durationBar.getInsets()[2] + 0.020f)) / 4.0f;
        }
        durationBar.text = prog.description;


        // The add order sets the row order, and the description must stay last because onLayout
        // gives only the last item the taller row.
        ArrayList<Panel> panels = new ArrayList<Panel>(5);

        panels.add(channelLabel);
        panels.add(startLabel);
        panels.add(stopLabel);
        panels.add(categoryLabel);
        panels.add(durationBar);


        // The whole item list is replaced on every update, so the row set always matches the
        // latest programme.
        setItems(panels);
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] cursor = super.draw(canvas);
        if (cursor != null && cursor[3] > 0) {
            // Dismisses the owner's hint as soon as the cursor's fourth value is positive.
            owner.dismissHint();
        }
        return cursor;
    }

    @Override
    public void onLayout() {

        // Row i starts at headerHeight + i*itemSize, so with five items the description begins at
        // headerHeight + 4*itemSize.
        if (items != null) {
            for (int i=0;i<items.size();i++) {
                // the last item (description) gets a taller row
                items.get(i).setBounds(
                        relX,
                        relY + headerHeight + i*itemSize,
                        relWidth,
                        i == items.size() - 1 ? ROW_HEIGHT : itemSize);
            }
        }
    }
}
