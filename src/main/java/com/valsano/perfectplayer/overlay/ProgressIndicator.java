/*
 * Draws a volume-style bar near the top of the canvas: a bordered panel, an icon knob at its left,
 * and a track between the knob and a fixed right limit that fills in proportion to the inherited
 * level. Panel and knob positions are canvas fractions, while the track is computed in pixels from
 * the knob sprite's measured position. When the theme asks for a rounded bar, draw clips to the
 * track's rounded outline, and the save/restore pair around draw keeps that clip from reaching
 * later drawing.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.osd.TimedOverlay;

/**
 * Bar with an icon knob on the left and a fill track to its right. level above 1 draws a full
 * track plus a boost overlay for the part beyond 1.
 */
public class ProgressIndicator extends TimedOverlay {
	
	private Bitmap         normalBitmap = null;
	private Bitmap         activeBitmap = null;
	private BitmapSprite   knobItem     = null;
	
	private RectF        trackRect = new RectF();
	private RectF        knobRect  = new RectF();
	private Path         clipPath  = new Path();
	
	private Paint        trackPaint = new Paint();
	
	public ProgressIndicator(float v, boolean active) {
		super(v, active);
		
		initSizes();
		normalBitmap = ThemeResources.getIcon(2021);
		activeBitmap = ThemeResources.getIcon(2022);
		
		// create sprite for volume knob icon
		knobItem = new BitmapSprite(
		   knobPositionX,
		   barTopOffset + (barHeightFactor - knobSize) / 2.0f,
		   knobSize,
		   knobSize,
		   true);
	}
	
	private static float barX, barWidthFactor, barTopOffset, barHeightFactor;
	/**
	 * Static, so every instance shares them; they hold the values for the display mode in effect
	 * when the latest instance was built.
	 */
	private static float knobGap, knobSizeFactor, knobPositionX, rightLimit, knobSize;
	
	private void initSizes() {
		barX            = 0.4f;
		barWidthFactor  = 0.2f;
		barTopOffset    = 0f;
		barHeightFactor = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.045f;
		knobGap         = 0.015f;
		// rightLimit 0.59 is the track's right edge as a fraction of the width, just inside the
		// panel's edge at 0.6.
		rightLimit      = 0.59f;
		knobSizeFactor  = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.015f;
		knobPositionX   = 0.41f;
		knobSize        = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.035f;
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (!isActive()) return;
		canvas.save();
		
		trackPaint.setAntiAlias(true);
		// Resets the width that the previous draw's track outline left at 2, because the paint is
		// reused.
		trackPaint.setStrokeWidth(1);
		float displayOffset = 0f;
		if (startTime != 0 && timeout > 0) {
			long now = System.currentTimeMillis();
			if (now - startTime > timeout - 150) {
				displayOffset = barHeightFactor * ((now - startTime - timeout) / 150f + 1f);
			}
		}
		
		trackRect.set(
			barX * canvas.getWidth(),
			(barTopOffset - displayOffset) * canvas.getHeight(),
			(barX + barWidthFactor) * canvas.getWidth(),
			(barTopOffset + barHeightFactor - displayOffset) * canvas.getHeight());
		ShapeUtil.applyColorAlpha(ThemeResources.volumeWindowBg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(trackRect, trackPaint);
		ShapeUtil.applyColorAlpha(ThemeResources.volumeWindowBorder, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(trackRect, trackPaint);
		
		knobItem.setFactors(
			knobPositionX,
			(barHeightFactor - knobSize) / 2f + barTopOffset - displayOffset,
			knobSize,
			knobSize);
		
		// The first element is added as a pixel offset to the track's left edge, so the track
		// starts after the knob's laid-out position.
		float[] knobStartOffset = knobItem.computeFactors(canvas);
		
		knobItem.setBitmap(active ? activeBitmap : normalBitmap);
		knobItem.draw(canvas);
		
		// bar geometry in pixels
		float volumeBarHeight = canvas.getHeight() * knobSizeFactor;
		// The track is knobSizeFactor tall and centred vertically in the panel.
		float volumeBarTop  = canvas.getHeight() * (barTopOffset - displayOffset + (barHeightFactor - knobSizeFactor) / 2f);
		float volumeBarLeft = canvas.getWidth() * barX + knobStartOffset[0] + canvas.getWidth() * knobGap;
		// volumeBarRight is a width: on a 1920 px canvas the track ends at 0.59 * 1920 = 1132.8
		// px, so with volumeBarLeft at 850 px it is 282.8 px wide.
		float volumeBarRight= canvas.getWidth() * rightLimit - volumeBarLeft;
		
		knobRect.set(
			volumeBarLeft,
			volumeBarTop,
			volumeBarLeft + volumeBarRight,
			volumeBarTop + volumeBarHeight);
		
		ShapeUtil.applyColorAlpha(ThemeResources.volumeBarBg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		if (ThemeResources.roundedVolumeBar) {
			canvas.drawRoundRect(knobRect, volumeBarHeight / 2, volumeBarHeight / 2, trackPaint);
		} else {
			canvas.drawRect(knobRect, trackPaint);
		}
		
		if (level > 1f) {
			ShapeUtil.applyColorAlpha(ThemeResources.volumeBarFg, 1f, trackPaint);
			if (ThemeResources.roundedVolumeBar) {
				canvas.drawRoundRect(knobRect, volumeBarHeight / 2, volumeBarHeight / 2, trackPaint);
			} else {
				canvas.drawRect(knobRect, trackPaint);
			}
		}
		
		if (ThemeResources.roundedVolumeBar) {
			
			// The clip outline is the track widened by 1 px on the left and 2 px on the right, and
			// everything drawn until restore is cut to it.
			knobRect.set( // clip bar
				volumeBarLeft - 1,
				volumeBarTop,
				volumeBarLeft + volumeBarRight + 2,
				volumeBarTop + volumeBarHeight);
			
			clipPath.rewind();
			clipPath.addRoundRect(knobRect, volumeBarHeight / 2, volumeBarHeight / 2, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		
		// For level 0.5 and a 282.8 px track the fill is 141.4 px; for level 1.4 it is 113.1 px,
		// drawn in the boost colour.
		float fillWidth = volumeBarRight * (level > 1f ? (level - 1f) : level);
		
		knobRect.set(
			volumeBarLeft,
			volumeBarTop,
			volumeBarLeft + fillWidth,
			volumeBarTop + volumeBarHeight);
		
		ShapeUtil.applyColorAlpha(level > 1f ? ThemeResources.volumeBarBoostFg : ThemeResources.volumeBarFg, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.FILL);
		if (ThemeResources.roundedVolumeBar) {
			canvas.drawRoundRect(knobRect, volumeBarHeight / 2, volumeBarHeight / 2, trackPaint);
		} else {
			canvas.drawRect(knobRect, trackPaint);
		}
		
		knobRect.set(
			volumeBarLeft,
			volumeBarTop,
			volumeBarLeft + volumeBarRight,
			volumeBarTop + volumeBarHeight);
		
		ShapeUtil.applyColorAlpha(ThemeResources.volumeBarStroke, 1f, trackPaint);
		trackPaint.setStyle(Paint.Style.STROKE);
		// The outline is drawn last, at width 2, over the full track so it frames both the
		// background and the fill.
		trackPaint.setStrokeWidth(2);
		if (ThemeResources.roundedVolumeBar) {
			canvas.drawRoundRect(knobRect, volumeBarHeight / 2, volumeBarHeight / 2, trackPaint);
		} else {
			canvas.drawRect(knobRect, trackPaint);
		}
		
		canvas.restore();
	}
}
