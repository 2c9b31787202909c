/*
 * Draws one bitmap scaled into a box sized from fractions of the canvas, with the image coming
 * from a Source, a path with an optional letter, or a URL. Each setter for the image origin
 * cancels any pending ImageLoader request, drops the current bitmap and records whether a load is
 * due. drawClipped starts that load at the size from computeDrawPosition, lays out dstRect when no
 * target is given, and paints with opacity, a fade-in and an optional tint. setBitmap stores a
 * delivered image and clears the pending flags, and reload marks the sprite for a fresh load on
 * the next draw.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.util.ImageLoader;

import java.net.URL;

public class BitmapSprite {
  /**
   * When true, layout fits the bitmap inside the padded box at its own ratio; when false, layout
   * stretches it to fill the box.
   */
  private boolean keepAspectRatio = true;
  private Bitmap bitmap = null;
  private String path = null;
  private Source source = null;
  /**
   * Set by updateLetter from a label and passed to ImageLoader along with the path; a letter alone
   * is enough to trigger a path load.
   */
  private Character letter = null;
  private URL url = null;
  private boolean untinted = true;
  private ColorFilter colorFilter;
  private int tintColor = 0;
  /**
   * Zero means no fade; a non-zero value starts a 250 ms fade-in that drawClipped resets to 0 once
   * it completes.
   */
  private long fadeStartTime = 0;
  /**
   * Order is top, left, bottom, right, each a fraction of the canvas height, in both layout and
   * computeDrawPosition.
   */
  protected float[] padding = { 0f, 0f, 0f, 0f };
  private float scrollOffset = 0f;
  /**
   * Sets horizontal placement when a ratio-kept bitmap is narrower than its box: 0 places it at
   * the left edge, 2 at the right edge, and any other value centres it.
   */
  private int gravity = 1;
  /**
   * Shifts the x position: 2 adds both left and right padding, 0 adds none, and any other value
   * adds only the left padding.
   */
  private int anchor = 1;
  /**
   * When true, the width factor multiplies the canvas height instead of its width; centered does
   * the same for the x factor.
   */
  private boolean vertical = true;
  private boolean centered = false;
  private boolean flipped = false;
  /**
   * computeFactors returns this same array, so each call overwrites the values from the previous
   * one.
   */
  private float[] scratch = new float[2];
  private float xFactor;
  private float yFactor;
  private float widthFactor;
  private float heightFactor;
  protected float opacity = 1f;
  private Rect srcRect = new Rect();
  protected RectF dstRect = new RectF();
  private Paint paint = new Paint();
  /**
   * Set by setPath, setPathAndLetter, setUrl and reload when there is something to load; cleared
   * when drawClipped starts a load or setBitmap stores an image.
   */
  private boolean needsRedraw = false;
  private boolean cacheResult = false;
  private int[] boundsCache;

  /**
   * Supplies the image path and label of a sprite and tracks whether a load
   * for it is pending.
   */
  public static interface Source {
    /**
     * True while a load for this source is requested; reload sets it, and drawClipped and
     * setBitmap clear it.
     */
    public boolean isActive();
    public void setActive(boolean set);
    public String getPath();
    public String getLabel();
  }
  
  public BitmapSprite(boolean keepAspectRatio) {
    this.keepAspectRatio = keepAspectRatio;
  }

  public BitmapSprite(float xFactor, float yFactor, float wFactor,
      float hFactor, boolean keepAspectRatio) {
    this.xFactor = xFactor;
    this.yFactor = yFactor;
    this.widthFactor = wFactor;
    this.heightFactor = hFactor;
    this.keepAspectRatio = keepAspectRatio;
  }

  /**
   * Chooses the origin in priority order: the source's path, then path or letter, then URL.
   * Returning false makes drawClipped skip the rest of the frame.
   */
  private boolean load(int targetWidth, int targetHeight) {
    if (source != null) {
      return ImageLoader.loadFromPath(source.getPath(), this, targetWidth,
          targetHeight, cacheResult, letter);
    } else {
      if (path != null || letter != null) {
        return ImageLoader.loadFromPath(path, this, targetWidth, targetHeight,
            cacheResult, letter);
      } else if (url != null) {
        return ImageLoader.loadFromUrl(url, this, targetWidth, targetHeight,
            cacheResult);
      } else {
        return false;
      }
    }
  }

  /**
   * Takes the first letter or digit, upper-cased, falling back to the first character: "  the
   * Band" gives 'T', " 9am" gives '9', "#!" gives '#'. Null or empty text leaves no letter.
   */
  private void updateLetter(String text) {
    letter = null;
    if (text != null && text.length() > 0) {
      for (int i = 0; i < text.length(); ++i) {
        if (Character.isLetterOrDigit(text.charAt(i))) {
          letter = Character.toUpperCase(text.charAt(i));
          break;
        }
      }
      if (letter == null) {
        letter = Character.toUpperCase(text.charAt(0));
      }
    }
  }

  /*
   * Returns width,height of the visible target area.
   */
  private int[] computeDrawPosition(Canvas canvas) {
    // When flipped, padding is ignored, so the load size is the full factor box. Example: height
    // 1000, widthFactor 0.2, heightFactor 0.1, vertical, padding 0.01 on each side gives 200-20 =
    // 180 by 100-20 = 80.
    float actualPaddingTop = flipped ? 0 : canvas.getHeight() * padding[0];
    float actualPaddingLeft = flipped ? 0 : canvas.getHeight() * padding[1];
    float actualPaddingBottom = flipped ? 0 : canvas.getHeight() * padding[2];
    float actualPaddingRight = flipped ? 0 : canvas.getHeight() * padding[3];
    float width = (vertical ? canvas.getHeight() : canvas.getWidth())
        * widthFactor - (actualPaddingLeft + actualPaddingRight);
    float height = canvas.getHeight() * heightFactor
        - (actualPaddingTop + actualPaddingBottom);
    return new int[] { Math.round(width), Math.round(height) };
  }

  public Bitmap getBitmap() {
    return this.bitmap;
  }

  public void setOpacity(float opacity) {
    this.opacity = opacity;
  }

  public void setFactors(float x, float y, float w, float h) {
    this.xFactor = x;
    this.yFactor = y;
    this.widthFactor = w;
    this.heightFactor = h;
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  /**
   * Clearing needsRedraw and the source's active flag here keeps drawClipped from requesting the
   * image again; any fade is cancelled, and setBitmapAnimated restarts it after this call.
   */
  public void setBitmap(Bitmap bitmap) {
    if (!this.untinted) {
      if (this.path != null && this.path.startsWith("theme://")) {
        bitmap = ThemeResources.applyTint(bitmap);
      }
    }
    this.bitmap = bitmap;
    needsRedraw = false;
    if (this.source != null) {
      source.setActive(false);
    }
    fadeStartTime = 0;
  }

  /**
   * Without keepAspectRatio, the whole padded box is filled. With it,
   * bitmap must be non-null; drawClipped returns before calling this otherwise.
   */
  public void layout(Canvas canvas) {
    float paddingTop = canvas.getHeight() * padding[0];
    float paddingLeft = canvas.getHeight() * padding[1];
    float paddingBottom = canvas.getHeight() * padding[2];
    float paddingRight = canvas.getHeight() * padding[3];
    float horizontalOffset = 0;
    // Left and right padding are subtracted from the box width in both branches below; anchor only
    // decides how much of that padding offsets x.
    if (anchor == 2) {
      horizontalOffset = paddingLeft + paddingRight;
    } else if (anchor != 0) {
      horizontalOffset = paddingLeft;
    }
    if (!keepAspectRatio) {
      float left = ((centered ? canvas.getHeight() : canvas.getWidth()) * xFactor)
          + horizontalOffset;
      float top = (canvas.getHeight() * (yFactor - scrollOffset)) + paddingTop;
      float right = left + ((vertical ? canvas.getHeight() : canvas.getWidth()) * widthFactor)
          - (paddingRight + paddingLeft);
      float bottom = top + (canvas.getHeight() * heightFactor)
          - (paddingTop + paddingBottom);
      dstRect.set(left, top, right, bottom);
    } else {
      int originalWidth = bitmap.getWidth();
      int originalHeight = bitmap.getHeight();
      float[] factors = computeFactors(canvas);
      float scaledWidth = factors[0] - (paddingLeft + paddingRight);
      float scaledHeight = factors[1] - (paddingTop + paddingBottom);
      // Fits to the box width first and falls back to the box height when that is too tall.
      // Example: box 300x100 and bitmap 200x100 gives a height of 150, which exceeds 100, so the
      // width is 200 and insetLeft is 50, or 0 with gravity 0 and 100 with gravity 2. A 400x100
      // bitmap instead gives 300x75 with insetTop 12.5.
      float newHeight = (scaledWidth / originalWidth) * originalHeight;
      float newWidth;
      float insetTop;
      float insetLeft;
      if (newHeight <= scaledHeight) {
        insetTop = (scaledHeight - newHeight) / 2;
        insetLeft = 0;
        newWidth = scaledWidth;
        // From here scaledHeight holds the drawn height used for dstRect's bottom.
        scaledHeight = newHeight;
      } else {
        newWidth = (scaledHeight / originalHeight) * originalWidth;
        insetTop = 0;
        insetLeft = (scaledWidth - newWidth) / 2;
        switch (gravity) {
        case 0:
          insetLeft = 0;
          break;
        case 2:
          // Doubling the centring inset places the bitmap flush with the right edge of the box.
          insetLeft = insetLeft * 2;
          break;
        }
      }
      float left = insetLeft
          + ((centered ? canvas.getHeight() : canvas.getWidth()) * xFactor)
          + horizontalOffset;
      float top = insetTop
          + (canvas.getHeight() * (yFactor - scrollOffset)) + paddingTop;
      dstRect.set(left, top, left + newWidth, top + scaledHeight);
    }
  }

  public void draw(Canvas canvas, ClipShape clipShape) {
    drawClipped(canvas, clipShape, null);
  }

  /**
   * Draws the bitmap inside the area specified by this sprite's dstRect. If the
   * sprite keeps its aspect ratio, the bitmap's intrinsic ratio will be kept when drawing.
   * 
   * @param canvas
   *          the canvas to draw on, cannot be null
   * @param clipShape
   *          an optional clipping region
   * @param target
   *          an optional destination rectangle; when null the sprite's own
   *          layout is used
   */
  public void drawClipped(Canvas canvas, ClipShape clipShape, RectF target) {
    // Flags are cleared before calling load, so a failed request is not repeated every frame; only
    // reload or a setter asks again.
    if (needsRedraw || (this.source != null && this.source.isActive())) {
      int[] boundCoords = computeDrawPosition(canvas);
      needsRedraw = false;
      if (this.source != null) {
        this.source.setActive(false);
      }
      boolean load = load(boundCoords[0], boundCoords[1]);
      if (!load) {
        return;
      }
    }
    if (bitmap == null) {
      return;
    }
    // With an explicit target, dstRect keeps its last layout and is not recomputed.
    if (target == null) {
      layout(canvas);
    }
    paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    if (clipShape != null) {
      canvas.save();
      clipShape.clip(canvas);
    }
    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    // During a fade, opacity is ignored. Example: 125 ms after the start the ratio is 0.5 and
    // alpha is 128. Past 250 ms the ratio is clamped to 1 and the fade ends, so later frames use
    // opacity.
    if (fadeStartTime == 0) {
      paint.setAlpha(Math.round(opacity * 255f));
    } else {
      long now = System.currentTimeMillis();
      float ratio = (float) (now - fadeStartTime) / 250f;
      if (ratio < 0) {
        ratio = 0f;
      } else if (ratio > 1) {
        ratio = 1f;
        fadeStartTime = 0;
      }
      paint.setAlpha(Math.round(ratio * 255f));
    }
    // The filter is built once per tint colour and cached; setTint drops it when the colour
    // changes. A tint of 0 adds no filter here.
    if (tintColor != 0) {
      if (colorFilter == null) {
        colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
      }
      paint.setColorFilter(colorFilter);
    }
    if (target == null) {
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    } else {
      canvas.drawBitmap(bitmap, srcRect, target, paint);
    }
    if (clipShape != null) {
      canvas.restore();
    }
  }

  /**
   * needsRedraw stays false; loading for a source is driven only by its isActive flag.
   */
  public void setSource(Source source) {
    ImageLoader.cancelLoad(this);
    bitmap = null;
    this.source = source;
    path = null;
    updateLetter((source != null) ? source.getLabel() : null);
    url = null;
    this.needsRedraw = false;
  }

  public void setPath(String path) {
    setPathAndLetter(path, null);
  }

  /**
   * A load is flagged only when there is a path or the label yields a letter; a null path with an
   * empty label leaves nothing to draw.
   */
  public void setPathAndLetter(String path, String l) {
    ImageLoader.cancelLoad(this);
    bitmap = null;
    this.path = path;
    source = null;
    updateLetter(l);
    url = null;
    this.needsRedraw = (path != null || letter != null);
  }

  public void setUrl(URL url) {
    ImageLoader.cancelLoad(this);
    bitmap = null;
    this.url = url;
    this.path = null;
    source = null;
    letter = null;
    this.needsRedraw = (url != null);
  }

  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  public void setPadding(float[] padding) {
    this.padding = padding;
  }

  public void setScrollOffset(float scrollOffset) {
    this.scrollOffset = scrollOffset;
  }

  public void setAnchor(int anchor) {
    this.anchor = anchor;
  }

  public void setBitmapAnimated(Bitmap bitmap) {
    setBitmap(bitmap);
    fadeStartTime = System.currentTimeMillis();
  }

  public void draw(Canvas canvas) {
    drawClipped(canvas, null, null);
  }

  public void setUntinted(boolean untinted) {
    this.untinted = untinted;
  }

  /**
   * Returns left, top, width and height of dstRect rounded to ints, in one array reused on every
   * call.
   */
  public int[] getBoundsArray() {
    if (boundsCache == null) {
      boundsCache = new int[4];
    }
    boundsCache[0] = Math.round(dstRect.left);
    boundsCache[1] = Math.round(dstRect.top);
    boundsCache[2] = Math.round(dstRect.width());
    boundsCache[3] = Math.round(dstRect.height());
    return boundsCache;
  }

  public RectF getBounds() {
    return dstRect;
  }

  /**
   * An unchanged colour keeps the cached filter; a new colour clears it from the paint so
   * drawClipped rebuilds it.
   */
  public void setTint(int color) {
    if (this.tintColor != color) {
      colorFilter = null;
      this.paint.setColorFilter(null);
      this.tintColor = color;
    }
  }

  public void setCentered(boolean centered) {
    this.centered = centered;
  }

  /**
   * Returns the box size before padding: width from the height or width per vertical, height from
   * the canvas height.
   */
  public float[] computeFactors(Canvas canvas) {
    scratch[0] = (vertical ? canvas.getHeight() : canvas.getWidth())
        * widthFactor;
    scratch[1] = canvas.getHeight() * heightFactor;
    return scratch;
  }

  public void setCacheResult(boolean cacheResult) {
    this.cacheResult = cacheResult;
  }

  public boolean keepsAspectRatio() {
    return keepAspectRatio;
  }

  /**
   * Acts only when an origin is set and no load is already flagged, so repeated calls before the
   * next draw do nothing.
   */
  public void reload() {
    if (((source != null) || (path != null) || (letter != null) || (url != null))) {
      if ((source != null && !source.isActive())
          || (source == null && !needsRedraw)) {
        ImageLoader.cancelLoad(this);
        this.bitmap = null;
        this.needsRedraw = true;
        if (source != null) {
          source.setActive(true);
        }
        fadeStartTime = 0;
      }
    }
  }

  public void setVertical(boolean vertical) {
    this.vertical = vertical;
  }

}
