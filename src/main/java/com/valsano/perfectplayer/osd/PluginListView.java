/*
 * Shows the entries of a PluginSource in a carousel, either one row per entry (list mode, viewMode
 * 1) or as rows of thumbnail cells wrapped in SelectableGroup (table mode, viewMode 2). Table rows
 * hold 2 cells when infoSelected is set and 3 otherwise. Loading, paging, searching and adding run
 * on a background DataTask. While a task runs, the shared busy flag makes most public methods
 * return early, and the header is dimmed. When the task ends, rebuildItems recreates every panel
 * from the source's arrays, and pendingTitles names an entry to reselect after a refresh. View
 * mode and info visibility are saved to shared preferences.
 */
package com.valsano.perfectplayer.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.clock.IndicatorWrapper;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.clock.UrlImageLabel;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.CarouselListener;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.plugins.PagedPluginList;
import com.valsano.perfectplayer.plugins.PluginCustomsStore;
import com.valsano.perfectplayer.plugins.PluginSource;
import com.valsano.perfectplayer.plugins.VodStreamList;

import java.util.ArrayList;

public class PluginListView extends Carousel {
	
	// 1 = list, 2 = table
	private int viewMode = 1;
	/**
	 * Shows name, description and thumbnail of the current entry; it is drawn only for local
	 * sources while infoSelected is set.
	 */
	private NowPlayingOverlay infoPanel = null;
	/**
	 * iconPlain marks code 2 entries; iconPending and iconDone are swapped on code 1 entries by
	 * playback progress; iconNew is the header bitmap; iconLocked marks favorites and is loaded
	 * lazily.
	 */
	private Bitmap iconPlain = null;
	private Bitmap iconPending = null;
	private Bitmap iconDone = null;
	private Bitmap iconNew = null;
	private Bitmap iconLocked = null;
	private PluginSource source = null;
	private IndicatorWrapper headerItem = null;
	/**
	 * Besides showing the info panel, this sets the table column count: 2 when true, 3 when false.
	 */
	private boolean infoSelected = false;
	/**
	 * Reused by draw for the background rectangle so no rect is allocated per frame.
	 */
	private RectF highlightRect = new RectF();
	/**
	 * Used as a stack: the last label is reselected after a successful refresh (task 4) and then
	 * popped.
	 */
	private ArrayList<String> pendingTitles = new ArrayList<String>();
	/**
	 * Kept in a field so it can be restored after being detached during programmatic row changes.
	 */
	CarouselListener listener3 = null;
	/**
	 * Set by the DataTask constructor and cleared in onPostExecute; guards selection, paging and
	 * rebuilds while the source is in use off the UI thread.
	 */
	private boolean busy = false;
	
	private Paint backgroundPaint = new Paint();
	
	public PluginListView(final PlayerOverlayView owner) {
		
		// Bounds start at zero and are set later through setBounds; in split style the window
		// background comes from this constructor argument instead of draw.
		super(owner, 0, 0, 0, 0,
				ThemeResources.isSplitStyle() ? ThemeResources.windowAccentBg : 0,
				ThemeResources.selectionBg, ThemeResources.rolloverBg);
		
		infoPanel = new NowPlayingOverlay(owner);
		
		iconPlain = ThemeResources.getIcon(1009);
		iconPending = ThemeResources.getIcon(2018);
		iconDone = ThemeResources.getIcon(2019);
		// viewMode is still 1 here, so setInfoSelected only stores the flag and writes it back
		// without a rebuild.
		setInfoSelected(MainActivity.prefs.getBoolean(
				"pref_key_plugin_window_info_selected", false));
		if ( "table".equals(MainActivity.prefs.getString(
				"pref_key_plugin_list_view_mode", "list")) ) {
			viewMode = 2;
			infoPanel.setCoverVisible(false);
		} else {
			viewMode = 1;
			infoPanel.setCoverVisible(true);
		}
		// Favorites must be loaded before rebuildItems calls isFavorite.
		PluginCustomsStore.load();
		
		setListener( listener3 = new CarouselListener() {
			@Override
			public void onLongPress() {
				// Touch tracking is reset and locked before playback starts.
				TouchTracker.reset();
				TouchTracker.setLocked(true);
				owner.startPlayback(false);
			}
			@Override
			public void onSelectionChanged(Panel item, int index) {
				// In table mode, row moves made by code detach this listener so the info panel is
				// updated only after the column is restored.
				updateInfo();
			}
		} );
		
	} // PluginListView constructor
	
