/*
 * Draws a standard info bar through OsdRenderer's hooks, with layout fields set from fixed
 * fractions, scaleFactor and a shared spacing expression, and bitmaps loaded from named theme
 * PNGs. Text bounds leave room for the playback state icon plus spacing, on the left in RTL and on
 * the right otherwise. drawHeader refreshes the clock text about once per second, recomputes its
 * bounds each draw and stores its drawn width in fadeAlpha, which drawTitle uses as an offset.
 * drawRow offsets row sprites by a progress-bar label width instead, and drawFooter re-places the
 * state icon on every draw.
 */
package com.valsano.perfectplayer.overlay.infobar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.timeline.TopProgressBar;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.player.VideoPlayer;

import java.util.Date;

public class InfoBarStandard extends OsdRenderer {
	/**
	 * Start of the second, in epoch milliseconds, of the last clock refresh; 0 forces a refresh on
	 * the first draw.
	 */
	private long lastClockSecond;
	/**
	 * Static, so all instances share one field; each constructor replaces it, and every method
	 * reads whichever object was assigned last.
	 */
	private static SizeExpression spacing;

	public InfoBarStandard(VideoPlayer player) {
		super(player);
		lastClockSecond = 0;

		originX = new SizeExpression(0f);
		originY = 1 - scaleFactor;

		widthExpr = new SizeExpression(1f);
		spacing = new SizeExpression(.01f, 3);
		mInset = new SizeExpression(.01f, 3);
		logoX = new SizeExpression(0f);
		logoY = 1 - scaleFactor;
		// gap equals scaleFactor here; the RTL text widths subtract gap * scale.
		gap = scaleFactor;
		titleX = new SizeExpression(.01f, 3);
		textY = .855f;
		textHeight = .045f;
		rightLimit = .7f;
		zExpr = new SizeExpression(.95f);
		xPadding = .91f;
		yPadding = .04f;
		heightExpr = new SizeExpression(.04f, 3);
		textInset = new SizeExpression(.01f, 3);
		wPadding = .9f;
		lPadding = .05f;
		// The right edge is 1 minus spacing minus the status icon width, which keeps text clear of
		// the icon. spacerExpr shares this same object, so a change to one moves both.
		SizeExpression rightEdge = new SizeExpression(1f);
		rightEdge.subtract(spacing);
		rightEdge.subtract(heightExpr);
		uExpr = rightEdge;
		leftInset = new SizeExpression(0f);
		topOffset = 1 - scaleFactor;
		bottomOffset = .06375f;
		rightInset = new SizeExpression(1f);
		progressValue = .045f;
		leftEdge = new SizeExpression(0f);
		vExpr = new SizeExpression(.01f, 3);
		titleY = .95f;
		subtitleY = .045f;
		nextWidth = .1f;
		sPadding = .95f;
		qPadding = .045f;
		wExpr = new SizeExpression(.01f, 3);
		tPadding = .95f;
		uPadding = .045f;
		vPadding = .12f;
		// Used as the row sprites' second constructor argument; e.g. scaleFactor .2 gives .8 +
		// (.06375 - .045) = .81875.
		rPadding = 1 - scaleFactor + (bottomOffset - progressValue);
		kPadding = .04f;
		nPadding = .08f;
		topPadding = .01f;
		xExpr = new SizeExpression(.01f, 3);
		oPadding = .9f;
		pPadding = .05f;
		spacerExpr = uExpr;

		// Same fade and height formulas as InfoBarLegacy, so the same displayMode and scaleFactor
		// give the same values.
		fadeOutFactor = (PlayerOverlayView.displayMode * 1.5f + 40) / 100f;
		fadeInFactor = 1 - fadeOutFactor;
		availableHeight = 1 - (scaleFactor + .025f);
		levelBase = .975f - scaleFactor - availableHeight;
		lineCount = 18;

		// Bitmaps load from named PNG files, and the poster gets no padding.
		logoBitmap = ThemeResources.loadBitmap("infobar_hw.png");
		logoLarge = ThemeResources.loadBitmap("infobar_uhd.png");
		logoMedium = ThemeResources.loadBitmap("infobar_1080.png");
		logoSmall = ThemeResources.loadBitmap("infobar_720.png");
		defaultLogo = ThemeResources.loadBitmap("infobar_hd.png");
		logoTiny = ThemeResources.loadBitmap("infobar_sd.png");
		recordIcon = ThemeResources.loadBitmap("infobar_audio_tracks.png");
		playIcon = ThemeResources.loadBitmap("infobar_subtitles.png");
		poster.setPadding(new float[] {0, 0, 0, 0});
	}

