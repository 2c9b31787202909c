package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.tallanex.ServerListener;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.TextLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.Hud;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginCustomsStore;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Layout metrics are static, so every instance shares them. Without a standard (Context,
 * AttributeSet) constructor this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

	private static float osdMetricA;
	private static float selectorLeft, selectorTop, selectorWidth, selectorHeight;
	private static SizeExpression titleSizeExpr;
	private static float cornerRadius;
	private static float dialogFont;
	private static float dialogHeight;
	private static SizeExpression textSizeExpr;
	private static float osdMetricB;
	private static SizeExpression infoSizeExpr;
	private static SizeExpression hintSizeExpr;
	private static float anchorX, anchorY;

	public static float density;

	private static float lineSpacing;

	private ClockView clockView;

	/**
	 * Only restoreLastChannel increments this. It acts as a generation token for delayed restores,
	 * not a count of views.
	 */
	private static int instanceCount = 0;

	private BitmapSprite backgroundLayer;
	private Hud hud;

	private OsdRenderer infoPanel;
	private PlaybackMenu bottomBar;
	private RemoteControlOverlay channelMenu;
	private MediaListMenu infoPopup;

	private ChannelListPanel channelPanel;
	private FileBrowserWindow channelMenu2;
	private PluginListView listPanel;
	private PlaybackMenu auxBar;
	private OptionsWindow infoMenu;
	private SearchMenu channelList;
	private EpgInfoWindow clockHolder;

	private DraggableWidget firstWidget;
	private DraggableWidget secondWidget;
	private EpgTimelinePanel epgTimeline;
	private YesNoDialog yesNoDialog;

	private TextLabel clockLayer;

	private VideoPlayer player;

	private ChannelItem selectedChannel;

	/**
	 * Values 1, 2 and 3 select channelPanel, channelMenu2 and listPanel respectively; any other
	 * value makes the menu handlers do nothing.
	 */
	private int currentMode;

	private Bitmap primaryBitmap;
	private Bitmap secondaryBitmap;

	private PlaylistSyncThread busyDialog;
	private PlayerSettingsFragment settings;

	private long lastEventTime;

	private boolean inputLocked;
	private boolean isPaused;

	public boolean isPlaybackReady() {
		dismissPopup();

		Carousel menu;

		switch (currentMode) {
			case 1:
				closeOtherMenus(channelPanel, true);
				// With hardware decoding the panel's timeout is set to -1 instead of showing it;
				// otherwise it is shown only if hidden.
				if (player.isHardwareDecoding())
					channelPanel.setTimeout(-1);
				else {
					if (!channelPanel.isShowing())
						channelPanel.show(0);
				}
				menu = channelPanel;
				break;

			case 2:
				closeOtherMenus(channelMenu2, true);
				if (player.isHardwareDecoding())
					channelMenu2.setTimeout(-1);
				else {
					if (!channelMenu2.isShowing())
						channelMenu2.show(0);
				}
				menu = channelMenu2;
				break;

			case 3:
				closeOtherMenus(listPanel, true);
				if (listPanel == null)
					return false;

				if (player.isHardwareDecoding())
					listPanel.setTimeout(-1);
				else {
					if (!listPanel.isShowing())
						listPanel.show(0);
				}
				menu = listPanel;
				break;

			default:
				return false;
		}
		return menu.isShowing();
	}

	public boolean tryPlayCurrent(boolean forceSw) {
		ChannelItem channel;

		// A channel to refocus is taken only when hardware decoding with selected audio 1.
		if (player.isHardwareDecoding() && player.getSelectedAudio() == 1)
			channel = player.getCurrentSource();
		else
			channel = null;

		// Forcing software playback is refused for non-live hardware-decoded content.
		if (forceSw && player.isHardwareDecoding() && !player.isLive())
			return false;

		// If focusing the channel fails, the panel falls back to selecting a matching entry.
		if ((channel != null) && (!channelPanel.focusChannel(channel)))
			channelPanel.selectMatchingChannel(channel);

		return true;
	}

	public void showVideoOptions() {
		if (infoMenu != null) {
			closeOtherMenus(infoMenu, true);
			// The status is loaded only on first open, so reopening keeps the current selection.
			if (!infoMenu.isShowing())
				infoMenu.setValue(player.getStatus());
			infoMenu.setTimeout(250);
		} else {
			// When no options window exists, a popup explains availability instead.
			showPopupMenu(MainActivity.appContext.getString(com.lotus.live.R.string.text_video_options),
					MainActivity.instance.getString(com.lotus.live.R.string.text_video_options_availability), 1, 4000);
		}
	}

	public void showOsdMessage(boolean isStartupError) {
		final String msg = channelPanel.swapChannelUrl(isStartupError);
		busyDialog.stop(msg);
	}

	public void stopPlayback() {
		// A paused state triggers restartApp, and exitIfRequested still runs afterwards.
		if (isPaused)
			MainActivity.instance.restartApp();
		MainActivity.instance.exitIfRequested();
	}

	public void setMuted2(boolean allowTv) {
		channelPanel.updateChannelOverride(allowTv);
	}

	public ServerListener getRemoteListener() {
		return (channelPanel != null) ? channelPanel.getDataSource() : null;
	}

	public void resetOsd() {
		if (clockView != null)
			clockView.setTime(0, 0, 0);
	}

	public void startPlayback(boolean b) {
		if (currentMode == 1) {
			// Auxiliary bar visibility is read before dismissPopup and closeOtherMenus run, so the
			// branches below see the state from before the key press.
			boolean bar = auxBar.isShowing();
			final boolean makr = dismissPopup();
			closeOtherMenus(channelPanel, true);

			if (b) {
				if (channelPanel.getViewMode() != 3) {
					if (!channelPanel.isShowing())
						channelPanel.show(0);
					else if (!bar)
						channelPanel.toggleAdditional();
					return;
				}
				if (!bar) {
					refreshOsd();
					return;
				}
			} else if (!bar) {
				if (channelPanel.isShowing()) {
					// If dismissPopup returned true, this press only closes the popup and no new
					// menu is built.
					if (makr) return;
					infoPopup = new MediaListMenu(this, anchorX, anchorY, osdMetricA, density);
					MediaListMenu menu = this.infoPopup;
					ChannelItem channel = channelPanel.getSelectedChannel();
					boolean hasFavorites = channelPanel.hasFavoriteItems();
					boolean onlyFavorites = channelPanel.isFavoritesOnly();
					boolean allChannels = channelPanel.isAllChannels();
					int viewMode = channelPanel.getViewMode();
					int mode = channelPanel.getMode();
					boolean additionalVisible = channelPanel.isAdditionalVisible();

					int categories = PlaylistEntry.countMatching(channelPanel != null ? channelPanel.getFilters() : null, 2);
					// The categories entry is offered only when more than one filter matches kind
					// 2.
					boolean showCategories = categories > 1;

					int size = menu.buildChannelMenu(channel, hasFavorites, onlyFavorites, allChannels, viewMode, mode, additionalVisible, showCategories, channelPanel.getCurrentInfo(), channelPanel.hasPendingChanges());
					layoutLines(size);
					infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
					infoPopup.setFlingEnabled(true);
					return;
				}
				refreshOsd();
				return;
			}
			showAutoMenu();

		} else if (currentMode == 2) {
			final boolean settings2 = auxBar.isShowing();
			final boolean r2 = dismissPopup();
			closeOtherMenus(channelMenu2, true);
			if (b) {
				if (!settings2) {
					refreshOsd();
					return;
				}
				showAutoMenu();
				return;
			}

			if (settings2)
				showAutoMenu();
			else {
				if (channelMenu2.isShowing()) {
					if (r2) return;
					infoPopup = new MediaListMenu(this, anchorX, anchorY, osdMetricA, density);

					String channelName = channelMenu2.updateAnimation();
					String siteName = null;
					final Panel item = channelMenu2.openSelected(false);
					if ((item != null) && (item instanceof OverlayBadge)) {
						final OverlayBadge listItem = (OverlayBadge) item;
						siteName = listItem.siteName;
					}
					int size = infoPopup.buildSimpleMenu(channelName, siteName);
					// An empty simple menu is dismissed again, and the OSD is refreshed instead.
					if (size > 0) {
						layoutLines(size);
						infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
						infoPopup.setFlingEnabled(true);
						return;
					}
					dismissPopup();
				}
				refreshOsd();
			}

		} else if (currentMode == 3) {
			if (listPanel == null)
				return;

			final boolean settings2 = auxBar.isShowing();
			final boolean r2 = dismissPopup();
			closeOtherMenus(listPanel, true);

			if (b) {
				if (!listPanel.isShowing())
					listPanel.show(0);
				else if (!settings2)
					listPanel.resetScroll();
				return;
			}

			if (settings2)
				showAutoMenu();
			else {
				if (listPanel.isShowing()) {
					if (r2) return;
					infoPopup = new MediaListMenu(this, anchorX, anchorY, osdMetricA, density);
					final String[] data = listPanel.getCurrentNames();

					final Panel item = listPanel.lookupItem(false);
					final String name2 = ((item == null) || (!(item instanceof OverlayBadge))) ? null : ((OverlayBadge) item).siteName;

					// data[0] is the displayed name and data[1] the favourite key; a null array
					// yields no name and no favourite flag.
					int size = infoPopup.buildSearchMenu(data != null ? data[0] : null, name2, (data != null) && PluginCustomsStore.isFavorite(listPanel.getSourceName(), data[1]), PluginCustomsStore.countFavorites(listPanel.getSourceName()) > 0, listPanel.isArchive(), listPanel.getViewMode(), listPanel.isInfoSelected(), listPanel.canSearch(), listPanel.hasCover());
					layoutLines(size);
					infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
					infoPopup.setFlingEnabled(true);
				} else
					refreshOsd();
			}
		}
	}

	public void sendAnalytics() {
		infoPanel.initBackground();
	}

	public void showExitDialog(boolean back) {
		// Unless triggered by back, the save dialog takes precedence; the exit question appears
		// only if that dialog was not shown.
		if (!back)
			if (showSaveDialog(21, 20))
				return;

		showMessageBox(MainActivity.appContext.getString(com.lotus.live.R.string.osd_exit_window_exit_question), null, 10, 0);
	}

	public void releaseResources() {
		if (settings != null)
			settings.refreshPreferenceStates();
		computeOffsets();
		infoPanel.setAutoHide(false);
	}

	public void showTrackSelector(boolean tracks) {
		final ArrayList<ChannelItem> items = channelPanel.getChannels();
		// A null or empty channel list opens nothing and leaves the menus as they are.
		if ((items != null) && (items.size() != 0)) {
			closeOtherMenus(null, true);
			TouchTracker.reset();

			channelList = new SearchMenu(this, selectorLeft, selectorTop, selectorWidth, selectorHeight, items, channelPanel.getSelectedIndexes(), channelPanel.getMode(), PlaylistEntry.countMatching(channelPanel != null ? channelPanel.getFilters() : null, 2) > 1, tracks);
		}
	}

	public boolean canChangeVolumeWithKeys() {
		// With the preference off this is always true; closeAllMenus is called only when the
		// preference is on.
		return ((!MainActivity.prefs.getBoolean("pref_key_change_volume_by_left_right_keys", false)) || (closeAllMenus(null)));
	}

	public boolean isTrackSelectorActive() {
		// updateScroll runs only while the selector is showing.
		return (channelList != null) && (channelList.isShowing()) && (channelList.updateScroll());
	}

	public boolean isSettingsVisible() {
		return (settings != null) && (settings.isVisible());
	}

	public void restoreLastChannel() {
		if ((MainActivity.fullVersionUnlocked) && (MainActivity.prefs.getBoolean("pref_key_play_last_channel_at_startup", false))) {
			// Each call bumps the shared counter and captures the value, so only the most recently
			// scheduled restore runs; earlier pending runnables see a newer counter and exit.
			final int expected = ++instanceCount;

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// skip when a newer restore was scheduled, input is locked or playback is already running
					if (expected != instanceCount) return;
					if (inputLocked) return;
					if (player.isHardwareDecoding()) return;

					// stored as "<key>,<name>"
					final String cdata = MainActivity.prefs.getString("pref_key_last_channel", null);
					ChannelItem channel = (cdata == null) ? null : new ChannelItem();
					if (channel != null) {
						// StringTokenizer skips empty tokens, so a value like ",abc" puts "abc"
						// into uniqueKey. A name containing a comma keeps only the text before it.
						StringTokenizer tokens = new StringTokenizer(cdata, ",");
						if (tokens.hasMoreTokens())
							channel.uniqueKey = tokens.nextToken();
						if (tokens.hasMoreTokens())
							channel.name = tokens.nextToken();
					}

					// Short-circuit order matters: the panel is only shown after a matching
					// channel was selected, overlays were dismissed, and playback is hardware
					// decoding.
					if ((channel != null) && (channelPanel.selectMatchingChannel(channel)) && (dismissOverlays(false)) && (player.isHardwareDecoding()))
						channelPanel.show(-1);
				}
			}, 2000L);
		}
	}

	public void reloadChannels() {
		channelPanel.savePreferences();
	}
}
