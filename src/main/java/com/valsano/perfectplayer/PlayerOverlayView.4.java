package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.Hud;
import com.valsano.perfectplayer.Menu;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.clock.CheckMark;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsMenu;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SeekController;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.StatusBar;
import com.valsano.perfectplayer.osd.TimedProgressBar;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginCustomsStore;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import com.valsano.perfectplayer.util.LogoFileUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {
    /**
     * Layout sizes are static, so every instance shares one set of positions and sizes.
     */
    public static float cellHeight;
    private static float seekPanelX;
    private static float seekPanelY;
    private static float seekPanelWidth;
    private static float seekPanelHeight;
    private static float seekConfirmX;
    private static float seekConfirmY;
    private static float textScale;
    private static float seekConfirmWidth;
    private static float watchDialogX;
    private static float watchDialogY;
    private static float watchDialogWidth;
    private static float confirmWindowX;
    private static float confirmWindowY;
    private static float confirmWindowWidth;
    private static float playlistsWindowX;
    private static SizeExpression titleSize;
    private static float playlistsWindowY;
    private static float playlistsWindowWidth;
    private static float pinDialogX;
    private static float pinDialogY;
    private static float pinDialogWidth;
    private static float pinDialogHeight;
    private static SizeExpression itemSize;
    private static float sleepTimerX;
    private static float sleepTimerY;
    private static float sleepTimerWidth;
    private static SizeExpression infoSize;
    private static float sleepTimerHeight;
    private static SizeExpression hintSize;
    private static SizeExpression clockSize;
    public static float windowBaseHeight;
    public static boolean isRightToLeft = false;
    public static int displayMode = 1;
    public static long lastInputTime = 0L;
    private TimedProgressBar clockView;
    private Hud hud;
    private PlaybackStateIcon playbackStateIcon;
    private PlaybackMenu bottomBar;
    private ChannelListPanel channelPanel;
    private FileBrowserWindow fileBrowser;
    private PluginListView listPanel;
    private MediaListMenu infoPopup;
    private PlaybackMenu auxBar;
    private DraggableWidget popupWindow;
    private OptionsMenu optionsMenu;
    private SearchMenu searchMenu;
    private EpgInfoWindow epgInfoWindow;
    private DraggableWidget seekPosWindow;
    private DraggableWidget watchDialog;
    private YesNoDialog confirmWindow;
    private DraggableWidget playlistsWindow;
    private PinDialogWindow pinDialog;
    private SleepTimerMenu sleepTimerMenu;
    private EpgTimelinePanel epgTimelinePanel;
    private DraggableWidget audioDelayMenu;
    private Menu activeMenu;
    private ScrollingText tickerText;
    private StatusBar statusBar;
    private SeekController seekController;
    private SimpleDateFormat timeFormat;
    private VideoPlayer player;
    private ChannelItem currentChannel;
    private ChannelItem previousChannel;
    private int currentMode;
    private Bitmap primaryBitmap;
    private Bitmap secondaryBitmap;
    private long lastUpdateTime;
    private long lastActionTime;
    private long lastKeyTime;
    private ProgrammeReminder currentProgram;
    private VodPlaylist vodPlaylist;
    private boolean isRunning;
    private long hideAt;

    private void showWatchDialog() {
        // Without a current programme there is nothing to offer, so no menu is closed.
        if (currentProgram == null) return;

        // Every open menu is closed first (no exception passed), and touch tracking is reset so a
        // gesture in progress does not reach the new window.
        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();

        // Height is the base window height plus one cell per item row: two rows for the two
        // choices.
        watchDialog = new DraggableWidget(this, watchDialogX, watchDialogY, watchDialogWidth, windowBaseHeight + cellHeight * 2);
        watchDialog.setMultiSelect(false);

        // align: 0 = left, 1 = center, 2 = right
        OverlayBadge pTitle = new OverlayBadge();
        pTitle.text = currentProgram.title;
        pTitle.style = ThemeResources.windowTitle;
        pTitle.background = ThemeResources.windowTitleBg;
        pTitle.align = 1;
        pTitle.setScrolling(true, 2000, 2000);
        watchDialog.setTitle(pTitle);

        ArrayList<Panel> items = new ArrayList<>(2);

        OverlayBadge pLeft = new OverlayBadge();
        pLeft.text = MainActivity.appContext.getString(com.lotus.live.R.string.text_watch);
        pLeft.style = ThemeResources.windowItem;
        pLeft.align = 1;
        // The "watch" tag marks the accept item. No has a null tag.
        pLeft.tag = "watch";
        items.add(pLeft);

        OverlayBadge pRight = new OverlayBadge();
        pRight.text = MainActivity.appContext.getString(com.lotus.live.R.string.text_no);
        pRight.style = ThemeResources.windowItem;
        pRight.align = 1;
        pRight.tag = null;
        items.add(pRight);

        watchDialog.setItems(items);
    }

    private void showAutoMenu() {
        // Nothing is shown automatically while hardware decoding is on. Modes other than 1–3 are
        // ignored.
        if (!player.isHardwareDecoding()) {
            switch (currentMode) {
                case 1:
                    // In mode 1 the menu appears only when there is something to show: clock data
                    // or a non-empty channel list.
                    if ((!channelPanel.isShown())
                            && ((clockView != null && clockView.hasData()) || (channelPanel.getItems() != null && channelPanel.getItems().size() > 0))) {
                        showMenu();
                    }
                    break;
                case 2:
                    if (!fileBrowser.isShown()) {
                        showMenu();
                    }
                    break;
                case 3:
                    if (listPanel != null && !listPanel.isShown()) {
                        showMenu();
                    }
                    break;
            }
        }
    }

    private boolean showPlaylistsWindow() {
        ArrayList<PlaylistEntry> playlists = (channelPanel == null) ? null : channelPanel.getPlaylists();
        if (playlists == null) {
            return false;
        }
        // Only entries of type 2 are counted. Fewer than two returns false before any menu is
        // closed.
        int size = PlaylistEntry.countOfType(playlists, 2);
        if (size < 2) {
            return false;
        }

        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();

        int sourceCount;
        // Visible rows are capped at 6 − displayMode, plus one for the OK row. With displayMode 1,
        // 3 playlists give 4 rows and 9 give 6.
        if ((size <= (6 - displayMode))) {
            sourceCount = size + 1;
        } else {
            sourceCount = 6 - displayMode + 1;
        }
        playlistsWindow = new DraggableWidget(this, playlistsWindowX, playlistsWindowY, playlistsWindowWidth, windowBaseHeight + cellHeight * sourceCount);
        // Dragging is turned off in split-style themes.
        playlistsWindow.setDraggable(!ThemeResources.isSplitStyle());
        playlistsWindow.setMultiSelect(true);

        OverlayBadge pTitle = new OverlayBadge();
        pTitle.text = MainActivity.appContext.getString(com.lotus.live.R.string.osd_playlists_window_title);
        pTitle.style = ThemeResources.windowTitle;
        pTitle.background = ThemeResources.windowTitleBg;
        pTitle.align = 1;
        playlistsWindow.setTitle(pTitle);

        ArrayList<Panel> items = new ArrayList<>(size + 1);

        CheckMark pCheck;
        String vTitle;
        // Every non-disabled entry of any type gets a row. The tag is its position as text, which
        // the selection handler reads back.
        for (PlaylistEntry entry : playlists) {
            if (entry.disabled) continue;

            pCheck = new CheckMark();

            vTitle = PlaylistEntry.getDisplayName(entry);
            pCheck.text = vTitle;

            pCheck.setChecked(entry.visible, false);
            pCheck.style = ThemeResources.windowItem;
            pCheck.align = isRightToLeft ? 2 : 0;
            pCheck.tag = Integer.toString(entry.position);
            items.add(pCheck);
        }

        OverlayBadge pOk = new OverlayBadge();
        pOk.text = MainActivity.appContext.getString(android.R.string.ok);
        pOk.style = ThemeResources.windowItem;
        pOk.align = 1;
        items.add(pOk);

        playlistsWindow.setItems(items);
        playlistsWindow.setSelection(size);
        return true;
    }

    private void showSearchDialog() {
        // Subtitle flag 2 stays set while the dialog is open. OK clears it directly, and Cancel or
        // Back clear it through the cancel listener.
        MainActivity.instance.setSubtitleFlag(2, true);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.instance);
        dlgBuilder.setTitle(MainActivity.appContext.getString(com.lotus.live.R.string.text_search));
        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        dlgBuilder.setView(input);

        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = input.getText().toString().trim();
                // Blank or whitespace-only input starts no search, but the flag is still cleared.
                if (!TextUtils.isEmpty(text) && listPanel != null) {
                    listPanel.searchFor(text);
                }
                MainActivity.instance.setSubtitleFlag(2, false);
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                MainActivity.instance.setSubtitleFlag(2, false);
            }
        });

        dlgBuilder.show();
    }

    private void applySetting(int value, String prefKey) {
        switch (prefKey) {
            case "subtitles":
                // Menu indices are offset here: subtitle index 0 becomes track −1, and audio shift
                // index 10 becomes 0 (e.g. 7 → −3). Unknown keys do nothing.
                player.setSubtitleTrack(value - 1);
                break;
            case "audio_shift":
                player.setAudioShift(value - 10);
                break;
            case "audio_track":
                player.setAudioTrack(value);
                break;
            // Zoom and aspect share one call, so each keeps the player's other current value.
            case "zoom_mode":
                player.setVideoLayout(player.getAspectRatio(), value);
                break;
            case "aspect_ratio":
                player.setVideoLayout(value, player.getZoomMode());
                break;
            case "deint":
                player.setDeinterlace(value);
                break;
        }
    }

    private void showSeekConfirm(long pos, long newPos, boolean isTimeBased) {
        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();

        String posString;
        if (isTimeBased) {
            // Time-based positions are shown as an elapsed duration, e.g. 3725000 ms → 01:02:05.
            // Hours are not wrapped at 24. Otherwise pos is formatted as a date/time with
            // timeFormat.
            long totalSeconds = pos / 1000L;
            long hours = totalSeconds / 3600L;
            long minutes = (totalSeconds - (hours * 3600L)) / 60L;
            long seconds = totalSeconds % 60L;
            posString = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            posString = timeFormat.format(new Date(pos));
        }

        seekPosWindow = new DraggableWidget(this, seekConfirmX, seekConfirmY, seekConfirmWidth, windowBaseHeight + cellHeight * 2);
        seekPosWindow.setMultiSelect(false);

        OverlayBadge pTitle = new OverlayBadge();
        pTitle.text = MainActivity.appContext.getString(com.lotus.live.R.string.osd_seek_pos_window_start_from) + " " + posString + " ?";
        pTitle.style = ThemeResources.windowTitle;
        pTitle.background = ThemeResources.windowTitleBg;
        pTitle.align = 1;
        pTitle.setScrolling(true, 2000, 2000);
        seekPosWindow.setTitle(pTitle);

        ArrayList<Panel> items = new ArrayList<>(2);

        OverlayBadge pLeft = new OverlayBadge();
        pLeft.text = MainActivity.appContext.getString(com.lotus.live.R.string.text_yes);
        pLeft.style = ThemeResources.windowItem;
        pLeft.align = 1;
        // The Yes tag carries both positions as "pos;newPos" for the selection handler. The No tag
        // is null.
        pLeft.tag = Long.toString(pos) + ";" + Long.toString(newPos);
        items.add(pLeft);

        OverlayBadge pRight = new OverlayBadge();
        pRight.text = MainActivity.appContext.getString(com.lotus.live.R.string.text_no);
        pRight.style = ThemeResources.windowItem;
        pRight.align = 1;
        pRight.tag = null;
        items.add(pRight);

        seekPosWindow.setItems(items);
    }

    private void applyPipPosition(OverlayBadge item, boolean next) {
        // Items that are not CyclingLabels are ignored, with no preference change or refresh.
        if (item instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) item).next();
            } else {
                ((CyclingLabel) item).previous();
            }
            String value;
            int index = ((CyclingLabel) item).index;
            // Index 0 stores top-left, 2 bottom-right and 3 bottom-left. Index 1 and any other
            // value store top-right.
            if (index == 0) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_tl);
            } else if (index == 2) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_br);
            } else if (index == 3) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_bl);
            } else {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_tr);
            }

            // apply() writes asynchronously. The secondary view is refreshed right after, from the
            // edited preferences.
            SharedPreferences.Editor settings = MainActivity.prefs.edit();
            settings.putString("pref_key_pip_player_position", value);
            settings.apply();

            player.refreshSecondaryView();
        }
    }

    private void startSeekStep(ChannelItem channel, int direction, boolean fromUser) {
        // Created once with the seek panel bounds of that moment. Later changes to those fields do
        // not reach the existing controller.
        if (seekController == null) {
            seekController = new SeekController();
            seekController.setBounds(seekPanelX, seekPanelY, seekPanelWidth, seekPanelHeight);
            seekController.setMode(1);
            seekController.setAutoHide(true);
        }
        seekController.applyStep(channel, direction, fromUser);
    }

    private void selectOptionValue(String prefKey, int value) {
        if ((optionsMenu == null) || (prefKey == null)) {
            return;
        }
        int position = -1;
        int i = 0;
        for (Iterator<Panel> iterator = optionsMenu.getItems().iterator(); iterator.hasNext(); i++) {
            Panel item = iterator.next();
            // The first CyclingLabel whose tag equals prefKey wins. No match leaves the menu
            // untouched.
            if ((!(item instanceof CyclingLabel)) || (!prefKey.equals(((CyclingLabel) item).tag))) {
                continue;
            }
            position = i;
            break;
        }
        if (position == -1) {
            return;
        }
        optionsMenu.setSelection(position);
        optionsMenu.scrollToSelection();

        Panel selItem = optionsMenu.getSelectedItem();
        if ((selItem instanceof CyclingLabel)) {
            CyclingLabel selItemInfo = (CyclingLabel) selItem;
            // The value argument only goes to the confirm window. The setting applied is the
            // item's current index, not value.
            showConfirm(selItemInfo.text, selItemInfo.icons[selItemInfo.index], value, 2500);
            applySetting(selItemInfo.index, prefKey);
        }
    }

    private void showConfirm(String text, Bitmap image, int group, int timeout) {
        // While a busy message is shown, the confirm window is not opened at all.
        if (showBusyMessage(true)) {
            return;
        }
        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();

        confirmWindow = new YesNoDialog(this, confirmWindowX, confirmWindowY, confirmWindowWidth, windowBaseHeight + cellHeight * 2, text, image, group, timeout);
    }

    private boolean isOtherMenuActive(Menu exception) {
        // auxBar, popupWindow, channelPanel and fileBrowser are used without null checks, so they
        // must exist before this is called. A null exception checks every menu.
        if ((exception != auxBar)
                && (auxBar.isShown())) {
            return true;
        }
        if ((epgInfoWindow != null) && (exception != epgInfoWindow) && (epgInfoWindow.isShown())) {
            return true;
        }
        if ((infoPopup != null) && (exception != infoPopup) && (infoPopup.isShown())) {
            return true;
        }
        if ((exception != popupWindow)
                && (popupWindow.isShown())) {
            return true;
        }
        if ((optionsMenu != null) && (exception != optionsMenu) && (optionsMenu.isShown())) {
            return true;
        }
        if ((searchMenu != null) && (exception != searchMenu) && (searchMenu.isShown())) {
            return true;
        }
        if ((audioDelayMenu != null) && (exception != audioDelayMenu) && (audioDelayMenu.isShown())) {
            return true;
        }
        if ((seekPosWindow != null) && (exception != seekPosWindow) && (seekPosWindow.isShown())) {
            return true;
        }
        if ((watchDialog != null) && (exception != watchDialog) && (watchDialog.isShown())) {
            return true;
        }
        if ((confirmWindow != null) && (exception != confirmWindow) && (confirmWindow.isShown())) {
            return true;
        }
        if ((playlistsWindow != null) && (exception != playlistsWindow) && (playlistsWindow.isShown())) {
            return true;
        }
        if ((pinDialog != null) && (exception != pinDialog) && (pinDialog.isShown())) {
            return true;
        }
        if ((sleepTimerMenu != null) && (exception != sleepTimerMenu) && (sleepTimerMenu.isShown())) {
            return true;
        }
        if ((epgTimelinePanel != null) && (exception != epgTimelinePanel) && (epgTimelinePanel.isShown())) {
            return true;
        }
        if ((exception != channelPanel) && (channelPanel.isShown())) {
            return true;
        }
        if ((exception != fileBrowser) && (fileBrowser.isShown())) {
            return true;
        }
        if ((listPanel != null) && (exception != listPanel) && (listPanel.isShown())) {
            return true;
        }
        return false;
    }

    private boolean playWithPin(ChannelItem channel, boolean checkResume, boolean force) {
        ChannelItem channelItem;
        long[] videoMeta;
        boolean needsCheck;

        // The channel checked for hidden and locked state is always the list's selection, never
        // the channel argument. The argument only replaces what gets played after these checks.
        channelItem = channelPanel.getSelectedChannel();
        if (channelItem == null) {
            return false;
        }

        // A hidden selection never plays. Outside forced mode the list is re-selected by its key
        // first.
        if (channelItem.hidden) {
            if (!force) {
                channelPanel.selectByKey(channelItem.uniqueKey, false);
            }
            return false;
        }

        needsCheck = channelItem.locked || ChannelCustoms.isGroupLocked(channelItem);
        videoMeta = null;
        // an accepted PIN stays valid for 15 minutes
        if ((needsCheck)
                && ((System.currentTimeMillis() - lastInputTime) >= 900000L)
                && !LogoFileUtils.isPreferenceUnset("pref_key_pin")) {
            closeOtherMenus((Menu) null, true);
            TouchTracker.reset();

            pinDialog = new PinDialogWindow(this, pinDialogX, pinDialogY, pinDialogWidth, pinDialogHeight);
            // The target tells the PIN window how to continue: 4 for a forced attach, 2 when a
            // resume check was asked, otherwise 3. Only the non-forced paths swap in the passed
            // channel.
            int target;
            if (force) {
                target = 4;
            } else {
                target = checkResume ? 2 : 3;
                if (channel != null) {
                    channelItem = channel;
                }
            }
            pinDialog.setPinTarget(target, channelItem);
            return false;
        }

        // Each play of a locked channel inside the window restarts the 15 minutes. lastInputTime
        // is static, so the window is shared by every instance.
        if ((needsCheck) && (!LogoFileUtils.isPreferenceUnset("pref_key_pin"))) {
            lastInputTime = System.currentTimeMillis();
        }

        // Forced playback attaches media and returns before the current/previous history and the
        // resume check.
        if (force) {
            player.attachMedia(channelItem);
            MainActivity.instance.onPlaybackStarted();
            return true;
        }

        // History moves only when the selection differs from the current channel, so re-playing
        // the same channel keeps previousChannel.
        if (!channelItem.isSameChannel(currentChannel)) {
            previousChannel = currentChannel;
            currentChannel = channelItem;
        }

        if (channel != null) {
            channelItem = channel;
        }

        // A resume position is looked up only when asked, when the channel has no user agent and
        // when resolveMode is non-zero. Stored timestamps turn playback into a start-position
        // question, and this returns false.
        if ((checkResume) && (channelItem.userAgent == null) && (StreamUrlBuilder.resolveMode(channelItem) != 0)) {
            videoMeta = player.getTimestamps(channelItem);
        }

        if (videoMeta != null) {
            showSeekConfirm(videoMeta[0], videoMeta[1], false);
            return false;
        } else {
            player.openMedia(channelItem);
            return true;
        }
    }

    private void showProxyDialog() {
        if (listPanel == null) return;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.instance);
        dlgBuilder.setTitle(MainActivity.appContext.getString(com.lotus.live.R.string.text_set_proxy));

        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        input.setHint(com.lotus.live.R.string.pref_general_summary_udpxy_server);
        // The field is pre-filled with the proxy stored for the current source name.
        String proxy = PluginCustomsStore.getProxy(listPanel.getSourceName());
        if (!TextUtils.isEmpty(proxy)) {
            input.setText(proxy);
        }
        dlgBuilder.setView(input);

        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listPanel != null) {
                    // The character class also removes '|' along with newlines and tabs. An empty
                    // result is stored as the proxy too.
                    String proxy = input.getText().toString().replaceAll("[\n|\t]", "").trim();
                    listPanel.setProxy(proxy);
                    PluginCustomsStore.setProxy(listPanel.getSourceName(), proxy);
                    PluginCustomsStore.save();
                }
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dlgBuilder.show();
    }

    private void positionMenu(Menu menu, boolean reorganize) {
        if (!ThemeResources.isSplitStyle()) {
            return;
        }
        float[] menuBox = menu.getBounds();
        // Treats the usable height as 1 and centres the menu, e.g. height 0.4 gives y 0.3. Only
        // split-style themes are repositioned; others keep their bounds.
        float newY = (1f - menuBox[3]) / 2f;

        if (reorganize) {
            int lines = getLinesQnt();

            // keep the menu clear of the info bar, which takes 5 lines
            if (ThemeResources.isInfoBarOnTop()) {
                // Taller than lines − 6 cells: centre within the lines − 4 cells below the bar.
                // With cellHeight 0.05, 20 lines and height 0.8, y = (0.8 − 0.8) / 2 + 0.2 = 0.2.
                // Shorter menus are only pushed down to start at 5 cells.
                if (menuBox[3] > (lines - 6) * cellHeight) {
                    newY = (((lines - 4) * cellHeight) - menuBox[3]) / 2
                            + (cellHeight * 4);
                } else if (newY < (cellHeight * 5)) {
                    newY = cellHeight * 5;
                }
            } else {
                // With the bar at the bottom, tall menus are centred in the top lines − 4 cells.
                // Shorter ones are lifted until their bottom edge stays 5 cells above 1.
                if (menuBox[3] > (lines - 6) * cellHeight) {
                    newY = (((lines - 4) * cellHeight) - menuBox[3]) / 2;
                } else if ((menuBox[3] + newY) > (1f - cellHeight * 5)) {
                    newY = 1f - (cellHeight * 5 + menuBox[3]);
                }
            }
        }

        menu.setBounds(menuBox[0], newY, menuBox[2], menuBox[3]);
    }

    private void applyPipSize(OverlayBadge item, boolean next) {
        if (item instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) item).next();
            } else {
                ((CyclingLabel) item).previous();
            }

            SharedPreferences.Editor settings = MainActivity.prefs.edit();
            // The size preference holds the cycling index as a string, not a label.
            settings.putString("pref_key_pip_player_size", Integer.toString(((CyclingLabel) item).index));
            settings.apply();

            player.refreshSecondaryView();
        }
    }

    private void showSleepTimerMenu() {
        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();
        // The sleep timer window starts from the stored hideAt time.
        sleepTimerMenu = new SleepTimerMenu(this, sleepTimerX, sleepTimerY, sleepTimerWidth, sleepTimerHeight, false, hideAt);
    }
}