	/**
	 * Returns the source's version number; callers compare it with 3, 5 and 6 to decide which
	 * features the source supports.
	 */
	private int getSourceCount() {
		return source.getVersion();
	}
	
	/**
	 * In table mode the selected row is a group, so this returns the cell chosen inside it.
	 */
	private Panel getCurrentItem() {
		Panel item = getSelectedItem();
		if ( item instanceof SelectableGroup ) {
			item = ((SelectableGroup) item).getSelectedChild();
		}
		return item;
	}
	
	/**
	 * Converts row and column into a flat data index: with 3 columns, row 2 column 1 gives 2*3+1 =
	 * 7. Table mode yields -1 when the selected row is not a group; a negative selection passes
	 * through unchanged.
	 */
	private int getCurrentIndex() {
		int index = getSelectedIndex();
		if ( index < 0 ) return index;
		if ( viewMode == 2 ) {
			Panel item = getSelectedItem();
			if ( item instanceof SelectableGroup ) {
				index = index * (infoSelected ? 2 : 3) +
						((SelectableGroup) item).getSelectedIndex();
			} else {
				index = -1;
			}
		}
		return index;
	}
	
	/**
	 * Does nothing when source is null; clears the items when any of the names, URLs or codes
	 * arrays is missing. Rows are preallocated as (n-1)/cols+1, so 7 names in 3 columns give 3
	 * rows.
	 */
	private void rebuildItems() {
		if ( source != null ) {
			String[] names = source.getNames();
			String[] descriptions = source.getUrls();
			int[] isNew = source.getCodes();
			if ( names != null && descriptions != null && isNew != null ) {
				ArrayList<Panel> newItems = new ArrayList<Panel>( viewMode == 1 ? names.length :
						(names.length - 1)/(infoSelected ? 2 : 3) + 1 );
				ArrayList<Panel> temp = null;
				for ( int i = 0; i < names.length; i++ ) {
					OverlayBadge item;
					// Table cells are UrlImageLabel so a thumbnail URL can be set on them below.
					if ( viewMode == 1 ) {
						item = new OverlayBadge();
					} else {
						item = new UrlImageLabel();
					}
					item.primaryTextValue = names[i];
					item.textColor = ThemeResources.windowItem;
					item.textAlignment = PlayerOverlayView.isRightToLeft ? 2 : 0;
					item.label = descriptions[i];
					// Code 1 gets layoutMode 3 with a pending icon that applyItemIcon later
					// updates from progress; code 2 gets layoutMode 1 with the plain icon; any
					// other code keeps the defaults.
					if ( isNew[i] == 1 ) {
						item.layoutMode = 3;
						item.bitmap = iconPending;
					} else if ( isNew[i] == 2 ) {
						item.layoutMode = 1;
						item.bitmap = iconPlain;
					}
					if ( viewMode == 2 ) {
						item.fillColor = ThemeResources.windowItemBg;
					}
					// Favorites are keyed by plugin name plus the entry's URL from getUrls.
					if ( PluginCustomsStore.isFavorite(source.getPluginName(), descriptions[i]) ) {
						ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
						if ( iconLocked == null ) {
							iconLocked = ThemeResources.getIcon(3000);
						}
						frames.add(iconLocked);
						item.setFrames(frames);
					}
					if ( viewMode == 2 ) {
						// Thumbnails are taken only from local sources, indexed in step with
						// names.
						if ( source.isLocal() && source.getThumbnails() != null ) {
							((UrlImageLabel) item).setUrl( source.getThumbnails()[i] );
						}
						if ( temp == null ) {
							temp = new ArrayList<Panel>( infoSelected ? 2 : 3 );
						}
						temp.add(item);
						// A row is closed as soon as it holds the column count, and a fresh list
						// starts for the next one.
						if ( temp.size() == ( infoSelected ? 2 : 3 ) ) {
							newItems.add(new SelectableGroup(temp));
							temp = null;
						}
					} else {
						newItems.add(item);
					}
				}
				// The last row is padded with nulls so every group holds exactly the column count.
				// selectDataIndex and handleCommand's case 6 treat a null child as the end of the
				// data, so 7 names in 3 columns end with a row of one item and two nulls.
				if ( temp != null ) {
					for ( int i = temp.size(); i < ( infoSelected ? 2 : 3 ); i++ ) {
						temp.add(null);
					}
					newItems.add(new SelectableGroup(temp));
				}
				// Table rows are four cell heights tall to fit thumbnails.
				setItemSize( viewMode == 1 ? PlayerOverlayView.cellHeight : PlayerOverlayView.cellHeight * 4 );
				setItems(newItems);
				// Runs after setItems because it walks the new items.
				applyIconsToAll();
			} else {
				setItems( (ArrayList<Panel>) null );
			}
		}
	}
	
