/*
 * Draws a legacy-style info bar by filling OsdRenderer's layout fields with fixed screen fractions
 * and theme icons in the constructor, then overriding its drawing hooks. Every hook branches on
 * PlayerOverlayView.isRightToLeft and mirrors its element across the bar. drawHeader refreshes the
 * clock text about once per second and stores its drawn width in fadeAlpha; drawRow and drawTitle
 * offset their elements by that width so they stay clear of the clock. The clock text, row sprites
 * and playback state icon are built on first use and reused afterwards.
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
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.player.VideoPlayer;

import java.util.Date;

public class InfoBarLegacy extends OsdRenderer {

	/**
	 * Start of the second, in epoch milliseconds, when the clock text was last refreshed; 0 means
	 * it has not been drawn yet and forces a refresh.
	 */
	private long lastClockSecond;

	public InfoBarLegacy(VideoPlayer player) {
		super(player);
		lastClockSecond = 0;

		originX = new SizeExpression(0f);
		// Derived from scaleFactor; e.g. scaleFactor .2 gives originY .8.
		originY = 1 - scaleFactor;

		widthExpr = new SizeExpression(1f);
		mInset = new SizeExpression(.05f);
		logoX = new SizeExpression(.05f);
		logoY = .775f;
		gap = .2f;
		titleX = new SizeExpression(.07f);
		textY = .79f;
		textHeight = .04f;
		rightLimit = .6f;
		zExpr = new SizeExpression(.9f);
		xPadding = .79f;
		yPadding = .04f;
		heightExpr = new SizeExpression(.05f);
		textInset = new SizeExpression(.07f);
		wPadding = .83f;
		lPadding = .055f;
		uExpr = new SizeExpression(.95f);
		leftInset = new SizeExpression(.07f);
		topOffset = .885f;
		bottomOffset = .04f;
		rightInset = new SizeExpression(.95f);
		progressValue = .04f;
		leftEdge = new SizeExpression(.05f);
		vExpr = new SizeExpression(.07f);
		titleY = .925f;
		subtitleY = .04f;
		nextWidth = .1f;
		sPadding = .925f;
		qPadding = .04f;
		wExpr = new SizeExpression(.05f);
		tPadding = .925f;
		uPadding = .04f;
		vPadding = .12f;
		rPadding = .925f;
		kPadding = .04f;
		nPadding = .08f;
		topPadding = .015f;
		xExpr = new SizeExpression(.07f);
		oPadding = .83f;
		pPadding = .055f;
		spacerExpr = new SizeExpression(.95f);

		// fadeOutFactor grows linearly with displayMode, e.g. displayMode 10 gives (15 + 40) / 100 =
		// 0.55.
		fadeOutFactor = (PlayerOverlayView.displayMode * 1.5f + 40) / 100f;
		// fadeInFactor is the complement, so the two always sum to 1; displayMode 10 gives .45.
		fadeInFactor = 1 - fadeOutFactor;
		availableHeight = 1 - (scaleFactor + .025f);
		// The scaleFactor terms cancel, so levelBase comes out near zero; e.g. scaleFactor .2
		// gives availableHeight .775 and levelBase 0 apart from float rounding.
		levelBase = .975f - scaleFactor - availableHeight;
		lineCount = 17;

		// The eight bitmap fields come from theme icons looked up by numeric id, where
		// InfoBarStandard loads named PNG files for the same fields.
		logoBitmap = ThemeResources.getIcon(1001);
		logoLarge = ThemeResources.getIcon(1002);
		logoMedium = ThemeResources.getIcon(1003);
		logoSmall = ThemeResources.getIcon(1004);
		defaultLogo = ThemeResources.getIcon(1005);
		logoTiny = ThemeResources.getIcon(1006);
		recordIcon = ThemeResources.getIcon(1007);
		playIcon = ThemeResources.getIcon(1008);
		poster.setPadding(new float[] {.0025f, .0025f, .0025f, .0025f});
	}

	/**
	 * Draws one row sprite shifted away from the clock side by the clock width (fadeAlpha),
	 * topPadding of the canvas height and the caller's adjustment: rightwards in RTL, leftwards
	 * otherwise. Both edges move by the same amount, so the returned width is the laid-out width.
	 * E.g. height 1080 and topPadding .015 give 16.2 px; with fadeAlpha 100 and adjustment 0 the
	 * sprite moves 116.2 px.
	 */
	@Override
	protected float drawRow(Canvas canvas, BitmapSprite sprite, float adjustment) {
		sprite.setOpacity(animAlpha);
		sprite.layout(canvas);

		RectF bounds = sprite.getBounds();
		float width;
		if (PlayerOverlayView.isRightToLeft) {
			bounds.set(bounds.left + (fadeAlpha + canvas.getHeight() * topPadding + adjustment), bounds.top,
					bounds.right + (fadeAlpha + canvas.getHeight() * topPadding + adjustment),
					bounds.bottom);
			width = bounds.width();
		} else {
			bounds.set(bounds.left - (fadeAlpha + canvas.getHeight() * topPadding + adjustment), bounds.top,
			           bounds.right - (fadeAlpha + canvas.getHeight() * topPadding + adjustment),
			           bounds.bottom);
			width = bounds.width();
		}

		sprite.drawClipped(canvas, null, bounds);
		return width;
	}

	@Override
	protected BitmapSprite layoutRow(Canvas canvas, BitmapSprite sprite, Bitmap source,
	                                 boolean layoutChanged) {
		// A sprite is built only once: in RTL it starts at leftEdge with gravity 0, otherwise it
		// starts nPadding before rightInset, nPadding also being the size passed third, with
		// gravity 2. Later calls swap in the new bitmap only when layoutChanged is true and
		// otherwise return the sprite untouched.
		if (sprite == null) {
			if (PlayerOverlayView.isRightToLeft) {
				sprite = new BitmapSprite(leftEdge.measure(canvas), rPadding, nPadding, kPadding, true);
				sprite.setGravity(0);
			} else {
				sprite = new BitmapSprite(rightInset.measure(canvas) - nPadding, rPadding, nPadding, kPadding, true);
				sprite.setGravity(2);
			}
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
			// In RTL no offsets are set, and the width gives up gap * scale instead.
			programTitle.setBounds(
			                       mInset.measure(canvas), wPadding,
			                       uExpr.measure(canvas) - textInset.measure(canvas)
					                       - (gap * scale), lPadding);
		} else {
			// LTR text spans from textInset to uExpr less textInset, and gets adjustment as its
			// left offset and its negative as its right offset, which the RTL branch never sets.
			programTitle.setBounds(
			                       textInset.measure(canvas), wPadding,
			                       uExpr.measure(canvas) - textInset.measure(canvas), lPadding);
			programTitle.setOffsets(adjustment, 0, -adjustment, 0);

		}
	}

	/**
	 * The fadeAlpha term always goes on the clock's side: the left offset in RTL, where the clock
	 * sits at mInset, and the right offset otherwise, where it sits near rightInset; adjustment2
	 * and adjustment3 go on the opposite side.
	 */
	@Override
	protected void drawTitle(Canvas canvas, float adjustment2, float adjustment, float adjustment3) {
		if (PlayerOverlayView.isRightToLeft) {
			nextProgramText.setBounds(
			                          mInset.measure(canvas) + wExpr.measure(canvas),
			                          sPadding,
			                          1 - mInset.measure(canvas) - wExpr.measure(canvas)
					                          - vExpr.measure(canvas), qPadding);
			nextProgramText.setOffsets(fadeAlpha + adjustment, 0,
			                           -(adjustment2 + adjustment3 + fadeAlpha + adjustment), 0);
		} else {
			nextProgramText
					.setBounds(vExpr.measure(canvas), sPadding,
					           rightInset.measure(canvas) - wExpr.measure(canvas)
							           - vExpr
							           .measure(canvas), qPadding);
			nextProgramText.setOffsets(adjustment2 + adjustment3, 0,
			                           -(fadeAlpha + adjustment2 + adjustment3 + adjustment),
			                           0);
		}
	}

	@Override
	protected void drawHeader(Canvas canvas) {
		long nowMs = System.currentTimeMillis();
		// Update the clock each second, on first draw or after a time jump
		if (lastClockSecond == 0 || nowMs < lastClockSecond || nowMs - lastClockSecond > 1000L) {
			// Flooring to the whole second means the next refresh comes once nowMs passes it by
			// more than 1000 ms; e.g. a draw at 12 345 ms stores 12 000 and the next refresh is at
			// 13 001 ms or later.
			lastClockSecond = (nowMs / 1000) * 1000;
			String timeText = timeFormatLong.format(new Date(nowMs));
			// Alignment and bounds are set only when the text is first created, using the canvas
			// of that draw; later refreshes only replace the text.
			if (subtitleText == null) {
				subtitleText = new ScrollingText(timeText, ThemeResources.infoBarNowDate);
				if (PlayerOverlayView.isRightToLeft) {
					subtitleText.setAlignment(0);
					subtitleText.setBounds(mInset.measure(canvas), tPadding, vPadding, uPadding);
				} else {
					subtitleText.setAlignment(2);
					subtitleText.setBounds(rightInset.measure(canvas) - vPadding, tPadding, vPadding,
					                       uPadding);
				}
			}
			subtitleText.setText(timeText, ThemeResources.infoBarNowDate);
		}
		// Alpha is set on every draw, not only on refresh, so the clock follows animAlpha.
		subtitleText.setAlpha(animAlpha);
		// drawRow and drawTitle read fadeAlpha, so they use the width from the latest
		// drawHeader call.
		fadeAlpha = subtitleText.draw(canvas);
	}

	/**
	 * Same layout as drawBackdrop, applied to titleText with xExpr, spacerExpr, oPadding and
	 * pPadding; only the LTR branch sets offsets.
	 */
	@Override
	protected void drawTitleAt(Canvas canvas, float adjustment) {
		if (PlayerOverlayView.isRightToLeft) {
			titleText.setBounds(mInset.measure(canvas), oPadding,
			                    spacerExpr.measure(canvas) - xExpr.measure(canvas)
					                    - (gap * scale), pPadding);
		} else {
			titleText.setBounds(xExpr.measure(canvas), oPadding,
			                    spacerExpr.measure(canvas) - xExpr.measure(canvas), pPadding);
			titleText.setOffsets(adjustment, 0, -adjustment, 0);
		}
	}

	@Override
	protected void drawFooter(Canvas canvas) {
		// The state icon is built once, and infoState and timeoutMs are passed to it only then;
		// later draws update just its opacity.
		if (stateIcon == null) {
			if (PlayerOverlayView.isRightToLeft) {
				stateIcon = new PlaybackStateIcon(mInset.measure(canvas),
				                                 xPadding, heightExpr.measure(canvas), yPadding,
				                                 false);
				stateIcon.setGravity(0);
			} else {
				stateIcon = new PlaybackStateIcon(zExpr.measure(canvas),
				                                 xPadding, heightExpr.measure(canvas), yPadding,
				                                 false);
			}
			stateIcon.setState(infoState, timeoutMs);
		}
		stateIcon.setOpacity(animAlpha);
		stateIcon.draw(canvas);
	}
}
