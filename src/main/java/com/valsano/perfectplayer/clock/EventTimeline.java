/*
 * Lays out one badge per EPG programme on a horizontal time axis and draws those that meet the
 * clip. Each draw maps start and stop times to x positions at widthFactor per 7,200,000 ms. While
 * the panel is pressed, it highlights the programme under the current-time line and records it as
 * currentEvent. The mode set by setMode makes that draw shift offsetMs to the previous or next
 * programme's start, and the draw then resets mode to 1.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;

/**
 * EPG strip for one channel, spanning two hours from 30 minutes before now, shifted by offsetMs.
 * cells and events stay index-aligned; applySettings rebuilds both.
 */
public class EventTimeline extends Panel {
	/**
	 * Null until applySettings finds programmes; draw returns 0 while null.
	 */
	private OverlayBadge cells[] = null;
	private ArrayList<EpgProgramme> events = null;
	private RectF eventRect = new RectF();
	private RectF screenRect = new RectF();
	/**
	 * Milliseconds added to the current time; positive values move the window later.
	 */
	private int offsetMs = 0;
	private int mode = 1;

	public int itemStyle = 0;
	public int itemColor = 0;
	public ChannelItem channel = null;

	private EpgProgramme currentEvent = null;

	@Override
	public int draw(Canvas canvas, ClipShape clipShape) {
		currentEvent = null;
		if(cells == null) return 0;

		// Now sits a quarter into the window, so with xFactor 0.1 and widthFactor 0.8 the now-line
		// lands at 0.1 + 0.8/4 = 0.3 left-to-right.
		long now = System.currentTimeMillis() + offsetMs;
		long start = now - 1800000; // 30 minutes
		long stop = start + 2 * 60 * 60000; // 2 hours
		float xNow;
		if(PlayerOverlayView.isRightToLeft) {
			xNow = xFactor + widthFactor - (now - start)
			 * widthFactor / 7200000.0f;
		}
		else {
			xNow = xFactor + (now - start)
			 * widthFactor / 7200000.0f;
		}
		boolean hitTest = false;
		boolean scrollPending = false;

		int delta = 0;
		int drawn = 0;
		long prevStart = 0;
		long whenHit = 0;
		for(int i = 0; i < cells.length; i++) {
			EpgProgramme e = events.get(i);
			// Programmes without both times are skipped and do not update prevStart.
			if(e.start == 0 || e.stop == 0) {
				continue;
			}

			long when = e.start;
			// Set by mode 2 on the highlighted programme. The next timed programme's start minus
			// the hit time is added to offsetMs, which moves the now-line onto that start.
			if(scrollPending && whenHit > 0) {
				offsetMs += (int)(when - whenHit);
				scrollPending = false;
			}

			long to = e.stop;
			// Programmes wholly before the window still record their start, so mode 3 can jump
			// back to one that is off screen.
			if(when < start && to < start) {
				prevStart = when;
				continue;
			}
			if(when > stop && to > stop) {
				continue;
			}

			float xPos, xTo;
			// Right-to-left mirrors the axis: the start maps to xTo on the right and the programme
			// extends leftward.
			if(PlayerOverlayView.isRightToLeft) {
				xTo = xFactor + widthFactor - (when - start)
				 * widthFactor / 7200000.0f;
				xPos = xTo - (to - when)
				 * widthFactor / 7200000.0f;
			}
			else {
				xPos = xFactor + (when - start)
				 * widthFactor / 7200000.0f;
				xTo = xPos + (to - when)
				 * widthFactor / 7200000.0f;
			}
			eventRect.set(xPos, yFactor - yOffset,
			 xTo, yFactor - yOffset + heightFactor);

			// Find times in pixels (to match the clip bounds).
			screenRect.set(eventRect.left * canvas.getWidth(),
			 eventRect.top * canvas.getHeight(),
			 eventRect.right * canvas.getWidth(),
			 eventRect.bottom * canvas.getHeight());
			// Once a programme falls vertically outside the clip, the rest are skipped and all
			// cells go through releaseResources.
			if((clipShape.getTop() > screenRect.bottom)
			 || (clipShape.getBottom() < screenRect.top)) {
				releaseResources();
				break;
			}
			if(!clipShape.intersects(screenRect)) {
				cells[i].releaseResources();
				continue;
			}
			cells[i].setInsets(getInsets());
			cells[i].setBounds(eventRect.left, eventRect.top,
			 eventRect.width(), eventRect.height());

			// Only the first programme that spans the now-line is highlighted, and only while
			// pressed; the shifted colour marks a non-zero offset.
			if(!hitTest && pressed
			 && eventRect.left <= xNow && (eventRect.left + eventRect.width()) >= xNow)
			{
				hitTest = true;
				cells[i].setPressed(true);
				cells[i].fillColor = (offsetMs == 0 ? ThemeResources.epgProgrammeSelectedBg :
				 ThemeResources.epgProgrammeShiftedSelectedBg);
				currentEvent = events.get(i);
				if(mode == 3 && prevStart > 0) {
					// Jump back to the previous programme's start.
					offsetMs += (int)(prevStart - now);
					mode = 1;
				}
				else if(mode == 2) {
					// Jump forward to the next programme's start on the next iteration.
					mode = 1;
					whenHit = now;
					scrollPending = true;
				}
			}
			else {
				cells[i].setPressed(false);
				cells[i].fillColor = ThemeResources.epgProgrammeBg;
			}
			// These branches clamp the cell to the panel's xFactor to xFactor+widthFactor span
			// when a programme runs past a clip edge.
			if(screenRect.left < clipShape.getLeft()
			 && screenRect.right < clipShape.getRight()) {
				// Only the end is visible
				cells[i].setBounds(xFactor, eventRect.top,
				 eventRect.width() - (xFactor - eventRect.left),
				 eventRect.height());
			}
			else if(screenRect.right > clipShape.getRight()
			 && screenRect.left > clipShape.getLeft()) {
				// Only the begin is visible
				cells[i].setBounds(eventRect.left, eventRect.top,
				 (xFactor + widthFactor) - eventRect.left,
				 eventRect.height());
			}
			else if(screenRect.left < clipShape.getLeft()
			 && screenRect.right > clipShape.getRight()) {
				// Both ends are cut off
				cells[i].setBounds(xFactor, eventRect.top,
				 widthFactor, eventRect.height());
			}
			int scanned = cells[i].draw(canvas, clipShape);
			// A positive result sets delta to minus the time since this programme's start, so a
			// start 10 minutes ago gives -600000.
			if(scanned > 0) {
				delta = -(int)(System.currentTimeMillis() - when);
				drawn = scanned;
			}
			prevStart = when;
		}
		// One draw consumes the mode whether or not a programme was hit.
		mode = 1;

		if(delta != 0) {
			// Remember the new offset.
			offsetMs = delta;
		}
		return drawn;
	}

