/*
 * Wraps one bitmap together with the width, height and scale values used to size it, plus active
 * and recyclable markers. adjustScale moves the stored scale up or down by comparing a requested
 * amount with the bitmap's width. The erase and recycle calls act only while hasBitmap reports a
 * live bitmap.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;

public class BitmapHolder {

	private Bitmap bitmap;
	private int targetWidth;
    private int fixedHeight;
	private boolean recyclable;
	private boolean active;
    private float scale;
    private float maxScale;
	
	/**
	 * The integer scale and maxScale are widened to float, and active always starts as true.
	 */
	public BitmapHolder(Bitmap bitmap, int targetWidth, int fixedHeight, boolean recyclable, int scale, int maxScale) {
		this.bitmap = bitmap;
		this.targetWidth = targetWidth;
        this.fixedHeight = fixedHeight;
		this.recyclable = recyclable;
		this.active = true;
        this.scale = scale;
        this.maxScale = maxScale;
	}
	
	void eraseBitmap() {
		if (hasBitmap()) {
			bitmap.eraseColor(0x00000000);
		}
	}
	
	void setActive(boolean active) {
		this.active = active;
	}

    /**
     * Adjusts the scale by comparing the given amount with the bitmap width,
     * keeping it between 0 and the maximum scale.
     * @return whether the resulting scale is positive
     */
    boolean adjustScale(int scaleAmount) {
        // Example: with a width of 100 and an amount of 200, scale drops by 1.5 * (1 - 0.5) =
        // 0.75.
        if (scaleAmount > measureWidth()) {
            scale -= 1.5f * (1.0f - ((float) measureWidth()) / (float) scaleAmount);
        } else {
            // Example: with a width of 100, an amount of 92 gives a ratio of 0.92 and adds 1,
            // while 82 gives 0.82 and subtracts 0.5.
            float ratio = (float) scaleAmount / (float) measureWidth();
            if (ratio >= 0.9f)
                scale += 1.0f;
            else if (ratio >= 0.85f)
                scale += 0.5f;
            else if (ratio >= 0.80f)
                scale -= 0.5f;
            else if (ratio >= 0.30f)
                scale -= 1.0f;
            else
                scale -= 1.5f;
        }


        // Clamping keeps the scale between 0 and maxScale whatever the step was, and a scale
        // clamped to 0 returns false.
        if (scale > maxScale)
            scale = maxScale;
        if (scale < 0)
            scale = 0;

        return scale > 0;
    }

    public Bitmap getBitmap() {
		return bitmap;
	}
	
	void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}
	
	/**
	 * The measure methods assume a non-null bitmap, because unlike eraseBitmap and recycle they do
	 * not check hasBitmap.
	 */
	int measureHeight() {
		return bitmap.getHeight();
	}
	
	int measureWidth() {
		return bitmap.getWidth();
	}

    public int getBitmapHeight() {
        return bitmap.getHeight();
    }

    public int getFixedHeight() {
        return fixedHeight;
    }

    public int getTargetWidth() {
        // A negative target width means none was set, so the bitmap's own width is used.
        return targetWidth >= 0 ? targetWidth : bitmap.getWidth();
    }

    boolean isActive() {
		return active;
	}
	
	public boolean isRecyclable() {
		return recyclable;
	}
	
	boolean hasBitmap() {
		// A recycled bitmap counts as absent, so erase and recycle do nothing after the first
		// recycle.
		return bitmap != null && !bitmap.isRecycled();
	}
	
	void recycle() {
		if (hasBitmap())
			bitmap.recycle();
	}
}
