/*
 * Draws a badge that shows one entry of texts at a time, chosen by index, and lets next and
 * previous step through the entries with a short fade-in. refreshLayers turns texts, altTexts and
 * the style fields into up to two ScrollingText layers. In this class it runs only from
 * applySettings, next and previous, so changes to the public fields show up only after one of
 * those calls. draw lets the base badge draw first and stops if that returns -1. It then paints an
 * optional vertical divider at scale2 of the width, the main text in the upper part, and either
 * the matching alt text or a segment indicator in the lower part.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.ShapeUtil;

/**
 * Label that cycles through a list of texts.
 * - the current text is drawn in the upper part
 * - if alt texts are configured, the matching alt text is drawn in the lower part
 * - otherwise, if enabled, a segment indicator showing the current position is drawn in the lower part
 */

public class CyclingLabel extends OverlayBadge {
    /**
     * Upper text layer. It is null when refreshLayers finds no texts or cyclingTextColor is 0, and
     * then draw skips all text and indicator drawing.
     */
    private ScrollingText textLayer = null;
    /**
     * Lower text layer. It is built only when altTexts has the same length as texts and a
     * non-empty entry at the current position.
     */
    private ScrollingText altTextLayer = null;
    /**
     * Wall-clock milliseconds of the last next or previous call; 0 means no fade is running.
     */
    private long animStartTime = 0;

    /**
     * Position in texts. refreshLayers and draw read an index at or past texts.length as 0 but
     * leave the field unchanged.
     */
    public int index = 0;
    public String[] texts = null;
    public int cyclingTextAlignment = 1;
    public int cyclingTextColor = 0;
    /**
     * Fraction of heightFactor given to the upper text when a lower part exists; the lower part
     * gets 1 - altScale. With the default 1 the lower part has zero height.
     */
    public float altScale = 1;

    /**
     * Parallel to texts; used only when both arrays have equal length.
     */
    public String[] altTexts = null;
    public int altTextAlignment = 1;
    public int altTextColor = 0;
    public boolean showPositionIndicator = false;
    public int colorNormal = 0;
    public int colorSelected = 0;
    public int dividerColor = 0;
    public int segmentColor = 0;

    /**
     * Scroll pattern stored by setTextScrolling; useDefaultScrolling stays true until that call.
     */
    private boolean scrollEnabled = false;
    private int scrollDelay = -1;
    private int scrollPeriod = -1;
    private boolean useDefaultScrolling = true;
    /**
     * Reused by draw for the indicator background and then the active segment, so the indicator
     * allocates nothing per frame.
     */
    private RectF segmentRect = new RectF();

    /**
     * Shared by the divider stroke, the indicator fill and the segment; its colour and style are
     * set again before each use.
     */
    private Paint linePaint = new Paint();

    /**
     * Rebuilds both layers from texts, index and the style fields. With no texts, or with cyclingTextColor
     * 0, both layers are dropped, and draw then renders nothing past the base badge and the
     * divider stroke.
     */
    private void refreshLayers() {
        if (texts == null || texts.length == 0 || cyclingTextColor == 0) {
            textLayer = null;
            altTextLayer = null;
            return;
        }

        if(textLayer == null) {
            textLayer = new ScrollingText();
        }

        // Example: with three texts and index 5, entry 0 is shown.
        int layerIndex = index >= texts.length ? 0 : index;
        String text = texts[layerIndex];
        // A null or empty entry becomes a single space, so setText always gets non-empty text.
        if (TextUtils.isEmpty(text)) text = " ";

        textLayer.setText(text, cyclingTextColor);
        textLayer.setAlignment(cyclingTextAlignment);
        // A pattern from setTextScrolling is reapplied on every rebuild. The default pattern is chosen per
        // frame in draw, based on pressed.
        if (!useDefaultScrolling) {
            textLayer.setScrolling(scrollEnabled, scrollDelay, scrollPeriod);
        }

        // Example: three texts with two altTexts gives no lower layer. The equal-length test also
        // keeps altTexts[layerIndex] in range.
        if (texts != null && altTexts != null && altTexts.length > 0
                && texts.length == altTexts.length && !TextUtils.isEmpty(altTexts[layerIndex])) {
            if (altTextLayer == null) {
                altTextLayer = new ScrollingText();
            }

            altTextLayer.setText(altTexts[layerIndex], altTextColor);
            altTextLayer.setAlignment(altTextAlignment);
            if (!useDefaultScrolling) {
                altTextLayer.setScrolling(scrollEnabled, scrollDelay, scrollPeriod);
            }
        } else {
            // Without an alt layer, draw falls back to the position indicator, or gives the text
            // the full height.
            altTextLayer = null;
        }
    }

    public CyclingLabel() {
        // scale2 starts at 0.5, so by default the divider sits at half of widthFactor and the text
        // takes the other half.
        setScale2(0.5f);
    }

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        final int mask = super.draw(canvas, clipShape);
        // -1 from the base badge means nothing more is drawn this frame.
        if (mask == -1) return mask;

