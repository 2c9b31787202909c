/*
 * Adds text labels to a badge: a single title line, or with dualLine a title above a lower row
 * that holds an extra label followed by a subtitle. Text, colour, alignment and style fields take
 * effect only when rebuildLabels runs, which applySettings calls after sizing the boxes from the
 * cell height. drawExtra, called by the badge while drawing, positions and paints the labels each
 * frame. Marquee scrolling comes either from setMarquee or, when marqueeUnset, from the pressed
 * state.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ScrollingText;

public class TextOverlay extends OverlayBadge {

    private ScrollingText titleLabel = null;
    private ScrollingText subtitleLabel = null;
    private ScrollingText extraLabel = null;

    public int titleStyleKey = 0;
    public int subtitleStyleKey = 0;
    public int extraStyleKey = 0;

    public String titleText = null;
    public int titleColor = 0;
    public int titleAlignment = 0;
    public float titleBoxHeight = 0;

    private boolean titleMarquee = false;
    private int titleMarqueeA = -1;
    private int titleMarqueeB = -1;

    public String extraText = null;
    public int extraColor = 0;
    public int extraAlignment = 0;

    public String subtitleText = null;
    public int subtitleColor = 0;
    public int subtitleAlignment = 0;
    public float lowerBoxHeight = 0;

    private boolean subtitleMarquee = false;
    private int subtitleMarqueeA = -1;
    private int subtitleMarqueeB = -1;

    private boolean dualLine = false;

    public TextOverlay(boolean dualLine) {
        this.dualLine = dualLine;
        useDefaultImage = true;
        drawsExtra = true;
    }

    @Override
    public void setMarquee(boolean newEnabled, int newDelay, int newLineDelay) {
        super.setMarquee(newEnabled, newDelay, newLineDelay);

        // These values are only stored; the labels pick them up at the next rebuildLabels. The
        // subtitle copies them only in dualLine mode, and the extra label never scrolls.
        titleMarquee = newEnabled;
        titleMarqueeA = newDelay;
        titleMarqueeB = newLineDelay;

        if (dualLine) {
            subtitleMarquee = newEnabled;
            subtitleMarqueeA = newDelay;
            subtitleMarqueeB = newLineDelay;
        }
    }

    @Override
    protected void drawExtra(Canvas canvas, ClipShape clipShape) {
        // Insets and margins are height factors turned into pixels by the canvas height; for
        // example, 0.01 on a 1080-pixel canvas is 10.8 px.
        float leftInset = insets[1] * canvas.getHeight();
        float bottomInset = insets[2] * canvas.getHeight();
        float rightInset = insets[3] * canvas.getHeight();
        float textMargin = 0.01f * canvas.getHeight();
        // The end of the title box, less the bottom inset and 0.015, kept as a height factor.
        float alertOffset = relativeHeight + titleBoxHeight - (insets[2] + 0.01f + 0.005f);

        barOffset = alertOffset;

        if (titleLabel != null) {
            titleLabel.setBounds(xFactor, yFactor + relativeHeight - yOffset, widthFactor, titleBoxHeight);

            if (PlayerOverlayView.isRightToLeft)
                titleLabel.setOffsets(textMargin + leftInset, -(textMargin + bottomInset), -2.f * textMargin - leftInset - extraOffset, -canvas.getHeight() * 0.005f);
            else
                titleLabel.setOffsets(textMargin + (image != null ? 0 : leftInset) + extraOffset, -(textMargin + bottomInset), -2.f * textMargin - (image != null ? rightInset : leftInset + rightInset) - extraOffset, -canvas.getHeight() * 0.005f);

            titleLabel.setAlpha(alpha);

            // Without configured marquee settings, the title scrolls only while pressed.
            if (marqueeUnset) {
                if (pressed) titleLabel.setScrolling(true, 2000, 2000);
                else titleLabel.setScrolling(false, 0, 0);
            }

            titleLabel.draw(canvas, clipShape);
        }

        // In single-line mode the lower labels are never created, so the method stops here.
        if (!dualLine) return;

        float extraMargin = 0;

        if (extraLabel != null) {
            extraLabel.setBounds(xFactor, yFactor + relativeHeight + titleBoxHeight - yOffset, widthFactor, lowerBoxHeight);

            if (PlayerOverlayView.isRightToLeft)
                extraLabel.setOffsets(textMargin + leftInset, -(textMargin + bottomInset), -2.f * textMargin - leftInset - extraOffset, 0f);
            else
                extraLabel.setOffsets(textMargin + (image != null ? 0 : leftInset) + extraOffset, -(textMargin + bottomInset), -2.f * textMargin - (image != null ? rightInset : leftInset + rightInset) - extraOffset, 0f);

            extraLabel.setAlpha(alpha);

            // The subtitle follows the extra label. The extra label's drawn result plus half a
            // text margin is added to the subtitle's start offset and taken from its end; in
            // right-to-left layouts it is taken from the end only.
            extraMargin = extraLabel.draw(canvas, clipShape) + textMargin / 2.f;
        }

        if (subtitleLabel != null) {
            subtitleLabel.setBounds(xFactor, yFactor + relativeHeight + titleBoxHeight - yOffset, widthFactor, lowerBoxHeight);

            if (PlayerOverlayView.isRightToLeft)
                subtitleLabel.setOffsets(textMargin + leftInset, -(textMargin + bottomInset), -2.f * textMargin - leftInset - extraOffset - extraMargin, 0f);
            else
                subtitleLabel.setOffsets(textMargin + (image != null ? 0 : leftInset) + extraOffset + extraMargin, -(textMargin + bottomInset), -2.f * textMargin - (image != null ? rightInset : leftInset + rightInset) - extraOffset - extraMargin, 0f);

            subtitleLabel.setAlpha(alpha);

            if (marqueeUnset) {
                if (pressed) subtitleLabel.setScrolling(true, 2000, 2000);
                else subtitleLabel.setScrolling(false, 0, 0);
            }

            subtitleLabel.draw(canvas, clipShape);
        }
    }


    @Override
    public void applySettings() {
        super.applySettings();

        if (dualLine) {
            iconSize = PlayerOverlayView.cellHeight * 2.f;
            // Example: a cell height of 0.05 and relativeHeight 0.02 leave 0.1 - 0.02 = 0.08. The
            // title gets 0.0512 and the lower row gets 0.0288.
            titleBoxHeight = 0.64f * (PlayerOverlayView.cellHeight * 2.f - relativeHeight);
            lowerBoxHeight = PlayerOverlayView.cellHeight * 2.f - relativeHeight - titleBoxHeight;
        }
        else {
            iconSize = PlayerOverlayView.cellHeight * 1.5f;
            // Example: a cell height of 0.05 and relativeHeight 0.02 give a title box of 0.075 -
            // 0.02 = 0.055.
            titleBoxHeight = PlayerOverlayView.cellHeight * 1.5f - relativeHeight;
        }

        rebuildLabels();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Releases the labels but keeps the references, so the next rebuildLabels reuses them.
        if (titleLabel != null) titleLabel.release();

        if (subtitleLabel != null) subtitleLabel.release();

        if (extraLabel != null) extraLabel.release();
    }

    public void rebuildLabels() {
        // A label exists only while its text is non-null and its colour is non-zero; otherwise it
        // is released and dropped.
        if (titleText != null && titleColor != 0) {
            if (titleLabel == null) titleLabel = new ScrollingText();

            titleLabel.setText(titleText, titleColor);
            titleLabel.setAlignment(titleAlignment);

            // When marqueeUnset is set, drawExtra sets the scrolling each frame instead.
            if (!marqueeUnset) titleLabel.setScrolling(titleMarquee, titleMarqueeA, titleMarqueeB);

            titleLabel.setBitmapStyle(titleStyleKey);
        }
        else if (titleLabel != null) {
            titleLabel.release();
            titleLabel = null;
        }

        if (!dualLine) return;

        if (extraText != null && extraColor != 0) {
            if (extraLabel == null) extraLabel = new ScrollingText();

            extraLabel.setText(extraText, extraColor);
            extraLabel.setAlignment(extraAlignment);
            extraLabel.setBitmapStyle(extraStyleKey);
        }
        else if (extraLabel != null) {
            extraLabel.release();
            extraLabel = null;
        }

        if (subtitleText != null && subtitleColor != 0) {
            if (subtitleLabel == null) subtitleLabel = new ScrollingText();

            subtitleLabel.setText(subtitleText, subtitleColor);
            subtitleLabel.setAlignment(subtitleAlignment);

            if (!marqueeUnset) subtitleLabel.setScrolling(subtitleMarquee, subtitleMarqueeA, subtitleMarqueeB);

            subtitleLabel.setBitmapStyle(subtitleStyleKey);
        }
        else if (subtitleLabel != null) {
            subtitleLabel.release();
            subtitleLabel = null;
        }
    }
}
