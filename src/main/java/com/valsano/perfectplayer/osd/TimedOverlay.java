/*
 * Base for overlays shown during a time window. The set methods record a timeout together with a
 * fresh start time, and isActive reports whether that window is still open.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;

public abstract class TimedOverlay {
  /**
   * -1 means inactive, 0 means active with no expiry, and a positive value is a duration in
   * milliseconds from startTime.
   */
  protected int timeout = -1;
  protected float level = 0f;
  protected boolean active = false;

  protected long startTime = 0;

  public TimedOverlay(float level, boolean active) {
    this.level = level;
    this.active = active;
  }

  public void setLevelFor(float level, int timeout) {
    this.level = level;
    this.timeout = timeout;
    this.active = false;
    this.startTime = System.currentTimeMillis();
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  abstract public void draw(Canvas canvas);

  public void setActiveFor(boolean active, int timeout) {
    this.active = active;
    this.timeout = timeout;
    this.startTime = System.currentTimeMillis();
  }

  public boolean isActive() {
    long curTime = System.currentTimeMillis();
    // Reads only timeout and startTime, not the active flag: timeout 3000 set 2500 ms ago is
    // active, but set 3500 ms ago it is not.
    return timeout != -1 && (timeout == 0 || (curTime - startTime) < timeout);
  }
}
