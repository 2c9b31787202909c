/*
 * Draws a checkbox badge. When the theme has no foreground colour, a checked state swaps the badge
 * bitmap for a shared checkbox image. When a stroke colour or a background colour is set,
 * drawExtra paints a square box, and while checked with a foreground colour it adds a filled inner
 * square that grows as the check animation runs. setChecked records the state and the animation
 * start, and drawExtra reads both on each draw.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ShapeUtil;

public class CheckMark extends OverlayBadge {
	private boolean checked = false;
	private long animStart = 0;

	private RectF bounds = new RectF();
	private Paint checkboxPaint = new Paint();

	public CheckMark() {
		useDefaultImage = true;
		drawsExtra = true;
	}

	/**
	 * Sizes a square to scale times the content height (heightFactor less top and bottom padding)
	 * and centres it in that height. In right-to-left layout it sits against the right edge less
	 * padding[3]; otherwise it sits at the left plus padding[1]. Example: canvas height 1000,
	 * heightFactor 0.1, padding sum 0.02 and scale 0.5 give size 40 and offset 20.
	 */
	private void layoutBox(Canvas canvas, float scale) {
		float size 
		 = canvas.getHeight() * (heightFactor - (padding[0] + padding[2]))
		 * scale;
		float offset = (canvas.getHeight() * (heightFactor - (padding[0] + padding[2]))
		 - size) / 2;
		float x, y;
		if(PlayerOverlayView.isRightToLeft) {
			x = canvas.getWidth() * (xFactor + widthFactor) 
			 - canvas.getHeight() * padding[3]
			 - offset - size;
		}
		else {
			x = canvas.getWidth() * xFactor 
			 + canvas.getHeight() * padding[1] + offset;
		}
		y = canvas.getHeight() * (yFactor - yOffset + padding[0]) + offset;
		bounds.set(x, y, x + size, y + size);
	}

	/**
	 * Returns 1 when no animation runs. Otherwise it returns elapsed ms over 25, clamped to 0..1,
	 * so 10 ms elapsed gives 0.4.
	 */
	private float progress() {
		if(animStart == 0) return (float)1.0;
		long elapsed = System.currentTimeMillis() - animStart;
		float t = elapsed/25.0f;
		if(t < 0.0f) t = 0.0f;
		if(t > 1.0f) t = 1.0f;
		return t;
	}

	/**
	 * Shared by all instances and loaded on the first check; clearCheckBitmap forces a reload next
	 * time.
	 */
	private static Bitmap checkBitmap;

	public static void clearCheckBitmap() {
		checkBitmap = null;
	}

	public void setChecked(boolean checked, boolean anim) {
		// The bitmap changes only on a real state change and only without a themed foreground
		// colour; unchecking sets a null bitmap.
		if(this.checked != checked && ThemeResources.checkboxFg == 0) {
			Bitmap bm = null;
			if(checked) {
				bm = checkBitmap;
				if(bm == null) {
					bm = checkBitmap = ThemeResources.loadBitmap("checkbox.png");
				}
			}
			setBitmap(bm);
		}

		this.checked = checked;
		// With anim false, animStart becomes 0 so progress reports 1 at once.
		animStart = anim ? System.currentTimeMillis() : 0;
	}

	@Override
	protected void drawExtra(Canvas canvas, ClipShape clip) {
		if(strokeColor != 0 || ThemeResources.checkboxBg != 0) {
			checkboxPaint.setAntiAlias(true);
			if(clip != null) {
				// save and restore pair up only when a clip is given.
				canvas.save();
				clip.clip(canvas);
			}
			float scale = 0.5f;
			layoutBox(canvas, scale);
			if(ThemeResources.checkboxBg != 0) {
				ShapeUtil.applyColorAlpha(ThemeResources.checkboxBg, this.alpha, checkboxPaint);
				checkboxPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds, checkboxPaint);
			}
			if(strokeColor != 0) {
				ShapeUtil.applyColorAlpha(strokeColor, this.alpha, checkboxPaint);
				checkboxPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(bounds, checkboxPaint);
			}
			if(checked && ThemeResources.checkboxFg != 0) {
				// The square root eases the growth, so the inner scale runs from 0.165 to 0.33;
				// progress 0.25 gives rate 0.5 and scale 0.2475.
				float rate = (float)Math.sqrt(progress());
				scale = 0.165f + 0.165f * rate;
				layoutBox(canvas, scale);
				ShapeUtil.applyColorAlpha(ThemeResources.checkboxFg, this.alpha, checkboxPaint);
				checkboxPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds, checkboxPaint);
			}
			if(clip != null) {
				canvas.restore();
			}
		}
	}

	public boolean isChecked() {
		return checked;
	}
}
