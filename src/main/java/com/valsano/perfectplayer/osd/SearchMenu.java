/*
 * Presents a channel search made of three parts: a search field badge in the top strip showing the
 * query, a side column (this carousel), and a result list carousel of matching items.
 * rebuildMatches filters allItems by the query, hidden groups and allowed types, sorts the hits
 * and fills the result list. The column then gets either the characters that can follow the query
 * (browseOnly) or suggestions supplied from outside. setShowingResults moves the selection between
 * column and list and saves each side's index so it can be restored. draw paints the background
 * and both carousels, and turns taps and swipes into focus changes, query updates or opening a
 * channel through owner.selectChannel.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMenu extends Carousel {
	/**
	 * Bounds of the whole menu, as canvas fractions; the inherited carousel bounds cover only the
	 * side column.
	 */
	private float			left				= 0f;
	private float			top					= 0f;
	private float			width				= 0f;
	private float			height				= 0f;
	/**
	 * When true the column offers single characters that extend the query; when false it shows
	 * suggestions from setSuggestions and each pick replaces the query.
	 */
	private final boolean	browseOnly;
	private OverlayBadge	searchField			= null;
	private Carousel		resultList			= null;
	private RectF			bounds3				= new RectF();
	private ClipShape		clipper				= null;
	private Path			clipPath3			= null;
	private Paint			paint9				= new Paint();
	/**
	 * True while the selection sits in the side column and the result list has none; false while
	 * the result list holds the selection.
	 */
	private boolean			showingResults		= false;
	private ArrayList<ChannelItem> allItems			= null;
	private ArrayList<ChannelItem> matches			= null;
	/**
	 * Positions an item's programInfo may have to stay in the results; null admits every position,
	 * and items without programInfo or with position 0 pass this check.
	 */
	private HashSet<Integer> allowedTypes		= null;
	private int				mediaType			= 0;
	private boolean			showTrackNumbers	= false;
	/**
	 * Stays null until setQuery first runs; null makes rebuildMatches use a pattern matching any
	 * single character.
	 */
	private StringBuilder	query				= null;
	private List<String>	suggestions			= null;
	/**
	 * Set by setSuggestions so that the next rebuildMatches fills the column from suggestions
	 * exactly once.
	 */
	private boolean			suggestionsPending	= false;
	private boolean			restoreRequested	= false;
	/**
	 * Saved selection of the column and of the result list, kept while the other side has focus;
	 * both are clamped to 0 rather than -1.
	 */
	private int				filterIndex			= 0;
	private int				resultIndex			= 0;

	/**
	 * Coordinates are fractions of the canvas size; draw() multiplies them by the canvas width
	 * and height. This carousel is the side column of letters or suggestions, and resultList holds
	 * the matching items.
	 */
	public SearchMenu(PlayerOverlayView owner, float left, float top, float width, float height,
	        ArrayList<ChannelItem> allItems, HashSet<Integer> allowedTypes, int mediaType,
	        boolean showTrackNumbers, boolean browseOnly) {
		super(owner, 0f, 0f, 0f, 0f, 0, ThemeResources.listStyle, ThemeResources.listFocusStyle);

		this.browseOnly = browseOnly;
		
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		setAllCornersRounded(false);
		setScrollBarEnabled(true);
		setSnapToItem(true);

		// search field
		searchField = new OverlayBadge();
		searchField.textColor = ThemeResources.searchTextStyle;
		searchField.fillColor = ThemeResources.searchFillColor;
		searchField.textAlignment = (PlayerOverlayView.isRightToLeft ? 2 : 0);

		searchField.setBitmapAndPadding(ThemeResources.getIcon(2008),
		        ThemeResources.isSplitStyle() ? new float[] { 0.002f, 0.004f, 0.002f, 0.004f } : null);

		ArrayList<Bitmap> frames_ = new ArrayList<Bitmap>();
		// One of four frame icons is picked by text direction and by whether tvMode is set.
		frames_.add(ThemeResources.getIcon(PlayerOverlayView.isRightToLeft ? (MainActivity.tvMode ? 2034 : 2036) : (MainActivity.tvMode ? 2035 : 2037)));
		searchField.frameScale = 1.0f;
		searchField.setFrames(frames_);
		searchField.applySettings();

		// results list
		resultList = new Carousel(owner, 0f, 0f, 0f, 0f, 0, ThemeResources.listStyle, ThemeResources.listFocusStyle);
		resultList.setAllCornersRounded(false);
		resultList.setScrollBarEnabled(true);
		resultList.setSnapToItem(true);

		this.allItems = allItems;
		this.allowedTypes = allowedTypes;
		this.mediaType = mediaType;
		this.showTrackNumbers = showTrackNumbers;

		// Must follow creation of searchField and resultList, since the overridden setBounds lays
		// out both of them as well as this column.
		setBounds(left, top, width, height);

		// query is still null here, so every item that passes the filters is listed and, in
		// browseOnly mode, the column gets every distinct character found in the keys, uppercased.
		rebuildMatches();

		// showingResults starts false, so this call does switch: the column gets its selection at
		// filterIndex and the result list loses its own.
		setShowingResults(true);
	}

	/**
	 * In browseOnly mode the text is appended to the existing query, so choosing "C" after "AB"
	 * gives "ABC"; otherwise the query is replaced. The field is refreshed and the matches rebuilt
	 * on every call.
	 */
	private void setQuery(String query) {
		if (this.query == null) {
			this.query = new StringBuilder();
		}
		else if (!browseOnly) {
			this.query.setLength(0);
		}

		if (!TextUtils.isEmpty(query)) {
			this.query.append(query);
		}

		searchField.primaryTextValue = this.query.toString();
		searchField.applySettings();

		rebuildMatches();

		// Outside browseOnly, focus jumps to the result list whenever the new query has any match.
		if (!browseOnly && resultList.getItems() != null && resultList.getItems().size() > 0) {
			setShowingResults(false);
		}
	}

	private void setShowingResults(boolean showResults) {
		// Returning on no change keeps the saved indexes from being overwritten by the cleared -1
		// selections.
		if (showingResults == showResults) {
			return;
		}

		showingResults = showResults;

		if (showingResults) {
			// showing results, remember result index
			if (items != null && items.size() > 0 && filterIndex < items.size()) {
				setSelectedIndex(filterIndex);
			}

			// Saves the list position before clearing it; -1 (nothing selected) is stored as 0.
			resultIndex = resultList.getSelectedIndex();
			if (resultIndex < 0) {
				resultIndex = 0;
			}

			resultList.setSelectedIndex(-1);
		}
		else {
			// showing filter, remember filter index
			if (resultList.getItems() != null && resultList.getItems().size() > 0
			        && resultIndex < resultList.getItems().size()) {
				resultList.setSelectedIndex(resultIndex);
			}

			// Mirror of the branch above: the list regains its saved index, and the column's
			// position is saved before it is cleared.
			filterIndex = getSelectedIndex();
			if (filterIndex < 0) {
				filterIndex = 0;
			}

			setSelectedIndex(-1);
		}
	}

	/**
	 * Each result badge's label holds its index into matches as decimal text, set in
	 * rebuildMatches, which maps the selected badge back to its ChannelItem. Any exception from
	 * parsing or selecting is swallowed and nothing opens.
	 */
	private void openSelected() {
		Panel selected = resultList.getSelectedItem();
		if (selected instanceof OverlayBadge) {
			try {
				int index1 = Integer.parseInt(((OverlayBadge) selected).label);
				if (matches != null && index1 < matches.size()) {
					owner.selectChannel(matches.get(index1), true);
				}
			}
			catch (Exception ex) {
			}
		}
	}

	private void rebuildMatches() {
		if (browseOnly) {
			// Letter browsing restarts the column at its top after every change of matches.
			filterIndex = 0;
		}

		resultIndex = 0;

		if (allItems != null) {
			// The quoted query is matched case-insensitively, followed by at most one more
			// character; with query "ab" and key "Tabs" the match is "abs". A null query uses ".",
			// so each character of a key becomes a separate match.
			Pattern pattern = Pattern.compile(
					(query == null ? "." : Pattern.quote(query.toString()) + ".?"), Pattern.CASE_INSENSITIVE);

			HashSet<Character> nextChars = new HashSet<Character>();
			// A set, so each item is added once; the sort below restores an order.
			HashSet<ChannelItem> matchesSet = new HashSet<ChannelItem>();
			
			for (ChannelItem item : allItems) {
				if (item.uniqueKey == null) {
					continue;
				}

				if (mediaType != 5 && ChannelCustoms.isGroupHidden(item)) {
					continue;
				}

				if (allowedTypes != null && item.programInfo != null && item.programInfo.position != 0
				        && !allowedTypes.contains(item.programInfo.position)) {
					continue;
				}

				// find() walks every non-overlapping occurrence, so characters that follow the
				// query anywhere in the key are collected, not only after a prefix.
				Matcher matcher = pattern.matcher(item.uniqueKey);

				boolean matchAdded = false;

				while (matcher.find()) {
					String foundText = (matcher.end() == item.uniqueKey.length()) ? item.uniqueKey.substring(matcher
					        .start()) : item.uniqueKey.substring(matcher.start(), matcher.end());
					// An empty, non-null query can match zero characters; those empty matches are
					// ignored.
					if (foundText.length() > 0) {
						// A match equal to the query has no following character, so only the item
						// is recorded. Otherwise the last character, uppercased, becomes a column
						// letter: "abs" adds 'S'.
						if (query == null || !foundText.equalsIgnoreCase(query.toString())) {
							nextChars.add(Character.toUpperCase(foundText.charAt(foundText.length() - 1)));
						}

						if (!matchAdded) {
							matchAdded = true;
							matchesSet.add(item);
						}
					}
				}
			}

			matches = new ArrayList<ChannelItem>(matchesSet);
			Collections.sort(matches, new Comparator<ChannelItem>() {
				public int compare(ChannelItem o1, ChannelItem o2) {
					if (o1 != null && o2 != null && o1.uniqueKey != null && o2.uniqueKey != null) {
						return o1.uniqueKey.compareToIgnoreCase(o2.uniqueKey);
					}

					return 0;
				}
			});

			// Stays null when nothing matches, so the result list is given null rather than an
			// empty list.
			ArrayList<Panel> list1 = null;
			for (int i1 = 0; i1 < matches.size(); i1++) {
				if (list1 == null) {
					list1 = new ArrayList<Panel>();
				}

				OverlayBadge frame = new OverlayBadge();
				ChannelItem channel = matches.get(i1);
				frame.primaryTextValue = channel.uniqueKey;
				frame.textAlignment = (PlayerOverlayView.isRightToLeft ? 2 : 0);
				frame.textColor = ThemeResources.itemTextStyle;
				frame.label = Integer.toString(i1);

				if (showTrackNumbers && channel.programInfo != null && channel.programInfo.position > 0) {
					frame.badgeIndex = channel.programInfo.position;
				}

				list1.add(frame);
			}

			resultList.setItems(list1);

			if (!browseOnly) {
				// Suggestions are applied only on the rebuild triggered by setSuggestions; other
				// rebuilds leave the column as it is.
				if (suggestionsPending) {
					ArrayList<Panel> suggestionItems = null;

					if (suggestions != null && suggestions.size() > 0) {
						for (String suggestion : suggestions) {
							if (TextUtils.isEmpty(suggestion)) {
								continue;
							}

							if (suggestionItems == null) {
								suggestionItems = new ArrayList<Panel>(suggestions.size());
							}

							OverlayBadge frame = new OverlayBadge();
							frame.primaryTextValue = suggestion;
							frame.textAlignment = (PlayerOverlayView.isRightToLeft ? 2 : 0);
							frame.textColor = ThemeResources.itemTextStyle;
							suggestionItems.add(frame);
						}

						setItems(suggestionItems);

						// All suggestions were empty, so the column is empty; focus moves to the
						// results if there are any.
						if (suggestionItems == null && list1 != null && list1.size() > 0) {
							setShowingResults(false);
						}
					}
					else {
						setItems((ArrayList<Panel>) null);
						// With no suggestions, focus goes to the result list when it has items and
						// otherwise stays on the column.
						setShowingResults(list1 != null && list1.size() > 0 ? false : true);
					}

					suggestionsPending = false;
				}
			}
			else {
				if (list1 != null) {
					ArrayList<Panel> letterItems = null;

					// With fewer than two results there is nothing left to narrow, so no letters
					// are offered. Letters are sorted by character value.
					if (list1.size() >= 2) {
						ArrayList<Character> letters = new ArrayList<Character>(nextChars);
						Collections.sort(letters);

						for (Character letter : letters) {
							if (letterItems == null) {
								letterItems = new ArrayList<Panel>();
							}

							OverlayBadge frame = new OverlayBadge();
							frame.primaryTextValue = letter.toString();
							frame.textAlignment = 1;
							frame.textColor = ThemeResources.itemTextStyle;
							letterItems.add(frame);
						}

						setItems(letterItems);
					}

					// With no letters (one result, or no following characters), the column is
					// emptied and focus moves to the results.
					if (letterItems == null) {
						setItems((ArrayList<Panel>) null);
						setShowingResults(false);
					}
					else {
						resultList.setSelectedIndex(-1);
					}
				}
				else {
					setItems((ArrayList<Panel>) null);
				}
			}
		}
		else {
			setItems((ArrayList<Panel>) null);
			resultList.setItems((ArrayList<Panel>) null);
		}
	}

	/**
	 * In browseOnly mode back first returns focus from the results to a non-empty column, and
	 * after that removes the last query letter. Outside browseOnly it returns to the column first,
	 * then closes the menus.
	 */
	private void handleBack() {
		if (browseOnly) {
			if (!showingResults && items != null && items.size() != 0) {
				setShowingResults(true);
			}
			else {
				// remove last query letter
				setShowingResults(true);

				// An empty query has no letter to undo: in tvMode the menus close, otherwise the
				// column selection moves back one.
				if (query == null || query.length() <= 0) {
					if (MainActivity.tvMode) {
						MainActivity.osd.closeOtherMenus(null, true);
					}
					else {
						selectPrevious();
					}
				}
				else {
					// The removed letter is kept so the rebuilt column can select it; undoing "AB"
					// leaves query "A" with "B" highlighted.
					String next = Character.toString(query.charAt(query.length() - 1));
					query.setLength(query.length() - 1);

					searchField.primaryTextValue = query.toString();
					searchField.applySettings();

					rebuildMatches();

					if (items != null) {
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i) instanceof OverlayBadge && next.equals(((OverlayBadge)items.get(i)).primaryTextValue)) {
								setSelectedIndex(i);
								break;
							}
						}
					}

					resultList.setSelectedIndex(-1);
				}
			}
		}
		else {
			if (!showingResults) {
				setShowingResults(true);
			}
			else {
				MainActivity.osd.closeOtherMenus(null, true);
			}
		}
	}

	/**
	 * From the column this moves focus to the results; once focus is there, each call advances the
	 * result selection.
	 */
	private void toggleMode() {
		if (showingResults) {
			setShowingResults(false);
		}
		else {
			resultList.selectNext();
		}
	}

	/**
	 * Ignored in browseOnly mode. The first suggestion becomes the query, the pending flag makes
	 * the rebuild fill the column with the whole list, and filterIndex is reset so the column
	 * restores at its top.
	 */
	public void setSuggestions(List<String> query) {
		if (browseOnly) {
			return;
		}

		suggestions = query;
		suggestionsPending = true;

		filterIndex = 0;
		setQuery(query != null && query.size() > 0 ? query.get(0) : null);
	}

	@Override
	public boolean setBounds(float startX, float startY, float width, float height) {
		left = startX;
		top = startY;
		this.width = width;
		this.height = height;

		// The column takes fraction p of the width and the list the rest, mirrored for
		// right-to-left; both start one density below the top, leaving that strip for the search
		// field. Left-to-right browseOnly with startX 0.1 and width 0.5 puts the column at 0.1,
		// 0.1 wide, and the list at 0.2, 0.4 wide.
		float p = browseOnly ? 0.20f : 0.40f;
		boolean ok = false;
		if (PlayerOverlayView.isRightToLeft) {
			ok = super.setBounds(startX + (1f - p) * width, startY + PlayerOverlayView.density, p * width, height
			        - PlayerOverlayView.density);
			ok = ok ? resultList.setBounds(startX, startY + PlayerOverlayView.density, width * (1f - p),
					height - PlayerOverlayView.density) : false;
		}
		else {
			ok = super.setBounds(startX, startY + PlayerOverlayView.density, p * width, height - PlayerOverlayView.density);
			ok = ok ? resultList.setBounds(startX + p * width, startY + PlayerOverlayView.density, width * (1f - p),
					height - PlayerOverlayView.density) : false;
		}

		// recalculate children sizes
		searchField.setBounds(left, top, this.width, PlayerOverlayView.density);

		return ok;
	}

	@Override
	public int[] draw(Canvas canvas) {
		int state1 = -1;

		// Only the background, field and result list depend on visibility; super.draw below runs
		// in every case.
		if (isVisible()) {
			float left2 = left * canvas.getWidth();
			float right2 = left2 + (width * canvas.getWidth());
			float top2 = top * canvas.getHeight();
			float bottom2 = top2 + (height * canvas.getHeight());

			paint9.setAntiAlias(true);

			bounds3.set(left2, top2, right2, bottom2);

			if (ThemeResources.isSplitStyle()) {
				// The saved state is restored only after super.draw, so the rounded clip also
				// covers the column.
				state1 = canvas.save();

				if (clipPath3 == null) {
					clipPath3 = new Path();
				}
				else {
					clipPath3.reset();
				}

				// The corner radius is a sixth of one cell height in pixels.
				float radius = PlayerOverlayView.cellHeight * canvas.getHeight() / 6;
				clipPath3.addRoundRect(bounds3, radius, radius, Path.Direction.CW);

				// clipper is created once around clipPath3; later frames reset and refill that
				// same Path object.
				if (clipper == null) {
					clipper = new ClipShape(clipPath3);
				}

				clipper.clip(canvas);
			}

			// background
			ShapeUtil.applyColorAlpha(ThemeResources.backgroundColor, animFactor, paint9);
			paint9.setStyle(Paint.Style.FILL);

			// Unless the theme puts the background under the header, the fill starts below the
			// search field strip.
			if (!ThemeResources.backgroundUnderHeader) {
				bounds3.set(bounds3.left, bounds3.top + (PlayerOverlayView.density * canvas.getHeight()),
				        bounds3.right, bounds3.bottom);
			}

			// super.getBounds() gives the column's own bounds, because this class overrides
			// getBounds with the whole menu's; index 2 is the column width. The column strip is
			// filled with backgroundColor, then bounds3 narrows to the list area, which the
			// drawRect below fills with panelBackgroundColor.
			if (ThemeResources.isSplitStyle()) {
				if (PlayerOverlayView.isRightToLeft) {
					bounds3.set(bounds3.right - (super.getBounds()[2] * canvas.getWidth()),
							bounds3.top, bounds3.right, bounds3.bottom);
					canvas.drawRect(bounds3, paint9);
					bounds3.set(left2, bounds3.top, right2 - (super.getBounds()[2] * canvas.getWidth()),
							bounds3.bottom);
				}
				else {
					bounds3.set(bounds3.left, bounds3.top, bounds3.left + (super.getBounds()[2] * canvas.getWidth()),
							bounds3.bottom);
					canvas.drawRect(bounds3, paint9);
					bounds3.set(bounds3.right, bounds3.top, right2, bounds3.bottom);
				}

				ShapeUtil.applyColorAlpha(ThemeResources.panelBackgroundColor, animFactor, paint9);
			}

			canvas.drawRect(bounds3, paint9);

			// A result of 1 from the field is handled as a back action and consumes the touch.
			if (searchField.draw(canvas, null) == 1) {
				TouchTracker.setConsumed(true);
				handleBack();
			}

			int[] data = resultList.draw(canvas);

			if (data != null) {
				// data[0] is a tapped item index or negative, and data[3] of 1 marks a swipe;
				// either moves focus to the result list, and a handled tap opens the channel.
				if (data[0] >= 0) {
					// tapped
					setShowingResults(false);
					if (resultList.handleClick(data[0])) {
						openSelected();
					}
				}
				else if (data[3] == 1) {
					// used swipe
					setShowingResults(false);
				}
			}
		}

		int[] out = super.draw(canvas);

		if (state1 != -1) {
			canvas.restore();
		}

		if (out != null) {
			// Same protocol for the column: focus returns to it, and a handled tap applies the
			// selected letter or suggestion through applySelection.
			if (out[0] >= 0) {
				// tapped
				setShowingResults(true);
				if (handleClick(out[0])) {
					applySelection();
				}
			}
			else if (out[3] == 1) {
				// used swipe
				setShowingResults(true);
			}
		}

		return out;
	}

	/**
	 * Returns the whole menu's bounds, not the column's; code that needs the column calls
	 * super.getBounds().
	 */
	@Override
	public float[] getBounds() {
		return new float[] { left, top, width, height };
	}

	@Override
	public void recycleItems() {
		super.recycleItems();

		searchField.releaseResources();
		resultList.recycleItems();
	}

	public boolean isBrowseOnly() {
		return browseOnly;
	}

	/**
	 * Returns true at most once each time the flag is raised, clearing it.
	 */
	public boolean consumeRestoreRequest() {
		if (restoreRequested) {
			restoreRequested = false;
			return true;
		}

		return false;
	}

	/**
	 * With the column focused, the selected badge's text goes through setQuery; with the list
	 * focused, the selected channel opens.
	 */
	public void applySelection() {
		if (showingResults) {
			Panel panel = getSelectedItem();
			if (panel instanceof OverlayBadge) {
				setQuery(((OverlayBadge) panel).primaryTextValue);
			}
		}
		else {
			openSelected();
		}
	}

	/**
	 * Left-to-right, next acts as back and previous toggles focus; right-to-left swaps the two.
	 */
	public void handleNext() {
		if (PlayerOverlayView.isRightToLeft) {
			toggleMode();
		}
		else {
			handleBack();
		}
	}

	public void handlePrev() {
		if (PlayerOverlayView.isRightToLeft) {
			handleBack();
		}
		else {
			toggleMode();
		}
	}

	/**
	 * Works on the column while showingResults is true and on the result list otherwise.
	 */
	public void navigateVertical(boolean forward) {
		if (showingResults) {
			if (forward) {
				selectNext();
			}
			else {
				selectNext();
			}
		}
		else {
			if (forward) {
				resultList.selectNext();
			}
			else {
				resultList.selectNext();
			}
		}
	}

	/**
	 * Same split as navigateVertical: the column while showingResults is true, the result list
	 * otherwise.
	 */
	public void navigateHorizontal(boolean forward) {
		if (showingResults) {
			if (forward) {
				selectPrevious();
			}
			else {
				selectPrevious();
			}
		}
		else {
			if (forward) {
				resultList.selectPrevious();
			}
			else {
				resultList.selectPrevious();
			}
		}
	}

	public void setRestoreRequested(boolean restoreRequested) {
		this.restoreRequested = restoreRequested;
	}
}