	/**
	 * Uses the flat index from getCurrentIndex directly as an index into the source's arrays; only
	 * local sources fill the panel.
	 */
	private void updateInfo() {
		
		int selectedIndex = getCurrentIndex();
		if ( selectedIndex < 0 ) {
			return;
		}
		
		if ( source != null && source.isLocal() ) {
			infoPanel.setTrackInfo(
					source.getNames() != null ? source.getNames()[selectedIndex] : null,
					source.getDescription(selectedIndex),
					source.getThumbnails() != null ? source.getThumbnails()[selectedIndex] : null,
					(source instanceof VodStreamList) );
		}
		
	}
	
	/**
	 * Non-OverlayBadge panels, groups and null padding included, are ignored. Progress is looked
	 * up by the entry name: 0.4 shows a seek position of 0.4 with the pending icon, 0.97 shows
	 * iconDone, and 0 sets -1.
	 */
	private void applyItemIcon(Panel item) {
		if ( !(item instanceof OverlayBadge) ) return;
		OverlayBadge label = (OverlayBadge) item;
		if ( label.layoutMode == 3 ) {
			float progress = PlayedUrlStore.getProgress( label.primaryTextValue );
			if ( progress > 0 ) {
				label.seekPosition = progress;
			} else {
				label.seekPosition = -1;
			}
			label.setBitmap( progress > 0.95f ? iconDone : iconPending );
		}
	}
	
	/**
	 * Inverse of getCurrentIndex: with 3 columns, 7 selects row 2 and cell 1. The listener is
	 * detached while the row changes so onSelectionChanged does not update the info panel with the
	 * old column. Returns false when busy, out of range, or when the cell is null padding; a
	 * negative index clears the selection.
	 */
	private boolean selectDataIndex(int newIndex) {
		if ( busy ) return false;
		if ( newIndex < 0 ) {
			setSelectedIndex(-1);
			return true;
		}
		if ( viewMode == 2 ) {
			int newPageIndex = newIndex / ( infoSelected ? 2 : 3 );
			if ( items != null && newPageIndex < items.size() ) {
				setListener(null);
				boolean newFocus = setSelectedIndex(newPageIndex);
				setListener(listener3);
				if ( !newFocus ) return false;
				Panel item = getSelectedItem();
				if ( item instanceof SelectableGroup ) {
					int childIndex = newIndex % ( infoSelected ? 2 : 3 );
					ArrayList<Panel> group = ((SelectableGroup) item).getChildren();
					if ( group != null
							&& childIndex < group.size()
							&& group.get(childIndex) != null ) {
						((SelectableGroup) item).selectIndex(childIndex);
						updateInfo();
						return true;
					}
				}
			}
			return false;
		}
		if ( items == null || newIndex >= items.size() ) return false;
		return setSelectedIndex(newIndex);
	}
	
