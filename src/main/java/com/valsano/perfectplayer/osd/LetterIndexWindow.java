/*
 * Shows the known logo names that begin with one chosen letter, or with anything sorting before
 * "a", as a carousel under an AlphabetIndexOverlay header that tracks the current letter.
 * jumpToLetter binary-searches the sorted list from LogoIndex.getKnownNames() for the bounds of
 * that letter's run and rebuilds one badge per name, with underscores shown as spaces.
 * getSelectedName turns the spaces back into underscores. The next and previous letter methods
 * move the header first, then rebuild from the header's new letter. draw passes the base
 * carousel's click and key results on to the owning view.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.AlphabetIndexOverlay;
import com.valsano.perfectplayer.clock.IndicatorWrapper;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.logo.LogoIndex;

import java.util.ArrayList;
import java.util.Collections;

public class LetterIndexWindow extends Carousel {
  /**
   * First list position of the letter shown now; -1 until the first successful jump.
   */
  private int startIndex = -1;

  public LetterIndexWindow(PlayerOverlayView owner) {
    super(owner, 0, 0, 0, 0,
        ThemeResources.isSplitStyle() ? ThemeResources.windowBg : Color.TRANSPARENT, ThemeResources.selectionBg, ThemeResources.rolloverBg);
    // Right-to-left layouts swap the second and fourth margin factors, so the item margins are
    // mirrored.
    if (PlayerOverlayView.isRightToLeft) {
      setItemTransform(ThemeResources.scaleMargins(1.0F, 1.0F, 1.0F, 0.0F));
      setItemInsets(ThemeResources.scaleMargins(1.0F, 1.0F, 1.0F, 0.0F));
    } else {
      setItemTransform(ThemeResources.scaleMargins(1.0F, 0.0F, 1.0F, 1.0F));
      setItemInsets(ThemeResources.scaleMargins(1.0F, 0.0F, 1.0F, 1.0F));
    }

    Panel widget = new AlphabetIndexOverlay();
    widget.fillColor = ThemeResources.windowTitleBg;
    setHeader(widget);
  }

  // index of value, or its insertion point when missing
  private int indexOf(ArrayList<String> list, String value) {
    // Collections.binarySearch returns -(insertion point) - 1 for a missing value, so -k - 1 gives
    // the insertion point. Example: if "c" would sit at index 5, k is -6 and 5 is returned. The
    // list must already be sorted.
    int k = Collections.binarySearch(list, value);
    return k >= 0 ? k : -k - 1;
  }

  public void jumpToLetter(char c, boolean force) {
    c = Character.toLowerCase(c);
    // Any other character, such as punctuation, falls back to rebuilding the header's current
    // letter. force is true so the equality check below does not stop it.
    if (!Character.isDigit(c) && (c < 'a' || c > 'z')) {
      if (header != null) {
        jumpToLetter(((AlphabetIndexOverlay)header).currentChar(), true);
      }
      return;
    }
    // Without force, asking for the letter already shown does nothing and keeps the current items.
    if (!force && header != null && c == ((AlphabetIndexOverlay)header).currentChar()) {
      return;
    }
    ArrayList<String> names = LogoIndex.getKnownNames();
    int endIndex = -1;
    // Digits share one bucket: every name before the insertion point of "a", which includes
    // anything else sorting before "a". 'z' runs to the end of the list. Any other letter spans
    // [c, c+1), e.g. 'b' covers from indexOf("b") up to indexOf("c").
    if (Character.isDigit(c)) {
      startIndex = 0;
      endIndex = indexOf(names, "a");
    } else if (c == 'z') {
      startIndex = indexOf(names, "z");
      endIndex = names.size();
    } else {
      startIndex = indexOf(names, Character.toString(c));
      endIndex = indexOf(names, Character.toString((char)(c + 1)));
    }
    // indexOf never returns a negative value, so startIndex < endIndex is what decides. An empty
    // range clears the items by passing null.
    if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
      ArrayList<Panel> items = new ArrayList<Panel>(endIndex - startIndex);
      for (int i = 0; i < endIndex - startIndex; ++i) {
        OverlayBadge item = new OverlayBadge();
        item.textColor = ThemeResources.windowItem;
        item.primaryTextValue = names.get(startIndex + i).replace('_', ' ');
        items.add(item);
      }
      setItems(items);
      if (header != null) {
        ((AlphabetIndexOverlay)header).selectLetter(c);
      }
    } else {
      setItems((ArrayList<Panel>)null);
    }
  }

  @Override
  public int[] draw(Canvas c) {
    int[] result = super.draw(c);
    if (result != null) {
      if (result[0] >= 0) {
        if (handleClick(result[0])) {
          owner.handleSelect(0);
        }
      }
      // The larger threshold is tested first. A value of 250 in result[1] only triggers
      // onLeftRightKey, while 150 only triggers handleKeyPress.
      if (result[1] > 200 || result[4] == 2) {
        owner.onLeftRightKey(0, false);
      } else if (result[1] > 100 || result[4] == 1) {
        owner.handleKeyPress(0, false);
      }
    }
    return result;
  }

  public void setItemValue(int index) {
    // Only an IndicatorWrapper header gets the index; any other header ignores the call.
    if (header != null && header instanceof IndicatorWrapper) {
      ((IndicatorWrapper)header).show(index);
    }
  }

  public String getSelectedName() {
    Panel selItem = getSelectedItem();
    if (selItem != null) {
      String text = ((OverlayBadge)selItem).primaryTextValue;
      if (text != null) {
        return text.replace(' ', '_');
      }
    }
    return null;
  }

  public void showNextLetter() {
    if (header != null) {
      ((AlphabetIndexOverlay)header).nextLetter();
      // force is required because the header already reports the new letter, and the non-forced
      // equality check would otherwise return before rebuilding.
      jumpToLetter(((AlphabetIndexOverlay)header).currentChar(), true);
    }
  }

  public void showPreviousLetter() {
    if (header != null) {
      ((AlphabetIndexOverlay)header).previousLetter();
      jumpToLetter(((AlphabetIndexOverlay)header).currentChar(), true);
    }
  }
}
