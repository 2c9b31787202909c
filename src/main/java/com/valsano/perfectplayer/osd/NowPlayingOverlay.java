/*
 * Shows the current track as a carousel with a title header, one artist text item and an optional
 * cover image beside them. setTrackInfo is the entry point. Its first call creates the header and
 * the artist label. Later calls replace only what changed and pass the cover url on to loadCover,
 * which keeps one sprite and asks ImageLoader for a new bitmap only when the url differs. The
 * cover is not a carousel item, so draw paints it over the carousel, and onLayout splits the width
 * between the text item and the cover according to coverVisible.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.TextMarqueeOverlay;
import com.valsano.perfectplayer.plugins.MovieInfoParser;
import com.valsano.perfectplayer.util.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NowPlayingOverlay extends Carousel {
	private static final float relCoverWidth = 0.25f;
	private static final SizeExpression marginWidth;							// cover x position in split style (left-to-right)
	private static final SizeExpression halfCellWidth;							// 0.5 * cell height (for left cover position)

	static {
		marginWidth = new SizeExpression(1f);
		marginWidth.subtract(new SizeExpression(relCoverWidth));
		marginWidth.subtract(new SizeExpression(PlayerOverlayView.cellHeight / 2.0f, 3));

		halfCellWidth = new SizeExpression(PlayerOverlayView.cellHeight / 2.0f, 3);
	}

	private OverlayBadge titleLabel = null;										// title label
	private TextMarqueeOverlay artistLabel = null;								// artist label
	private BitmapSprite coverImage = null;										// cover art
	private boolean coverVisible = true;										// should we display cover art in this view?
	private String coverUrl = null;												// current cover art image url

	private MovieInfoParser placeholderSpec = null;								// spec handed to the artist label in custom mode

	public NowPlayingOverlay(PlayerOverlayView owner) {
		// The background colour is set only for split style; other styles pass 0. In right-to-left
		// the zero entry of the transform and inset margins moves to the other end of the array.
		super(owner, 0, 0, 0, 0, ThemeResources.isSplitStyle() ? ThemeResources.windowBg : 0, 0, 0);
		if (PlayerOverlayView.isRightToLeft) {
			setItemTransform(ThemeResources.scaleMargins(1, 1, 1, 0));
			setItemInsets(ThemeResources.scaleMargins(1, 1, 1, 0));
		} else {
			setItemTransform(ThemeResources.scaleMargins(1, 0, 1, 1));
			setItemInsets(ThemeResources.scaleMargins(1, 0, 1, 1));
		}
		// Snapping and automatic layout are off because onLayout places the single artist item
		// itself.
		setSnapToItem(false);
		setLayoutEnabled(false);
	}

	/**
	 * Creates the sprite on first use and reloads only when the url differs from the last one.
	 * Only the non-split position is set here; the split-style position depends on canvas size and
	 * is set in draw.
	 */
	private void loadCover(String coverUrl) {
		if (coverImage == null) {
			coverImage = new BitmapSprite(true);
			if (PlayerOverlayView.isRightToLeft) {
				if (!ThemeResources.isSplitStyle())
					coverImage.setFactors(0, relY + headerHeight, relCoverWidth, relHeight - headerHeight);
				coverImage.setPadding(ThemeResources.scaleMargins(1, 1, 1, 0));
			} else {
				if (!ThemeResources.isSplitStyle())
					coverImage.setFactors(0.75f, relY + headerHeight, relCoverWidth, relHeight - headerHeight);
				coverImage.setPadding(ThemeResources.scaleMargins(1, 0, 1, 1));
			}
			coverImage.setVertical(false);
			coverImage.setGravity(1);
		}
		// Comparing with the stored url avoids clearing and reloading the same cover on calls
		// where only the title or artist changed.
		if (this.coverUrl == null || !this.coverUrl.equals(coverUrl)) {
			this.coverUrl = coverUrl;
			this.coverImage.setBitmap(null);									// clear the previous cover before loading

			URL url = null;
			try {
				url = new URL(coverUrl);
			} catch (MalformedURLException e) {
				// an invalid url is passed on as null
			}
			ImageLoader.loadFromUrl(url, coverImage, 0, 0, true);
		}
	}

	public void setTrackInfo(String title, String artist, String coverUrl, boolean bCustomSpec) {
		// A null titleLabel marks the first call. bAdded then forces the header and the item list
		// to be set, even when every argument is null.
		boolean bAdded = (titleLabel == null);
		if (bAdded) {															// first call
			titleLabel = new OverlayBadge();
			titleLabel.fillColor = ThemeResources.windowTitleBg;
	 		titleLabel.textColor = ThemeResources.windowTitle;
	 		titleLabel.textAlignment = 1;
	 		titleLabel.setMarquee(true, 2000, 2000);
		}

		boolean bChanged = bAdded;
		// This null-safe comparison resets the header only when the shown title differs. A title
		// change alone does not rebuild the item list.
		if ((title == null && titleLabel.primaryTextValue != null) || (title != null && !title.equals(titleLabel.primaryTextValue)) || bAdded) {
			titleLabel.primaryTextValue = title;
			setHeader(titleLabel);
		}

		if (artistLabel == null) {
			artistLabel = new TextMarqueeOverlay();
		 	artistLabel.textColor = ThemeResources.windowItem;
		 	// The line height comes from the display mode only when the label is created; later
		 	// calls keep that ratio.
		 	artistLabel.lineHeightRatio = PlayerOverlayView.sizeFactors[PlayerOverlayView.displayMode] * 0.035375f;
		}
		// In custom mode the artist string goes into textUrl with the shared placeholderSpec as
		// transformer, and text is cleared. In plain mode it goes into text and the other two
		// fields are cleared. A field left over from the other mode also counts as a change. So
		// plain "A" followed by custom "A" still rewrites the label, because text is still "A".
		if (bCustomSpec) {
			if (placeholderSpec == null) placeholderSpec = new MovieInfoParser();
			if (bAdded || artistLabel.text != null || artistLabel.textTransformer != placeholderSpec ||
					(artist == null && artistLabel.textUrl != null) || (artist != null && !artist.equals(artistLabel.textUrl))) {
				bChanged = true;
				artistLabel.text = null;
				artistLabel.textUrl = artist;
				artistLabel.textTransformer = placeholderSpec;
			}
		} else {
			if (bAdded || artistLabel.textUrl != null || artistLabel.textTransformer != null ||
					(artist == null && artistLabel.text != null) || (artist != null && !artist.equals(artistLabel.text))) {
				bChanged = true;
				artistLabel.text = artist;
				artistLabel.textUrl = null;
				artistLabel.textTransformer = null;
			}
		}
		// The one-element item list is rebuilt only on the first call or when the artist label
		// changed.
		if (bChanged) {
			ArrayList<Panel> list = new ArrayList<Panel>(1);
			list.add(artistLabel);
			setItems(list);
		}

		loadCover(coverUrl);
	}

	@Override
	public int[] draw(Canvas canvas) {
		int[] result = super.draw(canvas);
		if (coverVisible && coverImage != null) {
			ClipShape clip = null;
			// In split style the cover's x depends on the canvas, so it is measured here on each
			// frame and clipped to the carousel's shape. save and restore keep that clip from
			// affecting later drawing.
			if (ThemeResources.isSplitStyle()) {
				if (PlayerOverlayView.isRightToLeft) {
					coverImage.setFactors(halfCellWidth.measure(canvas), relY + headerHeight, relCoverWidth, relHeight - headerHeight);	// center image in left margin
				} else {
					coverImage.setFactors(marginWidth.measure(canvas), relY + headerHeight, relCoverWidth, relHeight - headerHeight);		// center image in right margin
				}
	    		clip = getClipShape();
			}
			if (clip != null) {
				canvas.save();
				clip.clipTo(canvas, false);
			}
    		coverImage.draw(canvas);
			if (clip != null) canvas.restore();
		}
		return result;
	}

	@Override
	public void recycleItems() {
		super.recycleItems();
		// The cover is not in the item list, so super.recycleItems does not reach it.
		if (coverImage != null) coverImage.reload();
	}

	@Override
	public void onLayout() {
		// With the cover shown, the text item loses relCoverWidth of width. In right-to-left it
		// also starts that far to the right and the non-split cover sits at 0. For relX 0 and
		// relWidth 1, left-to-right gives text 0 to 0.75 and cover 0.75 to 1.
		if (items != null && items.size() > 0) {
			if (PlayerOverlayView.isRightToLeft) {
				items.get(0).setBounds(relX + (coverVisible ? relCoverWidth : 0), relY + headerHeight, relWidth - (coverVisible ? relCoverWidth : 0), relHeight - headerHeight);
				if (coverImage != null && !ThemeResources.isSplitStyle()) coverImage.setFactors(0, relY + headerHeight, relCoverWidth, relHeight - headerHeight);
			} else {
				items.get(0).setBounds(relX, relY + headerHeight, relWidth - (coverVisible ? relCoverWidth : 0), relHeight - headerHeight);
				if (coverImage != null && !ThemeResources.isSplitStyle()) coverImage.setFactors(0.75f, relY + headerHeight, relCoverWidth, relHeight - headerHeight);
			}
		}
	}

	/**
	 * This only stores the flag; it takes effect at the next onLayout and draw.
	 */
	public void setCoverVisible(boolean bIsCoverVisible) {
		coverVisible = bIsCoverVisible;
	}

	/**
	 * Returns null before the first setTrackInfo call, since no sprite exists until then.
	 */
	public Bitmap getCoverBitmap() {
		if (coverImage != null) return coverImage.getBitmap();
		else return null;
	}
}
