package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.valsano.perfectplayer.catchup.CatchupHelper;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.MenuItem;
import com.valsano.perfectplayer.drawing.MenuList;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.Widget;
import com.valsano.perfectplayer.drawing.items.CheckItem;
import com.valsano.perfectplayer.drawing.items.OptionItem;
import com.valsano.perfectplayer.drawing.items.TextItem;
import com.valsano.perfectplayer.groups.ChannelGroup;
import com.valsano.perfectplayer.groups.GroupManager;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelInfoWindow;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SeekController;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.TrackSelectionWindow;
import com.valsano.perfectplayer.osd.VideoSettingsWindow;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginSource;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import com.valsano.perfectplayer.util.PrefUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

	private static float infoPanelX;
	private static float infoPanelY;
	private static float infoPanelWidth;
	private static float infoPanelHeight;
	private static float menuTextSize;
	private static float itemSpacing;
	private static float iconSize2;
	private static float pinDialogLeft;
	private static float marginLeft2;
	private static float marginRight2;
	private static float pinDialogWidth;
	private static float menuX;
	private static SizeExpression focusedIcon;
	private static float panelPadding;
	private static float itemPadding;
	private static SizeExpression labelFont;
	private static float lineHeight;
	private static SizeExpression dialogFont;
	private static float headerHeight;
	private static float headerWidth;
	private static float subItemHeight;
	private static float dialogX;

	private static final String TAG = PlayerOverlayView.class.getSimpleName();

	public static int displayMode = 1;
	// Time of the last correct PIN entry
	public static long lastInputTime = 0L;

	private SearchMenu searchMenu;
	private BitmapSprite backgroundLayer;
	private PlaybackStateIcon muteIcon;
	private RemoteControlOverlay remoteOverlay;
	private PlaybackMenu topMenu;
	private EpgInfoWindow epgInfoWindow;
	private ChannelListPanel channelList;
	private PluginListView pluginList;
	private MediaListMenu mediaList;
	private OptionsWindow optionsWindow;
	private PlaybackMenu playbackMenu;
	private MenuList sourceMenu;
	private VideoSettingsWindow videoSettings;
	private TrackSelectionWindow trackWindow;
	private ChannelInfoWindow channelInfoWindow;
	private MenuList resumeMenu;
	private MenuList actionMenu;
	private YesNoDialog exitDialog;
	private MenuList groupFilterMenu;
	private PinDialogWindow pinDialog;
	private SleepTimerMenu sleepTimerMenu;
	private EpgTimelinePanel archivePanel;
	private MenuList pipMenu;
	private ScrollingText titleText;
	private SeekController seekController;
	private FileBrowserWindow fileBrowser;
	private ScrollingText subtitleText;
	private SimpleDateFormat timeFormat;
	private boolean controlsVisible;
	private ArrayList<PluginSource> channels;
	private VideoPlayer player;
	private ChannelItem currentChannel;
	private int currentMode;
	private Bitmap bitmapLeft;
	private Bitmap logoBitmap;
	private Bitmap arrowBitmap;
	private PlaylistSyncThread busyDialog;
	private PlayerSettingsFragment settings;
	private long defaultsSavedTime;
	private long lastEventTime;
	private long lastActionTime;
	private VodPlaylist vodPlaylist;
	private boolean previewEnabled;
	private long sleepTimerEnd;
	private int sleepTimerCount;

	public void toggleMute() {
		boolean muted = !player.isMuted();
		player.setMuted(muted);
		// The icon call gets 0 when muting and 3000 when unmuting.
		muteIcon.show(muted, muted ? 0 : 3000);
	}

	public void playMediaItem(int position) {
		MenuItem item = mediaList.getCurrentItem(true);
		if (item == null) {
			return;
		}
		TextItem entry = (TextItem) item;
		String url = entry.url;
		String tag = entry.tag;
		// Position -1 first looks for a saved position for the URL. If it is greater than 0, the
		// resume dialog is shown instead of starting playback. An explicit position skips this
		// check.
		if (position == -1) {
			if (url != null) {
				long savedPosition = player.getSavedPosition(url);
				if (savedPosition > 0L) {
					showResumeDialog(savedPosition, 0L, true);
					return;
				}
			}
			player.play(tag, url, 3, 0);
		} else {
			player.play(tag, url, 3, position);
		}
	}

	public boolean checkBusy(boolean showMessage) {
		// Returns true while busyDialog reports pending work. When asked, it shows a "please wait"
		// message with a 4000 argument.
		if (busyDialog != null && busyDialog.hasPendingWork()) {
			if (showMessage) {
				showMessage(MainActivity.appContext.getString(com.lotus.live.R.string.text_info),
						MainActivity.instance.getString(com.lotus.live.R.string.text_please_wait), 1, 4000);
			}
			return true;
		}
		return false;
	}

	public void showContextPanel() {
		closeOptionsMenu();
		// The info window is used only when the channel list is shown and focused in mode 1.
		// Groups and every other case fall back to the remote control overlay.
		if (currentMode == 1 && channelList.isShown() && channelList.isFocused()) {
			ChannelItem channel = channelList.getSelectedChannel();
			if (channel != null && channel.isGroup) {
				remoteOverlay.show();
				return;
			}
			ChannelGroup group = null;
			// List modes 1 and 2 take the group selected in the list, and mode 3 loads the
			// channel's own group.
			if (channelList.getListMode() != 1 && channelList.getListMode() != 2) {
				if (channelList.getListMode() == 3 && channel != null) {
					channel.loadGroup();
					group = channel.group;
				}
			} else {
				group = channelList.getSelectedGroup();
			}
			if (group != null && channel != null) {
				channelList.setMode(-1, false);
				// The info window is created on first use and then reused.
				if (channelInfoWindow == null) {
					channelInfoWindow = new ChannelInfoWindow(this, infoPanelX, infoPanelY, infoPanelWidth, infoPanelHeight);
				}
				channelInfoWindow.bind(group, channel);
				channelInfoWindow.toggle(0);
				return;
			}
			remoteOverlay.show();
			return;
		}
		remoteOverlay.show();
	}

	/**
	 * Only the first shown window in this chain handles the press, so the order of the checks
	 * decides precedence when several are visible.
	 */
	public void handleSelect(int source) {
		if (isInputBlocked()) {
			return;
		}
		if (playbackMenu.isShown()) {
			switch (playbackMenu.getSelectedIndex()) {
				case 0:
					hideOsd();
					showChannelList();
					break;
				case 1:
					hideOsd();
					player.stop();
					player.stopPip();
					break;
				case 2:
					hideOsd();
					showEpg();
					break;
				case 3:
					if (player.isPlaying()) {
						hideOsd();
					}
					showPlaybackInfo();
					break;
				case 4:
					hideOsd();
					showSourcesMenu(false);
					break;
				case 5:
					// With source 2 this item does nothing and the menu stays open.
					if (source == 2) {
						return;
					}
					hideOsd();
					if (MainActivity.prefs.getBoolean("pref_key_exit_insteadof_settings", false)) {
						exit(false);
					} else {
						openSettings(false, false);
					}
					break;
				default:
					break;
			}
			return;
		}

		if (optionsWindow != null && optionsWindow.isShown()) {
			int action = optionsWindow.getSelectedAction();
			switch (action) {
				case 1:
					hideOsd();
					break;
				case 2:
				case 3:
					channelList.moveSelection(action == 2);
					break;
				case 5:
					// Ask for the PIN unless it was entered within the last 15 minutes
					if (System.currentTimeMillis() - lastInputTime >= 900000L
							&& !PrefUtils.isEmpty("pref_key_pin")) {
						hideMenu(channelList, true);
						channelList.setMode(-1, false);
						InputHelper.reset();
						pinDialog = new PinDialogWindow(this, pinDialogLeft, marginRight2, pinDialogWidth, menuX);
						pinDialog.setup(5, channelList.getSelectedChannel());
						break;
					}
					// no PIN needed: handled like actions 4 and 6
				case 4:
				case 6:
					if (checkBusy(true)) {
						return;
					}
					// Action 5 reaches here only when no PIN is needed, and then toggles the lock.
					if (optionsWindow.isAllowed(channelList.getSelectedChannel())) {
						if (action == 6) {
							channelList.removeSelected();
						} else if (action == 4) {
							channelList.editSelected();
						} else {
							channelList.toggleLocked();
						}
					}
					break;
				case 7:
					openGroupFilter();
					break;
				case 8:
				case 9:
					if (mediaList != null) {
						mediaList.moveSelected(action == 8);
					}
					break;
				case 10:
					if (mediaList != null) {
						mediaList.removeSelected();
					}
					break;
				case 11:
					channelList.openDetails();
					break;
				case 12:
					if (mediaList != null) {
						mediaList.clearAll();
					}
					break;
				case 13:
					channelList.openSearch();
					break;
				case 14:
					if (mediaList != null) {
						mediaList.sortItems();
					}
					break;
				case 15: {
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_channels_list_adaptive_sorting",
							!MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false));
					editor.apply();
					channelList.reload();
					break;
				}
				case 16: {
					ChannelGroup group = channelList.getSelectedGroup();
					ChannelItem channel = channelList.getSelectedChannel();
					if (group != null && channel != null && optionsWindow.isAllowed(group) && optionsWindow.isAllowed(channel)) {
						GroupManager.apply(group, channel, GroupManager.find(group, channel));
						channelList.update(false);
					}
					break;
				}
				case 17:
					showTracks(true);
					break;
				case 19:
					showSearch(true, true);
					return;
				case 18:
					return;
				case 20:
					showSearch(true, false);
					return;
				case 21:
					showSourceList(true);
					return;
				case 22:
					openReminders();
					break;
				case 23:
					openRecordings();
					break;
				case 24:
					if (selectSource(resolveSource(optionsWindow.getSelectedValue()))) {
						return;
					}
					break;
				case 25:
					// Changes are committed only in view types 5 and 6.
					if (channelList.getViewType() != 6 && channelList.getViewType() != 5) {
						break;
					}
					channelList.commitChanges();
					break;
				case 26: {
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_channels_list_sort_by_name",
							!MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false));
					editor.apply();
					break;
				}
				case 27: {
					if (!MainActivity.isPreviewSupported()) {
						return;
					}
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_preview", !MainActivity.prefs.getBoolean("pref_key_preview", false));
					editor.apply();
					// The cached flag is read back after the toggle so that it matches the stored
					// preference.
					previewEnabled = MainActivity.prefs.getBoolean("pref_key_preview", false);
					break;
				}
				case 28:
					if (!MainActivity.isTv) {
						return;
					}
					openTvSettings();
					break;
				default:
					break;
			}
			// Every action that reaches here closes the options window. The cases that return
			// early leave it open, for example when busy, when selectSource succeeds, without
			// preview support, or on a non-TV device.
			closeOptionsMenu();
			return;
		}

		if (videoSettings != null && videoSettings.isShown()) {
			// The last item stores the current values as defaults
			if (videoSettings.getSelectedIndex() == videoSettings.getItems().size() - 1) {
				SharedPreferences.Editor editor = MainActivity.prefs.edit();
				for (MenuItem item : videoSettings.getItems()) {
					if (!(item instanceof OptionItem)) {
						continue;
					}
					OptionItem option = (OptionItem) item;
					String prefKey;
					String value;
					switch (option.tag) {
						case "deint":
							prefKey = "pref_key_default_deint_mode";
							// Index 0 removes the stored default rather than saving a value from
							// the table. The same applies to the other two options.
							if (option.selectedIndex == 0) {
								editor.remove(prefKey);
								continue;
							}
							value = VideoPlayer.DEINT_MODES[option.selectedIndex];
							break;
						case "aspect_ratio":
							prefKey = "pref_key_default_aspect_ratio";
							if (option.selectedIndex == 0) {
								editor.remove(prefKey);
								continue;
							}
							value = VideoPlayer.ASPECT_RATIOS[option.selectedIndex];
							break;
						case "zoom_mode":
							if (option.selectedIndex == 0) {
								editor.remove("pref_key_default_zoom_mode");
								continue;
							}
							value = VideoPlayer.ZOOM_MODES[option.selectedIndex];
							prefKey = "pref_key_default_zoom_mode";
							break;
						default:
							continue;
					}
					editor.putString(prefKey, value);
				}
				editor.apply();
				// The selected item's icon is replaced, and the time is recorded in
				// defaultsSavedTime.
				Bitmap bitmap = IconFactory.create(2028);
				((TextItem) videoSettings.getSelectedItem()).setIcon(bitmap);
				defaultsSavedTime = System.currentTimeMillis();
			} else {
				MenuItem item = videoSettings.getSelectedItem();
				// Changing the audio_shift option does not call applyVideoSettings.
				if (item instanceof OptionItem && !"audio_shift".equals(((OptionItem) item).tag)) {
					applyVideoSettings(true);
				}
			}
			return;
		}

		if (trackWindow != null && trackWindow.isShown()) {
			trackWindow.applySelection();
			return;
		}

		if (pipMenu != null && pipMenu.isShown()) {
			TextItem item = (TextItem) pipMenu.getSelectedItem();
			if ("pip_player_play".equals(item.tag)) {
				startPip();
			} else if ("pip_player_stop".equals(item.tag)) {
				if (!player.stopPip()) {
					return;
				}
			} else if ("pip_player_switch".equals(item.tag)) {
				if (!player.isPipActive()) {
					return;
				}
				ChannelItem channel = player.getPipChannel();
				// If the main player is playing and cannot be stopped, nothing changes. PiP is
				// stopped before its channel is played in the main player.
				if (channel == null || player.isPlaying() && !player.stop()) {
					return;
				}
				player.stopPip();
				playChannel(channel, false);
			} else {
				if ("pip_player_position".equals(item.tag)) {
					changePipPosition(item, true);
					return;
				}
				if ("pip_player_size".equals(item.tag)) {
					changePipSize(item, true);
					return;
				}
			}
			// Only play, stop and switch close the PiP menu. Position and size return earlier, so
			// the menu stays open for repeated presses.
			if (pipMenu != null) {
				pipMenu.close();
				pipMenu = null;
			}
			closeMenus();
			return;
		}

		if (sourceMenu.isShown()) {
			// If selectSource returns false, the source menu stays open and nothing is refreshed.
			if (!selectSource((String) null)) {
				return;
			}
			sourceMenu.toggle(250);
			resetOsd();
			refreshSources();
			return;
		}

		if (resumeMenu != null && resumeMenu.isShown()) {
			// The tag holds ";"-separated fields. In mode 1 it holds two longs for
			// CatchupHelper.prepare; in modes 2 and 3 it holds one int position. A null tag plays
			// from the start instead. A parse error is only logged, and the menu is closed either
			// way.
			String value = ((TextItem) resumeMenu.getSelectedItem()).tag;
			if (value != null) {
				try {
					StringTokenizer tokenizer = new StringTokenizer(value, ";");
					if (currentMode == 1) {
						ChannelItem channel = channelList.getSelectedChannel();
						if (channel != null) {
							// A stored archive copy of the channel is reused when one is found.
							// Otherwise a new ChannelItem is built from the selected channel for
							// the catch-up request.
							ChannelItem archive = findArchiveCopy(channel);
							if (archive == null) {
								archive = new ChannelItem(channel);
							}
							if (CatchupHelper.prepare(archive, 0, Long.parseLong(tokenizer.nextToken()),
									Long.parseLong(tokenizer.nextToken()))) {
								playChannel(archive, false);
							}
						}
					} else if (currentMode == 2) {
						playVodItem(Integer.parseInt(tokenizer.nextToken()));
					} else if (currentMode == 3) {
						playMediaItem(Integer.parseInt(tokenizer.nextToken()));
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}
			} else {
				int mode = currentMode;
				if (mode == 1) {
					playSelectedChannel(false);
				} else if (mode == 2) {
					playVodItem(0);
				} else if (mode == 3) {
					playMediaItem(0);
				}
			}
			if (resumeMenu != null) {
				resumeMenu.close();
				resumeMenu = null;
			}
			return;
		}

		if (actionMenu != null && actionMenu.isShown()) {
			handleActionMenu();
			return;
		}

		if (exitDialog != null && exitDialog.isShown()) {
			// Codes 11, 21 and 31 commit channel list changes before acting. Codes 20 and 21
			// return without closing exitDialog here.
			switch (exitDialog.getSelectedCode()) {
				case 0:
					closeMenus();
					break;
				case 10:
					MainActivity.instance.finish();
					break;
				case 11:
					channelList.commitChanges();
					MainActivity.instance.finish();
					break;
				case 20:
					exit(true);
					return;
				case 21:
					channelList.commitChanges();
					exit(true);
					return;
				case 31:
					channelList.commitChanges();
					// fall through
				case 30:
					if (openSettings(false, true)) {
						closeMenus();
					}
					break;
				default:
					break;
			}
			if (exitDialog != null) {
				exitDialog.close();
				exitDialog = null;
			}
			return;
		}

		if (groupFilterMenu != null && groupFilterMenu.isShown()) {
			MenuItem selected = groupFilterMenu.getSelectedItem();
			if (selected instanceof CheckItem) {
				CheckItem check = (CheckItem) selected;
				check.setChecked(!check.isChecked(), true);
			} else {
				// The non-check item acts only when at least one group is checked. The loop stops
				// before the last item, and states holds only CheckItem values, in menu order. If
				// applyGroupFilter returns false, the menu stays open.
				boolean anyChecked = false;
				for (MenuItem item : groupFilterMenu.getItems()) {
					if (item instanceof CheckItem && ((CheckItem) item).isChecked()) {
						anyChecked = true;
					}
				}
				if (anyChecked) {
					ArrayList<Boolean> states = new ArrayList<>(groupFilterMenu.getItems().size());
					for (int index = 0; index < groupFilterMenu.getItems().size() - 1; index++) {
						if (groupFilterMenu.getItems().get(index) instanceof CheckItem) {
							states.add(((CheckItem) groupFilterMenu.getItems().get(index)).isChecked());
						}
					}
					if (!busyDialog.applyGroupFilter(states)) {
						return;
					}
					channelList.reload();
					resetOsd();
					if (groupFilterMenu != null) {
						groupFilterMenu.close();
						groupFilterMenu = null;
					}
				}
			}
			return;
		}

		if (pinDialog != null && pinDialog.isShown()) {
			String pin = pinDialog.getEnteredPin();
			if (pin != null) {
				// A null PIN leaves the dialog open. lastInputTime is refreshed only by a correct
				// PIN in modes 2 to 5, so mode 1 never starts the 15-minute window checked under
				// action 5.
				if (pinDialog.getMode() == 1) {
					hideOsd();
					if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
						hideOsd();
						openSettings(true, true);
					}
				} else if (pinDialog.getMode() != 2 && pinDialog.getMode() != 3 && pinDialog.getMode() != 4) {
					if (pinDialog.getMode() == 5) {
						if (checkBusy(true)) {
							return;
						}
						if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
							lastInputTime = System.currentTimeMillis();
							if (pinDialog.isAllowed(channelList.getSelectedChannel())) {
								channelList.toggleLocked();
							}
						}
						// The list mode is set back to 0 whether or not the PIN matched.
						channelList.setMode(0, false);
					}
				} else if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
					lastInputTime = System.currentTimeMillis();
					if (pinDialog.isAllowed(channelList.getSelectedChannel())) {
						if (openProtected(pinDialog.getTarget(), pinDialog.getMode() == 2, pinDialog.getMode() == 4)
								&& player.isPlaying()) {
							channelList.toggle(-1);
						}
					} else {
						resetOsd();
					}
				} else {
					resetOsd();
				}
				if (pinDialog != null) {
					pinDialog.close();
					pinDialog = null;
				}
			}
			return;
		}

		if (sleepTimerMenu != null && sleepTimerMenu.isShown()) {
			MenuItem item = sleepTimerMenu.getSelectedItem();
			if (item instanceof TextItem) {
				String minutes = ((TextItem) item).tag;
				boolean timerSet = false;
				if (!"0".equals(minutes)) {
					try {
						// Minutes are turned into an absolute deadline in milliseconds, e.g. "90"
						// gives 90 * 60 * 1000 = 5,400,000 ms after now. The tag "0", or any tag
						// that is not a number, sets sleepTimerEnd to 0; only a successful parse
						// increments sleepTimerCount.
						sleepTimerEnd = Integer.parseInt(minutes) * 60 * 1000
								+ System.currentTimeMillis();
						sleepTimerCount++;
						timerSet = true;
					} catch (NumberFormatException e) {
						// not a number: the timer is switched off
					}
				}
				if (!timerSet) {
					sleepTimerEnd = 0L;
				}
			}
			sleepTimerMenu.close();
			sleepTimerMenu = null;
			closeMenus();
			return;
		}

		if (archivePanel != null && archivePanel.isShown()) {
			ChannelItem channel = archivePanel.getChannel();
			if (CatchupHelper.prepare(channel, 0, archivePanel.getStartTime(), archivePanel.getEndTime())) {
				playChannel(channel, false);
			} else {
				resetOsd();
			}
			if (archivePanel != null) {
				archivePanel.close();
				archivePanel = null;
			}
			return;
		}

		int mode = currentMode;
		if (mode == 1) {
			if (!channelList.isShown()) {
				channelList.toggle(0);
			} else {
				ChannelItem channel = channelList.getSelectedChannel();
				// View type 2 opens the guide, 3 and 4 open the archive, and 5 opens a plugin,
				// each only for a non-group channel. Any other case plays the selected channel.
				if (channelList.getViewType() == 2 && channel != null && !channel.isGroup) {
					// The flag is true unless the list is in simple mode, though source 1 forces
					// it true.
					openGuide(!channelList.isSimpleMode() || source == 1);
				} else if (channelList.getViewType() != 3 && channelList.getViewType() != 4 || channel == null || channel.isGroup) {
					if (channelList.getViewType() == 5 && channel != null && !channel.isGroup) {
						openPlugin((String) null, !channelList.isSimpleMode() || source == 1);
					} else {
						playSelectedChannel(true);
					}
				} else {
					openArchive(!channelList.isSimpleMode() || source == 1);
				}
			}
		} else {
			Widget panel;
			if (mode == 2) {
				if (pluginList.isShown()) {
					playVodItem(-1);
					return;
				}
				panel = pluginList;
			} else {
				if (mode != 3) {
					return;
				}
				if (mediaList == null) {
					return;
				}
				if (mediaList.isShown()) {
					playMediaItem(-1);
					return;
				}
				panel = mediaList;
			}
			panel.toggle(0);
		}
	}

	public void updateChannelList(boolean force) {
		channelList.update(force);
	}

	public void seek(int offset) {
		if (!player.isPlaying()) {
			return;
		}
		// For content type 1, a channel with a non-zero archiveStart is seeked through its own
		// channel, and any other channel needs canSeek. Other content types seek without that
		// check.
		if (player.getContentType() == 1) {
			ChannelItem channel = player.getCurrentChannel();
			if (channel == null) {
				return;
			}
			if (channel.archiveStart != 0L) {
				seekTo(channel, offset, false);
				return;
			}
			if (!canSeek()) {
				return;
			}
		}
		seekTo(null, offset, false);
	}
}
