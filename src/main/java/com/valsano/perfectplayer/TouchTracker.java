/*
 * Holds one process-wide set of pointer, drag, release, move and wheel values in static fields,
 * which setters write and getters read from anywhere in the app. One gate, isAccepted, decides
 * whether a value may be stored or read. When tracking is disabled, or exclusion bounds are set
 * and the relevant point is missing or inside them, setters leave fields unchanged. In that case
 * getters return -1 for coordinates and 0 for travel and wheel. The lock, consumed and release
 * flags and both timestamps bypass the gate.
 */
package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchTracker
{
    private static float pointerX = -1;
    private static float pointerY = -1;
    private static boolean locked = false;
    private static boolean consumed = false;
    private static float primaryX = -1, primaryY = -1;
    private static float moveX = -1, moveY = -1;
    private static long primaryTime = 0, moveTime = 0; // touch time since the epoch, ms; 0 - is untouched
    private static float lastDragX = -1, lastDragY = -1, horizontalTravel = 0;
    private static float releaseX = -1, releaseY = -1;
    private static float verticalTravel = 0;
    private static float wheelDelta = 0;
    private static RectF excludedBounds = new RectF();
    private static boolean hasExcludedBounds = false;
    private static boolean enabled = true;
    private static int releaseFlag = 0;

    /**
     * The primary point is cleared last because every other setter here is gated on the stored
     * primary point. With bounds set, clearing it first would turn the remaining calls into
     * no-ops. When bounds are set and the stored primary point lies inside them, nothing is
     * cleared at all. The move point, wheel delta and timestamps are not touched here.
     */
    public static void reset() {
        setPointer(-1, -1);
        setRelease(-1, -1);
        setLastDragX(-1);
        setHorizontalTravel(0);
        setLastDragY(-1);
        setVerticalTravel(0);
        setPrimary(-1, -1);
    }

    // when bounds are set, touch values count only while the touch point is valid and lies outside them
    private static boolean isAccepted(boolean primary) {
        // The flag picks the point that is tested: the primary point for every gated member except
        // getMoveX and getMoveY, which test the move point. A negative coordinate counts as
        // missing, so the -1 reset state fails the check whenever bounds are set.
        if (enabled && hasExcludedBounds) {
            return primary
                ? (primaryX >= 0 && primaryY >= 0 && !excludedBounds.contains(primaryX, primaryY))
                : (moveX >= 0 && moveY >= 0 && !excludedBounds.contains(moveX, moveY));
        }
        return enabled;
    }
    public static void setWheelDelta(float what) {
        if (!enabled) return;
        wheelDelta = what;
    }
    public static void setHorizontalTravel(float what) {
        if (isAccepted(true))
            horizontalTravel = what;
    }
    public static void setReleaseFlag(int what) {
        releaseFlag = what;
    }
    public static void setPointer(float x, float y) {
        if (isAccepted(true)) {
            pointerX = x;
            pointerY = y;
        }
    }
    public static void setLastDragX(float what) {
        if (isAccepted(true))
            lastDragX = what;
    }
    public static void setVerticalTravel(float what) {
        if (isAccepted(true))
            verticalTravel = what;
    }
    public static void setLastDragY(float what) {
        if (isAccepted(true))
            lastDragY = what;
    }
    public static void setRelease(float x, float y) {
        if (isAccepted(true)) {
            releaseX = x;
            releaseY = y;
        }
    }
    /**
     * The gate tests the previously stored primary point, not x and y. So with bounds set, a new
     * point is stored only if the old one was valid and outside them. primaryTime is stamped only
     * for non-negative coordinates, so clearing with -1 keeps the last touch time.
     */
    public static void setPrimary(float x, float y) {
        if (isAccepted(true)) {
            primaryX = x;
            primaryY = y;
            if (x >= 0 && y >= 0)
                primaryTime = System.currentTimeMillis();
        }
    }
    /**
     * Only the enabled flag is checked here, so the move point is stored even inside the excluded
     * bounds; getMoveX and getMoveY filter it on read.
     */
    public static void setMove(float x, float y) {
        if (!enabled) return;
        moveX = x;
        moveY = y;
        if (x >= 0 && y >= 0) {
            moveTime = System.currentTimeMillis();
        }
    }
    public static void setConsumed(boolean what) {
        consumed = what;
    }
    public static void setEnabled(boolean what) {
        enabled = what;
    }
    /**
     * Takes effect on the next call of any gated getter, because reads re-check the stored points;
     * clearBounds keeps the rectangle but stops using it.
     */
    public static void setBounds(float left, float top, float right, float bottom) {
        excludedBounds.set(left, top, right, bottom);
        hasExcludedBounds = true;
    }
    public static void clearBounds() {
        hasExcludedBounds = false;
    }

    public static float getPointerX() { return isAccepted(true) ? pointerX : -1; }
    public static float getPointerY() { return isAccepted(true) ? pointerY : -1; }
    public static boolean isConsumed() { return consumed; }
    public static float getPrimaryX() { return isAccepted(true) ? primaryX : -1; }
    public static float getMoveX() { return isAccepted(false) ? moveX : -1; }
    public static float getPrimaryY() { return isAccepted(true) ? primaryY : -1; }
    public static float getMoveY() { return isAccepted(false) ? moveY : -1; }
    public static long getPrimaryTime() { return primaryTime; }
    public static long getMoveTime() { return moveTime; }
    public static float getWheelDelta() { return enabled ? wheelDelta : 0; }
    public static float getHorizontalTravel() { return isAccepted(true) ? horizontalTravel : 0; }
    public static int getReleaseFlag() { return releaseFlag; }
    public static float getVerticalTravel() { return isAccepted(true) ? verticalTravel : 0; }
    public static boolean isLocked() { return locked; }
    public static float getLastDragX() { return isAccepted(true) ? lastDragX : -1; }
    public static float getLastDragY() { return isAccepted(true) ? lastDragY : -1; }
    public static float getReleaseX() { return isAccepted(true) ? releaseX : -1; }
    public static float getReleaseY() { return isAccepted(true) ? releaseY : -1; }
    public static void setLocked(boolean what) { locked = what; }

}