	/**
	 * The shift uses the progress bar's label width on the matching side (left in RTL, right
	 * otherwise) rather than the clock width, plus topPadding of the canvas height and adjustment;
	 * both edges move equally.
	 */
	@Override
	protected float drawRow(Canvas canvas, BitmapSprite sprite, float adjustment) {
		sprite.setOpacity(animAlpha);
		sprite.layout(canvas);

		RectF bounds = sprite.getBounds();
		float width;
		if (PlayerOverlayView.isRightToLeft) {
			// The shift only includes a progress label width when the bar is a TopProgressBar; for
			// any other bar it is 0.
			float progressLeft = progressBar instanceof TopProgressBar ? ((TopProgressBar)progressBar).getLeftLabelWidth() : 0;
			bounds.set(bounds.left + (canvas.getHeight() * topPadding + progressLeft + adjustment), bounds.top,
					bounds.right + (progressLeft + canvas.getHeight() * topPadding + adjustment),
					bounds.bottom);
			width = bounds.width();
		} else {
			float progressRight = progressBar instanceof TopProgressBar ? ((TopProgressBar)progressBar).getRightLabelWidth() : 0;
			bounds.set(bounds.left - (canvas.getHeight() * topPadding + progressRight + adjustment), bounds.top,
			           bounds.right - (progressRight + canvas.getHeight() * topPadding + adjustment),
			           bounds.bottom);
			width = bounds.width();
		}
		// The returned width gains 0.4% of the canvas height, e.g. 4.32 px at height 1080, while
		// the drawn bounds do not.
		width += (canvas.getHeight() * 0.4f / 100);

		sprite.drawClipped(canvas, null, bounds);
		return width;
	}

	@Override
	protected BitmapSprite layoutRow(Canvas canvas, BitmapSprite sprite, Bitmap source,
	                                 boolean layoutChanged) {
		if (sprite == null) {
			if (PlayerOverlayView.isRightToLeft) {
				sprite = new BitmapSprite(leftEdge.measure(canvas), rPadding, nPadding, kPadding, true);
				sprite.setGravity(0);
			} else {
				sprite = new BitmapSprite(rightInset.measure(canvas) - nPadding, rPadding, nPadding, kPadding, true);
				sprite.setGravity(2);
			}
			// Padding is applied only to newly built sprites.
			sprite.setPadding(new float[] {.004f, .002f, 0, .002f});
			sprite.setVertical(false);
			sprite.setBitmap(source);
		} else if (layoutChanged) {
			sprite.setBitmap(source);
		}
		return sprite;
	}

	@Override
	protected void drawBackdrop(Canvas canvas, float adjustment) {
		if (PlayerOverlayView.isRightToLeft) {
			// In RTL the status icon is on the left, so text starts after mInset, the icon and
			// one spacing. The width removes that start, gap * scale and one more spacing.
			float top = mInset.measure(canvas) + heightExpr.measure(canvas) + spacing.measure(canvas);
			programTitle.setBounds(
					top, wPadding,
					1 - top - (gap * scale) - spacing.measure(canvas), lPadding);
		} else {
			// LTR mirrors the RTL width: textInset, the icon width and two spacings come off the
			// full width; e.g. measures of .01, .04 and .01 leave .93.
			programTitle.setBounds(
			                       textInset.measure(canvas), wPadding,
			                       1 - textInset.measure(canvas) - heightExpr.measure(canvas)
					                       - spacing.measure(canvas) * 2, lPadding);
			programTitle.setOffsets(adjustment, 0, -adjustment, 0);
		}
	}