        // All four insets, including left and right, are fractions scaled by canvas height.
        float topInset = canvas.getHeight() * insets[0];
        float leftInset = canvas.getHeight() * insets[1];
        float bottomInset = canvas.getHeight() * insets[2];
        float rightInset = canvas.getHeight() * insets[3];
        float segmentPadding = canvas.getHeight() * 0.01f;
        // Each end of the divider is pulled in by 15% of the badge height.
        float strokeVPadding = canvas.getHeight() * heightFactor * 0.15f;

        if (strokeColor != 0 && scale2 != 0) {
            linePaint.setAntiAlias(true);
            if (clipShape != null) {
                canvas.save();
                clipShape.clip(canvas);
            }

            // Example: width 1000, xFactor 0.1, widthFactor 0.4, scale2 0.25 gives x = 1000 * (0.1
            // + 0.1) = 200. In right-to-left the 1 - scale2 mirror gives 1000 * (0.1 + 0.3) = 400.
            float lineX1 = canvas.getWidth() * (xFactor + widthFactor * (PlayerOverlayView.isRightToLeft ? 1 - scale2 : scale2));
            float lineY1 = canvas.getHeight() * (yFactor - yOffset) + topInset + strokeVPadding;
            float lineX2 = canvas.getWidth() * (xFactor + widthFactor * (PlayerOverlayView.isRightToLeft ? 1 - scale2 : scale2));
            float lineY2 = canvas.getHeight() * (yFactor - yOffset) - bottomInset + canvas.getHeight() * heightFactor - strokeVPadding;

            ShapeUtil.applyColorAlpha(strokeColor, alpha, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(
                    lineX1,
                    lineY1,
                    lineX2,
                    lineY2,
                    linePaint);

            if (clipShape != null) {
                canvas.restore();
            }
        }

        float animScale = alpha;
        if(textLayer != null) {
            if (animStartTime != 0) {
                long cur = System.currentTimeMillis();
                // Example: 200 ms after next, a = 0.5 and the layers draw at half of alpha. From
                // 400 ms on, a is clamped to 1 and animStartTime is cleared, so later frames use
                // alpha directly.
                float a = (cur - animStartTime) / 400f;
                if(a >= 1) {
                    a = 1;
                    animStartTime = 0;
                }
                animScale = a * alpha;
            }

            // Static or animated scrolling text.
            if (PlayerOverlayView.isRightToLeft) {
                // Right-to-left puts the text at xFactor, left of the divider area. The height
                // shrinks to heightFactor * altScale whenever a lower part is drawn.
                textLayer.setBounds(
                        xFactor,
                        yFactor - yOffset,
                        widthFactor - widthFactor * scale2,
                        altTextLayer != null || showPositionIndicator ? heightFactor * altScale : heightFactor);

                // Only the edge next to the divider area depends on scale2: it gets its inset only
                // when scale2 is 0. The fourth value cancels just topInset (plus padding for the
                // indicator) when a lower part follows; otherwise it removes both vertical insets
                // and twice the padding.
                textLayer.setOffsets(
                        segmentPadding + leftInset,
                        (altTextLayer != null ? 0 : segmentPadding) + topInset,
                        -2 * segmentPadding - (leftInset + (scale2 == 0 ? rightInset : 0)),
                        altTextLayer != null ? -topInset : showPositionIndicator ? -segmentPadding - topInset : -2 * segmentPadding - (topInset + bottomInset));
            } else {
                // Left-to-right shifts the text right by widthFactor * scale2, past the divider.
                textLayer.setBounds(
                        xFactor + widthFactor * scale2,
                        yFactor - yOffset,
                        widthFactor - widthFactor * scale2,
                        altTextLayer != null || showPositionIndicator ? heightFactor * altScale : heightFactor);

                textLayer.setOffsets(
                        segmentPadding + (scale2 == 0 ? leftInset : 0),
                        (altTextLayer != null ? 0 : segmentPadding) + topInset,
                        -2 * segmentPadding - ((scale2 == 0 ? leftInset : 0) + rightInset),
                        altTextLayer != null ? -topInset : showPositionIndicator ? -segmentPadding - topInset : -2 * segmentPadding - (topInset + bottomInset));
            }

            textLayer.setAlpha(animScale);
            // Default pattern: scroll 2000/2000 while pressed, still otherwise. After setTextScrolling
            // this is never applied again.
            if (useDefaultScrolling) {
                if (pressed) {
                    textLayer.setScrolling(true, 2000, 2000);
                } else {
                    textLayer.setScrolling(false, 0, 0);
                }
            }
            textLayer.draw(canvas, clipShape);

            // Example: heightFactor 0.1 and altScale 0.6 put the alt text 0.06 below yFactor with
            // height 0.04.
            if (altTextLayer != null) {
                // Alternative text layer, only if available.
                if (PlayerOverlayView.isRightToLeft) {
                    altTextLayer.setBounds(
                            xFactor,
                            yFactor + heightFactor * altScale - yOffset,
                            widthFactor - widthFactor * scale2,
                            heightFactor * (1 - altScale));
                    altTextLayer.setOffsets(
                            segmentPadding + leftInset,
                            0,
                            -2 * segmentPadding - (leftInset + (scale2 != 0 ? 0 : rightInset)),
                            -bottomInset);
                } else {
                    altTextLayer.setBounds(
                            xFactor + widthFactor * scale2,
                            yFactor + heightFactor * altScale - yOffset,
                            widthFactor - widthFactor * scale2,
                            heightFactor * (1 - altScale));
                    altTextLayer.setOffsets(
                            segmentPadding + (scale2 == 0 ? leftInset : 0),
                            0,
                            -2 * segmentPadding - ((scale2 != 0 ? 0 : leftInset) + rightInset),
                            -bottomInset);
                }

                altTextLayer.setAlpha(animScale);
                if (useDefaultScrolling) {
                    if (pressed) {
                        altTextLayer.setScrolling(true, 2000, 2000);
                    } else {
                        altTextLayer.setScrolling(false, 0, 0);
                    }
                }
                altTextLayer.draw(canvas, clipShape);
            } else if (showPositionIndicator) {
                // Segment indicator showing the position of the current text.
                if (texts != null && texts.length > 0) {
                    linePaint.setAntiAlias(true);
                    if (clipShape != null) {
                        canvas.save();
                        clipShape.clip(canvas);
                    }

                    // The indicator spans the same horizontal strip as the text, inside
                    // segmentPadding, and runs from the lower part's top to the badge bottom minus
                    // padding and bottomInset.
                    float l = PlayerOverlayView.isRightToLeft ?
                            (canvas.getWidth() * xFactor) + segmentPadding + leftInset
                            : canvas.getWidth() * (xFactor + widthFactor * scale2) + segmentPadding;

                    float t = canvas.getHeight() * (yFactor + heightFactor * altScale - yOffset);

                    float r = PlayerOverlayView.isRightToLeft ?
                            (canvas.getWidth() * (xFactor + widthFactor * (1 - scale2))) - segmentPadding
                            : (canvas.getWidth() * (xFactor + widthFactor)) - segmentPadding - rightInset;

                    float b = canvas.getHeight() * (yFactor + heightFactor - yOffset) - segmentPadding - bottomInset;


                    segmentRect.set(l, t, r, b);
                    // The indicator background switches to colorSelected while pressed.
                    ShapeUtil.applyColorAlpha(pressed ? colorSelected : colorNormal, alpha, linePaint);
                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(segmentRect, linePaint);

                    // Example: a 300 px bar with three texts gives 100 px per segment.
                    float range = (r - l) / texts.length;

                    // A midline is drawn unless index equals texts.length / 2 in integer division;
                    // with three texts that is index 1.
                    if (dividerColor != 0 && texts.length / 2 != index) {
                        ShapeUtil.applyColorAlpha(dividerColor, alpha, linePaint);
                        float x = l + (r - l) / 2;
                        canvas.drawLine(x, t, x, b, linePaint);
                    }

                    int cellIndex = index >= texts.length ? 0 : index;
                    // Example: index 2 of three fills from l + 200 to l + 300 in the 300 px case.
                    segmentRect.set(l + cellIndex * range, t, l + (cellIndex + 1) * range, b);
                    ShapeUtil.applyColorAlpha(segmentColor, alpha, linePaint);
                    canvas.drawRect(segmentRect, linePaint);

                    if (clipShape != null) {
                        canvas.restore();
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Use this method to override the default scrolling behavior of the text layers.
     */
    public void setTextScrolling(boolean enabled, int delay, int period) {
        // Takes effect at the next refreshLayers (next, previous or applySettings). Once set, the
        // default pressed-based scrolling is no longer used.
        this.scrollEnabled = enabled;
        this.scrollDelay = delay;
        this.scrollPeriod = period;
        this.useDefaultScrolling = false;
    }

    @Override
    public void applySettings() {
        super.applySettings();
        // Runs after the base settings so the layers reflect the current field values.
        refreshLayers();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if(textLayer != null) {
            textLayer.release();
        }
        if(altTextLayer != null) {
            altTextLayer.release();
        }
    }

    public void next() {
        // With no texts, the index and the fade are left untouched.
        if (texts.length == 0)
            return;
        // Wraps forward, e.g. index 2 of three becomes 0.
        index = (index + 1) % texts.length;
        animStartTime = System.currentTimeMillis();
        refreshLayers();
    }

    public void previous() {
        if (texts.length == 0)
            return;
        index--;
        // Wraps backward from 0 to the last entry.
        if (index < 0) index = texts.length - 1;
        animStartTime = System.currentTimeMillis();
        refreshLayers();
    }
}
