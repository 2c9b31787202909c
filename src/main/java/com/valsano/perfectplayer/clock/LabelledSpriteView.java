/*
 * Draws a panel row with an optional top label, an optional circular progress indicator, an
 * optional bottom label and a row of small bitmap sprites. The public fields describe the content,
 * and applySettings turns them into drawable objects, creating, keeping or dropping each one, so
 * it must run after those fields change and before draw can show them. draw lays the parts out in
 * a fixed order and carries a running horizontal inset from the top label through the progress
 * indicator to the bottom label. The layout is mirrored while PlayerOverlayView.isRightToLeft is
 * set.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.CircularProgress;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;

import java.util.ArrayList;

/**
 A panel that displays a top and a bottom text label, an optional progress indicator and a row of bitmaps.
 */
public class LabelledSpriteView extends Panel {

	/**
	 * Padding passed to every sprite built in applySettings; all of them receive this same array
	 * object.
	 */
	private static final float[] MIN_PADDING = new float[] { 0.002f , 0.002f , 0.002f , 0.002f , };

	private ScrollingText bottomLabel = null;
	private ScrollingText topLabel = null;
	/**
	 * Height used for the bounds of both labels; it starts at the cell height read when this
	 * object is created.
	 */
	public float textBoxHeight = PlayerOverlayView.cellHeight;

	public String topText = null;
	public int topTextStyleKey = 0;
	/**
	 * A colour of 0 counts as no colour: applySettings then drops the top label even if topText is
	 * set.
	 */
	public int topTextColor = 0;

	public String bottomText = null;
	public int bottomTextStyleKey = 0;
	/**
	 * Same rule as the top colour: 0 here drops the bottom label.
	 */
	public int bottomTextColor = 0;

	public boolean showProgress = false;
	private CircularProgress progressBar = null;

	/**
	 * Source for the sprites; draw only reflects a change after setBitmaps or applySettings.
	 */
	public ArrayList<Bitmap> bitmaps = null;
	private ArrayList<BitmapSprite> bitmapSprites = null;

	private boolean scrollEnabled = false;
	private int scrollDelay = -1;
	private int scrollPeriod = -1;

	/**
	 * Cleared for good by setScrolling; while it is true, draw drives bottom label scrolling from
	 * the pressed state.
	 */
	private boolean useDefaultScrolling = true;

