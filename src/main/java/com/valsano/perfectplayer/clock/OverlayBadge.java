package com.valsano.perfectplayer.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.util.ArrayList;

public class OverlayBadge extends Panel {

	private static final float[] DEFAULT_INSETS = new float[] {0.002f, 0.002f, 0.002f, 0.002f};
	
	/** This panel draws something additional? Call drawExtra() callback */
	public boolean drawsExtra = false;
	
	/** Text to display */
	private ScrollingText primaryText = null;
	
	float barTop;
	float barBottom;
	float barLeft;
	float barRight;
	
	/** Height as relative value (0..1) */
	public float relativeHeight = PlayerOverlayView.cellHeight;

	public float iconSize = PlayerOverlayView.cellHeight;
	
	/** Additional text */
	private ScrollingText secondaryText = null;
	
	/** Image to display */
	protected BitmapSprite image = null;

	/** Horizontal offset of the texts computed from the image bounds */
	protected float extraOffset = 0;

	/** Padding of image item as 0..1 values {top, left, bottom, right} */
	public float[] padding = new float[4];
	
	/** Padding computed automatically (otherwise it's passed with the bitmap) */
	private boolean autoPadding = true;
	
	/** Sprites for the frame bitmaps */
	private ArrayList<BitmapSprite> frames = null;
	/** Divisor for the frame size */
	public float frameScale = 2.2f;
	
	/** Sprite showing the badge index */
	private BitmapSprite indexImage = null;

	public int layoutMode = 0;
	
	/** Action code a menu reports when this item is chosen */
	public int actionId = 0;
	
	/** Opacity of the image relative to the panel (0..1) */
	public float iconAlpha = 1.0f;
	
	/** 1: primary text on one line, scrolled sideways; more: wrapped lines scrolled upward */
	public int maxLines = 1;
	
	/** Item whose logo is loaded when no bitmap is set */
	public ChannelItem mediaItem = null;

	/** Bitmap to display */
	public Bitmap bitmap = null;
	
	/** Path of the image to display */
	public String imagePath = null;

	public boolean useDefaultImage = false;
	
	/** Apply icon offset to primary text */
	public boolean useImageOffset = true;
	
	public String primaryTextValue = null;
	
	public int textStyleKey = 0;
	
	public int textAlignment;
	
	/** Show primary text in bold */
	public boolean textBold = false;
	
	public String label = null;
	
	/** Primary text colour. If 0 text not visible */
	public int textColor = 0;

	/** Draw primary text without padding */
	public boolean compact = false;
	
	/** Width scale of the texts */
	protected float scale2 = 1.0f;
	
	/** Additional text to display */
	public String secondaryTextValue = null;
	
	public int secondaryTextStyleKey = 0;
	
	/** Secondary text colour. If 0 secondary text not visible */
	public int secondaryTextColor = 0;
	
	/** Progress to display is from 0 to 1 */
	public float progress = 0;
	
	/** Cached value from the secondary text */
	private float cachedDescentRatio = -1;

	/** Position on the progress bar. The bar is drawn only within minVisible..maxVisible */
	public float seekPosition = -1;
	
	/** Lower bound of seekPosition for which the bar is drawn */
	public float minVisible = 0;
	
	/** Upper bound of seekPosition for which the bar is drawn */
	public float maxVisible = 0.95f;
	
	/** Vertical seekbar offset (relative) */
	public float barOffset = PlayerOverlayView.cellHeight - 0.012f;
	
	private boolean marqueeEnabled = false;
	
	private int marqueeDelay = -1;
	
	private int marqueePeriod = -1;

	/** Frame bitmaps */
	public ArrayList<Bitmap> frameBitmaps = null;
	
	/** Index shown as a badge when >= 0 and pressed */
	public int badgeIndex = -1;
	
	protected boolean marqueeUnset = true;

	private RectF barRect = new RectF();
	
	private Paint barPaint = new Paint();
	
	public OverlayBadge() {
		textAlignment = PlayerOverlayView.isRightToLeft ? 2 : 0;
	}

	public float measureTextWidth(Canvas canvas) {
		if (primaryText != null) {
			// The primary text's width, as a fraction of the canvas width, at the pixel height
			// available to it: relativeHeight less 0.02 and the vertical insets, times canvas
			// height; 0 with no primary text.
			return primaryText.measureWidth(canvas, canvas.getHeight() * (relativeHeight - 0.02f - insets[0] - insets[2]));
		}
		return 0;
	}
	
