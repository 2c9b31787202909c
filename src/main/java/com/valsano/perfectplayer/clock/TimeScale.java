/*
 * Draws six time labels at half-hour marks along a two-hour axis. They start at the half hour at
 * or before a point 30 minutes earlier than the shifted current time. The constructor fixes the
 * 12- or 24-hour format, setOffset shifts the axis, and drawExtra recomputes every label position
 * and text on each draw.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ScrollingText;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeScale extends IndicatorWrapper {
	private ScrollingText[] labels = new ScrollingText[6];
	private SimpleDateFormat formatter = null;
	private int offsetMs = 0;

	public TimeScale() {
		super(false);
		drawsExtra = true;

		// The 12-hour formatter uses lowercase am and pm markers, and the choice stays fixed after
		// construction.
		if(PlayerOverlayView.is24HourClock) {
			formatter = new SimpleDateFormat("HH:mm", Locale.US);
		}
		else {
			DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
			dateFormatSymbols.setAmPmStrings(new String[]{ "am", "pm" });
			formatter = new SimpleDateFormat("hh:mm a", Locale.US);
			formatter.setDateFormatSymbols(dateFormatSymbols);
		}

		initLabels();
	}

	private void initLabels() {
		for(int i = 0; i < labels.length; i++) {
			labels[i] = new ScrollingText();
		}
	}
	
	@Override
	public int draw(Canvas canvas, ClipShape clipShape) {
		int drawResult = super.draw(canvas, clipShape);
		return drawResult;
	}

	@Override
	protected void drawExtra(Canvas canvas, ClipShape clipShape) {
		float paddingPixels = canvas.getHeight() * 0.015f;
		// This is the start of the window, not the current time.
		long now = System.currentTimeMillis() + offsetMs - 1800000;
		// Floors to a multiple of 1,800,000 ms since the epoch; a window start of 10:47 UTC gives
		// 10:30, drawn 17/120 of widthFactor left of xFactor.
		long mark = now - now % 1800000; // rounded down to the half hour
		Date date = new Date();
		float scrollTop = (insets[3] - insets[1]) / 2 * canvas.getHeight();
		ClipShape labelsClip = new ClipShape(clipShape, getRect());
		for(ScrollingText label : labels) {
			date.setTime(mark);
			label.setText(formatter.format(date), ThemeResources.windowTitle);

			label.setAlignment(1);
			float xMark;
			if(PlayerOverlayView.isRightToLeft) {
				xMark = xFactor + widthFactor - (mark - now)
				 * widthFactor / 7200000.0f;
			}
			else {
				xMark = xFactor + (mark - now)
				 * widthFactor / 7200000.0f;
			}
			// Each label is 0.12 wide and centred on its mark.
			label.setBounds(xMark - 0.06f, yFactor, 0.12f, heightFactor);
			label.setOffsets(paddingPixels - scrollTop, paddingPixels, -2 * paddingPixels,
			 -2 * paddingPixels);
			label.draw(canvas, labelsClip);
			// Six 30-minute steps span 150 minutes from a mark under 30 minutes before the window
			// start, which covers the full two hours.
			mark += 30 * 60000;
		}
	}

	public void setOffset(int offset) {
		offsetMs = offset;
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		for(ScrollingText label : labels) {
			label.release();
		}
	}
}
