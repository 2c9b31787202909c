/*
 * Draws a rectangular or rounded panel whose box is recomputed each frame from canvas-relative
 * factors and insets, and reports whether a tap both started and ended inside it. draw sets rect,
 * returns early when the clip shape misses it, hit-tests TouchTracker's press and release points,
 * then paints the fill, one of the pressed, hover or glow overlays, and the stroke, in that order.
 * drawFill and progress supply 400 ms fade-ins for the pressed and glow overlays. releaseResources
 * is called when the panel falls outside the clip shape, and it and applySettings are empty hooks
 * here.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.PlayerOverlayView;

public class Panel {
	protected float xFactor = 0f;
	protected float widthFactor = 0f;
	protected float yFactor = 0f;
	protected float heightFactor = 0f;
	/**
	 * Zero means no base fill is drawn.
	 */
	public int fillColor = 0;
	/**
	 * Drawn instead of hover or glow while pressed; when animated, it fades in from pressStart.
	 */
	public int altFillColor = 0;
	public boolean hidden = false;
	protected int glowColor = 0;
	protected int hoverColor = 0;
	private long pressStart = 0;
	private long glowStart = 0;
	/**
	 * Order is top, left, bottom, right, each a fraction of the canvas height.
	 */
	protected float[] insets = ThemeResources.getDefaultMargins();
	protected float yOffset = 0f;
	private float cornerRadius = 0f;
	/**
	 * Rebuilt in each draw when rounded and rewound at the end, so between frames it is empty.
	 */
	private Path path = new Path();
	private RectF rect = new RectF();
	private boolean animated = false;
	/**
	 * Makes the width factor multiply the canvas height; flat does the same for the x factor.
	 */
	protected boolean locked = false;
	protected boolean flat = false;
	protected float alpha = 1f;
	private boolean rounded = false;
	protected boolean enabled = true;
	protected boolean pressed = false;
	public int strokeColor = ThemeResources.windowItemBorder;
	private Paint paint = new Paint();

	public Panel() {
		super();
	}

	public Panel(float x, float y, float w, float h) {
		setBounds(x, y, w, h);
	}

	/**
	 * Fraction of the 400 ms fade that has elapsed: 200 ms after the start gives 0.5. A start of 0
	 * gives 0.
	 */
	private float progress(long startTime) {
		if (startTime == 0) {
			return 0;
		}
		long now = System.currentTimeMillis();
		float ratio = (float) (now - startTime) / 400f;
		if (ratio < 0) {
			ratio = 0f;
		} else if (ratio > 1) {
			ratio = 1f;
		}
		return ratio;
	}

	/**
	 * A coordinate of -1 means no touch and never hits. A clip shape of type 2 is not consulted
	 * here; draw checks the clip again for taps.
	 */
	private boolean hitTest(float x, float y, ClipShape clipShape) {
		boolean result = false;
		if ((x != -1) && (y != -1)) {
			if (rounded) {
				if (ShapeUtil.hitTest(path, x, y)) {
					if (clipShape != null
							&& clipShape.getShapeType() != 2) {
						result = clipShape.contains(x, y);
					} else {
						result = true;
					}
				}
			} else {
				if (rect.contains(x, y)) {
					if (clipShape != null
							&& clipShape.getShapeType() != 2) {
						result = clipShape.contains(x, y);
					} else {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/*
	 * Fills the panel shape; a non-zero start time fades the color in and the
	 * fade progress is returned.
	 */
	protected float drawFill(Canvas canvas, int color, long startTime,
			boolean pulsate) {
		// With colour 0 or a hidden panel nothing is drawn, but a pulsating call still returns 1
		// or its fade progress.
		if (color != 0 && !hidden) {
			paint.setStyle(Paint.Style.FILL);
			if (startTime == 0) {
				ShapeUtil.applyColorAlpha(color, alpha, paint);
				if (rounded) {
					canvas.drawRoundRect(rect, cornerRadius, cornerRadius,
							paint);
				} else {
					canvas.drawRect(rect, paint);
				}
			} else {
				// While fading, alpha comes from progress and the panel alpha is ignored; the fade fraction
				// is returned.
				float alpha = progress(startTime);
				ShapeUtil.applyColorAlpha(color, alpha, paint);
				if (rounded) {
					canvas.drawRoundRect(rect, cornerRadius, cornerRadius,
							paint);
				} else {
					canvas.drawRect(rect, paint);
				}
				return alpha;
			}
		} else if (pulsate) {
			if (startTime == 0) {
				return 1;
			} else {
				return progress(startTime);
			}
		}
		return 0f;
	}

	/*
	 * Returns 1 when a tap landed inside the panel, 0 otherwise and -1 when the
	 * panel lies outside the clip shape.
	 */
	public int draw(Canvas canvas, ClipShape clipShape) {
		boolean hit = false;
		float height = canvas.getHeight();
		float paddingTop = height * insets[0];
		float paddingLeft = canvas.getHeight() * insets[1];
		float paddingBottom = canvas.getHeight() * insets[2];
		float paddingRight = canvas.getHeight() * insets[3];
		// Example: canvas height 1000 and width 2000, insets 0.01, xFactor 0.1, yFactor 0.2,
		// widthFactor 0.25, heightFactor 0.1 gives h 80, x 210, y 210 and w 690. w is the right
		// edge, not a width.
		float h = (canvas.getHeight() * heightFactor)
				- (paddingTop + paddingBottom);
		float x = ((flat ? canvas.getHeight() : canvas.getWidth()) * xFactor)
				+ paddingLeft;
		float y = (canvas.getHeight() * (yFactor - yOffset)) + paddingTop;
		float w = ((locked ? canvas.getHeight() : canvas.getWidth())
				* widthFactor)
				+ x - (paddingLeft + paddingRight);
		rect.set(x, y, w, y + h);
		// A panel entirely outside the clip draws nothing, releases its resources and returns -1.
		if (clipShape != null) {
			if (!clipShape.intersects(rect)) {
				releaseResources();
				return -1;
			}
		}
		paint.setAntiAlias(true);
		if (clipShape != null) {
			canvas.save();
			clipShape.clip(canvas);
		}
		if (rounded) {
			path.rewind();
			// Corners are rounded by one sixth of the panel height, which drawFill and the stroke
			// reuse.
			cornerRadius = h / 6;
			path.addRoundRect(rect, cornerRadius, cornerRadius,
					Path.Direction.CW);
		}
		// A tap counts only if vertical travel stays within the drag threshold and both the press
		// and release points lie inside the panel and the clip shape.
		if (enabled && TouchTracker.getVerticalTravel() <= PlayerOverlayView.getDragThreshold()) {
			if (hitTest(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY(), clipShape)) {
				if (hitTest(TouchTracker.getReleaseX(), TouchTracker.getReleaseY(),
						clipShape)) {
					if (clipShape != null) {
						if (clipShape.contains(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY())
								&& clipShape.contains(TouchTracker.getReleaseX(), TouchTracker.getReleaseY())) {
							hit = true;
						}
					} else {
						hit = true;
					}
				}
			}
		}
		// The base fill is drawn first so the overlays below paint over it.
		if (fillColor != 0 || hidden) {
			drawFill(canvas, fillColor, 0, false);
		}
		if (enabled) {
			// Priority is pressed, then hover, then glow. Hover also requires the pointer point to
			// lie inside the panel, or to be absent at -1,-1.
			if (pressed && altFillColor != 0) {
				drawFill(canvas, altFillColor, pressStart, true);
			} else if (hoverColor != 0 && hitTest(TouchTracker.getPrimaryX(),
					TouchTracker.getPrimaryY(), clipShape)
					&& TouchTracker.getVerticalTravel() <= PlayerOverlayView.getDragThreshold()
					&& (TouchTracker.getPointerX() == -1 && TouchTracker.getPointerY() == -1 || hitTest(
							TouchTracker.getPointerX(), TouchTracker.getPointerY(),
							clipShape))) {
				drawFill(canvas, hoverColor, 0, true);
			} else if (glowColor != 0) {
				// The glow ends on release (flag 1), when the move point is outside, or when it is
				// older than 6 s. A final frame is drawn only on release.
				if (TouchTracker.getReleaseFlag() == 1
						|| !hitTest(
								TouchTracker.getMoveX(), TouchTracker.getMoveY(),
								clipShape) || TouchTracker.getMoveTime() < System
								.currentTimeMillis() - 6000) {
					// Resetting glowStart makes the next glow start a fresh fade.
					if (glowStart != 0) {
						if (TouchTracker.getReleaseFlag() == 1) {
							drawFill(canvas, glowColor, glowStart, true);
						}
						glowStart = 0;
					}
				} else {
					// The glow timer starts on the first frame the move point is inside the panel.
					if (glowStart == 0) {
						glowStart = System.currentTimeMillis();
					}
					drawFill(canvas, glowColor, glowStart, true);
				}
			}
		}
		if (strokeColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			ShapeUtil.applyColorAlpha(strokeColor, alpha, paint);
			if (rounded) {
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
			} else {
				canvas.drawRect(rect, paint);
			}
		}

		if (rounded) {
			path.rewind();
		}
		if (clipShape != null) {
			canvas.restore();
		}
		return (hit ? 1 : 0);
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setBounds(float x, float y, float w, float h) {
		xFactor = x;
		widthFactor = w;
		yFactor = y;
		heightFactor = h;
	}

	public void setInsets(float[] insets) {
		this.insets = insets;
	}

	public void setHoverColor(int color) {
		hoverColor = color;
	}

	public float[] getInsets() {
		return insets;
	}

	public RectF getRect() {
		return rect;
	}

	public void applySettings() {
	}

	public void releaseResources() {
	}

	/**
	 * Ignored while disabled. Animated panels restart their fade only when going from not pressed
	 * to pressed.
	 */
	public void setPressed(boolean pressed) {
		if (!enabled) {
			return;
		}
		if (animated) {
			if (pressed && !this.pressed) {
				pressStart = System.currentTimeMillis();
			}
		}
		this.pressed = pressed;
	}

	public void setYOffset(float offset) {
		yOffset = offset;
	}

	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
	}

	public void setGlowColor(int color) {
		this.glowColor = color;
	}

	/**
	 * Enabling clears pressed; disabling keeps it, but draw ignores pressed while disabled.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			pressed = false;
		}
		this.enabled = enabled;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