	@Override
	public int draw(Canvas canvas, ClipShape parentClip) {
		int result = super.draw(canvas, parentClip);
		// -1: panel was not drawn
		if (result == -1) {
			return result;
		}
		
		// Reset every frame so that without an image the texts and bar fall back to the left
		// inset.
		extraOffset = 0;
		if (image != null) {
			// iconSize is a height fraction, so multiplying by height/width turns it into a width
			// fraction: 0.1 on 1920x1080 gives 0.05625, placing the icon flush with the right
			// edge.
			float x = PlayerOverlayView.isRightToLeft ? xFactor + widthFactor - iconSize * canvas.getHeight() / canvas.getWidth() : xFactor;
			image.setFactors(x, yFactor, iconSize, iconSize);
			image.setScrollOffset(yOffset);
			if (useImageOffset) {
				// Texts and the seek bar are shifted past the image by computeFactors(canvas)[0]
				// minus the image's side padding (right in left-to-right, left in right-to-left)
				// in pixels.
				extraOffset = PlayerOverlayView.isRightToLeft ? image.computeFactors(canvas)[0] - padding[1] * canvas.getHeight() : image.computeFactors(canvas)[0] - padding[3] * canvas.getHeight();
			}
			image.setOpacity(alpha * iconAlpha);
		}
		
		// Insets are fractions of canvas height on all four sides, horizontal ones included; on a
		// 1080 px canvas pxPadding is 10.8 px.
		float pxTop = canvas.getHeight() * insets[0];
		float pxLeft = canvas.getHeight() * insets[1];
		float pxBottom = canvas.getHeight() * insets[2];
		float pxRight = canvas.getHeight() * insets[3];
		float pxPadding = canvas.getHeight() * 0.01f;

		// Extra content is drawn first, so the image and texts paint over it.
		if (drawsExtra) {
			drawExtra(canvas, parentClip);
		}
		
		if (image != null) {
			image.draw(canvas, parentClip);
		}
		
		float down;
		if (secondaryText != null) {
			float bandInset = 0;
			float bandShift = 0;
			if (progress > 0) {
				// Progress narrows the secondary text's vertical band by progress times the usable
				// height; with relativeHeight 0.1, a 1080 px canvas, zero insets and progress 0.5
				// that is (108 - 21.6) * 0.5 = 43.2 px.
				bandInset = (relativeHeight * canvas.getHeight() - (pxPadding * 2 + pxTop + pxBottom)) * progress;
				// -1 means not yet measured; it is filled once, on the first draw with progress >
				// 0, and nothing in this class resets it.
				if (cachedDescentRatio < 0) {
					cachedDescentRatio = secondaryText.getDescentRatio();
				}
				// Top offset gets bandInset - bandShift and bottom gets bandInset + bandShift, so the band's top and
				// bottom are offset by different amounts when cachedDescentRatio is non-zero.
				bandShift = bandInset * cachedDescentRatio / 2;
			}
			if (PlayerOverlayView.isRightToLeft) {
				secondaryText.setBounds(xFactor + (widthFactor - widthFactor * scale2), yFactor - yOffset, widthFactor * scale2, relativeHeight);
				secondaryText.setOffsets(pxPadding + (scale2 < 1 ? 0 : pxLeft)
							, pxPadding + pxTop + (bandInset - bandShift),
							-pxPadding * 2 - (scale2 < 1 ? 0 : pxLeft) - (image != null && useImageOffset ? extraOffset : pxRight),
							-pxPadding * 2 - (pxTop + pxBottom) - (bandInset + bandShift)); 
			} else {
				secondaryText.setBounds(xFactor, yFactor - yOffset, widthFactor * scale2, relativeHeight);
				secondaryText.setOffsets(pxPadding + (image != null && useImageOffset ? 0 : pxLeft) + extraOffset
						, pxPadding + pxTop + (bandInset - bandShift),
						-pxPadding * 2 - (image != null && useImageOffset && scale2 < 1 ? 0 : ((image != null && useImageOffset) || scale2 < 1 ? pxRight : pxLeft + pxRight)) - extraOffset,
						-pxPadding * 2 - (pxTop + pxBottom) - (bandInset + bandShift)); 
			}
			secondaryText.setAlpha(alpha);
			// down is the secondary text's drawn size plus half the padding; the primary text is
			// shifted by it so the two do not overlap.
			down = pxPadding / 2 + secondaryText.draw(canvas, parentClip);
		} else {
			down = 0;
		}
		
		if (primaryText != null) {
			if (PlayerOverlayView.isRightToLeft) {
				primaryText.setBounds(xFactor + (widthFactor - widthFactor * scale2), yFactor - yOffset, widthFactor * scale2, relativeHeight);
				primaryText.setOffsets((compact ? 0 : pxPadding) + (scale2 < 1 ? 0 : pxLeft)
							, pxPadding + pxTop,
							(compact ? 0 : -pxPadding * 2) - (scale2 < 1 ? 0 : pxLeft) - (image != null && useImageOffset ? extraOffset + down : down + pxRight)
							, -pxPadding * 2 - (pxTop + pxBottom)); 
			} else {
				primaryText.setBounds(xFactor, yFactor - yOffset, widthFactor * scale2, relativeHeight);
				primaryText.setOffsets((compact ? 0 : pxPadding) + (image != null && useImageOffset ? 0 : pxLeft) + extraOffset + down
						, pxPadding + pxTop,
						(compact ? 0 : -pxPadding * 2) - (image != null && useImageOffset && scale2 < 1 ? 0 : ((image != null && useImageOffset) || scale2 < 1 ? pxRight : pxLeft + pxRight)) - (extraOffset + down)
						, -pxPadding * 2 - (pxTop + pxBottom)); 
			}
			primaryText.setAlpha(alpha);
			// Until setMarquee is called, scrolling follows the pressed state each frame;
			// afterwards applySettings's settings are left alone here.
			if (marqueeUnset) {
				if (pressed) {
					primaryText.setScrolling(true, 2000, 2000);
				} else {
					primaryText.setScrolling(false, 0, 0);
				}
			}
			primaryText.draw(canvas, parentClip);
		}
		if (frames != null || (pressed && badgeIndex >= 0 && indexImage != null)) {
			// badgeSize is a fraction of canvas height; with cellHeight 0.1, zero insets and
			// frameScale 2.2 it is about 0.0455, which on 1920x1080 is about 0.0256 of the width
			// per sprite.
			float badgeSize = (PlayerOverlayView.cellHeight - (insets[0] + insets[2])) / frameScale;
			float dd = 0;
			for (int i = 0; frames != null && i < frames.size(); ++i) {
				if (PlayerOverlayView.isRightToLeft) {
					dd = canvas.getHeight() * i * badgeSize / canvas.getWidth(); 
					frames.get(i).setFactors(xFactor + dd + insets[1], yFactor + insets[0], badgeSize, badgeSize);
				} else {
					// Uses i + 1 so each frame's left edge is stepped in from the right; after the
					// loop dd is the width of all frames, and the index icon is placed to their
					// left. With no frames dd stays 0 and the icon sits at the right edge.
					dd = canvas.getHeight() * (i + 1) * badgeSize / canvas.getWidth(); 
					frames.get(i).setFactors(xFactor + widthFactor - dd - insets[3], yFactor + insets[0], badgeSize, badgeSize);
				}
				frames.get(i).setScrollOffset(yOffset);
				frames.get(i).setOpacity(alpha);
				frames.get(i).draw(canvas, parentClip);
			}
			if (pressed && badgeIndex >= 0 && indexImage != null) {
				if (indexImage.getBitmap() == null) {
					// The number icon is built once per indexImage; a new badgeIndex shows only
					// after applySettings recreates indexImage.
					indexImage.setBitmap(ThemeResources.getNumberIcon(badgeIndex, (int)(canvas.getHeight() * badgeSize)));
				}
				if (PlayerOverlayView.isRightToLeft) {
					// In right-to-left the frames grow from the left edge and the index icon
					// follows after frames.size() of them.
					indexImage.setFactors(xFactor + (frames == null ? 0 : canvas.getHeight() * frames.size() * badgeSize / canvas.getWidth()) + insets[1], yFactor + insets[0], badgeSize, badgeSize);
				} else {
					indexImage.setFactors(xFactor + widthFactor - dd - badgeSize * canvas.getHeight() / canvas.getWidth() - insets[3], yFactor + insets[0], badgeSize, badgeSize);
				}
				indexImage.setScrollOffset(yOffset);
				indexImage.setOpacity(alpha);
				indexImage.draw(canvas, parentClip);
			}
		}
		// With the defaults seekPosition -1 lies below minVisible, so the bar is hidden until a
		// position is set.
		if (seekPosition >= minVisible && seekPosition <= maxVisible) {
			barPaint.setAntiAlias(true);
			if (parentClip != null) {
				// save and restore happen under the same parentClip check, keeping the canvas
				// stack balanced.
				canvas.save();
				parentClip.clip(canvas);
			}
			barLeft = PlayerOverlayView.isRightToLeft ? xFactor * canvas.getWidth() 		
							+ pxPadding + pxLeft
							: xFactor * canvas.getWidth()
									+ pxPadding
									+ (image != null ? 0 : pxLeft)
									+ extraOffset;					
			barTop = (yFactor + barOffset - yOffset) * canvas.getHeight();
			barBottom = barTop + canvas.getHeight() * 0.005f;
			// The full-width background track is drawn only when the theme color is non-zero; the
			// foreground always is.
			if (pressed ? (ThemeResources.listItemProgressBarSelectedBg != 0) : ThemeResources.listItemProgressBarBg != 0) {
				barRight = (PlayerOverlayView.isRightToLeft ? barLeft + widthFactor * canvas.getWidth() - pxPadding * 2 - pxLeft
														   : barLeft + widthFactor * canvas.getWidth() - pxPadding * 2 - (image != null ? pxRight : pxLeft + pxRight)) - extraOffset;
				barRect.set(barLeft, barTop, barRight, barBottom);
				ShapeUtil.applyColorAlpha(pressed ? ThemeResources.listItemProgressBarSelectedBg : ThemeResources.listItemProgressBarBg, alpha, barPaint);
				barPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(barRect, barPaint);
			}
			// Foreground length is seekPosition times the same track width used for the background
			// and stroke.
			barRight = barLeft + seekPosition * ((PlayerOverlayView.isRightToLeft ? widthFactor * canvas.getWidth() - pxPadding * 2 - pxLeft
					   								   : widthFactor * canvas.getWidth() - pxPadding * 2 - (image != null ? pxRight : pxLeft + pxRight)) - extraOffset);
			barRect.set(barLeft, barTop, barRight, barBottom);
			ShapeUtil.applyColorAlpha(pressed ? ThemeResources.listItemProgressBarSelectedFg : ThemeResources.listItemProgressBarFg, alpha, barPaint);
			barPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(barRect, barPaint);
			if (pressed ? (ThemeResources.listItemProgressBarSelectedStroke != 0) : ThemeResources.listItemProgressBarStroke != 0) {
				barRight = (PlayerOverlayView.isRightToLeft ? barLeft + widthFactor * canvas.getWidth() - pxPadding * 2 - pxLeft
						   								   : barLeft + widthFactor * canvas.getWidth() - pxPadding * 2 - (image == null ? pxRight + pxLeft : pxRight)) - extraOffset;
				barRect.set(barLeft, barTop, barRight, barBottom);
				ShapeUtil.applyColorAlpha(pressed ? ThemeResources.listItemProgressBarSelectedStroke : ThemeResources.listItemProgressBarStroke, alpha, barPaint);
				barPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(barRect, barPaint);
			}
			if (parentClip != null) {
				canvas.restore();
			}
		}
		
		return result;
	}