	@Override
	protected void drawTitle(Canvas canvas, float adjustment2, float adjustment, float adjustment3) {
		if (PlayerOverlayView.isRightToLeft) {
			nextProgramText.setBounds(
			                          mInset.measure(canvas) + wExpr.measure(canvas),
			                          sPadding,
			                          1 - mInset.measure(canvas) - wExpr.measure(canvas)
					                          - vExpr.measure(canvas), qPadding);
			// Offsets here hold only fadeAlpha and the adjustment2 + adjustment3 sum, with
			// fadeAlpha on the clock's side.
			nextProgramText.setOffsets(fadeAlpha, 0,
			                           -(adjustment2 + adjustment3 + fadeAlpha), 0);
		} else {
			// The LTR width also gives up one spacing, matching the spacing the clock keeps from
			// rightInset.
			nextProgramText
					.setBounds(vExpr.measure(canvas), sPadding,
					           1 - wExpr.measure(canvas)
							           - vExpr
							           .measure(canvas) - spacing.measure(canvas), qPadding);
			nextProgramText.setOffsets(adjustment2 + adjustment3, 0,
			                           -(fadeAlpha + adjustment2 + adjustment3),
			                           0);
		}
	}

	@Override
	protected void drawHeader(Canvas canvas) {
		long nowMs = System.currentTimeMillis();
		// Update OSD clock each second or first draw or time jump
		if (lastClockSecond == 0 || nowMs < lastClockSecond || nowMs - lastClockSecond > 1000L) {
			// Floored to the whole second; e.g. a draw at 12 345 ms stores 12 000, so the next
			// refresh is at 13 001 ms or later.
			lastClockSecond = (nowMs / 1000) * 1000;
			String timeText = timeFormatLong.format(new Date(nowMs));
			if (subtitleText == null) {
				subtitleText = new ScrollingText(timeText, ThemeResources.infoBarNowDate);
				// Only alignment is fixed at creation; bounds are recomputed below on every draw,
				// so they follow canvas size and the RTL flag.
				subtitleText.setAlignment(PlayerOverlayView.isRightToLeft ? 0 : 2);
			}
			subtitleText.setText(timeText, ThemeResources.infoBarNowDate);
		}
		if (PlayerOverlayView.isRightToLeft) {
			subtitleText.setBounds(mInset.measure(canvas), tPadding, vPadding, uPadding);
		} else {
			// The right-aligned clock is vPadding wide and ends one spacing before rightInset.
			subtitleText.setBounds(rightInset.measure(canvas) - vPadding - spacing.measure(canvas),
			                       tPadding, vPadding, uPadding);
		}
		subtitleText.setAlpha(animAlpha);
		fadeAlpha = subtitleText.draw(canvas);
	}

	@Override
	protected void drawTitleAt(Canvas canvas, float adjustment) {
		if (PlayerOverlayView.isRightToLeft) {
			float top = mInset.measure(canvas) + heightExpr.measure(canvas) + spacing.measure(canvas);
			titleText.setBounds(top, oPadding,
			                    1 - top - (gap * scale) - spacing.measure(canvas), pPadding);
		} else {
			titleText.setBounds(xExpr.measure(canvas), oPadding,
			                    1
					                    - xExpr.measure(canvas) - heightExpr.measure(canvas)
					                    - spacing
					                    .measure(canvas) * 2, pPadding);
			titleText.setOffsets(adjustment, 0, -adjustment, 0);
		}
	}

	@Override
	protected void drawFooter(Canvas canvas) {
		// Built with zero factors; its real position and size come from setFactors on every draw,
		// while infoState and timeoutMs are passed only at creation.
		if (stateIcon == null) {
			if (PlayerOverlayView.isRightToLeft) {
				stateIcon = new PlaybackStateIcon(0, 0, 0, 0, false);
				stateIcon.setGravity(0);
			} else {
				stateIcon = new PlaybackStateIcon(0, 0, 0, 0, false);
			}
			stateIcon.setState(infoState, timeoutMs);
		}
		if (PlayerOverlayView.isRightToLeft) {
			// In RTL the icon starts at mInset, where the RTL text layouts begin only after mInset
			// plus the icon width and one spacing.
			stateIcon.setFactors(mInset.measure(canvas), xPadding, scale * yPadding, yPadding);
		} else {
			// The icon is right-aligned with one spacing from the edge, and it is scale *
			// yPadding wide.
			stateIcon.setFactors(1 - yPadding * scale - spacing.measure(canvas),
			                   xPadding, scale * yPadding, yPadding);
		}
		stateIcon.setOpacity(animAlpha);
		stateIcon.draw(canvas);
	}
}
