/*
 * Draws a horizontal level bar at the top of the canvas: a background panel, an icon sprite, and a
 * thin strip along the panel's bottom that fills in proportion to the inherited level. Positions
 * are fractions of the canvas size, multiplied by its width and height on each draw. The
 * constructor runs initSizes before any draw because draw reads the static sizes it sets, and
 * every instance shares those sizes.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.osd.TimedOverlay;

public class LevelIndicator extends TimedOverlay {
	
	private static float barX, barWidthFactor, barTopOffset, barHeightFactor;
	private static float barInset, knobSize;
	
	private Bitmap          normalBitmap = null;
	private Bitmap          activeBitmap = null;
	private BitmapSprite    trackItem    = null;
	private RectF           trackRect = new RectF();
	private Paint           trackPaint = new Paint();
	
	public LevelIndicator(float v, boolean active) {
		super(v, active);
		
		initSizes();
		
		normalBitmap = ThemeResources.getIcon(2021);
		activeBitmap = ThemeResources.getIcon(2022);
		
		trackItem = new BitmapSprite(true);
		trackItem.setVertical(false);
		trackItem.setGravity(1);
	}
	
	private void initSizes() {
		barX            = 0.4f;
		barWidthFactor  = 0.2f;
		barTopOffset    = 0f;
		// With a size factor of 1 the bar is 4.5% of the canvas height and the bottom strip is
		// 0.8%.
		barHeightFactor = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.045f;
		barInset        = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.008f;
		knobSize        = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.032f;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (!isActive()) return;
		
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(1);
		
		float displayOffset = 0f;
		// Slides the bar up off the top in the last 150 ms before timeout: with timeout 3000 and
		// 2925 ms elapsed, (2925 - 3000) / 150 + 1 = 0.5, which raises it by half its height.
		if (startTime != 0 && timeout > 0) {
			long now = System.currentTimeMillis();
			if (now - startTime > timeout - 150) {
				displayOffset = barHeightFactor * ((now - startTime - timeout) / 150f + 1f);
			}
		}
		
		// background rect
		trackRect.set(
			barX * canvas.getWidth(),
			(barTopOffset - displayOffset) * canvas.getHeight(),
			(barX + barWidthFactor) * canvas.getWidth(),
			(barTopOffset + barHeightFactor - displayOffset) * canvas.getHeight());
		ShapeUtil.applyColorAlpha(ThemeResources.volumeWindowBg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackRect, trackPaint);
		
		// Centres the icon in the part of the bar above the bottom strip, and it rises with
		// displayOffset like the panel.
		trackItem.setFactors(
			barX,
			(barHeightFactor - barInset - knobSize) / 2f + barTopOffset - displayOffset,
			barWidthFactor,
			knobSize);
		trackItem.setBitmap(active ? activeBitmap : normalBitmap);
		trackItem.draw(canvas);
		
		float brightnessBarHeight = barInset;
		float brightnessBarTop = barTopOffset - displayOffset + (barHeightFactor - barInset);
		float brightnessBarLeft = barX;
		// brightnessBarRight is a width, so the strip spans barX to barX + barWidthFactor.
		float brightnessBarRight = barWidthFactor;
		
		trackRect.set(
			canvas.getWidth() * brightnessBarLeft,
			canvas.getHeight() * brightnessBarTop,
			canvas.getWidth() * (brightnessBarLeft + brightnessBarRight),
			canvas.getHeight() * (brightnessBarTop + brightnessBarHeight));
		
		ShapeUtil.applyColorAlpha(ThemeResources.volumeBarBg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackRect, trackPaint);
		
		// Above 1 the strip is first painted fully in the normal fill colour, so the boost fill
		// drawn next sits on a full bar.
		if (level > 1f) {
			ShapeUtil.applyColorAlpha(ThemeResources.volumeBarFg, 1f, trackPaint);
			canvas.drawRect(trackRect, trackPaint);
		}
		
		// A fraction of screen width; e.g. level 0.5 gives 0.1, filling from 0.4 to 0.5 of the
		// width.
		float fillWidth = brightnessBarRight * (level > 1f ? (level - 1f) : level);
		
		// For level 1.25, fillWidth is 0.2 * 0.25 = 0.05, so the boost colour covers 0.4 to 0.45
		// of the width.
		trackRect.set(
			canvas.getWidth() * brightnessBarLeft,
			canvas.getHeight() * brightnessBarTop,
			canvas.getWidth() * (brightnessBarLeft + fillWidth),
			canvas.getHeight() * (brightnessBarTop + brightnessBarHeight));
		
		ShapeUtil.applyColorAlpha(level > 1f ? ThemeResources.volumeBarBoostFg : ThemeResources.volumeBarFg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackRect, trackPaint);
	}
}
