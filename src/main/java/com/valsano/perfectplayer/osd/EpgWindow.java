/*
 * Shows the programme guide for one channel as a carousel. It has a header with the time range,
 * title and a progress bar, an optional description panel, and up to fifteen programme rows around
 * the focused programme. Each draw first calls rebuildItems, which asks refreshCurrentEvent
 * whether the focused programme changed and rebuilds the header and rows only when the shared
 * state field calls for it. selectedTime picks the focused programme: 0 keeps the live one, and
 * moveSelection, stepEvent and taps on rows set it to another programme's start. setChannel stores
 * a copy of the channel and then either resets that pick or keeps it.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.LabelledSpriteView;
import com.valsano.perfectplayer.clock.OverlayWrapper;
import com.valsano.perfectplayer.clock.TextMarqueeOverlay;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.model.ChannelItem;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgWindow extends Carousel {
  private OverlayWrapper infoItem = null;
  private TextMarqueeOverlay descriptionItem = null;
  /**
   * Three cells tall. Despite the name, onLayout uses it as the height of the description panel,
   * and the constructor derives the description line height from it.
   */
  private float itemWidth = PlayerOverlayView.cellHeight * 3;

  private long startTime = 0;
  private long endTime = 0;
  private ChannelItem currentChannel = null;
  private EpgProgramme lastEvent = null;
  /**
   * Rebuild flag read by rebuildItems. -100 means nothing to rebuild, 2 means the focused
   * programme changed, -1 means it disappeared, and 3 means setChannel received the same channel
   * again. refreshCurrentEvent writes only 2 and -1.
   */
  private int state = -100;
  private long selectedTime = 0; // 0: means currently playing
  private SimpleDateFormat timeFormat = null;
  /**
   * Position of the focused programme among the programme rows (0 or 1), or -1 when no rows were
   * built. draw subtracts it from a tapped row to get a step count.
   */
  private int scrollOffset2 = -1;

  public EpgWindow(PlayerOverlayView owner) {
    super(owner, 0f, 0f, 0f, 0f, ThemeResources.isSplitStyle() ? ThemeResources.windowBg : 0, 0, 0);

    // Init time format
    if (PlayerOverlayView.is24HourClock) {
      timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    } else {
      // In 12-hour mode the default locale's symbols are used with am/pm forced to lowercase, so
      // 14:05 renders as 02:05 pm.
      DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
      dfs.setAmPmStrings(new String[]{ "am", "pm" });
      timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
      timeFormat.setDateFormatSymbols(dfs);
    }

    // Right-to-left layouts swap the second and fourth margin values, mirroring where the zero
    // margin falls.
    if (PlayerOverlayView.isRightToLeft) {
      setItemInsets(ThemeResources.scaleMargins(1, 1, 1, 0));
      setItemTransform(ThemeResources.scaleMargins(1, 1, 1, 0));
    } else {
      setItemInsets(ThemeResources.scaleMargins(1, 0, 1, 1));
      setItemTransform(ThemeResources.scaleMargins(1, 0, 1, 1));
    }

    setSnapToItem(false);
    setLayoutEnabled(false);

    // Init info window
    infoItem = new OverlayWrapper();
    infoItem.fillColor = ThemeResources.windowTitleBg;
    infoItem.bottomTextColor = ThemeResources.windowTitle;
    infoItem.topTextColor = ThemeResources.epgTime;
    infoItem.showProgress = true;
    infoItem.topTextStyleKey = 302;
    infoItem.bottomTextStyleKey = 303;
    infoItem.setScrolling(true, 2000, 2000);
    setHeader(infoItem);

    // Init description window
    descriptionItem = new TextMarqueeOverlay();
    descriptionItem.asyncRendering = true;
    descriptionItem.textColor = ThemeResources.windowItem;
    // The line height is the panel's inner width divided by 5. For example, with itemWidth 0.3 and
    // insets of 0.01 on each side: (0.3 - 0.04) / 5 = 0.052.
    descriptionItem.lineHeightRatio = (itemWidth - (descriptionItem.getInsets()[0] + descriptionItem.getInsets()[2] + 0.02f)) / 5;
    descriptionItem.textStyleKey = 301;
  }

  /**
   * Moves focus by diff programmes from the one in effect by storing the target's start as
   * selectedTime; the rows follow on a later rebuild. For example, currentIndex 5 with diff -2
   * stores the start of programme 3. A target outside the schedule is ignored.
   */
  private void moveSelection(int diff) {
    if (diff == 0) return;

    // Brings currentIndex up to date for the current selectedTime, so the offset is applied to the
    // programme actually shown.
    refreshCurrentEvent();

    if (currentChannel == null || currentChannel.currentIndex < 0 || currentChannel.epgSchedule.programs.size() <= 0) {
      return;
    }

    int sel = currentChannel.currentIndex + diff;

    if (sel >= 0 && sel < currentChannel.epgSchedule.programs.size()) {
      selectedTime = currentChannel.epgSchedule.programs.get(sel).start;
    }
  }

  /**
   * Passes selectedTime to the channel, then compares its current programme with lastEvent. It
   * returns 1 when unchanged, 2 when changed, 0 when there was and still is no programme, and -1
   * when a programme was known but none is now. Only 2 and -1 are written to state, so an earlier
   * state of 3 survives results 1 and 0.
   */
  private int refreshCurrentEvent() {
    if (currentChannel != null) {
      currentChannel.refreshAt(selectedTime);
    }

    int retVal;
    if (currentChannel != null && currentChannel.currentProgram != null) {
      if (currentChannel.currentProgram.equals(lastEvent)) {
        return 1;
      } else {
        // Current event changed
        lastEvent = currentChannel.currentProgram;
        retVal = 2;
      }
    } else {
      if (lastEvent == null) {
        // still no epg info available, so we don't rebuild the OSD
        return 0;
      } else {
        lastEvent = null;
        retVal = -1;
      }
    }

    state = retVal;
    return retVal;
  }

  /**
   * Rebuilds only when state asks: -1 clears the header and rows, 2 fills them from the new
   * programme, and 3 refills them only when the programme is unchanged. A changed programme would
   * already have turned state into 2.
   */
  private void rebuildItems() {
    int result = refreshCurrentEvent();

    // Result 1 means the same programme is still in effect, the case where a state of 3 needs an
    // explicit rebuild.
    boolean scrollChanged = (result == 1);

    if (state == -100) {
      return;
    }

    scrollOffset2 = -1;

    if (state == -1) {
      startTime = 0;
      endTime = 0;

      infoItem.topText = null;
      infoItem.bottomText = null;
      
      setHeader(infoItem);

      setItems((ArrayList<Panel>)null);
    } else if ((state == 2) || ((state == 3) && scrollChanged)) {
      EpgProgramme pi = currentChannel.currentProgram;

      // A zero start or stop counts as an unknown time: no range is shown and draw hides the
      // progress bar.
      if ((pi.start != 0) && (pi.stop != 0)) {
        startTime = pi.start;
        endTime = pi.stop;
        infoItem.topText = timeFormat.format(startTime) + " - " + timeFormat.format(endTime);
      } else {
        startTime = 0;
        endTime = 0;
        infoItem.topText = null;
      }

      infoItem.bottomText = currentChannel.currentProgram.title;

      setHeader(infoItem);

      // Set description
      String description = null;
      String category = pi.category;

      // In right-to-left layouts each label is wrapped in Unicode right-to-left embedding and pop
      // directional formatting marks, so the label and its colon keep right-to-left order beside
      // mixed-direction text. Category and description go on separate lines when both exist.
      if (PlayerOverlayView.isRightToLeft) {
        if (category != null) {
          description = "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202C" + pi.category;
        }

        if (pi.description != null) {
          if (description != null) {
            description += "\n";
          } else {
            description = "";
          }

          description += "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202C" + pi.description;
        }
      } else {
        if (category != null) {
          description = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + pi.category;
        }

        if (pi.description != null) {
          if (description != null) {
            description += "\n";
          } else {
            description = "";
          }

          description += "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + pi.description;
        }
      }
      
      descriptionItem.text = description;

      // Fill items
      int epgItemCount = 6 * 2 + 3;

      // Capacity covers the optional description panel plus fifteen programme rows. That is
      // usually one programme before the focused one and thirteen after, or fourteen after when
      // the focused programme is the first.
      int itemsSize = (description == null ? 0 : 1) + epgItemCount;
      ArrayList<Panel> itemsTemp = new ArrayList<Panel>(itemsSize);

      if (description != null) {
        itemsTemp.add(descriptionItem);
      }

      if ((currentChannel.epgSchedule != null) && (currentChannel.epgSchedule.programs != null) && (currentChannel.currentIndex >= 0)) {
        // selectedIndex ends up equal to currentIndex either way, so scrollOffset2 is 1, or 0 when
        // the focused programme is the first. For example, currentIndex 4 gives listStart 3,
        // selectedIndex 4 and scrollOffset2 1.
        int listStart = currentChannel.currentIndex;
        if (listStart > 0) {
          listStart--;
        }

        int selectedIndex = listStart;

        if (currentChannel.currentIndex > 0) {
          selectedIndex++;
        }

        scrollOffset2 = selectedIndex - listStart;

        boolean supportsNotifications = ReminderScheduler.hasReminders();

        for (int i = listStart; ((i < (listStart + epgItemCount)) && (i < currentChannel.epgSchedule.programs.size())); i++) {
          EpgProgramme pi1 = currentChannel.epgSchedule.programs.get(i);

          // Programmes without a start time get no row.
          if (pi1.start == 0) {
            continue;
          }

          LabelledSpriteView osdItem = new LabelledSpriteView();
          osdItem.setScrolling(false, 0, 0);

          // Only the focused row is filled, with a different colour when a programme other than
          // the live one was picked.
          osdItem.fillColor = (i == selectedIndex) ?
              (selectedTime == 0 ? ThemeResources.epgProgrammeSelectedBg : ThemeResources.epgProgrammeShiftedSelectedBg) : 0;

          osdItem.bottomTextColor = ThemeResources.windowItem;
          osdItem.topTextColor = ThemeResources.epgTime;
          osdItem.topText = timeFormat.format(pi1.start);
          osdItem.bottomText = pi1.title;
          osdItem.topTextStyleKey = 302;
          osdItem.bottomTextStyleKey = 303;

          // The reminder icon is added only when reminders exist at all and one is set for this
          // programme on this channel.
          if (supportsNotifications && (ReminderScheduler.isReminderSet(pi1, currentChannel))) {
            ArrayList<Bitmap> icons1 = new ArrayList<Bitmap>();
            icons1.add(ThemeResources.getIcon(3003));
            osdItem.setBitmaps(icons1);
          }

          itemsTemp.add(osdItem);
        }
      }

      setItems(itemsTemp);
    }
    // Cleared so the next render does not rebuild unless refreshCurrentEvent or setChannel sets a new
    // state.
    state = -100;
  }

  /**
   * Stores a new ChannelItem built from the given one. A different channel drops any picked
   * programme and returns to live. The same channel keeps the pick and sets state 3, so the next
   * draw rebuilds the rows even if the programme is unchanged. Null clears both, and the next
   * refresh then reports -1 if a programme was showing.
   */
  public void setChannel(ChannelItem channel) {
    if (channel != null) {
      if (!channel.isSameChannel(currentChannel)) {
        selectedTime = 0;
      } else {
        state = 3;
      }
      
      currentChannel = new ChannelItem(channel);
    } else {
      selectedTime = 0;
      currentChannel = null;
    }
  }

  @Override
  public int[] draw(Canvas canvas) {
    rebuildItems();

    // The bar is hidden when times are unknown, when start equals end (which would divide by
    // zero), or when a programme other than the live one is focused. Otherwise it shows elapsed
    // time as a fraction: start 10:00, end 11:00 and now 10:15 give 0.25.
    if ((startTime == 0) || (endTime == 0) || (startTime == endTime) || (selectedTime != 0)) {
      infoItem.setProgress(-1f);
    } else {
      infoItem.setProgress((System.currentTimeMillis() - startTime) / (float)(endTime - startTime));
    }

    // A non-negative ret[0] is handled as a tapped row. With ret[0] at -1, ret[1] above 200 steps
    // to the next programme, 101 to 200 to the previous one, and 100 or less does nothing.
    int[] ret = super.draw(canvas);

    if (ret != null) {
      if (ret[0] != -1) {
        int sel = ret[0];
        // The description panel is not a programme, so the index is shifted to count programme
        // rows only. Subtracting scrollOffset2 then gives the step: row 3 with offset 1 moves two
        // programmes ahead.
        if (items.get(0) instanceof TextMarqueeOverlay) {
          sel--;
        }

        // Select item
        if ((scrollOffset2 >= 0) && (sel >= 0)) {
          moveSelection(sel - scrollOffset2);
        }
      } else {
        // Step to another programme
        if (ret[1] <= 200) {
          if (ret[1] <= 100) return ret;
          stepEvent(2);
        } else {
          stepEvent(1);
        }
      }
    }

    return ret;
  }

  /**
   * Moves focus by one programme: 0 returns to live, 1 goes to the next programme, 2 to the
   * previous one, and any other value is ignored. Nothing changes at either end of the schedule.
   */
  public void stepEvent(int stepType) {
    if (stepType == 0) {
      selectedTime = 0;
      return;
    } else if (stepType != 1 && stepType != 2) {
      return;
    }

    refreshCurrentEvent();

    if (currentChannel == null || currentChannel.currentIndex < 0 || currentChannel.epgSchedule.programs.size() <= 0) {
      return;
    }

    EpgProgramme pi;
    if (stepType == 1) {
      if (currentChannel.currentIndex >= currentChannel.epgSchedule.programs.size() - 1) return;
      pi = currentChannel.epgSchedule.programs.get(currentChannel.currentIndex + 1);
    } else {
      if (currentChannel.currentIndex <= 0) return;
      pi = currentChannel.epgSchedule.programs.get(currentChannel.currentIndex - 1);
    }
    selectedTime = pi.start;
  }

  /**
   * Forwards the value to the header's setLayoutMode; the progress bar value itself is set in
   * draw.
   */
  public void setProgress(int progress) {
    if (infoItem != null) {
      infoItem.setLayoutMode(progress);
    }
  }

  /**
   * Stacks items under the header. A description panel in first place takes itemWidth in height,
   * and every programme row takes one cell. With a description, row 2 starts at headerHeight +
   * itemWidth + cellHeight; without one, row i starts at headerHeight plus i cells.
   */
  @Override
  public void onLayout() {
    if (items == null || items.size() <= 0) return;

    int index = 0;
    boolean descriptionLast = false;

    for (; index < items.size(); index++) {
      if (index == 0 && items.get(index) instanceof TextMarqueeOverlay) {
        items.get(0).setBounds(relX, relY + headerHeight, relWidth, itemWidth);
        descriptionLast = true;
      } else {
        items.get(index).setBounds(relX, relY + headerHeight + (descriptionLast ? (itemWidth + PlayerOverlayView.cellHeight * (index - 1)) : (PlayerOverlayView.cellHeight * index)), relWidth, PlayerOverlayView.cellHeight);
      }
    }
  }

  /**
   * Returns the programme in effect only when refreshCurrentEvent reports one (1 or 2). A result
   * of 2 also records a state change that makes the next draw rebuild the rows.
   */
  public EpgProgramme getCurrentProgramme() {
    int result = refreshCurrentEvent();
    if (result == 1 || result == 2) {
      return currentChannel != null ? currentChannel.currentProgram : null;
    }
    return null;
  }

  public boolean hasSelectedTime() {
    return selectedTime != 0;
  }
}