	@Override
	public void applySettings() {
		// A missing schedule or an empty programme list clears cells, so draw shows nothing.
		if(channel == null
		 || channel.epgSchedule == null
		 || channel.epgSchedule.programs == null
		 || channel.epgSchedule.programs.size() == 0)
		{
			cells = null;
			return;
		}
		events = channel.epgSchedule.programs;
		// One cell is created for each entry of the channel's list.
		cells = new OverlayBadge[events.size()];
		// Checked once, so the per-programme lookups are skipped when no reminders exist.
		boolean hasReminders = ReminderScheduler.hasReminders();
		for(int i = 0; i < events.size(); i++) {
			cells[i] = new OverlayBadge();
			String title = events.get(i).title;
			if(title == null) title = "";
			cells[i].primaryTextValue = title;
			cells[i].textStyleKey = itemStyle;
			cells[i].textColor = itemColor;
			cells[i].textAlignment = 1;
			cells[i].fillColor = ThemeResources.epgProgrammeBg;
			// Programmes with a reminder get a single icon frame.
			if(hasReminders && ReminderScheduler.isReminderSet(events.get(i), channel)) {
				ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
				frames.add(ThemeResources.getIcon(3003));
				cells[i].setFrames(frames);
			}
			cells[i].applySettings();
		}
	}

	/**
	 * Every cell goes through releaseResources so the next draw starts from the new offset.
	 */
	public void setOffset(int offset) {
		offsetMs = offset;
		releaseResources();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		// Releases the panel's own resources first, then each cell's.
		if(cells != null) for(OverlayBadge cell : cells) {
			cell.releaseResources();
		}
	}

	public int getOffset() {
		return offsetMs;
	}

	public EpgProgramme getCurrentEvent() {
		return currentEvent;
	}
}
