/*
 * Shows the EPG loader's matched channels as a list of labels and maps between list position and
 * channel. showMatchedChannels builds one label per channel, selectTrack finds a track's place in
 * the sorted channel list and selects it, and getSelectedMapping reads the selection back. The
 * header label created in the constructor is reused by every later header update. Taps go to
 * handleClick, and down[4] from the carousel becomes up or down key presses on the owner.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.epg.ChannelMapping;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.CyclingLabel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the matched channels with one label each, in the same order, so an item index is also a
 * channel index. selectTrack and getSelectedMapping rely on that order. The header stays pinned and
 * names the selected track.
 */
public class TrackMenu extends Carousel {


    public TrackMenu(PlayerOverlayView owner) {
        super(owner, 0, 0, 0, 0,
                ThemeResources.isSplitStyle() ? ThemeResources.windowBg : 0,
                ThemeResources.selectionBg,
                ThemeResources.rolloverBg);

        // The two margin sets differ only in which side gets zero, and right-to-left swaps that
        // side.
        if(PlayerOverlayView.isRightToLeft) {
            setItemTransform(ThemeResources.scaleMargins(1, 1, 1, 0));
            setItemInsets(ThemeResources.scaleMargins(1, 1, 1, 0));
        } else {
            setItemTransform(ThemeResources.scaleMargins(1, 0, 1, 1));
            setItemInsets(ThemeResources.scaleMargins(1, 0, 1, 1));
        }

        setHeaderPinned(true);

        // This label must remain the header, because setHeader(String, String, int) casts the
        // header back to CyclingLabel.
        CyclingLabel helper = new CyclingLabel();
        helper.fillColor = ThemeResources.windowTitleBg;
        helper.textColor = ThemeResources.windowTitle;
        helper.cyclingTextColor = ThemeResources.windowTitle;
        helper.cyclingTextAlignment = 1;
        helper.setScale2(0.85f);
        setHeader(helper);
    }

    private void setHeader(String header, String subHeader, int textColor) {
        CyclingLabel label = (CyclingLabel) this.header;
        label.primaryTextValue = header;
        label.textColor = textColor;
        // A null sub-header becomes an empty string, so the label always has exactly one cycling
        // text.
        label.texts = new String[]{subHeader != null ? subHeader : ""};
        setHeader(label);
    }

    /*
     return[0] = matching or insertion index; return[1] = 1 if the channel matches, else 0
     */
    private int[] findTrackIndex(ArrayList<ChannelMapping> channels, ChannelMapping track) {

        // Collections.binarySearch expects channels sorted by ChannelMapping's natural order; its
        // result is undefined otherwise.
        int[] ret = new int[2];

        //Attempt to find a perfect match
        int foundIndex = Collections.binarySearch(channels, track);
        if (foundIndex >= 0) {
            ret[1] = 1;
        } else {
            //check for a fallback match at the insertion point
            foundIndex = (-foundIndex) - 1;
            ret[1]=0;
            if (foundIndex < channels.size() && track.getTvgName().equals(channels.get(foundIndex).getTvgName()) &&
                    (track.getEpgId() == null || track.getEpgId().equals(channels.get(foundIndex).getEpgId())))
                ret[1] = 1;
        }

        ret[0]=foundIndex;

        return ret;
    }

    public void selectTrack(ChannelMapping track) {

        ArrayList<ChannelMapping> channels = EpgLoader.getMatchedChannels();
        // Any missing input clears the header and leaves the selection unchanged.
        if (channels == null || track == null || track.getTvgName() == null || items == null || items.size() == 0) {
            setHeader("", null, 0);
            return;
        }

        int[] foundIndex = findTrackIndex(channels, track);

        // Clamps to the items actually shown. For example, an insertion point of 10 with 10 items
        // selects index 9.
        if (foundIndex[0] < 0)
            foundIndex[0] = 0;
        else if (foundIndex[0] >= items.size())
            foundIndex[0] = items.size() - 1;

        setSelectedIndex(foundIndex[0]);
        // An inexact match still selects the nearest position but shows the header in the warning
        // color.
        setHeader(track.getTvgName().replace('_',' '), track.getEpgId(),
                foundIndex[1]==1 ? ThemeResources.windowTitle : ThemeResources.windowItemWarning);
    }

    @Override
    public int[] draw(Canvas c) {

        int[] down = super.draw(c);
        if (down != null) {

            // The OSD message is shown only when handleClick reports the tap as handled.
            if (down[0] >= 0 && handleClick(down[0]))
                owner.showOsdMessage(false);

            // A down[4] of 2 is forwarded as an up key and 1 as a down key; any other value does
            // nothing.
            if (down[4] == 2)
                owner.onUpKey(false,1);
            else if (down[4] == 1)
                owner.onDownKey(false, 1);
        }

        return down;
    }

    public ChannelMapping getSelectedMapping() {

        ArrayList<ChannelMapping> channels = EpgLoader.getMatchedChannels();
        // The selected index equals a channel index only while the list was built from the same
        // getMatchedChannels result. Out-of-range selections return null.
        int iSelected = getSelectedIndex();
        if (channels == null || iSelected < 0 || iSelected >= channels.size())
            return null;

        return channels.get(iSelected);
    }

    public void showMatchedChannels() {

        ArrayList<ChannelMapping> channels = EpgLoader.getMatchedChannels();
        if (channels == null) {
            clearList();
            return;
        }

        ArrayList<Panel> trackList = new ArrayList<>(channels.size());
        for (ChannelMapping track : channels) {
            CyclingLabel label = new CyclingLabel();
            label.textColor = ThemeResources.windowItem;
            label.primaryTextValue = track.getTvgName().replace('_',' ');
            // The EPG id is the label's single cycling text, and the tvg name is shown with
            // underscores turned into spaces.
            label.texts = new String[]{track.getEpgId()};
            label.cyclingTextColor = ThemeResources.windowItem;
            label.cyclingTextAlignment = 1;
            label.setScale2(0.85f);
            trackList.add(label);
        }

        setItems(trackList);
        // A rebuilt list starts with an empty header until selectTrack sets one.
        setHeader("", null, 0);
    }

    public void clearList() {
        setItems((ArrayList<Panel>) null);
        setHeader("", null, 0);
    }
}
