/*
 * Shows a programme's category and description as one scrolling text item inside a single-item
 * carousel. The constructor sizes that item and its line height from the given width and mirrors
 * the insets for right-to-left layouts. setEpgInfo then rebuilds the text for each new programme
 * and restarts the marquee.
 */
package com.valsano.perfectplayer.osd;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.TextMarqueeOverlay;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.epg.EpgProgramme;

import java.util.ArrayList;

public class EpgInfoOverlay extends Carousel {
  private TextMarqueeOverlay infoItem = null;

  public EpgInfoOverlay(PlayerOverlayView owner, float w) {
    super(owner, 0f, 0f, 0f, 0f,
        0, 0, 0);
    // The zero margin moves to the opposite side when the layout runs right to left.
    if (PlayerOverlayView.isRightToLeft)
      setItemInsets(ThemeResources.scaleMargins(1f, 1f, 1f, 0f));
    else
      setItemInsets(ThemeResources.scaleMargins(1f, 0f, 1f, 1f));

    setItemSize(w);

    infoItem = new TextMarqueeOverlay();
    infoItem.asyncRendering = true;
    infoItem.textColor = ThemeResources.windowItem;
    // The line height is the width left after the insets at indices 0 and 2 and a 0.02 margin,
    // divided by 7. For example, w=0.8 with insets 0.04 and 0.04 gives 0.1.
    infoItem.lineHeightRatio = (w -(infoItem.getInsets()[0] + infoItem.getInsets()[2] + 0.02f)) / 7f;
    infoItem.textStyleKey = 401;

    ArrayList<Panel> items = new ArrayList<Panel>(1);
    items.add(infoItem);

    setItems(items);
  }

  /**
   * Category comes first and description follows on a new line; either may be missing, so a
   * programme with only a description yields a single line. Labels sit in braces, and in
   * right-to-left mode they are also wrapped in the Unicode RIGHT-TO-LEFT EMBEDDING and POP
   * DIRECTIONAL FORMATTING marks.
   */
  public void setEpgInfo(EpgProgramme epgEvent) {
    String desc = null;

    if (epgEvent != null) {
      // Build description string (category and description)
      if (PlayerOverlayView.isRightToLeft) {
        if (epgEvent.category != null)
          desc = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category)+ ": }\u202c"+epgEvent.category;

        if (epgEvent.description != null) {
          String prefix = "";
          if (desc != null)
            prefix = desc+"\n";
          desc = prefix+"\u202b{"+MainActivity.appContext.getString(R.string.osd_epg_info_window_description)+": }\u202c"+epgEvent.description;
        }

      } else {
        if (epgEvent.category != null)
          desc = "{"+MainActivity.appContext.getString(R.string.osd_epg_info_window_category)+":} "+epgEvent.category;

        if (epgEvent.description != null) {
          String prefix = "";
          if (desc != null)
            prefix = desc+"\n";
          desc = prefix+"{"+MainActivity.appContext.getString(R.string.osd_epg_info_window_description)+":} "+epgEvent.description;
        }
      }
    }

    // A null programme, or one with neither field, yields an empty string, so the previous
    // programme's text is replaced rather than kept.
    if (desc == null)
      desc = "";

    infoItem.text = desc;
    infoItem.applySettings(); // Reset text marquee
  }
}