	private void setViewMode(int newMode) {
		if ( busy ) return;
		// The logical index is read under the old layout before viewMode changes, so the same
		// entry can be selected again after the rebuild.
		super.recycleItems();
		// get current LOGICAL zero based index
		int selectedIndex = getCurrentIndex();
		viewMode = newMode;
		// keep track of the new index
		rebuildItems();
		selectDataIndex(selectedIndex);
		// save the new state
		SharedPreferences.Editor editor = MainActivity.prefs.edit();
		editor.putString("pref_key_plugin_list_view_mode",
				newMode == 2 ? "table" : "list");
		editor.apply();
		if ( newMode == 2 ) {
			infoPanel.setCoverVisible(false);
		} else if ( newMode == 1 ) {
			infoPanel.setCoverVisible(true);
		}
	}
	
	/**
	 * Requires version 6 or higher and an editable source; it gates the filter path in setHeader
	 * and applyFilter.
	 */
	public boolean hasCover() {
		return ( source != null
				&& !busy
				&& getSourceCount() >= 6
				&& source.isEditable() );
	}
	
	/**
	 * Requires version 5 or higher and a cached source.
	 */
	public boolean canSearch() {
		return ( source != null
				&& !busy
				&& getSourceCount() >= 5
				&& source.isCached() );
	}
	
	/**
	 * Visits each row and, for groups, each cell, so table cells get their icons too.
	 */
	public void applyIconsToAll() {
		if ( items == null ) return;
		for (Panel item : items) {
			if ( item instanceof SelectableGroup ) {
				ArrayList<Panel> group = ((SelectableGroup) item).getChildren();
				if ( group != null ) {
					for (Panel item2 : group) {
						applyItemIcon(item2);
					}
				}
			}
			applyItemIcon(item);
		}
	}
	
	/**
	 * The label is pushed before task 3 (nextPage) runs; if that fails, onPostExecute pops it
	 * again; if it succeeds, the list is rebuilt and the label waits for the next refresh to
	 * reselect it.
	 */
	public void requestRemove() {
		
		if ( busy ) return;
		
		if ( source != null ) {
			Panel item = getCurrentItem();
			if ( item instanceof OverlayBadge ) {
				pendingTitles.add( ((OverlayBadge) item).label );
				new DataTask().execute(3);
			}
		}
	}
	
	public void toggleViewMode() {
		if ( viewMode == 1 ) {
			setViewMode(2);
		} else {
			setViewMode(1);
		}
	}
	
	/**
	 * Task 4 calls previousPage; on success the list is rebuilt and the last pending title is
	 * reselected.
	 */
	public void requestRefresh() {
		if ( busy || source == null ) return;
		new DataTask().execute(4);
	}
	
	/**
	 * Refused while busy. When leaving an archive, addEntry(null) is called on the old source
	 * before it is replaced. Items and info panel are cleared first; then a source passing
	 * hasCover is loaded through applyFilter with its stored proxy string, and any other source is
	 * loaded with task 1.
	 */
	public void setHeader(PluginSource source) {
		
		if ( busy ) return;
		
		if ( isArchive() ) {
			this.source.addEntry((String[]) null);
		}
		this.source = source;
		pendingTitles.clear();
		
		if ( headerItem == null ) {
			headerItem = new IndicatorWrapper(true);
			headerItem.textColor = ThemeResources.windowTitle;
			headerItem.fillColor = ThemeResources.windowTitleBg;
			headerItem.textAlignment = 1;
		}
		headerItem.primaryTextValue = source != null ? source.getPluginName() : null;
		if ( iconNew == null ) {
			iconNew = ThemeResources.getIcon(2314);
		}
		headerItem.setBitmap(iconNew);
		setHeader(headerItem);
		
		setItems( (ArrayList<Panel>) null );
		infoPanel.setTrackInfo(null, null, null, (source instanceof VodStreamList));
		
		if ( source != null ) {
			if ( hasCover() ) {
				applyFilter( PluginCustomsStore.getProxy(source.getPluginName()) );
			} else {
				new DataTask().execute(1);
			}
		}
		
	}
	
