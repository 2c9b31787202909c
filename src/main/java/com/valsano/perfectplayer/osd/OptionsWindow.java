/*
 * A draggable window whose header first shows the localized options title. setValue swaps that
 * header for a CyclingLabel that keeps the title and adds the given text as its alternate line.
 * The next and previous value methods step the selected item only when it is a CyclingLabel.
 */
package com.valsano.perfectplayer.osd;

import android.text.TextUtils;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.DraggableWidget;

public class OptionsWindow extends DraggableWidget {
  public OptionsWindow(PlayerOverlayView owner, float x, float y, float width, float height) {
    super(owner, x, y, width, height);
    OverlayBadge label = new OverlayBadge();
    label.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_title);
    label.textColor = ThemeResources.windowTitle;
    label.fillColor = ThemeResources.windowTitleBg;
    label.textAlignment = 1;
    setHeader(label);
  }

  public void setValue(String text) {
    // Empty or null text keeps the current header as it is.
    if (TextUtils.isEmpty(text)) {
      return;
    }
    CyclingLabel label = new CyclingLabel();
    label.fillColor = ThemeResources.windowTitleBg;
    // The title is repeated here because the new CyclingLabel replaces the title badge set in the
    // constructor.
    label.texts = new String[] {MainActivity.appContext.getString(R.string.osd_options_window_title)};
    label.altTexts = new String[] {text};
    label.cyclingTextColor = ThemeResources.windowItem;
    label.cyclingTextAlignment = 1;
    label.setScale2(0f);
    label.altScale = 0.65f;
    label.altTextColor = ThemeResources.windowItem;
    label.altTextAlignment = 1;
    setHeader(label);
  }

  public void showNextValue() {
    // Does nothing unless the selection is inside the item list and that item is a CyclingLabel,
    // so other item types are skipped.
    if (getSelectedIndex() >= 0 && getSelectedIndex() < items.size() && items.get(getSelectedIndex()) instanceof CyclingLabel) {
      ((CyclingLabel)items.get(getSelectedIndex())).next();
    }
  }

  public void showPreviousValue() {
    if (getSelectedIndex() >= 0 && getSelectedIndex() < items.size() && items.get(getSelectedIndex()) instanceof CyclingLabel) {
      ((CyclingLabel)items.get(getSelectedIndex())).previous();
    }
  }
}
