package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchTracker
{
    private static float pointerX = -1;
    private static float pointerY = -1;
    private static boolean locked = false;
    private static boolean paused = false;
    private static float primaryX = -1, primaryY = -1;
    private static float secondaryX = -1, secondaryY = -1;
    private static long primaryTime = 0, secondaryTime = 0; // touch time since the epoch, ms; 0 - is untouched
    private static float scrollX = -1, scrollY = -1, zoom = 0;
    private static float dragX = -1, dragY = -1;
    private static float pinchDistance = 0;
    private static float velocity = 0;
    private static RectF bounds = new RectF();
    private static boolean hasBounds = false;
    private static boolean enabled = true;
    private static int rotation = 0;

    public static void reset() {
        setPointer(-1, -1);
        setDrag(-1, -1);
        setScrollX(-1);
        setZoom(0);
        setScrollY(-1);
        setPinchDistance(0);
        setPrimary(-1, -1);
    }

    // when bounds are set, touch values count only while the touch point is valid and lies outside the bounds
    private static boolean isInBounds(boolean primary) {
        if (enabled && hasBounds) {
            return primary
                ? (primaryX >= 0 && primaryY >= 0 && !bounds.contains(primaryX, primaryY))
                : (secondaryX >= 0 && secondaryY >= 0 && !bounds.contains(secondaryX, secondaryY));
        }
        return enabled;
    }
    public static void setVelocity(float what) {
        if (!enabled) return;
        velocity = what;
    }
    public static void setZoom(float what) {
        if (isInBounds(true))
            zoom = what;
    }
    public static void setRotation(int what) {
        rotation = what;
    }
    public static void setPointer(float x, float y) {
        if (isInBounds(true)) {
            pointerX = x;
            pointerY = y;
        }
    }
    public static void setScrollX(float what) {
        if (isInBounds(true))
            scrollX = what;
    }
    public static void setPinchDistance(float what) {
        if (isInBounds(true))
            pinchDistance = what;
    }
    public static void setScrollY(float what) {
        if (isInBounds(true))
            scrollY = what;
    }
    public static void setDrag(float x, float y) {
        if (isInBounds(true)) {
            dragX = x;
            dragY = y;
        }
    }
    public static void setPrimary(float x, float y) {
        if (isInBounds(true)) {
            primaryX = x;
            primaryY = y;
            if (x >= 0 && y >= 0)
                primaryTime = System.currentTimeMillis();
        }
    }
    public static void setSecondary(float x, float y) {
        if (!enabled) return;
        secondaryX = x;
        secondaryY = y;
        if (x >= 0 && y >= 0) {
            secondaryTime = System.currentTimeMillis();
        }
    }
    public static void setPaused(boolean what) {
        paused = what;
    }
    public static void setEnabled(boolean what) {
        enabled = what;
    }
    public static void setBounds(float x, float y, float width, float height) {
        bounds.set(x, y, width, height);
        hasBounds = true;
    }
    public static void clearBounds() {
        hasBounds = false;
    }

    public static float getPointerX() { return isInBounds(true) ? pointerX : -1; }
    public static float getPointerY() { return isInBounds(true) ? pointerY : -1; }
    public static boolean isPaused() { return paused; }
    public static float getPrimaryX() { return isInBounds(true) ? primaryX : -1; }
    public static float getSecondaryX() { return isInBounds(false) ? secondaryX : -1; }
    public static float getPrimaryY() { return isInBounds(true) ? primaryY : -1; }
    public static float getSecondaryY() { return isInBounds(false) ? secondaryY : -1; }
    public static long getPrimaryTime() { return primaryTime; }
    public static long getSecondaryTime() { return secondaryTime; }
    public static float getVelocity() { return enabled ? velocity : 0; }
    public static float getZoom() { return isInBounds(true) ? zoom : 0; }
    public static int getRotation() { return rotation; }
    public static float getPinchDistance() { return isInBounds(true) ? pinchDistance : 0; }
    public static boolean isLocked() { return locked; }
    public static float getScrollX() { return isInBounds(true) ? scrollX : -1; }
    public static float getScrollY() { return isInBounds(true) ? scrollY : -1; }
    public static float getDragX() { return isInBounds(true) ? dragX : -1; }
    public static float getDragY() { return isInBounds(true) ? dragY : -1; }
    public static void setLocked(boolean what) { locked = what; }

}
