package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.clock.CheckMark;
import com.valsano.perfectplayer.clock.SelectableGroup;

public class DraggableWidget extends Carousel {

  private boolean multiSelect = false;
  private boolean modal = false;

  public DraggableWidget(PlayerOverlayView owner, float xFactor, float yFactor, float wFactor,
      float hFactor) {
    super(owner, xFactor, yFactor, wFactor, hFactor, ThemeResources.windowBg,
        ThemeResources.selectionBg, ThemeResources.rolloverBg);
  }

  /**
   * A non-negative first entry is passed to handleClick. A non-negative third entry also selects
   * that index in a SelectableGroup, before handleSelect(0) is sent to the owner.
   */
  @Override
  public int[] draw(Canvas canvas) {
    int[] bounds = super.draw(canvas);
    // A modal window takes every touch while shown, so nothing beneath it reacts.
    if (bounds != null && modal && TouchTracker.getPrimaryX() >= 0 && TouchTracker.getPrimaryY() >= 0) {
      TouchTracker.setConsumed(true);
    }
    if (bounds != null && bounds[0] >= 0) {
      handleClick(bounds[0]);
      if (bounds[2] >= 0 && getSelectedItem() instanceof SelectableGroup) {
        ((SelectableGroup) getSelectedItem()).selectIndex(bounds[2]);
      }
      // In a multi-select window a tapped check item flips in place; the window stays for more.
      if (multiSelect && getSelectedItem() instanceof CheckMark) {
        CheckMark check = (CheckMark) getSelectedItem();
        check.setChecked(!check.isChecked(), true);
      }
      owner.handleSelect(0);
    }
    return bounds;
  }

  /**
   * true: several check items can be set, each tap flips the tapped one (a list of switches).
   * false: a tap only selects and reports the item (a dialog).
   */
  public void setMultiSelect(boolean enable) {
    multiSelect = enable;
  }

  /**
   * A modal window keeps touches from reaching the overlay and windows beneath it while shown.
   */
  public void setModal(boolean enable) {
    modal = enable;
  }

}