	/**
	 * Needs a non-empty query, a non-archive source and canSearch; task 5 asks containsPlugin and
	 * the list is rebuilt afterwards.
	 */
	public void searchFor(String query) {
		if ( busy || isArchive() || TextUtils.isEmpty(query) || !canSearch() ) return;
		pendingTitles.clear();
		DataTask task = new DataTask();
		task.setQuery(query);
		task.execute(5);
	}
	
	/**
	 * Coordinates are fractions of the canvas; in right-to-left layout the box is mirrored, so
	 * l=0.1 and w=0.4 start at 1-0.5 = 0.5.
	 */
	@Override
	public boolean setBounds(float l, float t, float w, float h) {
		return super.setBounds(
				PlayerOverlayView.isRightToLeft ? 1 - (w + l) : l,
				t, w, h);
	}
	
	/**
	 * The window background is painted before super.draw so the list appears over it.
	 */
	@Override
	public int[] draw(Canvas canvas) {
		
		if ( isVisible() ) {
			
			backgroundPaint.setAntiAlias(true);
			
			if ( !ThemeResources.isSplitStyle() ) {
				
				float l;
				float r;
				
				if ( PlayerOverlayView.isRightToLeft ) {
					if ( source != null && source.isLocal() && infoSelected ) {
						// In RTL mode the background stretches from the left edge to the list's
						// right edge, covering the info panel too.
						l = 0;
						r = ( relX + relWidth ) * canvas.getWidth();
					} else {
						l = relX * canvas.getWidth();
						r = l + relWidth * canvas.getWidth();
					}
				} else {
					l = relX * canvas.getWidth();
					// With the info panel shown in left-to-right layout, the fill runs to the
					// canvas right edge: relX 0.2 gives a width of 0.8.
					r = l + ( source != null && source.isLocal() && infoSelected
							? 1 - relX
							: relWidth ) * canvas.getWidth();
				}
				highlightRect.set( l,
						relY * canvas.getHeight(),
						r,
						relY * canvas.getHeight() + relHeight * canvas.getHeight() );
				// The background alpha follows animFactor so it fades with the carousel.
				ShapeUtil.applyColorAlpha(ThemeResources.windowBg, animFactor, backgroundPaint);
				backgroundPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(highlightRect, backgroundPaint);
				
			}
			
		}
		
		int[] points = super.draw(canvas);
		// The info panel is drawn after the list, on top of the stretched background.
		if ( source != null && source.isLocal() && infoSelected && isVisible() ) {
			infoPanel.draw(canvas);
		}
		if ( points != null ) {
			// points[0] is a clicked row and points[2] a cell in it; when handleClick returns true
			// the selection goes to owner.handleSelect(0), otherwise the info panel is updated.
			if ( points[2] >= 0
					&& getSelectedItem() instanceof SelectableGroup ) {
				if ( !busy && points[0] >= 0 ) {
					boolean doubleClickDone = handleClick(points[0]);
					((SelectableGroup) getSelectedItem()).selectIndex(points[2]);
					if ( !doubleClickDone ) {
						updateInfo();
					} else {
						owner.handleSelect(0);
					}
				}
			} else {
				if ( points[0] >= 0 ) {
					if ( handleClick(points[0]) ) {
						owner.handleSelect(0);
					}
				}
			}
			// Checked from the highest threshold down, so 350 only starts playback; points[4]
			// values 2 and 1 trigger the same actions as the 200 and 100 ranges.
			if ( points[1] > 300 ) {
				owner.startPlayback(false);
			} else if ( points[1] > 200 || points[4] == 2 ) {
				owner.onLeftRightKey(1, false);
			} else if ( points[1] > 100 || points[4] == 1 ) {
				owner.handleKeyPress(1, false);
			}
		}
		return points;
	}
	
