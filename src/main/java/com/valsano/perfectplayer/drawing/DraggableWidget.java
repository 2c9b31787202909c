package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.SelectableGroup;

public class DraggableWidget extends Carousel {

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
    if (bounds != null && bounds[0] >= 0) {
      handleClick(bounds[0]);
      if (bounds[2] >= 0 && getSelectedItem() instanceof SelectableGroup) {
        ((SelectableGroup) getSelectedItem()).selectIndex(bounds[2]);
      }
      owner.handleSelect(0);
    }
    return bounds;
  }

}
