/*
 * Static Paint and Path helpers. The hit test reuses shared static bounds and region objects
 * across calls.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public class ShapeUtil {

	static private RectF bounds = new RectF();
	static private Region region = new Region();
	
	public static void applyColorAlpha(int color, float alpha, Paint paint) {
		paint.setColor(color);
		// Opacity scales the colour's own alpha, so alpha 128 with opacity 0.5 gives 64.
		paint.setAlpha(Math.round(paint.getAlpha() * alpha));
	}
	
	public static boolean hitTest(Path path, float x, float y) {
		path.computeBounds(bounds, true);
		// The path is clipped to its bounds truncated to whole pixels.
		region.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
		return region.contains(Math.round(x), Math.round(y));
	}
}
