/*
 * A PIN entry keypad drawn as four SelectableGroup rows: digits 1-9 in three rows, then delete, 0
 * and OK. Up to four digits build up in pinDigits, and the header shows one asterisk per digit.
 * Keys can be pressed directly through selectKey, or by moving the highlight and calling
 * getEnteredPin. inputEnabled records which of these happened last, so the highlighted key is not
 * applied a second time. pinTarget and channel only record what the PIN is being asked for;
 * matchesPin compares against that stored channel.
 */
package com.valsano.perfectplayer.osd;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.IconItem;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;

public class PinDialogWindow extends DraggableWidget {
  private StringBuilder pinDigits = null;
  private int pinTarget = 1;
  private ChannelItem channel = null;
  /**
   * False after a direct selectKey press, true after any highlight movement. getEnteredPin applies
   * the highlighted key only while this is true.
   */
  private boolean inputEnabled = true;

  public PinDialogWindow(PlayerOverlayView owner, float x, float y, float width, float height) {
    super(owner, x, y, width, height);
    pinDigits = new StringBuilder();
    OverlayBadge label = new OverlayBadge();
    label.primaryTextValue = "PIN: ";
    label.textColor = ThemeResources.windowTitle;
    label.textAlignment = 0;
    label.fillColor = ThemeResources.windowTitleBg;
    label.setBitmapAndPadding(ThemeResources.getIcon(2011),
        ThemeResources.isSplitStyle() ? new float[] {0.002F, 0.004F, 0.002F, 0.004F} : null);
    setHeader(label);
    // keypad: three rows of digits 1-9, then delete, 0 and OK
    ArrayList<Panel> groups = new ArrayList<Panel>(4);
    for (int r = 0; r < 3; ++r) {
      ArrayList<Panel> items = new ArrayList<Panel>(3);
      for (int c = 0; c < 3; ++c) {
        OverlayBadge item = new OverlayBadge();
        // Row r, column c shows r*3+c+1, e.g. row 1, column 2 shows 6.
        item.primaryTextValue = Integer.toString(r * 3 + c + 1);
        item.textColor = ThemeResources.windowItem;
        item.textAlignment = 1;
        items.add(item);
      }
      groups.add(new SelectableGroup(items));
    }
    ArrayList<Panel> items = new ArrayList<Panel>(3);
    IconItem icon = new IconItem(1);
    icon.bitmap = ThemeResources.getIcon(2020);
    icon.keepAspectRatio = true;
    icon.repeatMode = 1;
    icon.setRounded(false);
    items.add(icon);
    OverlayBadge item = new OverlayBadge();
    item.primaryTextValue = "0";
    item.textColor = ThemeResources.windowItem;
    item.textAlignment = 1;
    items.add(item);
    item = new OverlayBadge();
    item.primaryTextValue = MainActivity.appContext.getString(android.R.string.ok);
    item.textColor = ThemeResources.windowItem;
    item.textAlignment = 1;
    items.add(item);
    groups.add(new SelectableGroup(items));
    setItems(groups);
    // The highlight starts on row 1, column 1, which is the "5" key.
    setSelectedIndex(1);
    ((SelectableGroup)getSelectedItem()).selectIndex(1);
  }

  private void updatePinDisplay() {
    String pinStr = "PIN: ";
    for (int i = 0; i < pinDigits.length(); ++i) {
      // Example: three stored digits produce "PIN: ***".
      pinStr += "*";
    }
    ((OverlayBadge)header).primaryTextValue = pinStr;
    header.applySettings();
  }

  public void setPinTarget(int target, ChannelItem item) {
    pinTarget = target;
    channel = item;
  }

  public boolean matchesPin(ChannelItem item) {
    // A null item matches only while no channel is stored. Otherwise the comparison is delegated
    // to isSameChannel.
    return item == null ? (channel == null) : item.isSameChannel(channel);
  }

  public void appendDigit(int digit) {
    // Further digits are ignored once four are stored.
    if (pinDigits.length() >= 4) {
      return;
    }
    pinDigits.append(digit);
    updatePinDisplay();
  }

  // digit -1 is the delete key
  public void selectKey(int digit) {
    int row = 3;
    int column = 0;
    if (digit == -1) {
      row = 3;
      column = 0;
    } else if (digit == 0) {
      row = 3;
      column = 1;
    } else {
      // Digits 1-9 map by index = digit-1. Example: 7 gives index 6, which is row 2, column 0.
      int index = digit - 1;
      row = index / 3;
      column = index % 3;
    }
    setSelectedIndex(row);
    ((SelectableGroup)getSelectedItem()).selectIndex(column);
    if (digit == -1) {
      deleteLastDigit();
    } else {
      appendDigit(digit);
    }
    // Marks the key as already applied, so a following getEnteredPin returns the PIN without
    // adding the highlighted key again.
    inputEnabled = false;
  }

  public void navigateRow(boolean next) {
    // The in-group index is read before the move and restored afterwards, so the highlight keeps
    // its column on the new row.
    int column = ((SelectableGroup)getSelectedItem()).getSelectedIndex();
    if (next) {
      selectNext();
    } else {
      selectPrevious();
    }
    ((SelectableGroup)getSelectedItem()).selectIndex(column);
    inputEnabled = true;
  }

  public void navigateColumn(boolean next) {
    // Works the same way as navigateRow: it moves to the next or previous group and restores the
    // same in-group index.
    int row = ((SelectableGroup)getSelectedItem()).getSelectedIndex();
    if (next) {
      selectNext();
    } else {
      selectPrevious();
    }
    ((SelectableGroup)getSelectedItem()).selectIndex(row);
    inputEnabled = true;
  }

  public ChannelItem getChannel() {
    return channel;
  }

  public int getPinTarget() {
    return pinTarget;
  }

  public void deleteLastDigit() {
    if (pinDigits.length() <= 0) {
      return;
    }
    pinDigits.deleteCharAt(pinDigits.length() - 1);
    updatePinDisplay();
  }

  // applies the selected key; returns the PIN only when OK was chosen
  public String getEnteredPin() {
    if (inputEnabled) {
      int key = getSelectedIndex();
      if (key < 3) {
        // Example: row 2, column 1 gives 2*3+1+1 = 8.
        key = key * 3 + ((SelectableGroup)getSelectedItem()).getSelectedIndex() + 1;
        appendDigit(key);
        return null;
      } else {
        key = ((SelectableGroup)getSelectedItem()).getSelectedIndex();
        // In the last row, column 0 deletes and column 1 adds 0. Column 2 (OK) falls through and
        // returns the PIN. Input is not re-enabled here, so after a selectKey press repeated calls
        // keep returning the PIN.
        if (key == 0) {
          deleteLastDigit();
          return null;
        } else if (key == 1) {
          appendDigit(0);
          return null;
        }
      }
    }
    // Returns "" when no digits have been entered, which is distinct from the null returned after
    // a key was applied.
    return pinDigits.length() == 0 ? "" : pinDigits.toString();
  }

  public void selectPreviousKey() {
    ((SelectableGroup)getSelectedItem()).selectPrevious();
    inputEnabled = true;
  }

  public void selectNextKey() {
    ((SelectableGroup)getSelectedItem()).selectNext();
    inputEnabled = true;
  }
}