	public void setBitmap(Bitmap bitmap) {
		setBitmapAndPadding(bitmap, null);
	}

	/**
	 * A null padding re-enables automatic padding, computed in applySettings; a given array is stored
	 * by reference. If image is not built yet, the bitmap is used at the next applySettings.
	 */
	public void setBitmapAndPadding(Bitmap bitmap, float[] padding) {
		this.bitmap = bitmap;
		if (padding != null) {
			this.padding = padding;
		}
		autoPadding = padding == null;
		if (image == null) {
			return;
		}
		image.setBitmap(bitmap);
	}

	public void setFrames(ArrayList<Bitmap> frameBitmaps) {
		this.frameBitmaps = frameBitmaps;
		// Sprites are updated in place only when counts match; otherwise the new list takes effect
		// at the next applySettings.
		if (frames == null || frameBitmaps == null || frames.size() != frameBitmaps.size()) {
			return;
		}
		for (int i = 0; i < frames.size(); ++i) {
			frames.get(i).setBitmap(frameBitmaps.get(i));
		}
	}
	
	public void setMarquee(boolean enabled, int delay, int period) {
		marqueeEnabled = enabled;
		marqueeDelay = delay;
		marqueePeriod = period;
		// Clearing marqueeUnset stops draw from overriding scrolling by pressed state.
		marqueeUnset = false;
	}
	
