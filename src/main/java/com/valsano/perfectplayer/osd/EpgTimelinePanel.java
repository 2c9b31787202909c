/*
 * Builds a seekable timeline of past programmes for one channel, ending with a clock item for
 * picking a recent time. The constructor keeps programmes that have already started and, when the
 * stream has a positive delay, still end inside that delay window. Items run newest first, so
 * panel index i maps to programs index size-1-i everywhere. Selecting a programme expands it into
 * twelve time positions and collapses any other expanded one. getSelectedTime parses the chosen
 * text back with the same timeFormat, while the seek and select methods move through positions or
 * clock slots.
 */
package com.valsano.perfectplayer.osd;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.DateTimeClock;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.CarouselListener;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.model.ChannelItem;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EpgTimelinePanel extends DraggableWidget {
  /**
   * Must be non-null: the constructor reads its key and schedule without a check.
   */
  private ChannelItem epgSource = null;
  /**
   * Programmes kept by the constructor, in schedule order; the panel items show them reversed.
   */
  private ArrayList<EpgProgramme> programs = new ArrayList<EpgProgramme>();

  private SimpleDateFormat timeFormat = null; 

  public EpgTimelinePanel(PlayerOverlayView owner, float x, float y, float w, float h, ChannelItem epgSource) {
    super(owner, x, y, w, h);

    this.epgSource = epgSource;

    // On each selection change, any other programme item still expanded is collapsed back to its
    // single start time, and then the newly selected programme is expanded. Only CyclingLabel
    // items are touched, so the clock item is left as it is.
    CarouselListener listener = new CarouselListener() {
      @Override
      public void onSelectionChanged(Panel item, int index) {
        if (item != null && EpgTimelinePanel.this.items != null) {
          for (int i = 0; i < EpgTimelinePanel.this.items.size(); i++) {
            if (i != index && EpgTimelinePanel.this.items.get(i) instanceof CyclingLabel) {
              CyclingLabel epgItem = (CyclingLabel) EpgTimelinePanel.this.items.get(i);
              if (epgItem.showPositionIndicator) {
                bindProgramItem(epgItem, i, false);
                epgItem.applySettings(); // Reset marquee
              }
            }
          }

          if (item instanceof CyclingLabel) {
            bindProgramItem((CyclingLabel) item, index, true);
            item.applySettings(); // Reset marquee
          }
        }
      }

      @Override
      public void onLongPress() {
      }
    };

    setListener(listener);

    OverlayBadge header = new OverlayBadge();
    header.primaryTextValue = epgSource.uniqueKey;
    header.textColor = ThemeResources.windowTitle;
    header.fillColor = ThemeResources.windowTitleBg;
    header.textAlignment = 1;

    setHeader(header);

    // getSelectedTime parses the shown text back with this same format, so display and parsing must
    // match. The fixed "am"/"pm" strings let 12-hour text round-trip.
    if (PlayerOverlayView.is24HourClock) {
      timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    } else {
      DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
      symbols.setAmPmStrings(new String[]{"am", "pm"});

      timeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
      timeFormat.setDateFormatSymbols(symbols);
    }

    long curTime = System.currentTimeMillis();
    
    // Stream delay behind live; with no delay, old programmes are not filtered out.
    long timeShift = 0;
    if (epgSource.streamInfo != null)
      timeShift = epgSource.streamInfo.delayMillis;

    // Filter programs that were transmitted not too long ago
    if (epgSource.epgSchedule != null && epgSource.epgSchedule.programs != null && epgSource.epgSchedule.programs.size() > 0) {
      // With a two-hour delay at 20:00, a programme ending at 17:30 is skipped and one ending at
      // 18:30 is kept. One starting at 20:05 stops the loop, so no later entry is looked at.
      for (EpgProgramme program : epgSource.epgSchedule.programs) {
        if (timeShift > 0 && program.stop < curTime-timeShift)
          continue; // too old
        if (program.start >= curTime)
          break; // too new (transmission has not yet begun)
        
        programs.add(program);
      }
    }

    ArrayList<Panel> items = new ArrayList<Panel>(programs.size()+1);

    // Because of the reversed mapping, the last call binds programs[0], so lastStart ends as the
    // start of the oldest kept programme, or 0 when none were kept.
    long lastStart = 0;
    for (int i=0;i < programs.size(); i++) {
      CyclingLabel epgItem = new CyclingLabel();
      lastStart = bindProgramItem(epgItem, i, false);

      items.add(epgItem);
    }

    // With no programmes the clock starts at the current time, snapped to a slot.
    long snapTime = snapToSlot((lastStart <= 0) ? System.currentTimeMillis() : lastStart);
    items.add(new DateTimeClock(snapTime));

    setItems(items);
  }

  /**
   * Clamps a time into the window from now minus the delay up to now (only the upper bound when
   * there is no delay), then rounds it down to a 5-minute boundary on the epoch scale. For
   * example, 20:07:30 becomes 20:05:00.
   */
  private long snapToSlot(long timeInMillis) {
    long curTime = System.currentTimeMillis();

    long timeShift = 0;
    if (epgSource.streamInfo != null)
      timeShift = epgSource.streamInfo.delayMillis;

    if (timeShift > 0) {
      if (timeInMillis < curTime - timeShift) // Too old
        timeInMillis = curTime - timeShift;
    }

    if (timeInMillis > curTime) // Too new
      timeInMillis = curTime;

    timeInMillis -= timeInMillis % (5 * 60 * 1000); // time slots are 5 minutes wide

    return timeInMillis;
  }
  
  /**
   * Fills a label from the programme at the reversed position and returns that programme's start.
   * An out-of-range index returns 0 and leaves the label untouched. With atSource the label
   * becomes an expanded position picker; otherwise it shows one start time and its indicator
   * colours are cleared to 0.
   */
  private long bindProgramItem(CyclingLabel epgItem, int reverseIndex, boolean atSource) {
    reverseIndex = programs.size() - reverseIndex - 1;

    if (reverseIndex >= 0 && reverseIndex < programs.size()) {
      epgItem.textColor = ThemeResources.windowItem;
      epgItem.primaryTextValue = programs.get(reverseIndex).title;

      if (atSource) {
        // Add evenly spaced time positions within the program
        String[] timePositions = new String[12];

        long curTime = System.currentTimeMillis();

        long maxStop = (programs.get(reverseIndex).stop <= curTime) ? programs.get(reverseIndex).stop : curTime; // take into account that this program may still be live
        // For a live programme that started 60 minutes ago, step is 5 minutes and the positions
        // run from the start to 55 minutes after it.
        long step = (maxStop - programs.get(reverseIndex).start) / timePositions.length;

        for (int i = 0; i < timePositions.length; i++) {
          long progrPos = programs.get(reverseIndex).start + i * step;

          timePositions[i] = timeFormat.format(progrPos);
        }

        epgItem.texts = timePositions;
        epgItem.altScale = 0.725f;
        epgItem.showPositionIndicator = true;

        epgItem.colorNormal = ThemeResources.spinnerPosBg;
        epgItem.colorSelected = ThemeResources.spinnerPosSelectedBg;
        epgItem.dividerColor = ThemeResources.spinnerPosCenter;
        epgItem.segmentColor = ThemeResources.spinnerPosFg;
      } else {
        epgItem.texts = new String[] { timeFormat.format(programs.get(reverseIndex).start) };
        epgItem.altScale = 1f;
        epgItem.showPositionIndicator = false;

        epgItem.colorNormal = 0;
        epgItem.colorSelected = 0;
        epgItem.dividerColor = 0;
        epgItem.segmentColor = 0;
      }

      // Selection resets to the first text, which is the programme start in both modes.
      epgItem.index = 0;
      epgItem.cyclingTextColor = ThemeResources.windowItem;
      epgItem.cyclingTextAlignment = 1;
      epgItem.setScale2(0.65f);

      return programs.get(reverseIndex).start;
    }

    return 0;
  }

  public ChannelItem getEpgChannel() {
    return epgSource;
  }

  /**
   * The format has no seconds, so the result has minute precision. A parse failure, or a selection
   * that is neither a programme nor the clock, gives 0.
   */
  public long getSelectedTime() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof CyclingLabel) {
      CyclingLabel cycLabel = (CyclingLabel) selectedItem;

      try {
        Date date = timeFormat.parse(cycLabel.texts[cycLabel.index]);
        return date.getTime();
      } catch (ParseException e) {
        // Do nothing
      }
    } else if (selectedItem instanceof DateTimeClock)
      return (((DateTimeClock) selectedItem).getTime());

    return 0;
  }

  /**
   * On the clock, returns the current time but caps the jump at two hours past the selected time:
   * selected 15:00 with now 18:00 gives 17:00. On a programme, returns its stop time through the
   * same reversed index, or 0 when out of range.
   */
  public long getNextStepTime() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof DateTimeClock) {
      // Jump to the live edge of the stream
      long beforeNow = System.currentTimeMillis();
      long referenceTime = getSelectedTime();

      if (beforeNow - referenceTime > 120 * 60 * 1000) // Do not scroll too far in one step
        return referenceTime + 120 * 60 * 1000;
      else
        return beforeNow;
    } else {
      int index = programs.size() - getSelectedIndex() - 1;
      if (index >= 0 && index < programs.size())
        return programs.get(index).stop;
    }

    return 0;
  }

  /**
   * Inside a programme this steps the position picker. On the clock it steps the clock's own
   * fields, except at clock field 1, where it moves to the previous panel item. It calls super
   * there so that the overridden selectPrevious, which would change the clock time, is bypassed.
   */
  public void seekBackward() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof CyclingLabel) {
      CyclingLabel cycLabel = (CyclingLabel) selectedItem;
      cycLabel.previous();
    } else if (selectedItem instanceof DateTimeClock) {
      DateTimeClock clockGroup = ((DateTimeClock) selectedItem);

      // Go through the clock
      int clockIndex = clockGroup.getSelectedIndex();
      if (clockIndex == 1 && items != null && items.size() > 1) {
        super.selectPrevious();
      } else {
        clockGroup.selectPrevious();
      }
    }
  }

  public void seekForward() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof CyclingLabel) {
      CyclingLabel cycLabel = (CyclingLabel) selectedItem;
      cycLabel.next();
    } else if (selectedItem instanceof DateTimeClock) {
      DateTimeClock clockGroup = ((DateTimeClock) selectedItem);

      // Go through the clock
      int clockIndex = clockGroup.getSelectedIndex();
      // Mirrors seekBackward: field 9 is the edge where selection leaves the clock through the
      // superclass.
      if (clockIndex == 9 && items != null && items.size() > 1) {
        super.selectNext();
      } else {
        clockGroup.selectNext();
      }

    }
  }

  /**
   * On the clock item this changes the time rather than the selection, and snapToSlot keeps the
   * new time clamped and aligned to a slot.
   */
  @Override
  public void selectNext() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof DateTimeClock) {
      // Step the clock back to the previous time slot
      DateTimeClock dateTimeGroup = (DateTimeClock) selectedItem;

      dateTimeGroup.setTime(snapToSlot(dateTimeGroup.getPrevTime()));
    } else {
      super.selectNext();
    }
  }

  @Override
  public void selectPrevious() {
    Panel selectedItem = getSelectedItem();
    if (selectedItem instanceof DateTimeClock) {
      // Step the clock forward to the next time slot
      DateTimeClock dateTimeGroup = (DateTimeClock) selectedItem;

      dateTimeGroup.setTime(snapToSlot(dateTimeGroup.getNextTime()));
    } else {
      super.selectPrevious();
    }
  }
}
