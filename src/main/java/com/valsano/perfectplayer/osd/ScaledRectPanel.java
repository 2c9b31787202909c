/*
 * A BitmapSprite that first paints a filled and outlined rectangle in the theme's logo background
 * and border colours, then draws the sprite on top. The four factors passed to the constructor or
 * setFactors are also kept here to position that rectangle. getSize reports the rectangle's width
 * and height from the same factors. The remaining methods forward letters, labels and bitmaps to
 * the base sprite.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ShapeUtil;

public class ScaledRectPanel extends BitmapSprite {
  /**
   * Copies of the factors given to the base class; setFactors updates both so the frame and
   * getSize stay in step with the sprite.
   */
  private float leftFactor;
  private float topFactor;
  private float rightFactor;
  private float bottomFactor;
  private Paint paint2 = new Paint();
  private RectF rcFrame2 = new RectF();


  public ScaledRectPanel(float left, float top, float right, float bottom) {
    super(left, top, right, bottom, true);
    this.leftFactor = left;
    this.topFactor = top;
    this.rightFactor = right;
    this.bottomFactor = bottom;
  }

  @Override
  public void setFactors(float left, float top, float right, float bottom) {
    super.setFactors(left, top, right, bottom);
    this.leftFactor = left;
    this.topFactor = top;
    this.rightFactor = right;
    this.bottomFactor = bottom;
  }

  @Override
  public void draw(Canvas c) {
    paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // width and height both scale with the canvas height
    float left = c.getWidth() * leftFactor;
    float top = c.getHeight() * topFactor;
    float right = left + c.getHeight() * rightFactor;
    float bottom = top + c.getHeight() * bottomFactor;
    rcFrame2.set(left, top, right, bottom);
    // Both the fill and the stroke take the sprite's current opacity, so the frame fades together
    // with the sprite.
    ShapeUtil.applyColorAlpha(ThemeResources.logoBg, opacity, paint2);
    paint2.setStyle(Paint.Style.FILL);
    c.drawRect(rcFrame2, paint2);
    ShapeUtil.applyColorAlpha(ThemeResources.logoBorder, opacity, paint2);
    paint2.setStyle(Paint.Style.STROKE);
    c.drawRect(rcFrame2, paint2);
    setOpacity(opacity);
    super.draw(c);
  }

  public void updateLetter(String letter) {
    setPath(letter);
  }

  public void setLabels(String upper, String lower) {
    setPathAndLetter(upper, lower);
  }

  public void setImage(Bitmap bitmap) {
    setBitmap(bitmap);
  }

  public float[] getSize(Canvas c) {
    // Scales by canvas height, matching how draw derives the frame's width and height.
    return getSize(c.getHeight());
  }

  public float[] getSize(int refSize) {
    float[] size = new float[2];
    size[0] = rightFactor * refSize;
    size[1] = bottomFactor * refSize;
    return size;
  }
}