	public void setInfoBounds(
		float l, float t, float w, float h
	) {
		// Mirrored for right-to-left layout in the same way as setBounds.
		infoPanel.setBounds(
				PlayerOverlayView.isRightToLeft ? 1 - (w + l) : l,
				t, w, h
		);
	}
	
	/**
	 * The query is stored in the source with setMessage and applied by reloading with task 1.
	 */
	public void applyFilter(String query) {
		if ( busy || !hasCover() ) return;
		source.setMessage(query);
		new DataTask().execute(1);
	}
	
	@Override
	public boolean setSelectedIndex(int index) {
		// Every selection made through this class is refused while busy, which also makes
		// selectDataIndex return false then.
		return ( !busy && super.setSelectedIndex(index) );
	}
	
	public void setRating(int rating) {
		if ( header != null && header instanceof IndicatorWrapper ) {
			((IndicatorWrapper) header).show(rating);
		}
	}
	
	/**
	 * List mode: 1 and 3 move back, 2 and 4 move forward, 5 refreshes, 6 removes. Table mode: 1 to
	 * 4 change rows but keep the column; 5 moves left in the row, or refreshes at column 0 or
	 * below; 6 moves right, or removes at the last column or before a null padding cell.
	 */
	public void handleCommand(int type) {
		
		if ( busy ) return;
		
		if ( viewMode == 1 ) {
			switch (type) {
			case 1:
				selectPrevious();
				break;
			case 2:
				selectNext();
				break;
			case 3:
				selectPrevious();
				break;
			case 4:
				selectNext();
				break;
			case 5:
				requestRefresh();
				break;
			case 6:
				requestRemove();
				break;
			}
		} else if ( viewMode == 2 ) {
			Panel selected = getSelectedItem();
			if ( selected instanceof SelectableGroup ) {
				SelectableGroup selectedItem = (SelectableGroup) selected;
				int relativeIndex = selectedItem.getSelectedIndex();
				switch (type) {
				case 1:
					setListener(null); // disable onSelectionChanged events
					selectPrevious();
					setListener(listener3); // restore
					selected = getSelectedItem();
					if ( selected instanceof SelectableGroup ) {
						((SelectableGroup) selected).selectIndex(relativeIndex);
						updateInfo();
					}
					break;
				case 2:
					setListener(null); // disable onSelectionChanged events
					selectNext();
					setListener(listener3); // restore
					selected = getSelectedItem();
					if ( selected instanceof SelectableGroup ) {
						((SelectableGroup) selected).selectIndex(relativeIndex);
						updateInfo();
					}
					break;
				case 3:
					setListener(null); // disable onSelectionChanged events
					selectPrevious();
					setListener(listener3); // restore
					selected = getSelectedItem();
					if ( selected instanceof SelectableGroup ) {
						((SelectableGroup) selected).selectIndex(relativeIndex);
						updateInfo();
					}
					break;
				case 4:
					setListener(null); // disable onSelectionChanged events
					selectNext();
					setListener(listener3); // restore
					selected = getSelectedItem();
					if ( selected instanceof SelectableGroup ) {
						((SelectableGroup) selected).selectIndex(relativeIndex);
						updateInfo();
					}
					break;
				case 5:
					if ( relativeIndex <= 0 ) {
						requestRefresh();
					} else {
						selectedItem.selectPrevious();
						updateInfo();
					}
					break;
				case 6:
					ArrayList<Panel> group = selectedItem.getChildren();
					if ( group == null
							|| group.size() == 0
							|| relativeIndex == group.size()-1
							|| group.get(relativeIndex+1) == null ) {
						requestRemove();
					} else {
						selectedItem.selectNext();
						updateInfo();
					}
					break;
				}
			} else if ( type == 5 ) {
				requestRefresh();
			} else if ( type == 6 ) {
				requestRemove();
			}
		}
		
	}
	
