/*
 * Renders one string onto an Android Canvas in one of two modes chosen by layoutMode. Mode 1
 * paints it as a single line into a pooled bitmap, then either truncates it with an ellipsis or
 * scrolls it sideways. Mode 2 wraps it into lines, gives each visible line its own pooled bitmap
 * and scrolls them vertically. Callers configure the object through the setters and call draw on
 * every frame; the setters raise dirty, pendingRedraw or pendingScrollReset, and draw rebuilds
 * bitmaps only when a flag asks for it. Scroll position is time-based state kept across frames,
 * mode 2 layout can run on an AsyncTask sharing these fields, and release hands bitmaps back to
 * BitmapPool.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.util.BitmapHolder;
import com.valsano.perfectplayer.util.BitmapPool;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ScrollingText {
  /**
   * Position and size of the text area as fractions of the canvas width and height; each draw
   * multiplies them by the canvas size and adds the pixel offsets below.
   */
  private float xFraction = 0;
  private float yFraction = 0;
  private float widthFraction = 0;
  private float heightFraction = 0;
  private float xOffset = 0;
  private float widthOffset = 0;
  private float yOffset2 = 0;
  private float heightOffset = 0;
  private int textColor = 0;
  private String text = null;
  private boolean bold = false;
  private boolean scrolling = false;
  /**
   * Set by setBounds in mode 1 when only the width changed, so renderSingleLine re-checks the
   * truncation without forcing a full rebuild.
   */
  private boolean pendingRedraw = false;
  /**
   * scrollDelay is the wait in milliseconds before scrolling starts and scrollPeriod how long the
   * end position is held before restarting; both stay -1 until setScrolling.
   */
  private int scrollDelay = -1;
  private int scrollPeriod = -1;
  /**
   * Current scroll position, in unscaled bitmap pixels along x for mode 1 and in layout pixels
   * along y for mode 2. Zero means the start position, where the initial wait runs.
   */
  private float scrollOffset = 0;
  /**
   * Timestamps from System.currentTimeMillis that drive the scroll, zero meaning not running:
   * lastFrameTime is the previous advancing frame, pauseStartTime the start of the initial wait,
   * loopStartTime the arrival at the end.
   */
  private long lastFrameTime = 0;
  private long pauseStartTime = 0;
  private long loopStartTime = 0;
  private BitmapHolder bitmap = null;
  private int bitmapStyle = -1;
  private int alignment = 0;
  /**
   * String actually painted into bitmap, possibly a shortened copy of text ending in an ellipsis;
   * null makes renderSingleLine measure the full text again.
   */
  private String lastDrawnText = null;
  /**
   * True when lastDrawnText is shorter than text; drawStatic then ignores alignment and only
   * right-aligns for right-to-left layouts.
   */
  private boolean truncated = false;
  private float drawX = 0;
  private float drawY = 0;
  private float drawWidth = 0;
  private float drawHeight = 0;
  private RectF clipRect = new RectF();
  private Rect srcRect = null;
  private Rect dstRect = null;
  private RectF dstRectF = null;
  /**
   * Time of the last width-only redraw of non-scrolling text; renderSingleLine skips further such
   * redraws for 3000 ms after it.
   */
  private long lastUpdateTime = 0;
  private boolean pendingScrollReset = false;
  /**
   * Raised whenever bitmaps must be rebuilt, e.g. after new text, colour, line height, canvas
   * size, bitmap style or layout mode.
   */
  private boolean dirty = false;
  private int canvasWidth = 0;
  private int canvasHeight = 0;
  private float alpha = 1f;
  /**
   * Height of one line as a fraction of the canvas height, used by mode 2; zero stops
   * drawScrolling from drawing anything.
   */
  private float lineHeightRatio = 0;
  /**
   * Length in characters of the longest line, braces excluded; the wrapping path adds one. It
   * divides the vertical scroll speed, so texts with longer lines scroll slower.
   */
  private int maxLineLength = 0;
  private int lineCount = 0;
  private boolean shadow = false;
  /**
   * Lines of mode 2 text, where braces mark highlighted runs. lineHighlights tells whether each
   * line begins inside a highlight and lineBitmaps holds the bitmap of each line currently drawn.
   */
  private ArrayList<String> lines = null;
  private boolean[] lineHighlights = null;
  private BitmapHolder[] lineBitmaps = null;
  /**
   * Background layout job for mode 2 with asyncRendering, non-null while it runs; rendered stays
   * false until a layout is ready to draw.
   */
  private RenderTask renderTask = null;
  private boolean rendered = false;
  private boolean asyncRendering = false;
  private int layoutMode = 1;
  private Paint paint2 = new Paint();
  private Paint linePaint = new Paint();
  /**
   * Metrics and line height of linePaint, written by layoutText and read by drawLines, so
   * layoutText has to run first.
   */
  Paint.FontMetrics fontMetrics = null;
  float lineHeight = 0;
  /**
   * When true, layoutText splits only on newlines and drawLines paints braces as ordinary
   * characters.
   */
  private boolean outlined = false;

  public ScrollingText() {}

  public ScrollingText(String text, int textColor) {
    setText(text, textColor);
  }

  public ScrollingText(String text, int textColor, boolean bold) {
    setText(text, textColor, bold);
  }

  /**
   * Builds the mode 1 bitmap with font size textSize and shortens the text with an ellipsis when
   * it is too wide, then restarts the scroll. width is the canvas's maximum bitmap width.
   */
  private void renderSingleLine(float textSize, int width) {
    // With only pendingRedraw raised, scrolling text needs nothing new because it always holds the
    // whole string, and static text is re-truncated at most once every 3000 ms.
    if (!dirty && !pendingScrollReset && scrolling && pendingRedraw) {
      pendingRedraw = false;
      return;
    } else if (!dirty && !pendingScrollReset && !scrolling && pendingRedraw) {
      if (lastUpdateTime != 0 && lastUpdateTime + 3000 > System.currentTimeMillis()) {
        return;
      }
      lastUpdateTime = System.currentTimeMillis();
    }

    // Zero, negative or NaN sizes return here with the flags still set, so the next draw tries
    // again.
    if (!(drawWidth > 0) || !(drawHeight > 0)) return;

    int bitmapRenderWidth, textWidth;
    float textHeight;
    Paint.FontMetrics fontMetrics2;

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(textColor);
    paint.setTypeface(Typeface.create(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    paint.setTextSize(textSize);

    fontMetrics2 = paint.getFontMetrics();
    textHeight = fontMetrics2.bottom - fontMetrics2.top;

    if (!scrolling) {
      // Visible width in bitmap pixels: the bitmap is textHeight tall but shown drawHeight tall,
      // so drawWidth 300, drawHeight 30 and textHeight 40 give 400. Scrolling text may use the
      // whole maximum width instead.
      bitmapRenderWidth = Math.round((drawWidth * textHeight) / drawHeight);
      if (bitmapRenderWidth >= width) bitmapRenderWidth = width;
    }
    else bitmapRenderWidth = width;

    // Tries the previously drawn string first, which avoids a new search when it is still valid.
    String textToPrint = lastDrawnText;
    boolean drawFirstTry = false;
    truncated = false;
    textWidth = 0;
    if (textToPrint!=null) {
      textWidth = Math.round(paint.measureText(textToPrint));
      drawFirstTry = textWidth<=bitmapRenderWidth || "\u2026".equals(textToPrint);
      if (drawFirstTry && text.equals(textToPrint)) {
          drawFirstTry = true;
      }
      else if (drawFirstTry && textToPrint.length()>=1) {
        // The last drawn string is a truncated version of the text. If the next char of the full
        // text plus the ellipsis still doesn't fit into bitmapRenderWidth, the truncated string is
        // still correct. Otherwise the whole string has to be truncated again.
        String nextText = textToPrint.substring(0, textToPrint.length()-1) +
                          text.charAt(textToPrint.length()-1) +
                          (text.length() > textToPrint.length() ? "\u2026" : "");
        drawFirstTry = Math.round(paint.measureText(nextText))>=bitmapRenderWidth;
        if (drawFirstTry) truncated = true;
      }
      else drawFirstTry = false;
    }
    // Full search: measures the whole text and, if it is too wide, looks for the longest prefix
    // that still fits together with the ellipsis.
    if (!drawFirstTry) {
      textToPrint = text;
      textWidth = Math.round(paint.measureText(textToPrint));
      if (textWidth>bitmapRenderWidth) {
        truncated = true;
        float ellipsesWidth = paint.measureText("\u2026");
        float truncatedWidth = ellipsesWidth;
        // If even the ellipsis alone is too wide, the string becomes just the ellipsis.
        if (ellipsesWidth<bitmapRenderWidth) {
          // Interpolate between the width that fits (startIdx) and the width that doesn't (endIdx)
          // to find the truncation point.
          int startIdx = 0, endIdx = text.length() - 1, midIdx;
          textToPrint = text.substring(0, endIdx) + "\u2026";
          float width1 = ellipsesWidth, width2 = paint.measureText(textToPrint), midWidth = ellipsesWidth;
          while (true) {
            if (width2 <= width1) {
              break;
            }
            // Guesses the cut by linear interpolation between the two measured widths: width1 10
            // at index 0, width2 210 at index 20 and a target of 110 give midIdx 10. Each pass
            // narrows the range to the side of the target.
            midIdx = Math.round(startIdx + ((endIdx - startIdx) * (bitmapRenderWidth - width1)) / (width2-width1));
            textToPrint = text.substring(0, midIdx) + "\u2026";
            float measuredWidth = paint.measureText(textToPrint);
            // Once the guess lands on a bound the range cannot narrow any further, so the search
            // ends after making sure the result is not wider than allowed.
            if (midIdx == startIdx || midIdx == endIdx) {
              if (measuredWidth > bitmapRenderWidth && midIdx > 0) {
                // Since our truncated string can't go over bitmapRenderWidth, drop one more char.
                midIdx--;
                textToPrint = text.substring(0, midIdx) + "\u2026";
                measuredWidth = paint.measureText(textToPrint);
              }
              midWidth = measuredWidth;
              break;
            }
            midWidth = measuredWidth;
            if (measuredWidth == bitmapRenderWidth) break; // On the money!
            else if (measuredWidth < bitmapRenderWidth) {
              startIdx = midIdx;
              width1 = measuredWidth;
            }
            else {
              endIdx = midIdx;
              width2 = measuredWidth;
            }
          }
          truncatedWidth = midWidth;
        }
        else textToPrint = "\u2026";
        textWidth = Math.round(truncatedWidth);
      }
    }

    // Repaints when dirty, when the chosen string differs from the painted one, or when a
    // fixed-height bitmap's isRecyclable value no longer matches the scrolling state.
    if (dirty || !textToPrint.equals(lastDrawnText) || bitmap != null && bitmap.getFixedHeight() > 0 && scrolling != bitmap.isRecyclable()) {
      lastDrawnText = textToPrint;

      // Hands the old bitmap back to the pool before a new one is obtained.
      release();

      float shadowOffset = 0;
      if (shadow) {
        // The shadow is offset by 4.5% of the text height, e.g. 1.8 px for 40 px text, and the
        // bitmap is widened by the rounded amount.
        shadowOffset = textHeight * 0.045f;
      }

      if (shadow) {
        textWidth += Math.round(shadowOffset);
      }

      // bitmapWidth holds the rounded text height and is passed as the bitmap's height.
      int bitmapWidth = Math.round(textHeight);
      width = textWidth<=width ? textWidth : width;
      // The second argument is true only for scrolling text with a positive style; the repaint
      // check above compares scrolling against the resulting isRecyclable.
      bitmap = BitmapPool.obtain(bitmapStyle, bitmapStyle > 0 && scrolling, width, bitmapWidth, width);
      Canvas canvas = new Canvas(bitmap.getBitmap());

      if (shadow) {
        int oldColor = paint.getColor();
        paint.setColor(ThemeResources.textShadow);
        fontMetrics2 = paint.getFontMetrics();
        // The shadow is painted first so the text lands on top of it; a baseline of -top puts the
        // top of the font box at y 0.
        canvas.drawText(textToPrint,
                        shadowOffset,
                        -fontMetrics2.top + shadowOffset,
                        paint);
        paint.setColor(oldColor);
      }

      fontMetrics2 = paint.getFontMetrics();
      canvas.drawText(textToPrint,
                      0,
                      -fontMetrics2.top,
                      paint);
    }

    // Reset the scroll state.
    resetScroll();
    // Clearing every flag makes later draws skip this method until a setter raises one again.
    dirty = false;
    pendingScrollReset = false;
    pendingRedraw = false;
  }

  /**
   * Draws each visible line's text into lineBitmaps and releases the bitmaps of lines that are
   * out of view.
   *
   * @return false if there are no lines or the task was cancelled
   */
  private boolean drawLines(int textColor, boolean shadow, int alignment,
                               boolean outlined, float canvasHeight,
                               RenderTask task) {
    if (lines == null) return false;
    // Allocated lazily because the synchronous path may call this before any bitmaps exist.
    if (lineBitmaps == null) lineBitmaps = new BitmapHolder[lineCount];

    for (int i = 0; i < lineCount; i++) {
      if (task!=null && task.isCancelled()) return false;
      if (((i + 1) * lineHeight) < scrollOffset || (i * lineHeight) > (scrollOffset + canvasHeight )) {
        // No need to render what we can't see.
        if (lineBitmaps[i] != null) {
          BitmapPool.release(lineBitmaps[i]);
          lineBitmaps[i] = null;
        }
        continue;
      }

      // Lines that already have a bitmap keep it, and blank lines never get one.
      if (lineBitmaps[i] != null || lines.get(i) == null || lines.get(i).trim().length() == 0) {
        continue;
      }

      String line = lines.get(i);
      // Braces are left out of the width unless outlined, because they are not painted.
      float lineWidth = linePaint.measureText(outlined ? line : line.replaceAll("[{}]", ""));
      if (lineWidth <= 0 || this.lineHeight <= 0) {
        continue;
      }

      lineBitmaps[i] = BitmapPool.obtain(bitmapStyle, false, Math.round(lineWidth), Math.round(lineHeight), Math.round(lineWidth));

      // The line starts in the highlight colour when an earlier line left a brace pair open.
      linePaint.setColor(lineHighlights[i] ? ThemeResources.textHighlight : textColor);

      float y = -fontMetrics.top;
      float shadowOffset = lineHeight * 0.045f;
      Canvas lineCanvas = new Canvas(lineBitmaps[i].getBitmap());
      float charWidth2 = 0;
      if (outlined) {
        // For right-to-left, x is counted back from the right edge; since lineWidth was measured
        // on the same string, both directions end up drawing at x 0.
        if (PlayerOverlayView.isRightToLeft) {
          charWidth2 += linePaint.measureText(line);
        }

        if (shadow) {
          int oldColor = linePaint.getColor();
          linePaint.setColor(ThemeResources.textShadow);
          lineCanvas.drawText(line, (PlayerOverlayView.isRightToLeft ? lineWidth - charWidth2 : charWidth2) + shadowOffset, y + shadowOffset, linePaint);
          linePaint.setColor(oldColor);
        }

        lineCanvas.drawText(line, PlayerOverlayView.isRightToLeft ? lineWidth - charWidth2 : charWidth2, y, linePaint);
      }
      else {
        // Splits the line into runs at braces and paints each run before switching colour, '{' to
        // the highlight and '}' back to textColor; "a {b} c" paints "a " plain, "b" highlighted
        // and " c" plain.
        StringBuilder runText = new StringBuilder();
        float xPos2 = 0;
        for (int x = 0; x < line.length(); x++) {
          char c = line.charAt(x);
          // The last character closes the final run, and it is appended first unless it is a
          // brace.
          if (c == '{' || c == '}' || x == line.length() - 1) {
            if (c != '{' && c != '}' && x == line.length() - 1) {
              runText.append(c);
            }
            if (runText.length() > 0) {
              String runTextStr = runText.toString();
              // Right-to-left runs are placed from the right edge: xPos2 grows before painting, so
              // each run ends where the previous one began.
              if (PlayerOverlayView.isRightToLeft) {
                xPos2 += linePaint.measureText(runTextStr);
              }

              if (shadow) {
                int oldColor = linePaint.getColor();
                linePaint.setColor(ThemeResources.textShadow);
                lineCanvas.drawText(runTextStr, (PlayerOverlayView.isRightToLeft ? lineWidth - xPos2 : xPos2) + shadowOffset, y + shadowOffset, linePaint);
                linePaint.setColor(oldColor);
              }

              lineCanvas.drawText(runTextStr, PlayerOverlayView.isRightToLeft ? lineWidth - xPos2 : xPos2, y, linePaint);
              if (!PlayerOverlayView.isRightToLeft) {
                xPos2 += linePaint.measureText(runTextStr);
              }
              runText.setLength(0);
            }
            if (c == '{') {
              linePaint.setColor(ThemeResources.textHighlight);
            } else if (c == '}') {
              linePaint.setColor(textColor);
            }
          } else {
            runText.append(c);
          }
        }
      }
    }

    return true;
  }

  /**
   * Splits the text into lines and records for each line whether it starts highlighted.
   *
   * @return false if the task was cancelled
   */
  private boolean layoutText(String text, boolean bold, float size, boolean outlined,
                               int canvasHeight, float drawWidth, float height,
                               RenderTask task) {
    // Configure the line paint
    linePaint.setAntiAlias(true);
    linePaint.setTypeface(Typeface.create(linePaint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    // The height argument is the font size in pixels, i.e. the line height ratio times the canvas
    // height.
    linePaint.setTextSize(height);
    fontMetrics = linePaint.getFontMetrics();
    lineHeight = (fontMetrics.bottom - fontMetrics.top);

    // Scale from font-size pixels to the wrap width: canvasHeight 1000, size 0.05 and lineHeight
    // 25 give 2, so a 100 px measured line counts as 200 against drawWidth.
    float charHeight2Width = ((canvasHeight * size) / lineHeight);
    float lineWidth = 0;

    StringTokenizer tok;
    // Outlined text becomes one line per newline-separated piece, with no wrapping and no
    // highlight tracking.
    if (outlined) {
      tok = new StringTokenizer(text, "\n");
      lines = new ArrayList<String>();
      maxLineLength = 1;
      String line;
      while (tok.hasMoreTokens()) {
        line = tok.nextToken();
        lines.add(line);
        if (line != null && line.length() > maxLineLength) {
          maxLineLength = line.length();
        }
      }
      lineCount = lines.size();
      lineHighlights = new boolean[lineCount];
      for (int i = 0; i < lineHighlights.length; i++) {
        lineHighlights[i] = false;
      }
      lineBitmaps = new BitmapHolder[lineCount];
      return true;
    }


    // Turns literal backslash-n sequences into newlines and puts a space before each, so the
    // tokenizer yields the newline glued to the front of the following word; "a\nb" gives the
    // tokens "a" and "\nb".
    text = text.replaceAll("\\\\n", "\n").replaceAll("\n", " \n").trim();
    tok = new StringTokenizer(text, " ");
    lines = new ArrayList<String>();
    String line = "";
    String lastLine = null;
    String token = null;
    boolean forceLineBreak;
    float tokWidth;
    // The loop also runs while a token is carried over: after a break the token is kept and
    // retried on the new empty line.
    while (tok.hasMoreTokens() || token != null) {
      if (task != null && task.isCancelled()) {
        return false;
      }

      forceLineBreak = false;

      if (token == null) {
        token = tok.nextToken();
        if (token != null && token.contains("\n")) {
          forceLineBreak = true;
        }
        token = token != null ? token.trim() : token;
      }
      // Adds the token to the line on trial; the line is measured without braces.
      line = line + (line.length() == 0 ?  "" : " ") + token;
      tokWidth = linePaint.measureText(line.replaceAll("[{}]", ""));
      if (tokWidth > lineWidth) {
        lineWidth = tokWidth;
      }
      // Breaks when the scaled width reaches drawWidth or a newline came before the token. With
      // "a" placed and "\nb" next, "a" is stored, the line is emptied and "b" starts the next
      // line.
      if ((drawWidth <= tokWidth * charHeight2Width || forceLineBreak)) {
        // lastLine is null only when the line was empty before this token, so the token alone
        // already overflowed or carries a newline and goes on a line by itself.
        if (lastLine == null) {
          // A token that doesn't fit on a line by itself goes on its own line.
          lines.add(token);
          line = "";
          token = null;
        }
        else {
          lines.add(lastLine);
          line = "";
          lastLine = null;
        }
      } else {
        lastLine = line;
        token = null;
      }
    }
    // Whatever is left after the last token becomes the final line.
    if (line.length() > 0) {
      lines.add(line);
    }
    lineCount = lines.size();
    lineHighlights = new boolean[lineCount];

    // A line starts highlighted if the last brace of a previous line was an opening '{'
    boolean currentLineHighlight = false;
    for (int i = 0; i < lineCount; i++) {
      lineHighlights[i] = currentLineHighlight;
      line = lines.get(i);
      if (line != null) {
        // Only the last brace of a line decides the state carried into the next line.
        for (int x = line.length() - 1; x >= 0; x--) {
          if (line.charAt(x) == '}') {
            currentLineHighlight = false;
            break;
          } else if (line.charAt(x) == '{') {
            currentLineHighlight = true;
            break;
          }
        }
      }
    }

    lineBitmaps = new BitmapHolder[lineCount];

    // Counts visible characters only, so braces do not slow the scroll.
    maxLineLength = 0;
    for (int i = 0; i < lineCount; i++) {
      int length = lines.get(i).replaceAll("[{}]", "").length();
      if (length > maxLineLength) maxLineLength = length;
    }
    maxLineLength++;

    return true;

  }
  /**
   * Advances the vertical scroll for mode 2 and returns the visible height in layout pixels, the
   * scale from layout to canvas pixels and the fade alpha. Callers pass the canvas height as
   * lineHeight: 10 lines, size 0.05 and canvas 1000 give textHeight 500, layout line height 25
   * gives linesHeight 250, so the scale is 2 and a drawHeight of 200 shows 100 layout pixels.
   */
  private float[] computeScrollOffset(float size, int lineHeight, float canvasHeight, boolean inBackground) {
    float scrollAlpha = 1f;

    float textHeight = lineCount * size * lineHeight;
    // Falls back to 1 before any layout exists, which keeps the division below finite.
    float linesHeight = (this.lineHeight==0 ||
                         lines==null ||
                         lines.size()==0 ?
                             1f :
                             this.lineHeight * lines.size());
    float lineHeight2Height = textHeight / linesHeight;
    float canvasHeightInPixels = (canvasHeight/lineHeight2Height);

    // Background callers only need the geometry, so the scroll state is left alone.
    if (!inBackground) {
      // Only scroll when the text is taller than the visible area.
      if (canvasHeight >= textHeight || !scrolling) {
        scrollOffset = 0;
      } else {
        long now = System.currentTimeMillis();

        if (scrollOffset == 0) {
          lastFrameTime = 0;

          if (pauseStartTime == 0) pauseStartTime = now;

          // Wait scrollDelay before starting to scroll.
          if (now - pauseStartTime > scrollDelay) {
            pauseStartTime = 0;
            // A small non-zero offset moves the next frame into the advancing branch.
            scrollOffset = 0.1f;
          }

        } else if (loopStartTime > 0 || scrollOffset + canvasHeightInPixels >= linesHeight) {
          if (loopStartTime == 0) loopStartTime = now;

          // At the end: hold for scrollPeriod, fading out during its last 500 ms, then restart.
          if (now - loopStartTime > scrollPeriod) {
            loopStartTime = 0;
            scrollOffset = 0;
          }

          // Fades over the last 500 ms of the hold: scrollPeriod 3000 and 2750 ms elapsed give
          // (3000 - 2750) / 500 = 0.5. Only applies when no outside alpha below 1 is set.
          if (alpha == 1f && now - loopStartTime > scrollPeriod - 500) {
            scrollAlpha = -(float)(now - loopStartTime - scrollPeriod)/500;
            if (scrollAlpha < 0) {
              scrollAlpha = 0;
            } else if (scrollAlpha > 1) {
              scrollAlpha = 1;
            }
          }

        } else {
          // Advance with the elapsed time, slower for longer lines.
          if (lastFrameTime == 0) {
            // The first advancing frame has no earlier timestamp, so it only nudges the offset.
            this.scrollOffset = (float) (this.scrollOffset + 0.1);
          } else {
            // Speed in layout pixels per ms is size*canvasHeight/maxLineLength/35; a 50 px line
            // and maxLineLength 21 give about 0.068.
            this.scrollOffset += size * lineHeight / maxLineLength / 35f * (now - lastFrameTime);
          }

          // If we've scrolled too far, bring the offset back to a valid point.
          if (scrollOffset + canvasHeightInPixels > linesHeight) {
            loopStartTime = now;
            scrollOffset = linesHeight - canvasHeightInPixels;
          }

          lastFrameTime = now;
        }
      }
    }

    // Order matters to callers: visible height, scale, fade alpha.
    return new float[] {canvasHeightInPixels,
                        lineHeight2Height,
                        scrollAlpha};
  }

  /**
   * Draws mode 2: relays out when dirty, either inline or through a RenderTask, advances the
   * scroll and draws the visible line bitmaps scaled into the clipped area. Returns the widest
   * drawn line in canvas pixels.
   */
  private float drawScrolling(Canvas canvas, ClipShape clipShape) {
    if (text==null || text.length()==0 || lineHeightRatio==0f) {
      return 0;
    }

    // Line height and wrap width both depend on the canvas size, so a resize forces a new layout.
    if (canvas.getHeight()!=canvasHeight || canvas.getWidth()!=canvasWidth) {
      canvasHeight = canvas.getHeight();
      canvasWidth = canvas.getWidth();
      dirty = true;
    }

    drawX = xFraction * canvas.getWidth() + xOffset;
    drawY = yFraction * canvas.getHeight() + yOffset2;
    drawWidth = widthFraction * canvas.getWidth() + widthOffset;
    drawHeight = heightFraction * canvas.getHeight() +heightOffset;

    if (dirty) {
      // Starts a task if none runs; if one is already running, it is cancelled and its onCancelled
      // clears renderTask and releases, so a later frame starts a fresh one. Meanwhile rendered
      // stays false and nothing is drawn.
      if (asyncRendering) {
        if (renderTask==null) {
          // Lay out and draw the lines in the background.
          release();
          renderTask = new RenderTask(text, textColor, bold, lineHeightRatio, shadow, alignment, outlined,
                                      canvas.getHeight(), drawWidth, drawHeight, lineHeightRatio * canvas.getHeight());
          renderTask.execute();
        }
        else {
          renderTask.cancel(true);
          rendered = false;
        }
      }
      else {
        release();
        // Inline path only lays out; drawLines below paints the visible lines each frame.
        layoutText(text, bold, lineHeightRatio, outlined, canvas.getHeight(), drawWidth, lineHeightRatio * canvas.getHeight(),
                   null);
        resetScroll();
        dirty = false;
        rendered = true;
      }
    }

    if (!rendered) return 0;

    // drawHeight is passed as the visible height, so offsets[0] is the visible area in layout
    // pixels.
    float[] offsets = computeScrollOffset(lineHeightRatio, canvas.getHeight(), drawHeight, false);
    
    // Draw the line bitmaps.
    paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // save lets the clip and the scale be undone by restore at the end.
    canvas.save();
    clipRect.set(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
    if (clipShape != null) {
      clipShape.clip(canvas);
    }
    canvas.clipRect(clipRect);

    // Paints lines that just scrolled into view and releases those that left it before anything is
    // drawn.
    drawLines(textColor, shadow, alignment, outlined, offsets[0], null);

    // An outside alpha below 1 takes precedence over the scroll fade.
    paint2.setAlpha(Math.round(255 * (alpha<1 ? alpha : offsets[2])));
    // Everything below is in layout pixels, so canvas positions are divided by the scale.
    canvas.scale(offsets[1], offsets[1]);

    int maxWidth = 0;
    if (lineBitmaps!=null) {
      float xOffset = 0;
      for (int lineIdx=0; lineIdx<lineBitmaps.length; lineIdx++) {
        if (lineBitmaps[lineIdx]!=null) {
          if (lineBitmaps[lineIdx].getTargetWidth() > maxWidth) {
            maxWidth = lineBitmaps[lineIdx].getTargetWidth();
          }
          // Alignment 1 centres each line and right-to-left right-aligns it; otherwise xOffset
          // stays 0 and lines start at the left edge.
          if (alignment == 1) {
            xOffset = -(drawWidth /offsets[1] - lineBitmaps[lineIdx].getTargetWidth()) / 2;
          }
          else if (PlayerOverlayView.isRightToLeft) {
            xOffset = -(drawWidth /offsets[1] - lineBitmaps[lineIdx].getTargetWidth());
          }

          // For fixed-height bitmaps only the region of target width by bitmap height is copied.
          if (lineBitmaps[lineIdx].getFixedHeight()<=0) {
            canvas.drawBitmap(lineBitmaps[lineIdx].getBitmap(),
                              drawX/offsets[1] - xOffset,
                              (drawY + lineIdx * lineHeightRatio * canvas.getHeight())/offsets[1] - scrollOffset, paint2);
          }
          else {
            if (srcRect==null) srcRect=new Rect();
            srcRect.set(0, 0, lineBitmaps[lineIdx].getTargetWidth(),  lineBitmaps[lineIdx].getBitmapHeight());
            if (dstRectF==null) dstRectF=new RectF();
            dstRectF.left = drawX/offsets[1] - xOffset;
            dstRectF.top = (drawY + lineIdx * lineHeightRatio * canvas.getHeight())/offsets[1] - scrollOffset;
            dstRectF.right = dstRectF.left + srcRect.right;
            dstRectF.bottom = dstRectF.top + srcRect.bottom;
            canvas.drawBitmap(lineBitmaps[lineIdx].getBitmap(), srcRect, dstRectF, paint2);
          }
        }
      }
    }

    canvas.restore();

    // Width of the widest line bitmap converted back to canvas pixels.
    return maxWidth * offsets[1];
  }

  /**
   * Draws mode 1: rebuilds the bitmap when a flag asks for it, works out alignment or the
   * horizontal scroll, then draws it scaled and clipped into the area. Returns the text's drawn
   * width in canvas pixels.
   */
  private float drawStatic(Canvas canvas, ClipShape clipShape) {
    if (text==null || text.length()==0) {
      return 0;
    }

    // Only a height change forces a rebuild here, because the font size follows drawHeight; width
    // changes arrive through pendingRedraw from setBounds.
    if (canvas.getHeight()!=canvasHeight) {
      canvasHeight = canvas.getHeight();
      dirty = true;
    }

    drawX = xFraction * canvas.getWidth() + xOffset;
    drawY = yFraction * canvas.getHeight() + yOffset2;
    drawWidth = widthFraction * canvas.getWidth() + widthOffset;
    drawHeight = heightFraction * canvas.getHeight() +heightOffset;

    clipRect.set(drawX, drawY, drawX + drawWidth, drawY + drawHeight);

    if (dirty || pendingScrollReset || pendingRedraw) {
      // The font size is the area height and the limit is the largest bitmap width the canvas
      // accepts.
      renderSingleLine(drawHeight, canvas.getMaximumBitmapWidth());
    }

    if (bitmap==null) return 0;

    // Scale from bitmap to canvas pixels; drawHeight 30 with a 40 px tall bitmap gives 0.75.
    float renderingDrawScaleFactor = drawHeight / bitmap.getBitmapHeight();

    float offset = 0;
    float pixelsToTruncate = 0;
    float scrollAlpha = 1f;

    // Visible width converted into bitmap pixels.
    float wordLength = drawWidth / renderingDrawScaleFactor;

    // The whole text fits into the visible width.
    if (wordLength >= bitmap.getTargetWidth()) {
      scrollOffset = 0;
      if (!truncated) {
        // A negative scrollOffset shifts the bitmap right: alignment 2 right-aligns and 1 centres;
        // wordLength 400 with a 300 px wide bitmap gives -100 for right alignment.
        if (alignment == 2) {
          offset = -(wordLength - bitmap.getTargetWidth());
          scrollOffset = offset;
        }
        else if (alignment == 1){
          offset = -(wordLength - bitmap.getTargetWidth()) / 2;
          scrollOffset = offset;
        }
      }
      else {
        if (PlayerOverlayView.isRightToLeft) {
          offset = -(wordLength - bitmap.getTargetWidth());
          scrollOffset = offset;
        }
      }
    } else if (!scrolling) {
      offset = 0;
      scrollOffset = 0;
      if (PlayerOverlayView.isRightToLeft) {
        pixelsToTruncate = bitmap.getTargetWidth() - wordLength;
      }
    } else {
      long now = System.currentTimeMillis();

      if (scrollOffset == 0) {
        lastFrameTime = 0;

        if (pauseStartTime == 0) pauseStartTime = now;

        // Wait scrollDelay before starting to scroll.
        if (now - pauseStartTime > scrollDelay) {
          pauseStartTime = 0;
          scrollOffset = 0.1f;
        }

      } else if (loopStartTime > 0 || scrollOffset + wordLength >= bitmap.getTargetWidth()) {
        if (loopStartTime == 0) loopStartTime = now;

        // At the end: hold for scrollPeriod, fading out during its last 500 ms, then restart.
        if (now - loopStartTime > scrollPeriod) {
          loopStartTime = 0;
          scrollOffset = 0;
        }

        if (alpha == 1f && now - loopStartTime > scrollPeriod - 500) {
          scrollAlpha = -(float)(now - loopStartTime - scrollPeriod)/500;
          if (scrollAlpha < 0) {
            scrollAlpha = 0;
          } else if (scrollAlpha > 1) {
            scrollAlpha = 1;
          }
        }

      } else {
        if (lastFrameTime == 0) {
          scrollOffset += 0.1f;
        } else {
          // Scroll by 0.003 of the bitmap height per millisecond
          scrollOffset = (float) (scrollOffset + bitmap.getBitmapHeight() * 0.003 * (now - lastFrameTime));
        }

        // If we've scrolled too far, bring the offset back to a valid point.
        if (scrollOffset + wordLength > bitmap.getTargetWidth()) {
          loopStartTime = now;
          scrollOffset = bitmap.getTargetWidth() - wordLength;
        }

        lastFrameTime = now;
      }

      // For right-to-left the translation uses pixelsToTruncate minus scrollOffset, so the scroll
      // starts at the right end and moves toward the left.
      if (PlayerOverlayView.isRightToLeft) {
        pixelsToTruncate = bitmap.getTargetWidth() - wordLength;
      }
    }

    // draw the bitmap
    paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    canvas.save();
    if (clipShape != null) {
      clipShape.clip(canvas);
    }
    canvas.clipRect(clipRect);
    paint2.setAlpha(Math.round(255 * (alpha < 1f ? alpha : scrollAlpha)));
    // The translation is in canvas pixels, so the bitmap-pixel shift is multiplied by the scale
    // before scale is applied.
    canvas.translate(drawX - (pixelsToTruncate > 0 ? pixelsToTruncate - scrollOffset : scrollOffset) * renderingDrawScaleFactor, drawY);
    canvas.scale(renderingDrawScaleFactor, renderingDrawScaleFactor);
    if (bitmap.getFixedHeight()<=0) {
      canvas.drawBitmap(bitmap.getBitmap(), 0, 0, paint2);
    }
    else {
      // Fixed-height bitmaps copy only the region of target width by bitmap height, unscaled
      // inside the already scaled canvas.
      if (srcRect==null) srcRect=new Rect();
      srcRect.set(0, 0, bitmap.getTargetWidth(),  bitmap.getBitmapHeight());
      if (dstRect==null) dstRect=new Rect();
      dstRect.set(srcRect);
      canvas.drawBitmap(bitmap.getBitmap(), srcRect, dstRect, paint2);
    }
    canvas.restore();

    // Full text width in canvas pixels, even when part of it is clipped.
    return bitmap.getTargetWidth() * renderingDrawScaleFactor;
  }

  /**
   * Puts the scroll at its start and clears every timestamp, so the next scroll begins with the
   * full scrollDelay wait.
   */
  private void resetScroll() {
    scrollOffset = 0;
    lastFrameTime = 0;
    pauseStartTime = 0;
    loopStartTime = 0;
  }

  /**
   * Fraction of a default Paint's line height (bottom minus top) that lies below the baseline; a
   * fresh Paint is used, so this object's size and bold setting play no part.
   */
  public float getDescentRatio() {
    Paint.FontMetrics fontMetrics = new Paint().getFontMetrics();
    return fontMetrics.bottom / (fontMetrics.bottom - fontMetrics.top);
  }

  public float draw(Canvas canvas) {
    return draw(canvas, null);
  }

  /**
   * Width of the whole text at textSize as a fraction of the canvas width, e.g. 150 px on a 1000
   * px canvas gives 0.15; returns 0 for empty text or a zero-width canvas.
   */
  public float measureWidth(Canvas canvas, float textSize) {
    if (!TextUtils.isEmpty(text) && canvas.getWidth()>0) {
      Paint paint = new Paint();
      paint.setAntiAlias(true);

      paint.setColor(textColor);
      paint.setTypeface(Typeface.create(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
      paint.setTextSize(textSize);

      float textWidth = paint.measureText(text);

      return textWidth / canvas.getWidth();

    }

    return 0;
  }

  /**
   * Dispatches on layoutMode; any value other than 1 or 2 draws nothing and returns 0.
   */
  public float draw(Canvas canvas, ClipShape clipShape) {
    switch (layoutMode) {
      case 1:
        return drawStatic(canvas, clipShape);
      case 2:
        return drawScrolling(canvas, clipShape);
    }

    return 0;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setBounds(float x, float y, float width, float height) {
    // Decide if we need to draw the text again depending on whether the parameters have changed.
    switch (layoutMode) {
      // In mode 1 a height change means a new font size and a full rebuild, while a width-only
      // change just re-checks the truncation.
      case 1: {
        if (heightFraction != height) {
          dirty = true;
        } else if (widthFraction != width) {
          pendingRedraw = true;
        }
        break;
      }
      // In mode 2 both height and width change the wrapping, so either forces a new layout.
      case 2: {
        if (heightFraction != height || widthFraction != width) {
          dirty = true;
        }
        break;
      }
    }

    xFraction = x;
    widthFraction = width;
    yFraction = y;
    heightFraction = height;
  }

  public void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public void setText(String text) {
    setText(text, textColor, false);
  }

  public void setText(String text, int textColor) {
    setText(text, textColor, false);
  }

  /**
   * Marks dirty only on a real change, but always clears lastDrawnText so the next repaint
   * measures the full text again.
   */
  public void setText(String text, int textColor, boolean bold) {
    if (((this.text==null ? text!=null : !this.text.equals(text)) ||
         this.textColor!=textColor ||
         this.bold!=bold)) {
      dirty = true;
    }

    this.text = text;
    lastDrawnText = null;
    this.textColor = textColor;
    this.bold = bold;
  }

  public void setAsyncRendering(boolean asyncRendering) {
    this.asyncRendering = asyncRendering;
  }

  public void setScrolling(boolean scroll, int delay, int period) {
    if (scrolling==scroll &&
        scrollDelay==delay &&
        scrollPeriod==period) {
      return;
    }

    // Mode 1 needs a new bitmap because both the truncation width and the bitmap kind depend on
    // scrolling.
    if (scrolling!=scroll && layoutMode==1) {
      pendingScrollReset = true;
    }
    
    scrolling = scroll;
    scrollDelay = delay;
    scrollPeriod = period;

    // While a task runs, its own resetScroll resets the offsets.
    if (!scroll && renderTask==null) resetScroll();
  }

  /**
   * Gives pooled bitmaps back and cancels a running task; each path that frees something raises
   * dirty so the next draw rebuilds. While a task runs, line bitmaps are left alone, and the
   * task's onCancelled calls release again after clearing renderTask.
   */
  public void release() {
    if (bitmap!=null) {
      BitmapPool.release(bitmap);
      bitmap = null;
      dirty = true;
    }
    if (renderTask!=null) {
      renderTask.cancel(true);
      dirty = true;
    }
    else if (lineBitmaps!=null) {
      BitmapHolder lineBitmap;
      for (int lineIdx=0; lineIdx<lineBitmaps.length; lineIdx++) {
        if ((lineBitmap = lineBitmaps[lineIdx])!=null) {
          BitmapPool.release(lineBitmap);
        }

        dirty = true;
      }
      lineBitmaps = null;
    }
  }

  /**
   * A new ratio changes the line height and the wrapping, so it forces a new layout.
   */
  public void setLineHeightRatio(float lineHeightRatio) {
    if (this.lineHeightRatio!=lineHeightRatio) {
      this.lineHeightRatio = lineHeightRatio;
      dirty = true;
    }
  }

  public void setOffsets(float xOffset, float yOffset, float widthOffset, float heightOffset) {
    this.xOffset = xOffset;
    this.widthOffset = widthOffset;
    this.yOffset2 = yOffset;
    this.heightOffset = heightOffset;
  }

  /**
   * The style is only accepted while no bitmap is held, so bitmaps in use keep the style they were
   * obtained with.
   */
  public void setBitmapStyle(int bitmapStyle) {
    if (bitmap==null && lineBitmaps==null) {
      this.bitmapStyle = bitmapStyle;
      dirty = true;
    }
  }

  public void setShadow(boolean shadow) {
    this.shadow = shadow;
  }

  public void setLayoutMode(int layoutMode) {
    if (this.layoutMode!=layoutMode) {
      this.layoutMode = layoutMode;
      dirty = true;
    }
  }

  /**
   * Background layout and painting for mode 2, working from a snapshot of the parameters taken at
   * start. doInBackground writes the outer object's lines, bitmaps and scroll fields on a worker
   * thread, while the callbacks run on the main thread.
   */
  private class RenderTask extends AsyncTask<Void,Void,Boolean> {
    private String text;
    private int textColor;
    private boolean bold;
    private float size;
    private boolean shadow;
    private int alignment;
    private boolean outlined;
    private int canvasHeight;
    private float drawWidth;
    private float drawHeight;
    private float textHeight;

    public RenderTask(String text, int textColor, boolean bold, float size, boolean shadow, int alignment,
                      boolean outlined, int canvasHeight, float drawWidth, float drawHeight, float textHeight) {
      this.text = text;
      this.textColor = textColor;
      this.bold = bold;
      this.size = size;
      this.shadow = shadow;
      this.alignment = alignment;
      this.outlined = outlined;
      this.canvasHeight = canvasHeight;
      this.drawWidth = drawWidth;
      this.drawHeight = drawHeight;
      this.textHeight = textHeight;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Passing this lets layoutText and drawLines stop early once the task is cancelled.
      if (!layoutText(text, bold, size, outlined, canvasHeight, drawWidth, textHeight, this)) {
        return false;
      }

      // Resetting first makes drawLines paint the lines at the top; computeScrollOffset with
      // inBackground true only returns the geometry.
      resetScroll();
      float[] scroll = computeScrollOffset(size, canvasHeight, drawHeight, true);
      return drawLines(textColor, shadow, alignment, outlined, scroll[0], this);
    }

    @Override
    protected void onCancelled(Boolean success) {
      // Clearing renderTask before release makes release free the line bitmaps instead of
      // cancelling again.
      renderTask = null;
      release();
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (isCancelled()) {
        onCancelled(success);
      }

      // rendered becomes true only on success, so drawScrolling starts showing the lines from the
      // next frame.
      if (success) rendered = true;
      renderTask = null;
    }

    @Override
    protected void onPreExecute() {
      // execute calls this on the calling thread, so dirty is already clear when drawScrolling
      // continues; a later change raises it again and cancels this task.
      rendered = false;
      dirty = false;
    }
  }
}