	@Override
	public int draw(Canvas c , ClipShape clipShape) {

		// A base result of -1 ends drawing here, so no part is drawn and -1 is passed on.
		int result = super.draw(c, clipShape);
		if (result == -1) {
			return result;
		}

		// All four paddings are scaled by canvas height, the horizontal ones too, so insets are
		// fractions of height: with a height of 1000 an inset of 0.01 gives 10 pixels, and
		// smallPadding is also 10.
		float topPadding = insets[0] * c.getHeight();
		float leftPadding = insets[1] * c.getHeight();
		float bottomPadding = insets[2] * c.getHeight();
		float rightPadding = insets[3] * c.getHeight();
		float smallPadding = c.getHeight() * 0.01f;

		float textInset = 0;
		if (topLabel != null) {
			/* ------------------------------------------------------------------------ */
			/* ----- Top Text --------------------------------------------------------- */
			/* ------------------------------------------------------------------------ */

			topLabel.setBounds(xFactor, (yFactor - yOffset), widthFactor, textBoxHeight);

			// The right and bottom offsets are negative, shrinking the box by both side paddings
			// plus one small padding per side.
			topLabel.setOffsets(leftPadding + smallPadding, // left
			                    topPadding + smallPadding, // top
			                    -2 * smallPadding - (leftPadding + rightPadding), // right
			                    -2 * smallPadding - (topPadding + bottomPadding)); // bottom

			topLabel.setAlpha(alpha);

			// The top label's draw result plus 1.5 small paddings becomes the inset that pushes
			// the progress indicator and the bottom label along; with smallPadding 10 that gap
			// adds 15.
			textInset += topLabel.draw(c, clipShape);
			textInset += smallPadding * 1.5f;

		}

		if (showProgress && progressBar != null) {
			/* ------------------------------------------------------------------------ */
			/* ----- ProgressBar ------------------------------------------------------ */
			/* ------------------------------------------------------------------------ */
			if (PlayerOverlayView.isRightToLeft) {
				// In right-to-left layout the indicator is anchored at the right edge and shifted
				// left by height times heightFactor less 4 small paddings, plus the right padding,
				// a small padding and the text inset.
				progressBar.setLayout(xFactor + widthFactor, (yFactor - yOffset), heightFactor);
				progressBar.setOffsetX(-( (c.getHeight() * heightFactor) - (4 * smallPadding) + rightPadding + smallPadding)
				                       - textInset);
			} else {
				progressBar.setLayout(xFactor, (yFactor - yOffset), heightFactor);
				progressBar.setOffsetX(leftPadding + smallPadding + textInset);
			}

			progressBar.setOffsetY(0.02f);
			progressBar.setAlpha(alpha);
			// Only a positive return widens the inset, so an indicator that reports nothing leaves
			// the bottom label where it was.
			float scaledTextSize = progressBar.draw(c);
			if (scaledTextSize > 0) {
				textInset += scaledTextSize + smallPadding * 1.5f;
			}
		}

		/* ------------------------------------------------------------------------ */
		/* ----- Bottom Text ------------------------------------------------------ */
		/* ------------------------------------------------------------------------ */
		if (bottomLabel != null) {
			bottomLabel.setBounds(xFactor, (yFactor - yOffset), widthFactor, textBoxHeight);

			// Left-to-right moves the left edge in by the inset, while right-to-left keeps the
			// left edge and shrinks the right side instead, so both lose the same width.
			if (PlayerOverlayView.isRightToLeft) {
				bottomLabel.setOffsets(leftPadding + smallPadding, // left
				                       topPadding + smallPadding, // top
				                       -2 * smallPadding - (leftPadding + rightPadding) - textInset, // right
				                       -2 * smallPadding - (topPadding + bottomPadding)); // bottom
			} else {
				bottomLabel.setOffsets(leftPadding + smallPadding + textInset, // left
				                       topPadding + smallPadding, // top
				                       -2 * smallPadding - (leftPadding + rightPadding) - textInset, // right
				                       -2 * smallPadding - (topPadding + bottomPadding)); // bottom
			}

			bottomLabel.setAlpha(alpha);
			// Until setScrolling is called, scrolling follows the pressed state. Afterwards the
			// custom values set in applySettings stay in force.
			if (useDefaultScrolling) {
				if (pressed) {
					bottomLabel.setScrolling(true, 2000, 2000);
				} else {
					bottomLabel.setScrolling(false, 0, 0);
				}
			}
				bottomLabel.draw(c, clipShape);

		}

		if (bitmapSprites != null) {
			/* ------------------------------------------------------------------------ */
			/* ----- Bitmaps ---- ----------------------------------------------------- */
			/* ------------------------------------------------------------------------ */
			for (int i = 0; i < bitmapSprites.size(); i++) {
				// Each square sprite gets the panel height less the top and bottom insets, divided
				// by 2.2; heightFactor 0.1 with insets of 0.01 gives 0.08 / 2.2, about 0.036.
				float spriteSize = (heightFactor -
				                    (insets[0] + insets[2])) / 2.2f;

				if (PlayerOverlayView.isRightToLeft) {
					// Sizes are fractions of height, so multiplying by height over width turns
					// them into x fractions; right-to-left rows grow rightward from the left
					// inset.
					bitmapSprites.get(i).setFactors(xFactor + c.getHeight() * ((i * spriteSize) + insets[1]) / c.getWidth(),
					                                yFactor + insets[0],
					                                spriteSize,
					                                spriteSize);
				} else {
					// Left-to-right rows fill from the right edge: sprite i ends (i + 1) sizes
					// plus the right inset in from that edge, so sprite 0 sits rightmost.
					bitmapSprites.get(i).setFactors(xFactor + widthFactor - c.getHeight() *
					                                ( ( (i + 1) * spriteSize) + insets[3]) / c.getWidth(),
					                                yFactor + insets[0],
					                                spriteSize,
					                                spriteSize);
				}

				bitmapSprites.get(i).setScrollOffset(yOffset);
				bitmapSprites.get(i).setOpacity(alpha);
				bitmapSprites.get(i).draw(c, clipShape);
			}
		}

		return result;
	}

