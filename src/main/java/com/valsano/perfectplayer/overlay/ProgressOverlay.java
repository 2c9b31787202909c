/*
 * Draws a timed horizontal overlay panel: a rounded background, a themed sprite in its body and a
 * thin level strip along one edge. The panel sits at the bottom of the screen when the info bar is
 * on top, and at the top otherwise. It slides off that edge during the last 150 ms before the
 * timeout. Metrics are fractions of the canvas size, recomputed by the constructor and read on
 * each draw call.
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

public class ProgressOverlay extends TimedOverlay {

	private Bitmap defaultBitmap = null;
	private Bitmap alternateBitmap = null;
	private BitmapSprite progressDrawable = null;
	private Path clipPath = new Path();
	private RectF bounds = new RectF();
	private Paint paint = new Paint();
	/**
	 * These are static, so every instance shares the metrics most recently computed by a
	 * constructor.
	 */
	private static float barLeft, barWidth, barBaseY;
	private static float barHeight, shadowOffset, thumbSize;

	/*
	 * Positions and sizes as fractions of the canvas size
	 */
	private void initMetrics() {
		barLeft = 0.4f;
		barWidth = 0.2f;
		barHeight = 0.045f * PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode];
		// Places the bar opposite the info bar; with a size factor of 1, a bottom bar of height
		// 0.045 spans 0.955 to 1.0 of the canvas height.
		barBaseY  = ThemeResources.isInfoBarOnTop() ? 1 - barHeight : 0;
		shadowOffset = 0.008f * PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode];
		thumbSize = 0.032f * PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode];
	}


	public ProgressOverlay(float count, boolean visible) {
		super(count, visible);
		initMetrics();
		defaultBitmap = ThemeResources.getIcon(2021);
		alternateBitmap = ThemeResources.getIcon(2023);
		progressDrawable = new BitmapSprite(true);
		progressDrawable.setVertical(false);
		progressDrawable.setGravity(1);
	}

	@Override
	public void draw(Canvas canvas) {

		if (!isActive()) {
			return;
		}

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);

		boolean onTop = ThemeResources.isInfoBarOnTop();
		float ty = barBaseY;

		if (startTime != 0 && timeout > 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - startTime > timeout - 150) {
				// The offset grows linearly from 0 when 150 ms remain to one bar height at the
				// timeout; with timeout 3000 and 2925 ms elapsed it is half a bar height.
				float offsetY = barHeight * ((currentTime - startTime - timeout) / 150.0f + 1);
				ty = barBaseY;
				if (onTop) {
					ty += offsetY;
				} else {
					ty -= offsetY;
				}
			}
		}

		float x = barLeft * canvas.getWidth();
		float y = ty * canvas.getHeight();
		float w = barWidth * canvas.getWidth();
		float h = barHeight * canvas.getHeight();

		bounds.set(x, y, x + w, y + h);
		float radius = PlayerOverlayView.cellHeight * canvas.getHeight() / 6;
		float radii[] = new float[8];
		// Only the corners facing the screen interior are rounded: the top pair for a bottom bar,
		// the bottom pair for a top bar.
		if (onTop) {
			radii[0] = radius;
			radii[1] = radius;
			radii[2] = radius;
			radii[3] = radius;
			radii[4] = 0;
			radii[5] = 0;
			radii[6] = 0;
			radii[7] = 0;
		} else {
			radii[0] = 0;
			radii[1] = 0;
			radii[2] = 0;
			radii[3] = 0;
			radii[4] = radius;
			radii[5] = radius;
			radii[6] = radius;
			radii[7] = radius;
		}
		clipPath.reset();
		clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
		// The clip keeps every later fill inside the rounded shape until the restore at the end.
		canvas.save();
		canvas.clipPath(clipPath);

		ShapeUtil.applyColorAlpha(ThemeResources.volumeWindowBg, 1.0f, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds, paint);

		// Centers the thumb vertically in the part of the bar not taken by the strip, which lies
		// on the top edge for a bottom bar.
		progressDrawable.setFactors(barLeft, onTop ? ty + shadowOffset + (barHeight - shadowOffset - thumbSize) / 2 : ty
				+ (barHeight - shadowOffset - thumbSize) / 2, barWidth, thumbSize);
		progressDrawable.setBitmap(active ? alternateBitmap : defaultBitmap);
		progressDrawable.draw(canvas);

		/*
		 * draw volume bar
		 */
		float shadowAbsolute = canvas.getHeight() * shadowOffset;
		// For a top bar the strip sits along the bar's bottom edge.
		if (!onTop) {
			ty += barHeight - shadowOffset;
		}

		x = barLeft * canvas.getWidth();
		y = ty * canvas.getHeight();
		w = barWidth * canvas.getWidth();
		h = shadowAbsolute;

		bounds.set(x, y, x + w, y + h);
		ShapeUtil.applyColorAlpha(ThemeResources.volumeBarBg, 1.0f, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds, paint);

		if (level > 1) {
			ShapeUtil.applyColorAlpha(ThemeResources.volumeBarFg, 1.0f, paint);
			canvas.drawRect(bounds, paint);
		}
		// Above 1, the strip is first filled completely and the excess is overlaid in the boost
		// color; level 1.4 gives a full strip with 40 percent boost, and level 0.5 gives a half
		// strip.
		w *= (level > 1) ? (level - 1) : level;
		bounds.set(x, y, x + w, y + h);
		ShapeUtil.applyColorAlpha((level > 1) ? ThemeResources.volumeBarBoostFg : ThemeResources.volumeBarFg,
				1.0f, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds, paint);
		canvas.restore();
	}

}