	protected void drawExtra(Canvas canvas, ClipShape parentClip) {}
	
	@Override
	public void applySettings() {
		// Public fields take effect only here: texts, image and sprites are rebuilt from them.
		if (primaryTextValue == null || textColor == 0) {
			primaryText = null;
		} else {
			if (primaryText == null) {
				primaryText = new ScrollingText();
			}
			primaryText.setLayoutMode(maxLines > 1 ? 2 : 1);
			primaryText.setText(primaryTextValue, textColor, textBold);
			primaryText.setAlignment(textAlignment);
			if (!marqueeUnset) {
				primaryText.setScrolling(marqueeEnabled, marqueeDelay, marqueePeriod);
			}
			primaryText.setBitmapStyle(textStyleKey);
		}
		
		if (secondaryTextValue == null || secondaryTextColor == 0) {
			secondaryText = null;
		} else {
			if (secondaryText == null) {
				secondaryText = new ScrollingText();
				if (PlayerOverlayView.isRightToLeft) {
					// Set only when the text is first created, so a later right-to-left change
					// does not reach an existing secondary text.
					secondaryText.setAlignment(2);
				}
			} 
			secondaryText.setBitmapStyle(secondaryTextStyleKey);
			secondaryText.setText(secondaryTextValue, secondaryTextColor, true);
		}

		if (bitmap != null || imagePath != null || useDefaultImage) {
			image = new BitmapSprite(true);
			if (autoPadding) {
				// Auto padding keeps left + right equal to top + bottom: insets {0.01, 0.02, 0.01,
				// 0.02} give top 0.02, bottom 0.02, left 0.03, right 0.01.
				padding[0] = insets[0] * 2;
				padding[2] = insets[2] * 2;
				if (PlayerOverlayView.isRightToLeft) {
					padding[3] = insets[3] + insets[0];
					padding[1] = padding[0] + padding[2] - padding[3];
				} else {
					padding[1] = insets[1] + insets[0];
					padding[3] = padding[0] + padding[2] - padding[1];
				}
			}
			image.setPadding(padding);
			image.setCacheResult(true);
			// Source priority is bitmap, then mediaItem's logo, then imagePath; useDefaultImage
			// alone gives an image with no source set here.
			if (bitmap != null) {
				image.setBitmap(bitmap);
			} else if (mediaItem != null) {
				image.setSource(new BitmapSprite.Source() {
					private boolean active = true;
					@Override
					public void setActive(boolean active) {
						this.active = active;
					} 
					@Override
					public boolean isActive() {
						return active;
					}
					@Override
					public String getPath() {
						String logoFileName = null;
						String logosDir = LogoFileUtils.getLogosDir();
						if (logosDir != null) {
							logoFileName = LogoFileUtils.findLogoFile(mediaItem);
							if (logoFileName != null) {
								return logosDir + File.separator + logoFileName;
							}
						}
						// Null when there is no logos directory or no logo file for the item.
						return null;
					}
					@Override
					public String getLabel() {
						return mediaItem.uniqueKey;
					}
				});
			} else if (imagePath != null) {
				image.setPath(imagePath);
			}
		} else {
			image = null;
		}
		
		if (frameBitmaps != null && frameBitmaps.size() != 0) {						
			frames = new ArrayList<>();
			for (int i = 0; i < frameBitmaps.size(); ++i) {
				Bitmap frameBitmap = frameBitmaps.get(i);
				// Null bitmaps are skipped, so frames can be shorter than frameBitmaps, or empty
				// but non-null.
				if (frameBitmap == null) {
					continue;
				}
				BitmapSprite frameSprite = new BitmapSprite(true);
				frameSprite.setVertical(true);
				frameSprite.setPadding(DEFAULT_INSETS);
				frameSprite.setBitmap(frameBitmap);
				frames.add(frameSprite);
			}
		} else {
			frames = null;
		}
		if (badgeIndex < 0) {
			indexImage = null;
		} else {
			indexImage = new BitmapSprite(true);				
			indexImage.setVertical(true);
			indexImage.setPadding(DEFAULT_INSETS);
		}
	}

	public void setScale2(float scale) {
		scale2 = scale;
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		if (image != null) {
			image.reload();
		}
		if (primaryText != null) {
			primaryText.release();
		}
		if (secondaryText != null) {
			secondaryText.release();
		}
		if (frames != null) {
			for (int i = 0; i < frames.size(); ++i) {
				frames.get(i).reload();
			}
		}
		if (indexImage != null) {
			indexImage.reload();
		}	
	}

}
