/*
 * A two-entry dialog with Yes and No items under a titled header, which maps the selected entry to
 * result codes supplied by the caller. The Yes item carries a non-null label and the No item a
 * null one. getResult reads that label to choose between yesId and noId.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;

import java.util.ArrayList;

public class YesNoDialog extends DraggableWidget {
    private int yesResult = 0;
    private int noResult = 0;

    public YesNoDialog(PlayerOverlayView owner, float x, float y, float w, float h, String title, Bitmap titleIcon, int yesId, int noId) {
        super(owner, x, y, w, h);
        yesResult = yesId;
        noResult = noId;

        setScrollBarEnabled(false);

        OverlayBadge header = new OverlayBadge();
        header.primaryTextValue = title;
        header.textColor = ThemeResources.windowTitle;
        header.fillColor = ThemeResources.windowTitleBg;
        header.textAlignment = 1;
        header.bitmap = titleIcon;
        header.useImageOffset = false;

        setHeader(header);

        ArrayList<Panel> items = new ArrayList<Panel>(2);

        OverlayBadge bTrue = new OverlayBadge();
        bTrue.primaryTextValue = MainActivity.appContext.getString(R.string.text_yes);
        bTrue.textColor = ThemeResources.windowItem;
        bTrue.textAlignment = 1;
        // A non-null label is what getResult treats as Yes.
        bTrue.label = "yes";

        items.add(bTrue);

        OverlayBadge bFalse = new OverlayBadge();
        bFalse.primaryTextValue = MainActivity.appContext.getString(R.string.text_no);
        bFalse.textColor = ThemeResources.windowItem;
        bFalse.textAlignment = 1;
        bFalse.label = null;

        items.add(bFalse);

        setItems(items);
    }

    /**
     * Both items are OverlayBadge, so the cast holds whenever an item is selected; any item with a
     * label yields yesResult, and otherwise noResult.
     */
    public int getResult() {
        OverlayBadge badge = (OverlayBadge) getSelectedItem();

        return ((badge.label != null) ? yesResult : noResult);
    }
}
