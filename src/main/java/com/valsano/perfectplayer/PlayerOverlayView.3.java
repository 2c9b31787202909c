package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;

import com.lotus.live.R;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.ListWindow;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.clock.CheckMark;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.osd.AssignPanel;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.ChapterMenu;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.overlay.LevelIndicator;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SeekController;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.overlay.infobar.InfoBarLegacy;
import com.valsano.perfectplayer.osd.infobar.InfoBarModern;
import com.valsano.perfectplayer.overlay.infobar.InfoBarOverlay;
import com.valsano.perfectplayer.osd.level.ModernLevelIndicator;
import com.valsano.perfectplayer.overlay.ProgressIndicator;
import com.valsano.perfectplayer.overlay.ProgressOverlay;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.plugins.PluginSource;
import com.valsano.perfectplayer.plugins.SeriesProvider;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import com.valsano.perfectplayer.plugins.VodStreamList;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {
    public static float cellHeight;
    public static float itemX;
    private static float clockX;
    public static float itemY;
    private static float clockY;
    public static float itemWidth;
    private static float clockWidth;
    private static float iconSize;
    public static float itemHeight;
    private static float clockHeight;
    private static float listX;
    private static float listY;
    private static float listWidth;
    private static float barSize;
    private static float baseTextSize;
    private static SizeExpression clockFont;
    private static float leftInset;
    private static float bottomInset;
    private static SizeExpression dialogFont;
    private static float cornerRadius;
    private static float itemSpacing;
    private static SizeExpression itemFont;
    private static float itemPadding;
    private static float dialogX;
    private static float anchorX;
    private static float anchorY;
    private static SizeExpression menuFont;
    private static SizeExpression osdFont;
    private static float menuTextSize;
    private static float marginLeft;
    private static SizeExpression focusedIcon;
    private static SizeExpression centerSlot;
    private static float sleepDialogX;
    private static SizeExpression bottomSlot;
    private static float sleepDialogY;
    private static SizeExpression fontLight;
    private static float sleepDialogWidth;
    private static SizeExpression headerFont;
    private static float sleepDialogHeight;
    private static SizeExpression statusFont;
    private static float marginRight;
    private static float marginTop;
    private static float rowSpacing;
    public static float density;
    public static boolean isRightToLeft = false;
    public static int displayMode = 1;
    private ClockView clockView;
    private BitmapSprite backgroundLayer;
    private LevelIndicator hud;
    private OsdRenderer infoPanel;
    private PlaybackMenu bottomBar;
    private RemoteControlOverlay channelMenu;
    private ChannelListPanel channelPanel;
    private FileBrowserWindow channelMenu2;
    private PluginListView listPanel;
    private MediaListMenu infoPopup;
    private PlaybackMenu auxBar;
    private ListWindow labelA;
    private OptionsWindow infoMenu;
    private SearchMenu channelList;
    private EpgInfoWindow clockHolder;
    private ListWindow buttonP;
    private ListWindow brightnessBar;
    private ChapterMenu chapterLayer;
    private ListWindow bottomBadge;
    private PinDialogWindow captionLayer;
    private SleepTimerMenu dimmer;
    private AssignPanel assignPanel;
    private ListWindow audioDelayMenu;
    private Carousel bookmarkLayer;
    private ScrollingText clockLayer;
    private PlaybackStateIcon playbackStateIcon;
    private SeekController dimLayer;
    private boolean controlsVisible;
    private ArrayList<PluginSource> channels;
    private VideoPlayer player;
    private int currentMode;
    private Bitmap iconMain;
    private Bitmap bitmapO;
    private PlaylistSyncThread busyDialog;
    private PlayerSettingsFragment settings;
    private long lastTouchTime;
    private long lastEventTime;
    private long lastSeekTime;
    private long lastActionTime;
    private long lastUpdateTime;
    private ProgrammeReminder currentProgram;
    private VodPlaylist gestureState;
    private boolean isRunning;
    private long lastFrameTime;
    private boolean isDirty;
    private long clockUpdateTime;
    private long hideAt;
    private int muteCount;
    private int frameCounter;

    private void ensureComponents() {
        if (backgroundLayer == null) {
            backgroundLayer = new BitmapSprite(0.0F, 0.0F, 1.0F, 1.0F, false);
            backgroundLayer.setVertical(false);
        }
        // The check bitmap is cleared on every call, even when all components already exist.
        CheckMark.clearCheckBitmap();
        if (clockView == null) {
            clockView = new ClockView(clockX, clockY, clockWidth, clockHeight, true);
            clockView.setTimings(700, 2000, 700);
        }
        if (hud == null) {
            // player must be set before this runs, since the indicator is seeded with its current
            // volume and mute state.
            hud = ThemeResources.isModernStyle() ? new ModernLevelIndicator(player.getVolume(), player.isMuted())
                    : ThemeResources.isSplitStyle() ? new ProgressOverlay(player.getVolume(), player.isMuted())
                    : new ProgressIndicator(player.getVolume(), player.isMuted());
            hud.setLevelFor(player.getVolume(), -1);
            hud.setActiveFor(player.isMuted(), player.isMuted() ? 0 : -1);
        }

        if (bookmarkLayer == null) {
            bookmarkLayer = new Carousel(this, itemX, itemY, itemWidth, itemHeight,
                    ThemeResources.windowBg, 0, 0);
            bookmarkLayer.setActive(true);

            if (ThemeResources.isSplitStyle()) {
                // round only the corner that faces the screen edge
                if (ThemeResources.isInfoBarOnTop()) {
                    bookmarkLayer.setRoundedCorners(isRightToLeft
                            ? new boolean[]{false, true, false, false}
                            : new boolean[]{true, false, false, false});
                } else {
                    bookmarkLayer.setRoundedCorners(isRightToLeft
                            ? new boolean[]{false, false, true, false}
                            : new boolean[]{false, false, false, true});
                }
            }
            bookmarkLayer.setSelection(-1);
        }
        if (infoPanel == null) {
            infoPanel = ThemeResources.isModernStyle() ? new InfoBarModern(player)
                    : ThemeResources.isSplitStyle() ? new InfoBarOverlay(player) : new InfoBarLegacy(player);
        }
        if (auxBar == null) {
            auxBar = new PlaybackMenu(this, player, 0.0F, 0.0F, 0.0F, 0.0F,
                    ThemeResources.buttonSelected);
            auxBar.setItemsFocusable(true);
            auxBar.setBackgroundVisible(false);
            auxBar.setItemLayout(
                    iconSize, iconSize,
                    ThemeResources.isNotClassic()
                            ? new float[]{0.0F, 0.0F, 0.0F, 0.0F}
                            : new float[]{0.004F, 0.004F, 0.004F, 0.004F}
            );
            // auxBar must be built before bottomBar, which takes it in setup().
            auxBar.setup(null, iconSize);
            auxBar.setSelection(-1);
        }

        if (bottomBar == null) {
            bottomBar = new PlaybackMenu(this, player, 0.0F, 0.0F, 0.0F, 0.0F, 0);

            bottomBar.setItemLayout(barSize, barSize,
                    ThemeResources.isNotClassic()
                            ? new float[]{0.0F, 0.0F, 0.0F, 0.0F}
                            : new float[]{0.004F, 0.004F, 0.004F, 0.004F});
            bottomBar.setup(auxBar, barSize);
            bottomBar.setSelection(-1);
            bottomBar.setActive(true);
        }

        if (channelMenu == null) {
            channelMenu = new RemoteControlOverlay(this);
            channelMenu.setSelection(-1);
        }

        if (channelPanel == null) {
            channelPanel = new ChannelListPanel(this);
            channelPanel.setSelection(-1);
            channelPanel.setFlingEnabled(true);
        }
        if (channelMenu2 == null) {
            channelMenu2 = new FileBrowserWindow(this);
            channelMenu2.setSelection(-1);
            channelMenu2.setFlingEnabled(true);
            // The storage path is refreshed only when the file browser is first created.
            refreshStoragePath();
        }
        // This runs last so that channelPanel already exists and its filters can drive the source
        // list.
        updateSourceList();
    }

    private void updateSourceList() {
        ArrayList<PlaylistEntry> filters = channelPanel == null ? null : channelPanel.getFilters();
        boolean hasIptv = PlaylistEntry.countMatching(filters, 3) > 0;
        int countVod = PlaylistEntry.countMatching(filters, 10);
        boolean hasVod = false;
        boolean correctList = false;
        if (labelA != null) {
            // Rebuild of the source list is skipped only when both the VOD slot and the plugin
            // sources already match the filters. While labelA is still null, hasVod and
            // correctList stay false, so the first call always rebuilds.
            hasVod = hasIptv == (gestureState != null);
            // the VOD and series sources must match the VOD playlists in order
            if (countVod > 0) {
                if (filters == null) {
                    correctList = true;
                } else if (channels != null && countVod * 2 <= channels.size()) {
                    correctList = true;
                    int i = 0;
                    for (PlaylistEntry filter : filters) {
                        if (filter.getType() != 2)
                            continue;
                        PluginSource vodChannel = channels.get(i);
                        PluginSource siteChannel = channels.get(i + countVod);
                        if (!(vodChannel instanceof VodStreamList) ||
                                !((VodStreamList) vodChannel).sameAccount(filter) ||
                                !(siteChannel instanceof SeriesProvider) ||
                                !((SeriesProvider) siteChannel).isSameAccount(filter)
                        ) {
                            correctList = false;
                            break;
                        }
                        // Once i reaches countVod * 2, the list matches only if nothing follows or
                        // the next entry is not a VodStreamList.
                        if (++i >= countVod * 2) {
                            correctList = channels.size() <= i ||
                                    !(channels.get(i) instanceof VodStreamList);
                            break;
                        }
                    }
                }
            } else {
                // With no VOD filters, an existing list is kept only if it is non-empty and does
                // not start with a VodStreamList.
                correctList = channels == null ||
                        channels.size() > 0 && !(channels.get(0) instanceof VodStreamList);
            }
            if (correctList && hasVod)
                return;
        }
        if (!hasVod) {
            if (hasIptv) {
                // Keep an existing VodPlaylist instead of replacing it, so its state survives a
                // refresh.
                if (gestureState == null)
                    gestureState = new VodPlaylist();
            } else
                gestureState = null;
        }
        if (!correctList) {
            channels = null;
            // If countVod is 0 or there are no filters, channels stays null and only the fixed
            // items are listed.
            if (countVod > 0 && filters != null) {
                ArrayList<PluginSource> vodStreamLists = new ArrayList<>(countVod);
                ArrayList<PluginSource> seriesProviders = new ArrayList<>(countVod);
                // i numbers the sources from 1. The number is appended only when there is more
                // than one, e.g. countVod = 2 gives "<VOD label> 1" and "<VOD label> 2", and a
                // single source keeps the bare label.
                int i = 1;
                for (PlaylistEntry filter : filters) {
                    if (filter.getType() != 2)
                        continue;
                    String label = MainActivity.appContext.getString(R.string.playlist_vod);
                    vodStreamLists.add(new VodStreamList(filter,
                            label + (countVod > 1 ? " " + i : "")));
                    String label2 = MainActivity.appContext.getString(R.string.text_series);
                    seriesProviders.add(new SeriesProvider(filter,
                            label2 + (countVod > 1 ? " " + i : "")));
                    // Stops after countVod type-2 filters, so each list gets at most countVod
                    // entries even if more filters follow.
                    if (++i > countVod)
                        break;
                }
                // The layout is every VodStreamList first, then every SeriesProvider. For example,
                // countVod = 2 gives [VOD 1, VOD 2, Series 1, Series 2], which is the order the
                // check above expects.
                channels = new ArrayList<>(countVod * 2);
                channels.addAll(vodStreamLists);
                channels.addAll(seriesProviders);
            }
        }

        // The plugin list panel is created only once there is something for it to show, and it is
        // never released here.
        if ((gestureState != null || channels != null) && listPanel == null) {
            listPanel = new PluginListView(this);
            listPanel.setSelection(-1);
            listPanel.setFlingEnabled(true);
        }

        // The two fixed items are IPTV and Files, plus one for the VOD playlist and one per plugin
        // source.
        int itemCount = 2 + (gestureState != null ? 1 : 0) +
                (channels == null ? 0 : channels.size());

        int icount = itemCount;
        // Visible rows are capped at 7 - displayMode. With displayMode = 1 and 9 items the window
        // is 6 rows high, cellHeight * 6 + density, and the rest scroll.
        if (icount > 7 - displayMode)
            icount = 7 - displayMode;

        if (labelA == null) {
            labelA = new ListWindow(this, listX, listY,
                    listWidth, cellHeight * icount + density);
            labelA.setSelection(-1);
            labelA.setShadowEnabled(!ThemeResources.isSplitStyle());
            labelA.setActive(true);
            labelA.setFlingEnabled(true);

            OverlayBadge caption = new OverlayBadge();
            caption.title = MainActivity.appContext.getString(R.string.osd_source_window_title);
            caption.textStyle = ThemeResources.windowTitle;
            caption.fillColor = ThemeResources.windowTitleBg;
            caption.textDirection = 1;
            labelA.setHeader(caption);
        } else {
            labelA.setFrame(listX, listY, listWidth, density + cellHeight * icount);
        }

        float[] buttonItemPadding = new float[]{0.002F, 0.004F, 0.002F, 0.004F};
        ArrayList<Panel> items = new ArrayList<>(itemCount);

        OverlayBadge label;

        label = new OverlayBadge();
        label.title = MainActivity.appContext.getString(R.string.osd_source_window_iptv);
        label.setBitmapAndPadding(
                ThemeResources.getIcon(2026),
                ThemeResources.isSplitStyle() ? buttonItemPadding : null);
        label.textStyle = ThemeResources.windowItem;
        label.textDirection = isRightToLeft ? 2 : 0;
        label.label = "iptv";
        items.add(label);

        label = new OverlayBadge();
        label.title = MainActivity.appContext.getString(R.string.osd_source_window_files);
        label.setBitmapAndPadding(
                ThemeResources.getIcon(2018),
                ThemeResources.isSplitStyle() ? buttonItemPadding : null);
        label.textStyle = ThemeResources.windowItem;
        label.textDirection = isRightToLeft ? 2 : 0;
        label.label = "files";
        items.add(label);

        if (gestureState != null) {
            label = new OverlayBadge();
            label.title = gestureState.getPluginName();
            Object t = gestureState.getTag();
            label.setBitmapAndPadding(
                    t == null ? null : (Bitmap) t,
                    ThemeResources.isSplitStyle() ? buttonItemPadding : null);
            label.textStyle = ThemeResources.windowItem;
            label.textDirection = isRightToLeft ? 2 : 0;
            label.label = "vod";
            items.add(label);
        }

        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                label = new OverlayBadge();
                label.title = channels.get(i).getPluginName();
                Object t = channels.get(i).getTag();
                label.setBitmapAndPadding(
                        t == null ? null : (Bitmap) t,
                        ThemeResources.isSplitStyle() ? buttonItemPadding : null);
                label.textStyle = ThemeResources.windowItem;
                label.textDirection = isRightToLeft ? 2 : 0;
                // The label is the index into channels, which is how a picked item maps back to
                // its PluginSource. It is only valid until channels is rebuilt.
                label.label = Integer.toString(i);
                items.add(label);
            }
        }
        labelA.setItems(items);
    }

    private boolean isVodFinished() {
        // This is true only while hardware decoding, rendering a current source whose refreshed
        // data has no current programme.
        if (player.isHardwareDecoding()) {
            ChannelItem vod = player.getCurrentSource();
            if (vod != null && player.isRendering()) {
                vod.refresh();
                if (vod.currentProgram == null)
                    return true;
            }
        }
        return false;
    }

    private boolean isSelectionPending() {
        return handleSelection(null, false, true);
    }

    private void refreshMode() {
        switch (currentMode) {
            case 2:
                channelMenu2.updateScroll();
                break;
            case 3:
                listPanel.applyIconsToAll();
                break;
        }
    }

    private void updateTimers() {
        long now = System.currentTimeMillis();

        // A lastEventTime of 0 means the side buttons are already hidden. They stay up while
        // settings are visible.
        if (!isSettingsVisible() && lastEventTime != 0 && now - lastEventTime > 3000L) {
            lastEventTime = 0;
            MainActivity.instance.hideSideButtons();
        }
        // redraw while an overlay is showing, otherwise at most every 500 ms
        boolean cdo;
        if (player.isHardwareDecoding() && (dimLayer == null || !dimLayer.onDetach()) &&
                (channelMenu == null || !channelMenu.isShowing()) &&
                (auxBar == null || !auxBar.isShowing()) &&
                (infoPopup == null || !infoPopup.isShowing()) &&
                (clockView == null || !clockView.isActive()) &&
                (infoPanel == null || !infoPanel.isVisibleNow(true) && infoPanel.getState() != 1) &&
                (currentMode != 1 || channelPanel == null || !channelPanel.isShowing()) &&
                (currentMode != 2 || channelMenu2 == null || !channelMenu2.isShowing()) &&
                (currentMode != 3 || listPanel == null || !listPanel.isShowing()) &&
                (labelA == null || !labelA.isShowing()) &&
                (buttonP == null || !buttonP.isShowing()) &&
                (brightnessBar == null || !brightnessBar.isShowing()) &&
                (chapterLayer == null || !chapterLayer.isShowing()) &&
                (bottomBadge == null || !bottomBadge.isShowing()) &&
                (captionLayer == null || !captionLayer.isShowing()) &&
                (dimmer == null || !dimmer.isShowing()) &&
                (assignPanel == null || !assignPanel.isShowing()) &&
                (infoMenu == null || !infoMenu.isShowing()) &&
                (channelList == null || !channelList.isShowing()) &&
                (audioDelayMenu == null || !audioDelayMenu.isShowing()) &&
                (clockHolder == null || !clockHolder.isShowing()) &&
                (bookmarkLayer == null || !bookmarkLayer.isShowing()) &&
                (hud == null || !hud.isActive())) {
            if (isDirty) {
                cdo = true;
                isDirty = false;
            } else
                cdo = !(lastFrameTime != 0 && lastFrameTime + 500L >= now);
        } else {
            isDirty = true;
            cdo = true;
        }
        // update the time once a minute
        if (clockLayer != null) {
            // The whole-minute index changes once per minute, so setClock runs at most once a
            // minute.
            long minute = now / 60000L;
            if (clockUpdateTime == 0 || clockUpdateTime < minute) {
                clockUpdateTime = minute;
                setClock(false);
                cdo = true;
            }
        }
        if (cdo) {
            invalidate();
            lastFrameTime = now;
        }

        // Digit input is committed 3 seconds after lastSeekTime. Menus close only if the commit
        // and dismiss both succeed while hardware decoding.
        if (lastSeekTime != 0 && now - lastSeekTime > 3000L) {
            if (channelPanel != null && channelPanel.commitDigitInput() && dismissOverlays(true) &&
                    player.isHardwareDecoding()) {
                closeOtherMenus((Carousel) null, true);
            }
            lastSeekTime = 0;
        }

        // look for a due programme reminder every 5 seconds
        if (!isRunning && lastActionTime + 5000L < now) {
            if (brightnessBar == null || !brightnessBar.isShowing()) {
                currentProgram = ReminderScheduler.takeDueReminder(now);
                if (currentProgram != null) {
                    if (channelPanel != null)
                        channelPanel.reloadContent();
                    showWatchDialog();
                    lastUpdateTime = now;
                }
            }
            lastActionTime = now;
        }

        // close the reminder dialog 15 seconds after showing it
        if (currentProgram != null && lastUpdateTime + 15000L < now) {
            closeOptionsMenu();
        }

        // apply a pending seek 2 seconds after its last change
        if (dimLayer != null && dimLayer.lastChangeMillis + 2000L < now) {
            // The seek is applied once no change has come for 2 seconds. The info bar is shown
            // only if the seek happened and the bar is not already visible.
            if (dimLayer.seekPlayer(player) &&
                    !infoPanel.isVisibleNow(false)) {
                infoPanel.showWithTimeout(OsdRenderer.getHideDelay());
            }
            // The controller is released whether or not the seek took effect.
            dimLayer.release();
            dimLayer = null;
        }

        // sleep timer: stop when it runs out, warn 30 seconds before
        if (hideAt != 0) {
            if (hideAt < now) {
                hideAt = 0;
                if (player.isHardwareDecoding()) {
                    // On expiry the decoder and secondary output are stopped, any warning dialog
                    // is closed, and hideAt is cleared so this fires once.
                    player.releaseDecoder();
                }
                if (player.isSecondaryActive()) {
                    player.canRenderFrame();
                }

                if (dimmer != null) {
                    dimmer.close();
                    dimmer = null;
                }
                showAutoMenu();
            } else if (dimmer == null && (muteCount != frameCounter) &&
                    (hideAt - now) / 1000L < 30L) {
                // Without hardware decoding no dialog is made and the check repeats on the next
                // pass.
                if (player.isHardwareDecoding()) {
                    closeOtherMenus((Carousel) null, true);
                    TouchTracker.reset();
                    dimmer = new SleepTimerMenu(this, sleepDialogX, sleepDialogY,
                            sleepDialogWidth, sleepDialogHeight, true, hideAt);
                    frameCounter = muteCount;
                }
            }
        }
    }

    private void channelUp() {
        // Nothing happens if the current item cannot be played.
        if (!tryPlayCurrent(true)) return;
        // Key code 9 is sent here and channelDown sends 10.
        channelPanel.handleKey(9);
        // After a zap that closed the overlays, selection is cleared in all three lists so the
        // next open starts unselected.
        if (dismissOverlays(true) && player.isHardwareDecoding()) {
            channelPanel.setSelection(-1);
            channelMenu2.setSelection(-1);
            if (listPanel != null)
                listPanel.setSelection(-1);
        }
    }

    private void channelDown() {
        if (!tryPlayCurrent(true)) return;
        channelPanel.handleKey(10);
        if (dismissOverlays(true) && player.isHardwareDecoding()) {
            channelPanel.setSelection(-1);
            channelMenu2.setSelection(-1);
            if (listPanel != null)
                listPanel.setSelection(-1);
        }
    }
}