	/**
	 * Sprites are only swapped in place when the counts match. Otherwise the new list takes effect
	 * on the next applySettings. Null entries get no sprite, so such a list never matches here.
	 */
	public void setBitmaps(ArrayList<Bitmap> _bitmaps) {
		bitmaps = _bitmaps;
		//If already initialized and the sizes match, replace each bitmap in the array.
		if (bitmapSprites != null && bitmaps != null && bitmapSprites.size() == bitmaps.size()) {
			for (int i = 0; i < bitmapSprites.size(); i++) {
				bitmapSprites.get(i).setBitmap(bitmaps.get(i));
			}
		}
	}

	/**
	 * The values are only stored here and reach the bottom label on the next applySettings; from
	 * then on, draw no longer changes scrolling on press.
	 */
	public void setScrolling(boolean enabled, int delay, int period) {
		scrollEnabled = enabled;
		scrollDelay = delay;
		scrollPeriod = period;
		useDefaultScrolling = false;
	}

	@Override
	public void applySettings() {
		super.applySettings();
		// Labels are built once and then reused, and alignment 2 is set only when a label is
		// created, so a later change of isRightToLeft leaves an existing label's alignment as it
		// was.
		if (topText != null && topTextColor != 0) {
			if (topLabel == null) {
				topLabel = new ScrollingText();
				if (PlayerOverlayView.isRightToLeft) {
					topLabel.setAlignment(2);
				}
			}
			topLabel.setText(topText, topTextColor);
			topLabel.setBitmapStyle(topTextStyleKey);
		} else {
			topLabel = null;
		}

		if (bottomText != null && bottomTextColor != 0) {
			if (bottomLabel == null) {
				bottomLabel = new ScrollingText();
				if (PlayerOverlayView.isRightToLeft) {
					bottomLabel.setAlignment(2);
				}
			}
			bottomLabel.setText(bottomText, bottomTextColor);
			if (!useDefaultScrolling) {
				bottomLabel.setScrolling(scrollEnabled, scrollDelay, scrollPeriod);
			}
			bottomLabel.setBitmapStyle(bottomTextStyleKey);
		} else {
			bottomLabel = null;
		}

		if (!showProgress) {
			progressBar = null;
		} else {
			if (progressBar == null) {
				progressBar = new CircularProgress();
			}
		}

		// Sprites are rebuilt from scratch on every call, and null bitmaps are skipped, so the
		// sprite list can be shorter than bitmaps.
		if (bitmaps == null || bitmaps.size() == 0) {
			bitmapSprites = null;
		} else {
			bitmapSprites = new ArrayList<>();
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap currentBitmap = bitmaps.get(i);
				if (currentBitmap != null) {
					BitmapSprite spr = new BitmapSprite(true);
					spr.setVertical(true);
					spr.setPadding(MIN_PADDING);
					spr.setBitmap(currentBitmap);
					bitmapSprites.add(spr);
				}
			}
		}
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		if (topLabel != null) {
			topLabel.release();
		}
		if (progressBar != null) {
			progressBar.release();
		}
		if (bottomLabel != null) {
			bottomLabel.release();
		}
		if (bitmapSprites != null) {
			for (int i = 0; i < bitmapSprites.size(); i++) {
				// Sprites are reloaded rather than released, and they stay in the list for later
				// draws.
				bitmapSprites.get(i).reload();
			}
		}
	}

	/**
	 * Ignored until applySettings has created the indicator, and whenever showProgress is false.
	 */
	public void setProgress(float progress) {
		if (showProgress && progressBar != null) {
			progressBar.setSweep(progress);
		}
	}
}
