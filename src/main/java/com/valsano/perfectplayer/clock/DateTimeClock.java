/*
 * Shows an editable date and time as a row of twelve badge cells: day, month, year, hour, minute
 * and an am/pm marker, split by fixed punctuation and flanked by two spacers. refresh writes the
 * calendar fields into the cells and flags a relayout. draw then weights each cell by its measured
 * text and splits the rest between the spacers. getPrevTime and getNextTime step the selected
 * field on a copy and leave the stored time as it is; setTime applies a new value.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeClock extends SelectableGroup {
	/**
	 * Holds the shown time; the constructor and setTime set it.
	 */
	private Calendar calendar = GregorianCalendar.getInstance();
	
	private OverlayBadge spacerA = new OverlayBadge();
	private OverlayBadge spacerB = new OverlayBadge();
	private OverlayBadge dotA = new OverlayBadge();
	private OverlayBadge dotB = new OverlayBadge();
	private OverlayBadge gapCell = new OverlayBadge();
	private OverlayBadge colonCell = new OverlayBadge();
	
	private OverlayBadge dayCell = new OverlayBadge();
	private OverlayBadge monthCell = new OverlayBadge();
	private OverlayBadge yearCell = new OverlayBadge();

	private OverlayBadge hourCell = new OverlayBadge();
	private OverlayBadge minuteCell = new OverlayBadge();
	private OverlayBadge ampmCell = new OverlayBadge();
	
	private boolean needsLayout = true;

	/**
	 * refresh runs before setChildren so every cell already has its text and enabled state.
	 * selectIndex(9) picks the minute cell, the tenth child added.
	 */
	public DateTimeClock(long start) {
		calendar.setTimeInMillis(start);

		refresh(true);
		// The order matters, because draw assigns weights by these indices and index 9 is selected
		// below.
		ArrayList<Panel> children = new ArrayList<Panel>(12);
		children.add(spacerA);
		children.add(dayCell);
		children.add(dotA);
		children.add(monthCell);
		children.add(dotB);
		children.add(yearCell);
		children.add(gapCell);
		children.add(hourCell);
		children.add(colonCell);
		children.add(minuteCell);
		children.add(ampmCell);
		children.add(spacerB);
		// One margin array per child, all with the same values.
		float[][] margins = new float[][] {
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
			ThemeResources.scaleMargins(1, 0, 1, 0),
		};

		setChildren(children, margins);
		selectIndex(9);
	}

	/**
	 * With resetSelection false, only the text changes and the badge re-applies its own settings.
	 * With true, it also sets alignment, colour, compact mode and the enabled flag, and it clears
	 * fill and stroke on fixed cells.
	 */
	private void configureCell(OverlayBadge badge, String text, boolean mutable, boolean resetSelection) {
		badge.primaryTextValue = text;
		if(!resetSelection) {
			badge.applySettings();
		}
		else {
			badge.textAlignment = 1;
			badge.textColor = ThemeResources.windowItem;
			if(!mutable) {
				badge.fillColor = 0;
				badge.strokeColor = 0;
			}
			badge.compact = true;
			badge.setEnabled(mutable);
		}
	}

	/**
	 * Steps the field of the selected cell on a copy of the calendar, by one unit or by five for
	 * minutes, and returns the new millis. It returns 0 when no editable cell is selected.
	 * Calendar.add keeps dates valid, so 31 January plus one month gives the last day of February.
	 */
	private long adjustedTime(boolean forward) {
		Panel selected = getSelectedChild();
		if(!(selected instanceof OverlayBadge)) return 0;

		Calendar adjusted = GregorianCalendar.getInstance();
		adjusted.setTimeInMillis(calendar.getTimeInMillis());
		if(selected == dayCell) {
			adjusted.add(Calendar.DATE, forward ? 1 : -1);
		}
		else if(selected == monthCell) {
			adjusted.add(Calendar.MONTH, forward ? 1 : -1);
		}
		else if(selected == yearCell) {
			adjusted.add(Calendar.YEAR, forward ? 1 : -1);
		}
		else if(selected == hourCell) {
			adjusted.add(Calendar.HOUR_OF_DAY, forward ? 1 : -1);
		}
		else if(selected == minuteCell) {
			adjusted.add(Calendar.MINUTE, forward ? 5 : -5);
		}
		else {
			return 0;
		}
		return adjusted.getTimeInMillis();
	}

	private void refresh(boolean resetSelection) {
		if(resetSelection) {
			// Separators and spacers get their text and style only on a reset; the date and time
			// cells change on every call.
			configureCell(spacerA, null, false, true);
			configureCell(spacerB, null, false, true);
			configureCell(dotA, ".", false, true);
			configureCell(dotB, ".", false, true);
			configureCell(gapCell, " ", false, true);
			configureCell(colonCell, ":", false, true);
		}

		configureCell(dayCell,
		 String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)), true, resetSelection);
		configureCell(monthCell,
		 String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1), true, resetSelection);
		configureCell(yearCell,
		 String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR)), true, resetSelection);

		// In 12-hour mode Calendar.HOUR is 0 for noon and midnight, so those show as 00.
		configureCell(hourCell,
		 String.format(Locale.US, "%02d", calendar.get(PlayerOverlayView.is24HourClock ? Calendar.HOUR_OF_DAY : Calendar.HOUR)), true,
		 resetSelection);
		configureCell(minuteCell,
		 String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)), true, resetSelection);
		configureCell(ampmCell,
		 PlayerOverlayView.is24HourClock ? null : (calendar.get(Calendar.AM_PM) == 0 ? "am" : "pm"), false, resetSelection);
		needsLayout = true;
	}

	@Override
	public int draw(Canvas canvas, ClipShape clipShape) {
		// Layout runs once after each refresh, because measuring text needs a canvas.
		if(needsLayout) {
			float weights[] = new float[12];
			// Each weight is the measured text width times widthFactor, plus 30 percent.
			weights[1] = dayCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[2] = dotA.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[3] = monthCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[4] = dotB.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[5] = yearCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[6] = gapCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[7] = hourCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[8] = colonCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			weights[9] = minuteCell.measureTextWidth(canvas) * widthFactor * 1.3f;
			// A zero weight gives the am/pm cell no width in 24-hour mode.
			weights[10] = PlayerOverlayView.is24HourClock ? 0 : (ampmCell.measureTextWidth(canvas) * widthFactor * 1.3f);
			// The two spacers share what the cells leave of a total weight of 1, which centres the
			// row; cells summing to 0.8 give each spacer 0.1.
			weights[0] =
			 weights[11] = (1 - (weights[1] + weights[2] + weights[3] + weights[4]+
			 weights[5]+ weights[6]+ weights[7]+ weights[8]+ weights[9] + weights[10]))/2;
			
			setWeights(weights);
	
			setBounds(xFactor, yFactor, widthFactor, heightFactor);
			
			needsLayout = false;
		}
		return super.draw(canvas, clipShape);
	}

	public void setTime(long time) {
		calendar.setTimeInMillis(time);
		// refresh(false) updates only the texts and keeps the cell styles and the selection.
		refresh(false);
	}

	public long getTime() {
		return calendar.getTimeInMillis();
	}

	public long getPrevTime() {
		return adjustedTime(false);
	}

	public long getNextTime() {
		return adjustedTime(true);
	}
}