	/**
	 * Codes: 1 loadPage, 2 addEntryAt, 3 nextPage, 4 previousPage, 5 containsPlugin. The result
	 * holds the code and 1 or 0 for success.
	 */
	private class DataTask extends AsyncTask<Integer, Void, Integer[]> {
		
		private Panel item = null;
		private int index = -1;
		private String titleQuery = null;
		
		/**
		 * Runs on the calling thread, so busy is set before execute starts background work; with
		 * no owner or source busy stays unchanged.
		 */
		public DataTask() {
			if ( owner == null || source == null ) return;
			busy = true;
			headerItem.setDimmed(true);
		}
		
		public void setItem(Panel item, int index) {
			this.item = item;
			this.index = index;
		}
		
		public void setQuery(String query) {
			this.titleQuery = query;
		}
		
		@Override
		protected Integer[] doInBackground(Integer... args) {
			Integer message = args[0];
			Integer[] response = new Integer[2];
			response[0] = message;
			switch (message) {
			case 4:
				response[1] = source.previousPage() ? 1 : 0;
				break;
			case 1:
				// Loading reports no result; onPostExecute rebuilds for code 1 whatever
				// response[1] holds.
				source.loadPage();
				response[1] = 0;
				break;
			case 3:
				response[1] = source.nextPage() ? 1 : 0;
				break;
			case 2:
				response[1] = source.addEntryAt(index) ? 1 : 0;
				break;
			case 5:
				response[1] = source.containsPlugin(titleQuery) ? 1 : 0;
				break;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer[] response) {
			// busy is cleared first because rebuildItems, setSelectedIndex and selectDataIndex
			// below are refused while it is set.
			int what = response[0];
			busy = false;
			headerItem.setDimmed(false);
			switch (what) {
			case 3:
				if ( response[1] != 1 ) {
					if ( pendingTitles.size() > 0 ) {
						pendingTitles.remove(pendingTitles.size()-1);
					}
					return;
				}
				break;
			case 2:
				// A successful add pushes the entry's label, then the list is rebuilt below.
				if ( response[1] == 1 && item instanceof OverlayBadge ) {
					pendingTitles.add( ((OverlayBadge) item).label );
				}
				break;
			case 4:
				if ( response[1] != 1 ) {
					return;
				}
				// Refresh rebuilds here and returns, so it never reaches the shared rebuild at the
				// end.
				rebuildItems();
				if (pendingTitles.size() > 0) {
					String pendingTitle = pendingTitles.get(pendingTitles.size()-1);
					if ( pendingTitle != null && items != null ) {
						if ( viewMode == 1 ) {
							for (int i = 0; i < items.size(); i++) {
								// The cast holds because list mode builds only OverlayBadge items.
								if ( pendingTitle.equals( ((OverlayBadge) items.get(i)).label ) ) {
									setSelectedIndex(i);
									break;
								}
							}
						} else if ( viewMode == 2 ) {
							int i = 0;
							for (Panel item : items) {
								if ( item instanceof SelectableGroup ) {
									ArrayList<Panel> group = ((SelectableGroup) item).getChildren();
									if ( group != null ) {
										for (int j = 0; j < group.size(); j++) {
											Panel item2 = group.get(j);
											if ( item2 instanceof OverlayBadge
													&& pendingTitle.equals( ((OverlayBadge) item2).label ) ) {
												// Row i and cell j give flat index i*cols+j, as
												// getCurrentIndex computes it.
												selectDataIndex( i * ( infoSelected ? 2 : 3 ) + j );
												break;
											}
										}
									}
								}
								i++;
							}
						}
					}
					// The title is popped whether or not a match was found.
					pendingTitles.remove(pendingTitles.size()-1);
				}
				return;
			case 1:
			case 5:
				break;
			default:
				return;
			}
			// Reached by codes 1 and 5, and by 2 and 3 unless a failed code 3 returned early.
			rebuildItems();
		}
		
	}
	
