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

/**
 * Legacy info bar layout. The constructor fills the inherited layout fields, and the draw hooks
 * place the title, the next-programme row, the clock, the row icons and the status icon, mirroring
 * them when the layout is right to left.
 */
public class InfoBarLegacy extends OsdRenderer {

	private long lastClockSecond;

	public InfoBarLegacy(VideoPlayer player) {
		super(player);
		lastClockSecond = 0;

		zeroSize = new SizeExpression(0f);
		// This reads scaleFactor as the super constructor left it.
		inverseScale = 1 - scaleFactor;

		fullSize = new SizeExpression(1f);
		edgeMargin = new SizeExpression(.05f);
		altEdgeMargin = new SizeExpression(.05f);
		bottomRatio = .775f;
		offsetRatio = .2f;
		shadowSize = new SizeExpression(.07f);
		fillRatio = .79f;
		fillInset = .04f;
		fillHeight = .6f;
		statusIconX = new SizeExpression(.9f);
		statusIconY = .79f;
		statusIconSize = .04f;
		statusIconWidth = new SizeExpression(.05f);
		textInset = new SizeExpression(.07f);
		titleY = .83f;
		titleHeight = .055f;
		titleRightEdge = new SizeExpression(.95f);
		secondaryInset = new SizeExpression(.07f);
		secondaryY = .885f;
		secondaryHeight = .04f;
		rowRightEdge = new SizeExpression(.95f);
		secondaryHeightInset = .04f;
		rowLeftEdge = new SizeExpression(.05f);
		titleLeftInset = new SizeExpression(.07f);
		titleBandTop = .925f;
		titleBandHeightInset = .04f;
		titleBandGap = .1f;
		titleRowY = .925f;
		titleRowHeight = .04f;
		titleRightInset = new SizeExpression(.05f);
		clockY = .925f;
		clockHeight = .04f;
		clockWidth = .12f;
		rowY = .925f;
		rowHeight = .04f;
		rowWidth = .08f;
		gapRatio = .015f;
		footerInset = new SizeExpression(.07f);
		footerY = .83f;
		footerHeight = .055f;
		footerRightEdge = new SizeExpression(.95f);

		// sizeFactor grows linearly with displayMode, e.g. displayMode 10 gives (15 + 40) / 100 =
		// 0.55.
		sizeFactor = (PlayerOverlayView.displayMode * 1.5f + 40) / 100f;
		sizeFactorComplement = 1 - sizeFactor;
		lowerBound = 1 - (scaleFactor + .025f);
		// The scaleFactor terms cancel, so gapHeight comes out near zero; e.g. scaleFactor .2
		// gives lowerBound .775 and gapHeight 0 apart from float rounding.
		gapHeight = .975f - scaleFactor - lowerBound;
		layoutId = 17;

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

	@Override
	protected float drawRow(Canvas canvas, BitmapSprite sprite, float adjustment) {
		sprite.setSource(animAlpha);
		sprite.layout(canvas);

		RectF bounds = sprite.getBounds();
		float width;
		if (PlayerOverlayView.isRightToLeft) {
			// The icon is moved sideways past the clock, the gap and the adjustment. Moving it
			// does not change its width, so the width returned is the sprite's own.
			bounds.set(bounds.left + (clockTextWidth + canvas.getHeight() * gapRatio + adjustment), bounds.top,
					bounds.right + (clockTextWidth + canvas.getHeight() * gapRatio + adjustment),
					bounds.bottom);
			width = bounds.width();
		} else {
			bounds.set(bounds.left - (clockTextWidth + canvas.getHeight() * gapRatio + adjustment), bounds.top,
			           bounds.right - (clockTextWidth + canvas.getHeight() * gapRatio + adjustment),
			           bounds.bottom);
			width = bounds.width();
		}

		sprite.drawClipped(canvas, null, bounds);
		return width;
	}

	@Override
	protected BitmapSprite layoutRow(Canvas canvas, BitmapSprite sprite, Bitmap source,
	                                 boolean layoutChanged) {
		// The sprite is built once and its position is fixed then. Later calls only swap the
		// bitmap, and only when layoutChanged is true.
		if (sprite == null) {
			if (PlayerOverlayView.isRightToLeft) {
				sprite = new BitmapSprite(rowLeftEdge.measure(canvas), rowY, rowWidth, rowHeight, true);
				sprite.setGravity(0);
			} else {
				sprite = new BitmapSprite(rowRightEdge.measure(canvas) - rowWidth, rowY, rowWidth, rowHeight, true);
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
			// In RTL no offsets are set, and the width gives up offsetRatio * scale instead.
			programTitle.setBounds(
			                       edgeMargin.measure(canvas), titleY,
			                       titleRightEdge.measure(canvas) - textInset.measure(canvas)
					                       - (offsetRatio * scale), titleHeight);
		} else {
			programTitle.setBounds(
			                       textInset.measure(canvas), titleY,
			                       titleRightEdge.measure(canvas) - textInset.measure(canvas), titleHeight);
			programTitle.setOffsets(adjustment, 0, -adjustment, 0);

		}
	}

	@Override
	protected void drawTitle(Canvas canvas, float adjustment2, float adjustment, float adjustment3) {
		if (PlayerOverlayView.isRightToLeft) {
			nextProgramText.setBounds(
			                          edgeMargin.measure(canvas) + titleRightInset.measure(canvas),
			                          titleRowY,
			                          1 - edgeMargin.measure(canvas) - titleRightInset.measure(canvas)
					                          - titleLeftInset.measure(canvas), titleRowHeight);
			// The offsets reserve the clock width on the side where the clock is drawn.
			nextProgramText.setOffsets(clockTextWidth + adjustment, 0,
			                           -(adjustment2 + adjustment3 + clockTextWidth + adjustment), 0);
		} else {
			nextProgramText
					.setBounds(titleLeftInset.measure(canvas), titleRowY,
					           rowRightEdge.measure(canvas) - titleRightInset.measure(canvas)
							           - titleLeftInset
							           .measure(canvas), titleRowHeight);
			nextProgramText.setOffsets(adjustment2 + adjustment3, 0,
			                           -(clockTextWidth + adjustment2 + adjustment3 + adjustment),
			                           0);
		}
	}

	@Override
	protected void drawHeader(Canvas canvas) {
		long nowMs = System.currentTimeMillis();
		// Update the clock each second, on first draw or after a time jump
		if (lastClockSecond == 0 || nowMs < lastClockSecond || nowMs - lastClockSecond > 1000L) {
			lastClockSecond = (nowMs / 1000) * 1000;
			String timeText = timeFormatLong.format(new Date(nowMs));
			// The clock text is created once, so its bounds and fill colour keep the direction and
			// canvas of the first draw.
			if (subtitleText == null) {
				subtitleText = new ScrollingText(timeText, ThemeResources.infoBarNowDate);
				if (PlayerOverlayView.isRightToLeft) {
					subtitleText.setFillColor(0);
					subtitleText.setBounds(edgeMargin.measure(canvas), clockY, clockWidth, clockHeight);
				} else {
					subtitleText.setFillColor(2);
					subtitleText.setBounds(rowRightEdge.measure(canvas) - clockWidth, clockY, clockWidth,
					                       clockHeight);
				}
			}
			subtitleText.setText(timeText, ThemeResources.infoBarNowDate);
		}
		subtitleText.setSource(animAlpha);
		// drawRow and drawTitle read clockTextWidth, so they use the width from the latest
		// drawHeader call.
		clockTextWidth = subtitleText.draw(canvas);
	}

	@Override
	protected void drawTitleAt(Canvas canvas, float adjustment) {
		if (PlayerOverlayView.isRightToLeft) {
			titleText.setBounds(edgeMargin.measure(canvas), footerY,
			                    footerRightEdge.measure(canvas) - footerInset.measure(canvas)
					                    - (offsetRatio * scale), footerHeight);
		} else {
			titleText.setBounds(footerInset.measure(canvas), footerY,
			                    footerRightEdge.measure(canvas) - footerInset.measure(canvas), footerHeight);
			titleText.setOffsets(adjustment, 0, -adjustment, 0);
		}
	}

	@Override
	protected void drawFooter(Canvas canvas) {
		// The status icon is created and loaded once, with infoState and timeoutMs as they are at
		// the first draw.
		if (listener == null) {
			if (PlayerOverlayView.isRightToLeft) {
				listener = new PlaybackStateIcon(edgeMargin.measure(canvas),
				                                 statusIconY, statusIconWidth.measure(canvas), statusIconSize,
				                                 false);
				listener.setGravity(0);
			} else {
				listener = new PlaybackStateIcon(statusIconX.measure(canvas),
				                                 statusIconY, statusIconWidth.measure(canvas), statusIconSize,
				                                 false);
			}
			listener.load(infoState, timeoutMs);
		}
		listener.setSource(animAlpha);
		listener.draw(canvas);
	}
}
