/*
 * Base for a timeline-style bar drawn onto a Canvas. Callers configure bounds, colour, opacity, a
 * time range and optional titles through the setters, then call render. render saves the canvas,
 * sets up the shared Paint, hands off to the subclass's drawContent and returns the height that
 * method reports. Subclasses can call drawProgress to fill a strip sized by elapsed time and
 * calcTouchFraction to turn a drag into a percentage.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;

public abstract class ProgressBar2 {

	protected float left = 0, right = 0, top = 0;
	protected float limit = 0, progress = 0;
	
	protected ScrollingText title = null, subtitle = null;
	private RectF barRect = new RectF();
	
	private long startTime = 0, endTime = 0, currentTime = 0;
	
	protected float ratio = 0;
	protected boolean enabled = false;
	private int color = 0;
	protected float opacity = 1;
	protected Paint paint = new Paint();
	
	public float render(Canvas canvas) {
		// A negative end time hides the bar entirely, reporting zero height used.
		if (endTime < 0) return 0;
		
		canvas.save();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		
		float heightUsed = drawContent(canvas);
		
		canvas.restore();
		return heightUsed;
	}
	
	// Drag position as a percentage of the rect's width, when both touch points lie inside the rect
	protected float calcTouchFraction(RectF rect) {
		if (rect.contains(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY()) &&
			rect.contains(TouchTracker.getReleaseX(), TouchTracker.getReleaseY())) {
			return 100 * (TouchTracker.getReleaseX() - rect.left) / rect.width();
		}
		else return 0;
	}
	
	abstract protected float drawContent(Canvas canvas);
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	public void setBounds(float left, float top, float right, float limit) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.limit = limit;
		// Progress restarts at the limit; because setProgress rejects values at or above the
		// limit, it can never rise past this value.
		this.progress = limit;
	}
	
	public void setRatio(float ratio, boolean enabled) {
		this.ratio = ratio;
		this.enabled = enabled;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setProgress(float progress) {
		// Values equal to or above the limit are dropped, keeping the previous progress.
		if (progress < limit) this.progress = progress;
	}
	
	public void setTimeRange(long startTime, long endTime, long currentTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		// Clamping to endTime lets -1 through whenever endTime is non-negative, so the "now"
		// marker survives.
		this.currentTime = (currentTime <= endTime) ? currentTime : endTime;
	}

	protected void drawProgress(Canvas canvas, RectF progressRect, float height) {
		// Also guards the division below against a zero-length range.
		if (endTime > 0 && endTime != startTime) {
			// -1 means "now"
			long now = (currentTime == -1) ? System.currentTimeMillis() : currentTime;
			if (now > endTime) now = endTime;
			
			// Example: start 1000, end 5000, now 3000, width 200 gives 200 * 2000 / 4000 = 100
			// pixels filled.
			float maxLineLength = progressRect.width() * (now - startTime) / (endTime - startTime);
			barRect.set(progressRect.left, progressRect.top, progressRect.left + maxLineLength, progressRect.top + height);
			
			paint.setStyle(Paint.Style.FILL);
			// A colour of zero falls back to the theme colour, and opacity scales its alpha.
			ShapeUtil.applyColorAlpha(color != 0? color : ThemeResources.timelineLineFg, opacity, paint);
			
			paint.setStyle(Paint.Style.FILL);
			// A corner radius of half the height gives fully rounded ends.
			if (ThemeResources.roundedTimeline) canvas.drawRoundRect(barRect, height / 2, height / 2, paint);
			else canvas.drawRect(barRect, paint);
		}
	}
	
	public void setTitle(String title) {
		// The ScrollingText is created on the first call and reused afterwards, restyled with the
		// current theme text.
		if (this.title == null) this.title = new ScrollingText(title, ThemeResources.timelineText);
		else this.title.setText(title, ThemeResources.timelineText);
	}
	
	public void setSubtitle(String subtitle) {
		if (this.subtitle == null) {
			this.subtitle = new ScrollingText(subtitle, ThemeResources.timelineText);
			this.subtitle.setAlignment(2);
		}
		else this.subtitle.setText(subtitle, ThemeResources.timelineText);
	}
}
