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

public class InfoBarOverlay extends OsdRenderer {

	private long lastClockUpdate = 0;

	/**
	 * Static, so every new InfoBarOverlay reassigns these and all instances share the values from
	 * the latest constructor.
	 */
	private static SizeExpression smallGap, halfUnit;
	
	public InfoBarOverlay(VideoPlayer activity) {
		super(activity);

		// GAP3 is the top inset of the content rows. Row heights below are fractions of
		// (scaleFactor - GAP3); e.g. scaleFactor 0.2 gives GAP3 0.016 and a 0.21 row of 0.03864.
		float GAP3   = 0.08f * scaleFactor;
		
		smallGap = new SizeExpression(0.01f, 3);
		halfUnit = new SizeExpression(PlayerOverlayView.cellHeight / 2f, 3);
		
		cellSizeHeight = halfUnit;
		// On top, the bar starts half a cell below the screen edge. Otherwise its top is 1 -
		// (scaleFactor + cellHeight/2); e.g. 0.2 and 0.1 give 0.75.
		cellPositionY  = ThemeResources.isInfoBarOnTop()
			 ? PlayerOverlayView.cellHeight / 2
			 : 1 - (scaleFactor + PlayerOverlayView.cellHeight / 2);
		
		// 1 minus two halfUnit terms, i.e. one full PlayerOverlayView.cellHeight narrower than the
		// screen.
		progressBarLeft  = new SizeExpression(1f);
		progressBarLeft.subtract(halfUnit);
		progressBarLeft.subtract(halfUnit);
		
		progressBarRight = new SizeExpression(halfUnit);
		progressBarRight.add(smallGap);
		
		column1PositionX = cellSizeHeight;
		column1PositionY = cellPositionY;
		column1SizeWidth  = scaleFactor;
		
		contentPositionX = new SizeExpression(halfUnit);
		contentPositionX.add(smallGap);
		
		column2PositionY      = cellPositionY + GAP3;
		column2ProgressHeight = (scaleFactor - GAP3) * 0.21f;
		column1SizeHeight = 0.55f;
		
		// The title row starts 42% of the way down the area below GAP3, two 0.21 rows from its
		// top.
		column1ProgressTop = cellPositionY + GAP3 + (scaleFactor - GAP3) * 0.42f;
		
		column1SizeWidth2 = (scaleFactor - GAP3) * 0.26f;
		column1SizeWidth1 = new SizeExpression(column1SizeWidth2, 3);
		column1Right  = new SizeExpression(1f);
		column1Right.subtract(halfUnit);
		column1Right.subtract(smallGap);
		column1Right.subtract(column1SizeWidth1);
		
		titlePositionX = contentPositionX;
		titlePositionY = column1ProgressTop;
		titleHeight    = column1SizeWidth2;
		titleRight = new SizeExpression(1f);
		titleRight.subtract(halfUnit);
		titleRight.subtract(smallGap);
		
		column2PositionX  = halfUnit;
		
		// A vertical position despite the name: one title height (0.26) below the title row. It is
		// used as startTimePositionY.
		titleStartX = titlePositionY + (scaleFactor - GAP3) * 0.26f;
		titleWidth  = (scaleFactor - GAP3) * 0.32f;
		
		column2SizeWidth = new SizeExpression(1f);
		column2SizeWidth.subtract(halfUnit);
		
		column2ProgressWidth = (scaleFactor - GAP3) * 0.21f;
		column2ProgressPositionX = halfUnit;
		progressRightText2PositionX = contentPositionX;
		
		titleOffsetL2 = column2PositionY + column2ProgressHeight;
		titleWidthL2  = (scaleFactor - GAP3) * 0.21f;
		
		progressRightPositionX       = 0.1f;
		progressRightPositionY       = titleOffsetL2;
		progressRightPositionY2      = titleWidthL2;
		progressRightText1PositionX  = new SizeExpression(0.01f, 3);
		progressRightText1PositionY  = column2PositionY;
		progressRightText1PositionY2 = column2ProgressHeight;
		clockWidth = 0.15f;
		
		startTimePositionY  = titleStartX;
		startTimeHeight     = column2ProgressWidth;
		startTimeWidth      = 0.08f;
		spriteTopMargin     = 0.01f;
		
		titlePositionX2 = titlePositionX;
		titleStartXL2   = titlePositionY;
		titleHeight2    = titleHeight;
		titleRight2     = titleRight;
		
		// Grows with displayMode; e.g. mode 2 gives (3 + 40) / 100 = 0.43, and the vertical offset
		// is 0.57.
		cellHorizontalOffset = (PlayerOverlayView.displayMode * 1.5f + 40f) / 100f;
	    cellVerticalOffset   = 1 - cellHorizontalOffset;
		
		cellBottomY = 1 - (scaleFactor + PlayerOverlayView.cellHeight * 3 / 2);
		// When not on top this reduces to PlayerOverlayView.cellHeight / 2, because cellBottomY
		// already subtracts 1.5 cells.
		cellHeight  = ThemeResources.isInfoBarOnTop() ? (scaleFactor + PlayerOverlayView.cellHeight) : (1 - (scaleFactor + PlayerOverlayView.cellHeight + cellBottomY));
		
		// Falls by one per displayMode step; mode 0 gives 17.
		screenBottomThreshold = 17 - PlayerOverlayView.displayMode;
		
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
	 * Shifts the sprite past the progress bar's side label, a margin of spriteTopMargin times the
	 * canvas height, and startOffset. Returns the sprite width plus 0.4% of the canvas height,
	 * e.g. 4.32 px at 1080, as the offset for the next item.
	 */
	@Override
	protected float drawTime(Canvas canvas, BitmapSprite p1, float startOffset) {
		float additionOffset2 = 0;
		p1.setOpacity(animAlpha);
		p1.layout(canvas);
		RectF bounds1 = p1.getBounds();
		// shift the sprite past the progress bar's label on the matching side
		if (PlayerOverlayView.isRightToLeft) {
			if (progressBar instanceof ProgressBar2) additionOffset2 = ((ProgressBar2)progressBar).getLeftLabelWidth();
			bounds1.set(
					bounds1.left + (canvas.getHeight() * spriteTopMargin + additionOffset2 + startOffset),
					bounds1.top,
					bounds1.right + (additionOffset2 + canvas.getHeight() * spriteTopMargin + startOffset),
					bounds1.bottom);
		} else {
			if (progressBar instanceof ProgressBar2) additionOffset2 = ((ProgressBar2)progressBar).getRightLabelWidth();
			bounds1.set(
				bounds1.left - (canvas.getHeight() * spriteTopMargin + additionOffset2 + startOffset),
				bounds1.top,
				bounds1.right - (additionOffset2 + canvas.getHeight() * spriteTopMargin + startOffset),
				bounds1.bottom);
		}
		float baseOffset1 = bounds1.width(); // measured and layed out position offset for the next item
		float totalOffset = baseOffset1 + (canvas.getHeight() * 0.4f) / 100f;
		p1.drawClipped(canvas, null, bounds1);
		return totalOffset;
	}
	
	/**
	 * The sprite is built once. Later calls replace its bitmap only while isRecording, so
	 * otherwise the previous bitmap stays.
	 */
	@Override
	protected BitmapSprite layoutRecorder(Canvas canvas, BitmapSprite record, Bitmap bitmap,
		boolean isRecording) {
		if (record == null) {
			if (PlayerOverlayView.isRightToLeft) {
				record = new BitmapSprite(
					column2ProgressPositionX.measure(canvas),
					startTimePositionY,
					startTimeWidth,
					startTimeHeight,
					true);
				record.setGravity(0);
			} else {
				record = new BitmapSprite(
					column2SizeWidth.measure(canvas) - startTimeWidth,
					startTimePositionY,
					startTimeWidth,
					startTimeHeight,
					true);
				record.setGravity(2);
			}
			// Padding is mirrored so the larger 0.004 inset faces away from the screen edge the
			// sprite is anchored to.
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
			float start = progressBarRight.measure(canvas) + column1SizeWidth1.measure(canvas) +
				smallGap.measure(canvas);
			programTitle.setBounds(
				start,
				titlePositionY,
				1 - start - column1SizeWidth * scale - smallGap.measure(canvas) - halfUnit.measure(canvas),
				titleHeight);
		} else {
			programTitle.setBounds(
				titlePositionX.measure(canvas),
				titlePositionY,
				1 - titlePositionX.measure(canvas) - column1SizeWidth1.measure(canvas) -
					2 * smallGap.measure(canvas) - halfUnit.measure(canvas),
				titleHeight);
			programTitle.setOffsets(elapsed, 0f, -elapsed, 0f);
		}
	}
	
	@Override
	protected void drawTitle(Canvas canvas, float offset, float progress, float gap2) {
		if (PlayerOverlayView.isRightToLeft) {
			subtitleProgressBarLeft.setBounds(
				progressBarRight.measure(canvas),
				progressRightPositionY,
				1 - progressBarRight.measure(canvas) - progressRightText2PositionX.measure(canvas),
				progressRightPositionY2);
			subtitleProgressBarLeft.setOffsets(0f, 0f, -(offset + gap2), 0f);
		} else {
			subtitleProgressBarLeft.setBounds(
				progressRightText2PositionX.measure(canvas),
				progressRightPositionY,
				1 - progressRightText2PositionX.measure(canvas) - smallGap.measure(canvas) -
					halfUnit.measure(canvas),
				progressRightPositionY2);
			subtitleProgressBarLeft.setOffsets(offset + gap2, 0f, -(offset + gap2), 0f);
		}
	}
	
	@Override
	protected void drawHeader(Canvas canvas) {
		long now = System.currentTimeMillis();
		// Refresh on the first call, once the last whole second has passed, or when the clock went
		// backwards.
		if (lastClockUpdate == 0 || now < lastClockUpdate || now - lastClockUpdate > 1000) {
			// Rounded down to the second, e.g. 12345678 → 12345000. The next refresh then lands
			// just after the next second boundary rather than 1 s after this frame.
			lastClockUpdate = now / 1000 * 1000;
			String text = timeFormatLong.format(new Date(now));
			if (subtitleText == null) {
				subtitleText = new ScrollingText(text, ThemeResources.infoBarNowDate);
				// Fill colour is chosen only at creation; a later direction change does not update
				// it.
				subtitleText.setFillColor(PlayerOverlayView.isRightToLeft
					? 0
					: 2);
			}
			subtitleText.setText(text, ThemeResources.infoBarNowDate);
		}
		if (PlayerOverlayView.isRightToLeft) {
			subtitleText.setBounds(
				progressBarRight.measure(canvas),
				progressRightText1PositionY,
				clockWidth,
				progressRightText1PositionY2);
		} else {
			subtitleText.setBounds(
				column2SizeWidth.measure(canvas) - clockWidth - smallGap.measure(canvas),
				progressRightText1PositionY,
				clockWidth,
				progressRightText1PositionY2);
		}
		subtitleText.setScale(animAlpha);
		// fadeAlpha takes whatever the clock text's draw returns on every frame.
		fadeAlpha = subtitleText.draw(canvas);
	}

	@Override
	protected void drawTitleAt(Canvas canvas, float elapsed) {
		if (PlayerOverlayView.isRightToLeft) {
			float start = progressBarRight.measure(canvas) + column1SizeWidth1.measure(canvas) +
				smallGap.measure(canvas);
			secondaryTitle.setBounds(
				start,
				titleStartXL2,
				1 - start - column1SizeWidth * scale - smallGap.measure(canvas) - halfUnit.measure(canvas),
				titleHeight2);
		} else {
			secondaryTitle.setBounds(
				titlePositionX2.measure(canvas),
				titleStartXL2,
				1 - titlePositionX2.measure(canvas) - column1SizeWidth1.measure(canvas) -
					2 * smallGap.measure(canvas) - halfUnit.measure(canvas),
				titleHeight2);
			secondaryTitle.setOffsets(elapsed, 0f, -elapsed, 0f);
		}
	}
	
	@Override
	protected void drawFooter(Canvas canvas) {
		// Created and loaded once; infoState and timeoutMs are read only on this first call.
		if (listener == null) {
			if (PlayerOverlayView.isRightToLeft) {
				listener = new PlaybackStateIcon(0f, 0f, 0f, 0f, false);
				listener.setGravity(0);
			} else {
				listener = new PlaybackStateIcon(0f, 0f, 0f, 0f, false);
			}
			listener.load(infoState, timeoutMs);
		}
		if (PlayerOverlayView.isRightToLeft) {
			listener.setFactors(
				progressBarRight.measure(canvas),
				column1ProgressTop,
				column1SizeWidth1.measure(canvas),
				column1SizeWidth2);
		} else {
			// Right-aligned, one smallGap and halfUnit in from the right edge, mirroring the
			// right-to-left position at progressBarRight.
			listener.setFactors(
				1 - column1SizeWidth1.measure(canvas) - smallGap.measure(canvas) -
					halfUnit.measure(canvas),
				column1ProgressTop,
				column1SizeWidth1.measure(canvas),
				column1SizeWidth2);
		}
		listener.setOpacity(animAlpha);
		listener.draw(canvas);
	}
}
