/*
 * Lays out the player's info bar. The constructor turns the theme's placement, scaleFactor and the
 * overlay cell height into canvas fractions and SizeExpression values held in inherited fields.
 * The overridden hooks read these on each draw to place the title texts, clock, playback-state
 * icon and row sprites. Each hook measures its SizeExpressions against the given canvas and
 * mirrors the horizontal layout when PlayerOverlayView.isRightToLeft is set. Several fields share
 * one SizeExpression object, so changing one through add or subtract moves every item that uses
 * it.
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

public class InfoBarOverlay extends OsdRenderer {

	/**
	 * Wall-clock time of the last clock text refresh, rounded down to a whole second; 0 means it
	 * has never refreshed.
	 */
	private long lastClockUpdate = 0;

	private static SizeExpression smallGap, halfUnit;
	
	public InfoBarOverlay(VideoPlayer activity) {
		super(activity);

		// Vertical gap above the text rows; the rest of the bar's height, scaleFactor - GAP3, is
		// divided among the rows below it.
		float GAP3   = 0.08f * scaleFactor;
		
		smallGap = new SizeExpression(0.01f, 3);
		halfUnit = new SizeExpression(PlayerOverlayView.cellHeight / 2f, 3);
		
		originX = halfUnit;
		// On top, the bar starts half a cell below the top edge; otherwise it ends half a cell
		// above the bottom. With scaleFactor 0.2 and cellHeight 0.1, originY = 1 - 0.25 = 0.75 and
		// the bar reaches 0.95.
		originY  = ThemeResources.isInfoBarOnTop()
			 ? PlayerOverlayView.cellHeight / 2
			 : 1 - (scaleFactor + PlayerOverlayView.cellHeight / 2);
		
		widthExpr  = new SizeExpression(1f);
		widthExpr.subtract(halfUnit);
		widthExpr.subtract(halfUnit);
		
		mInset = new SizeExpression(halfUnit);
		mInset.add(smallGap);
		
		logoX = originX;
		logoY = originY;
		gap  = scaleFactor;
		
		titleX = new SizeExpression(halfUnit);
		titleX.add(smallGap);
		
		// With scaleFactor 0.2, GAP3 is 0.016 and the remaining 0.184 gives textHeight 0.0386,
		// yPadding 0.0478 and xPadding = originY + 0.016 + 0.0773.
		textY      = originY + GAP3;
		textHeight = (scaleFactor - GAP3) * 0.21f;
		rightLimit = 0.55f;
		
		xPadding = originY + GAP3 + (scaleFactor - GAP3) * 0.42f;
		
		yPadding = (scaleFactor - GAP3) * 0.26f;
		heightExpr = new SizeExpression(yPadding, 3);
		zExpr  = new SizeExpression(1f);
		zExpr.subtract(halfUnit);
		zExpr.subtract(smallGap);
		zExpr.subtract(heightExpr);
		
		// textInset, vExpr and xExpr all refer to the titleX object, and leftInset, leftEdge and
		// originX refer to halfUnit, so the texts using them share one left edge.
		textInset = titleX;
		wPadding = xPadding;
		lPadding    = yPadding;
		uExpr = new SizeExpression(1f);
		uExpr.subtract(halfUnit);
		uExpr.subtract(smallGap);
		
		leftInset  = halfUnit;
		
		// One title height (0.26) below the title row. It is also used as rPadding.
		topOffset = wPadding + (scaleFactor - GAP3) * 0.26f;
		bottomOffset  = (scaleFactor - GAP3) * 0.32f;
		
		// The right edge less a half-cell margin; the clock and the left-to-right row sprites are
		// placed relative to it.
		rightInset = new SizeExpression(1f);
		rightInset.subtract(halfUnit);
		
		progressValue = (scaleFactor - GAP3) * 0.21f;
		leftEdge = halfUnit;
		vExpr = titleX;
		
		titleY = textY + textHeight;
		subtitleY  = (scaleFactor - GAP3) * 0.21f;
		
		nextWidth       = 0.1f;
		sPadding       = titleY;
		qPadding      = subtitleY;
		wExpr  = new SizeExpression(0.01f, 3);
		tPadding  = textY;
		uPadding = textHeight;
		vPadding = 0.15f;
		
		rPadding  = topOffset;
		kPadding     = progressValue;
		nPadding      = 0.08f;
		topPadding     = 0.01f;
		
		xExpr = textInset;
		oPadding   = wPadding;
		pPadding    = lPadding;
		spacerExpr     = uExpr;
		
		// With displayMode 2 this gives 0.43, and fadeInFactor becomes 0.57.
		fadeOutFactor = (PlayerOverlayView.displayMode * 1.5f + 40f) / 100f;
	    fadeInFactor   = 1 - fadeOutFactor;
		
		availableHeight = 1 - (scaleFactor + PlayerOverlayView.cellHeight * 3 / 2);
		// When not on top this reduces to PlayerOverlayView.cellHeight / 2, because availableHeight
		// already subtracts 1.5 cells.
		levelBase  = ThemeResources.isInfoBarOnTop() ? (scaleFactor + PlayerOverlayView.cellHeight) : (1 - (scaleFactor + PlayerOverlayView.cellHeight + availableHeight));
		
		lineCount = 17 - PlayerOverlayView.displayMode;
		
		logoBitmap = ThemeResources.loadBitmap("infobar_hw.png");
		logoLarge  = ThemeResources.loadBitmap("infobar_uhd.png");
		logoMedium = ThemeResources.loadBitmap("infobar_1080.png");
		logoSmall  = ThemeResources.loadBitmap("infobar_720.png");
		defaultLogo= ThemeResources.loadBitmap("infobar_hd.png");
		logoTiny   = ThemeResources.loadBitmap("infobar_sd.png");
		recordIcon = ThemeResources.loadBitmap("infobar_audio_tracks.png");
		playIcon   = ThemeResources.loadBitmap("infobar_subtitles.png");
		
		poster.setPadding(new float[] { 0, 0, 0, 0 });
	}

	/**
	 * Shifts the sprite past the progress bar's side label, a margin of topPadding times the
	 * canvas height, and startOffset. Returns the sprite width plus 0.4% of the canvas height,
	 * e.g. 4.32 px at 1080, as the offset for the next item.
	 */
	@Override
	protected float drawRow(Canvas canvas, BitmapSprite p1, float startOffset) {
		float additionOffset2 = 0;
		p1.setOpacity(animAlpha);
		// Lays the sprite out first so that getBounds reflects this canvas before the shift is
		// applied.
		p1.layout(canvas);
		RectF bounds1 = p1.getBounds();
		// shift the sprite past the progress bar's label on the matching side
		if (PlayerOverlayView.isRightToLeft) {
			// Right-to-left rows move right, away from the left label; only a TopProgressBar
			// supplies a label width, and any other bar adds 0.
			if (progressBar instanceof TopProgressBar) additionOffset2 = ((TopProgressBar)progressBar).getLeftLabelWidth();
			bounds1.set(
					bounds1.left + (canvas.getHeight() * topPadding + additionOffset2 + startOffset),
					bounds1.top,
					bounds1.right + (additionOffset2 + canvas.getHeight() * topPadding + startOffset),
					bounds1.bottom);
		} else {
			// Left-to-right rows move left by the same amount, away from the right label.
			if (progressBar instanceof TopProgressBar) additionOffset2 = ((TopProgressBar)progressBar).getRightLabelWidth();
			bounds1.set(
				bounds1.left - (canvas.getHeight() * topPadding + additionOffset2 + startOffset),
				bounds1.top,
				bounds1.right - (additionOffset2 + canvas.getHeight() * topPadding + startOffset),
				bounds1.bottom);
		}
		float baseOffset1 = bounds1.width(); // measured and layed out position offset for the next item
		float totalOffset = baseOffset1 + (canvas.getHeight() * 0.4f) / 100f;
		p1.drawClipped(canvas, null, bounds1);
		return totalOffset;
	}
	
	@Override
	protected BitmapSprite layoutRow(Canvas canvas, BitmapSprite record, Bitmap bitmap,
		boolean isRecording) {
		// The sprite is created and positioned only on the first call, measured against that
		// call's canvas; later calls reuse it and swap the bitmap only while isRecording is true.
		if (record == null) {
			if (PlayerOverlayView.isRightToLeft) {
				record = new BitmapSprite(
					leftEdge.measure(canvas),
					rPadding,
					nPadding,
					kPadding,
					true);
				record.setGravity(0);
			} else {
				// Anchored nPadding, 0.08 of the width, in from rightInset, mirroring the
				// left-edge placement used right to left.
				record = new BitmapSprite(
					rightInset.measure(canvas) - nPadding,
					rPadding,
					nPadding,
					kPadding,
					true);
				record.setGravity(2);
			}
			record.setPadding(PlayerOverlayView.isRightToLeft
				? new float[] {0.002f, 0, 0.002f, 0.004f}
			    : new float[] {0.002f, 0.004f, 0.002f, 0});
			record.setVertical(false);
			record.setBitmap(bitmap);
		} else if (isRecording) {
			record.setBitmap(bitmap);
		}
		return record;
	}
	
	@Override
	protected void drawBackdrop(Canvas canvas, float elapsed) {
		if (PlayerOverlayView.isRightToLeft) {
			// Right to left, the title starts past the state icon at mInset, which is heightExpr
			// wide, plus one smallGap.
			float start = mInset.measure(canvas) + heightExpr.measure(canvas) +
				smallGap.measure(canvas);
			programTitle.setBounds(
				start,
				wPadding,
				1 - start - gap * scale - smallGap.measure(canvas) - halfUnit.measure(canvas),
				lPadding);
		} else {
			// The right edge, textInset plus this width, is 1 - heightExpr - 2 smallGap -
			// halfUnit. That is one smallGap short of where drawFooter puts the state icon, so the
			// title's box stops before the icon.
			programTitle.setBounds(
				textInset.measure(canvas),
				wPadding,
				1 - textInset.measure(canvas) - heightExpr.measure(canvas) -
					2 * smallGap.measure(canvas) - halfUnit.measure(canvas),
				lPadding);
			programTitle.setOffsets(elapsed, 0f, -elapsed, 0f);
		}
	}
	
	@Override
	protected void drawTitle(Canvas canvas, float offset, float progress, float gap2) {
		if (PlayerOverlayView.isRightToLeft) {
			nextProgramText.setBounds(
				mInset.measure(canvas),
				sPadding,
				1 - mInset.measure(canvas) - vExpr.measure(canvas),
				qPadding);
			nextProgramText.setOffsets(0f, 0f, -(offset + gap2), 0f);
		} else {
			nextProgramText.setBounds(
				vExpr.measure(canvas),
				sPadding,
				1 - vExpr.measure(canvas) - smallGap.measure(canvas) -
					halfUnit.measure(canvas),
				qPadding);
			nextProgramText.setOffsets(offset + gap2, 0f, -(offset + gap2), 0f);
		}
	}
	
	@Override
	protected void drawHeader(Canvas canvas) {
		long now = System.currentTimeMillis();
		// Refreshes the clock on the first call, when the system clock has moved backwards, or
		// when more than a second has passed. Rounding, e.g. 12,345,678 ms down to 12,345,000,
		// makes the next refresh come just after 12,346,000.
		if (lastClockUpdate == 0 || now < lastClockUpdate || now - lastClockUpdate > 1000) {
			lastClockUpdate = now / 1000 * 1000;
			String text = timeFormatLong.format(new Date(now));
			// The text is created on the first refresh, and its alignment is fixed then; later
			// calls only replace the text.
			if (subtitleText == null) {
				subtitleText = new ScrollingText(text, ThemeResources.infoBarNowDate);
				subtitleText.setAlignment(PlayerOverlayView.isRightToLeft
					? 0
					: 2);
			}
			subtitleText.setText(text, ThemeResources.infoBarNowDate);
		}
		if (PlayerOverlayView.isRightToLeft) {
			subtitleText.setBounds(
				mInset.measure(canvas),
				tPadding,
				vPadding,
				uPadding);
		} else {
			subtitleText.setBounds(
				rightInset.measure(canvas) - vPadding - smallGap.measure(canvas),
				tPadding,
				vPadding,
				uPadding);
		}
		subtitleText.setAlpha(animAlpha);
		fadeAlpha = subtitleText.draw(canvas);
	}

	@Override
	protected void drawTitleAt(Canvas canvas, float elapsed) {
		if (PlayerOverlayView.isRightToLeft) {
			float start = mInset.measure(canvas) + heightExpr.measure(canvas) +
				smallGap.measure(canvas);
			titleText.setBounds(
				start,
				oPadding,
				1 - start - gap * scale - smallGap.measure(canvas) - halfUnit.measure(canvas),
				pPadding);
		} else {
			titleText.setBounds(
				xExpr.measure(canvas),
				oPadding,
				1 - xExpr.measure(canvas) - heightExpr.measure(canvas) -
					2 * smallGap.measure(canvas) - halfUnit.measure(canvas),
				pPadding);
			titleText.setOffsets(elapsed, 0f, -elapsed, 0f);
		}
	}
	
	@Override
	protected void drawFooter(Canvas canvas) {
		// Created on the first call with zero factors, which are replaced on every draw below;
		// infoState and timeoutMs are applied only at creation.
		if (stateIcon == null) {
			if (PlayerOverlayView.isRightToLeft) {
				stateIcon = new PlaybackStateIcon(0f, 0f, 0f, 0f, false);
				stateIcon.setGravity(0);
			} else {
				stateIcon = new PlaybackStateIcon(0f, 0f, 0f, 0f, false);
			}
			stateIcon.setState(infoState, timeoutMs);
		}
		if (PlayerOverlayView.isRightToLeft) {
			stateIcon.setFactors(
				mInset.measure(canvas),
				xPadding,
				heightExpr.measure(canvas),
				yPadding);
		} else {
			// Right-aligned, one smallGap and halfUnit in from the right edge, mirroring the
			// right-to-left position at mInset.
			stateIcon.setFactors(
				1 - heightExpr.measure(canvas) - smallGap.measure(canvas) -
					halfUnit.measure(canvas),
				xPadding,
				heightExpr.measure(canvas),
				yPadding);
		}
		stateIcon.setOpacity(animAlpha);
		stateIcon.draw(canvas);
	}
}