	@Override
	public void recycleItems() {
		super.recycleItems();
		// The info panel's items are released along with the list's.
		infoPanel.recycleItems();
	}
	
	/**
	 * Returns the current entry only when it has layoutMode 3 (code 1). Otherwise, on first load,
	 * it starts task 2 to add the entry at its flat index and returns null.
	 */
	public Panel lookupItem(boolean isFirstLoad) {
		if ( busy ) return null;
		Panel item = getCurrentItem();
		if ( item == null ) return null;
		if ( item instanceof OverlayBadge ) {
			if ( ((OverlayBadge) item).layoutMode == 3 ) {
				return item;
			}
			if ( isFirstLoad ) {
				DataTask task = new DataTask();
				task.setItem(item, getCurrentIndex());
				task.execute(2);
			}
		}
		return null;
	}
	
	public void setInfoSelected(boolean newValue) {
		// The column count depends on infoSelected, so table mode rebuilds and reselects the same
		// entry; if busy, nothing changes and nothing is saved.
		if ( viewMode == 2 ) {
			if ( busy ) return;
			int selectedIndex = getCurrentIndex();
			infoSelected = newValue;
			rebuildItems();
			selectDataIndex(selectedIndex);
		} else {
			infoSelected = newValue;
		}
		SharedPreferences.Editor editor = MainActivity.prefs.edit();
		editor.putBoolean("pref_key_plugin_window_info_selected", newValue);
		editor.apply();
	}
	
	@Override
	public void selectNext() {
		if ( busy ) return;
		super.selectNext();
	}
	
	@Override
	public void selectPrevious() {
		if ( busy ) return;
		super.selectPrevious();
	}
	
	public void toggleSelectedFavorite() {
		
		if ( busy ) return;
		
		// values[1] is the key isFavorite is checked against, and the favorite state is flipped.
		String[] values = getCurrentNames();
		if ( values == null ) return;
		
		PluginCustomsStore.saveEntry(source.getPluginName(),
				values,
				!PluginCustomsStore.isFavorite(source.getPluginName(), values[1]));
		PluginCustomsStore.save();
		
		int selectedIndex;
		// In the archive list, removing the last favorite leaves the archive through toggleArchiveView.
		// Otherwise the archive is reloaded before rebuilding.
		if ( isArchive() ) {
			if ( PluginCustomsStore.countFavorites( getSourceName() ) <= 0 ) {
				toggleArchiveView();
				return;
			}
			selectedIndex = getCurrentIndex();
			source.addEntry((String[]) null);
			source.loadPage();
		} else {
			selectedIndex = getCurrentIndex();
		}
		rebuildItems();
		selectDataIndex(selectedIndex);
	}
	
	public void toggleArchiveView() {
		// Wraps the current source in a PagedPluginList, or unwraps an archive through getSource;
		// setHeader then reloads.
		setHeader(isArchive() ? ((PagedPluginList) source).getSource() :
				new PagedPluginList(source));
	}
	
	public void toggleInfoSelected() {
		setInfoSelected(!infoSelected);
	}
	
	public String[] getCurrentNames() {
		if ( busy ) return null;
		int selectedIndex = getCurrentIndex();
		if ( selectedIndex < 0 ) return null;
		// Sources below version 3 give no entry values.
		if ( getSourceCount() < 3 ) return null;
		String[] values = source.getEntryAt(selectedIndex);
		if ( values == null ) return null;
		return values;
	}
	
	public PluginSource getSource() {
		return source;
	}
	
	public String getSourceName() {
		if ( source != null ) {
			return source.getPluginName();
		} else {
			return null;
		}
	}
	
	public Bitmap getInfoBitmap() {
		// Returns the cover bitmap held by the info panel.
		return infoPanel.getCoverBitmap();
	}
	
	public int getViewMode() {
		return viewMode;
	}
	
	public boolean isArchive() {
		return ( source instanceof PagedPluginList );
	}
	
	public boolean isInfoSelected() {
		return infoSelected;
	}
	
	public boolean isBusy() {
		return busy;
	}
	
}
