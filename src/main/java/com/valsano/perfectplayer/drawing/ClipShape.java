/*
 * Describes a clip region as a rectangle or a path, optionally nested in a parent so that
 * clipping, hit tests and intersection tests apply each ancestor first. Path bounds are computed
 * once and cached. The edge getters return the union of this shape's bounds with its ancestors'
 * (smaller left and top, larger right and bottom). Panel uses it to skip drawing, clip the canvas
 * and filter touches.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class ClipShape {
	private ClipShape parent = null;
	private RectF rect = null;
	private Path path = null;
	/**
	 * When true, path shapes do not clip the canvas; rectangles still do.
	 */
	private boolean clipFlag = false;
	private RectF bounds = null;

	public ClipShape(Path path) {
		this(null, path);
	}

	public ClipShape(ClipShape parent, Path path) {
		this.parent = parent;
		this.path = path;
	}

	public ClipShape(ClipShape parent, RectF r) {
		this.parent = parent;
		this.rect = r;
	}

	/**
	 * Cached after the first call, so later edits to the path are not reflected. A shape with
	 * neither rect nor path gets an empty rectangle.
	 */
	private void computeBounds() {
		if (bounds != null) {
			return;
		}
		bounds = new RectF();
		if (path != null) {
			path.computeBounds(bounds, true);
		} else if (rect != null) {
			bounds.set(rect);
		}
	}

	public float getBottom() {
		computeBounds();
		if (parent != null) {
			float parentBottom = parent.getBottom();
			if (parentBottom > bounds.bottom) {
				return parentBottom;
			}
		}
		return bounds.bottom;
	}

	public void clip(Canvas canvas) {
		clipTo(canvas, clipFlag);
	}

	/**
	 * Clipping the parent first leaves the canvas clipped to the intersection of the whole chain.
	 * The flag passed in overrides each ancestor's own flag.
	 */
	public void clipTo(Canvas canvas, boolean clipFlag) {
		if (parent != null) {
			parent.clipTo(canvas, clipFlag);
		}
		if (rect != null) {
			canvas.clipRect(rect);
		} else if (path != null) {
			if (!clipFlag) {
				canvas.clipPath(path);
			}
		}
	}

	public void setClipFlag(boolean set) {
		this.clipFlag = set;
	}

	public boolean contains(float x, float y) {
		if (parent != null) {
			if (!parent.contains(x, y)) {
				return false;
			}
		}
		if (rect != null) {
			return rect.contains(x, y);
		} else {
			// A shape with neither rect nor path contains no point.
			return (path != null && ShapeUtil.hitTest(path, x, y));
		}
	}

	public boolean intersects(RectF r) {
		if (parent != null) {
			if (!parent.intersects(r)) {
				return false;
			}
		}
		if (rect != null) {
			return RectF.intersects(rect, r);
		} else if (path != null) {
			computeBounds();
			// Paths are tested by their bounding box, so a rectangle near a curved corner can
			// count as intersecting.
			return RectF.intersects(bounds, r);
		}
		return false;
	}

	/**
	 * Any parent yields 4 whatever this shape's own kind is; Panel's hitTest skips the clip check
	 * only for 2.
	 */
	public int getShapeType() {
		if (parent != null) {
			return 4;
		}
		if (rect != null) {
			return 2;
		}
		if (path != null) {
			return 3;
		}
		return 1;
	}

	public float getLeft() {
		computeBounds();
		if (parent != null) {
			float parentLeft = parent.getLeft();
			if (parentLeft < bounds.left) {
				return parentLeft;
			}
		}
		return bounds.left;
	}

	public float getRight() {
		computeBounds();
		if (parent != null) {
			float parentRight = parent.getRight();
			if (parentRight > bounds.right) {
				return parentRight;
			}
		}
		return bounds.right;
	}

	public float getTop() {
		computeBounds();
		if (parent != null) {
			float parentTop = parent.getTop();
			if (parentTop < bounds.top) {
				return parentTop;
			}
		}
		return bounds.top;
	}

}
