package com.valsano.perfectplayer.overlay.infobar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.progress.ProgressBar2;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.player.VideoPlayer;

import java.util.Date;

/**
 * Standard info bar. It is laid out like the legacy bar, but the status icon sits on the title
 * line and the clock and status icon bounds are recomputed on every draw.
 */
public class InfoBarStandard extends OsdRenderer {
	private long lastClockSecond;
	/**
	 * This field is static and every constructor replaces it, so all instances share the spacing
	 * object made last.
	 */
	private static SizeExpression spacing;

	public InfoBarStandard(VideoPlayer player) {
		super(player);
		lastClockSecond = 0;

		zeroSize = new SizeExpression(0f);
		inverseScale = 1 - scaleFactor;

		fullSize = new SizeExpression(1f);
		spacing = new SizeExpression(.01f, 3);
		edgeMargin = new SizeExpression(.01f, 3);
		altEdgeMargin = new SizeExpression(0f);
		bottomRatio = 1 - scaleFactor;
		offsetRatio = scaleFactor;
		shadowSize = new SizeExpression(.01f, 3);
		fillRatio = .855f;
		fillInset = .045f;
		fillHeight = .7f;
		statusIconX = new SizeExpression(.95f);
		statusIconY = .91f;
		statusIconSize = .04f;
		statusIconWidth = new SizeExpression(.04f, 3);
		textInset = new SizeExpression(.01f, 3);
		titleY = .9f;
		titleHeight = .05f;
		// The right edge is 1 minus spacing minus the status icon width, which keeps text clear of
		// the icon. footerRightEdge shares this same object, so a change to one moves both.
		SizeExpression rightEdge = new SizeExpression(1f);
		rightEdge.subtract(spacing);
		rightEdge.subtract(statusIconWidth);
		titleRightEdge = rightEdge;
		secondaryInset = new SizeExpression(0f);
		secondaryY = 1 - scaleFactor;
		secondaryHeight = .06375f;
		rowRightEdge = new SizeExpression(1f);
		secondaryHeightInset = .045f;
		rowLeftEdge = new SizeExpression(0f);
		titleLeftInset = new SizeExpression(.01f, 3);
		titleBandTop = .95f;
		titleBandHeightInset = .045f;
		titleBandGap = .1f;
		titleRowY = .95f;
		titleRowHeight = .045f;
		titleRightInset = new SizeExpression(.01f, 3);
		clockY = .95f;
		clockHeight = .045f;
		clockWidth = .12f;
		// The row sits just below the secondary band's top, e.g. scaleFactor .1 gives 1 - .1 +
		// (.06375 - .045) = .91875.
		rowY = 1 - scaleFactor + (secondaryHeight - secondaryHeightInset);
		rowHeight = .04f;
		rowWidth = .08f;
		gapRatio = .01f;
		footerInset = new SizeExpression(.01f, 3);
		footerY = .9f;
		footerHeight = .05f;
		footerRightEdge = titleRightEdge;

		sizeFactor = (PlayerOverlayView.displayMode * 1.5f + 40) / 100f;
		sizeFactorComplement = 1 - sizeFactor;
		lowerBound = 1 - (scaleFactor + .025f);
		gapHeight = .975f - scaleFactor - lowerBound;
		layoutId = 18;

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

	@Override
	protected float drawRow(Canvas canvas, BitmapSprite sprite, float adjustment) {
		sprite.setSource(animAlpha);
		sprite.layout(canvas);

		RectF bounds = sprite.getBounds();
		float width;
		if (PlayerOverlayView.isRightToLeft) {
			// The shift only includes a progress label width when the bar is a ProgressBar2; for
			// any other bar it is 0.
			float progressLeft = progressBar instanceof ProgressBar2 ? ((ProgressBar2)progressBar).getLeftLabelWidth() : 0;
			bounds.set(bounds.left + (canvas.getHeight() * gapRatio + progressLeft + adjustment), bounds.top,
					bounds.right + (progressLeft + canvas.getHeight() * gapRatio + adjustment),
					bounds.bottom);
			width = bounds.width();
		} else {
			float progressRight = progressBar instanceof ProgressBar2 ? ((ProgressBar2)progressBar).getRightLabelWidth() : 0;
			bounds.set(bounds.left - (canvas.getHeight() * gapRatio + progressRight + adjustment), bounds.top,
			           bounds.right - (progressRight + canvas.getHeight() * gapRatio + adjustment),
			           bounds.bottom);
			width = bounds.width();
		}
		// This adds 0.4% of canvas height to the returned width only, not to the drawn bounds,
		// e.g. 4.32 px at a height of 1080.
		width += (canvas.getHeight() * 0.4f / 100);

		sprite.drawClipped(canvas, null, bounds);
		return width;
	}

	@Override
	protected BitmapSprite layoutRow(Canvas canvas, BitmapSprite sprite, Bitmap source,
	                                 boolean layoutChanged) {
		if (sprite == null) {
			if (PlayerOverlayView.isRightToLeft) {
				sprite = new BitmapSprite(rowLeftEdge.measure(canvas), rowY, rowWidth, rowHeight, true);
				sprite.setGravity(0);
			} else {
				sprite = new BitmapSprite(rowRightEdge.measure(canvas) - rowWidth, rowY, rowWidth, rowHeight, true);
				sprite.setGravity(2);
			}
			// Padding is set once here and kept when the bitmap is swapped later.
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
			// In RTL the status icon is on the left, so text starts after edgeMargin, the icon and
			// one spacing. The width removes that start, offsetRatio * scale and one more spacing.
			float top = edgeMargin.measure(canvas) + statusIconWidth.measure(canvas) + spacing.measure(canvas);
			programTitle.setBounds(
					top, titleY,
					1 - top - (offsetRatio * scale) - spacing.measure(canvas), titleHeight);
		} else {
			// In LTR the width leaves room for the icon and a spacing on each side of it.
			programTitle.setBounds(
			                       textInset.measure(canvas), titleY,
			                       1 - textInset.measure(canvas) - statusIconWidth.measure(canvas)
					                       - spacing.measure(canvas) * 2, titleHeight);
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
			// Unlike the legacy bar, these offsets do not include adjustment.
			nextProgramText.setOffsets(clockTextWidth, 0,
			                           -(adjustment2 + adjustment3 + clockTextWidth), 0);
		} else {
			nextProgramText
					.setBounds(titleLeftInset.measure(canvas), titleRowY,
					           1 - titleRightInset.measure(canvas)
							           - titleLeftInset
							           .measure(canvas) - spacing.measure(canvas), titleRowHeight);
			nextProgramText.setOffsets(adjustment2 + adjustment3, 0,
			                           -(clockTextWidth + adjustment2 + adjustment3),
			                           0);
		}
	}

	@Override
	protected void drawHeader(Canvas canvas) {
		long nowMs = System.currentTimeMillis();
		// Update OSD clock each second or first draw or time jump
		if (lastClockSecond == 0 || nowMs < lastClockSecond || nowMs - lastClockSecond > 1000L) {
			lastClockSecond = (nowMs / 1000) * 1000;
			String timeText = timeFormatLong.format(new Date(nowMs));
			if (subtitleText == null) {
				subtitleText = new ScrollingText(timeText, ThemeResources.infoBarNowDate);
				subtitleText.setFillColor(PlayerOverlayView.isRightToLeft ? 0 : 2);
			}
			subtitleText.setText(timeText, ThemeResources.infoBarNowDate);
		}
		// The bounds are set on every draw, so they follow the current canvas and direction. The
		// fill colour stays as it was chosen at creation.
		if (PlayerOverlayView.isRightToLeft) {
			subtitleText.setBounds(edgeMargin.measure(canvas), clockY, clockWidth, clockHeight);
		} else {
			subtitleText.setBounds(rowRightEdge.measure(canvas) - clockWidth - spacing.measure(canvas),
			                       clockY, clockWidth, clockHeight);
		}
		subtitleText.setSource(animAlpha);
		clockTextWidth = subtitleText.draw(canvas);
	}

	@Override
	protected void drawTitleAt(Canvas canvas, float adjustment) {
		if (PlayerOverlayView.isRightToLeft) {
			float top = edgeMargin.measure(canvas) + statusIconWidth.measure(canvas) + spacing.measure(canvas);
			titleText.setBounds(top, footerY,
			                    1 - top - (offsetRatio * scale) - spacing.measure(canvas), footerHeight);
		} else {
			titleText.setBounds(footerInset.measure(canvas), footerY,
			                    1
					                    - footerInset.measure(canvas) - statusIconWidth.measure(canvas)
					                    - spacing
					                    .measure(canvas) * 2, footerHeight);
			titleText.setOffsets(adjustment, 0, -adjustment, 0);
		}
	}

	@Override
	protected void drawFooter(Canvas canvas) {
		if (listener == null) {
			if (PlayerOverlayView.isRightToLeft) {
				// The icon starts with empty bounds. The real bounds are set below on every frame.
				listener = new PlaybackStateIcon(0, 0, 0, 0, false);
				listener.setGravity(0);
			} else {
				listener = new PlaybackStateIcon(0, 0, 0, 0, false);
			}
			listener.load(infoState, timeoutMs);
		}
		if (PlayerOverlayView.isRightToLeft) {
			listener.setBounds(edgeMargin.measure(canvas), statusIconY, scale * statusIconSize, statusIconSize);
		} else {
			// The icon is right-aligned with one spacing from the edge, and it is scale *
			// statusIconSize wide.
			listener.setBounds(1 - statusIconSize * scale - spacing.measure(canvas),
			                   statusIconY, scale * statusIconSize, statusIconSize);
		}
		listener.setSource(animAlpha);
		listener.draw(canvas);
	}
}
