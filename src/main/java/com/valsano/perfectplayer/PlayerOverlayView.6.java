package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.Menu;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.TimedOverlay;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A View drawn over the video. It turns player events into panel states and sends key presses to
 * whichever overlay is showing.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

    private static float marginLeft2;
    private static float marginBottom2;
    private static float marginTop2;
    private static float marginRight2;
    private static SizeExpression fontNormal;
    private static SizeExpression fontLight;
    private static float lineSpacing;
    private static float baseTextSize;
    private static float itemPadding;
    private static SizeExpression fontBold;
    private static SizeExpression fontTitle;
    private static SizeExpression bottomSlot;
    private static SizeExpression focusedIcon;
    private static SizeExpression centerSlot;

    public static boolean isRightToLeft = false;

    private TimedOverlay hud;
    private BitmapSprite backgroundLayer;
    private ScrollingText clockLayer;
    private OsdRenderer infoPanel;
    private PlaybackMenu bottomBar;
    private PlaybackStateIcon errorLayer;
    private ChannelListPanel channelPanel;
    private FileBrowserWindow channelMenu2;
    private PluginListView listPanel;
    private MediaListMenu infoPopup;
    private PlaybackMenu auxBar;
    private DraggableWidget groupWidget;
    private OptionsWindow infoMenu;
    private SearchMenu channelList;
    private EpgInfoWindow clockHolder;
    private DraggableWidget buttonWidget;
    private DraggableWidget brightnessBar;
    private YesNoDialog chapterLayer;
    private DraggableWidget bottomBadge;
    private PinDialogWindow captionLayer;
    private SleepTimerMenu dimmer;
    private EpgTimelinePanel assignPanel;
    private DraggableWidget audioDelayMenu;
    private Menu bookmarkLayer;
    private ClockView clockView;
    private RemoteControlOverlay channelMenu;

    private SimpleDateFormat timeFormat;

    private VideoPlayer player;

    // playback
    private ChannelItem currentChannel;
    private ChannelItem nextFrame;

    private Bitmap iconMain;
    private Bitmap bitmapLeft;
    private Bitmap secondIcon;
    private Bitmap thirdIcon;
    private Bitmap backgroundBitmap;
    private Bitmap fifthIcon;

    private PlaylistSyncThread busyDialog;
    private PlayerSettingsFragment settings;

    private long lastUpdateTime;
    private long lastActionTime;
    private long lastInfoTime;

    private ProgrammeReminder currentProgram;

    private boolean isRunning;
    private boolean inputLocked;
    private boolean isPaused;

    private ChannelItem pendingFrame;
    private int overlayAlpha;
    private boolean isLocked;

    @Override
    public void onPlaybackEvent(int event, Object arg) {
        switch (event) {
            case 0:
            case 5:
                setSubtitles(null);
                // The old options menu is released and dropped so that the next source builds a
                // fresh one.
                if (infoMenu != null) {
                    infoMenu.release();
                }
                infoMenu = null;
                if (player.getSelectedAudio() == 2) {
                    channelMenu2.updateScroll();
                } else if (player.getSelectedAudio() == 3) {
                    if (listPanel != null) {
                        listPanel.applyIconsToAll();
                    }
                }
                if ("PRE_REPLAY".equals(arg)) {
                    infoPanel.applyState(0, 2);
                    // If the panel is already showing with no timeout, it is left as it is.
                    // Otherwise it is shown with the standard auto-hide delay.
                    if (infoPanel.isVisibleNow(false) && infoPanel.getTimeout() == 0) {
                        isLocked = false;
                        infoPanel.setAutoHide(true);
                    } else {
                        infoPanel.showWithTimeout(OsdRenderer.getAutoHideDelay());
                        isLocked = false;
                        infoPanel.setAutoHide(true);
                    }
                } else {
                    infoPanel.applyState(0, 1);
                    showAutoMenu();
                    isLocked = false;
                    infoPanel.setAutoHide(true);
                }
                break;

            case 1:
                // A reconnect shows state 2 and skips the source info below. The info is only
                // filled in for a fresh start.
                isLocked = "RECONNECTING_CHANNEL".equals(arg);
                infoPanel.applyState(1, isLocked ? 2 : 0);
                if (!isLocked) {
                    if (player.getSelectedAudio() == 1) {
                        infoPanel.setProgramEntry(player.getCurrentSource());
                    } else if (player.getSelectedAudio() == 2) {
                        String[] names = player.getChapterNames();
                        infoPanel.setMedia(names != null ? names[1] : null, null);
                    } else if (player.getSelectedAudio() == 3) {
                        String[] names = player.getChapterNames();
                        infoPanel.setMedia(names != null ? names[1] : null, listPanel != null ? listPanel.getInfoBitmap() : null);
                    }
                }
                if (channelList != null) {
                    channelList.release();
                    channelList = null;
                }
                infoPanel.setAutoHide(false);
                MainActivity.instance.setSubtitleFlag(1, true);
                return;

            case 2:
                isLocked = "RECONNECTING_CHANNEL".equals(arg);
                infoPanel.applyState(3, isLocked ? 2 : 0);
                if (!isLocked) {
                    boolean stopPlayback;
                    // Menus are closed in two situations. One is when the source type is neither 1
                    // nor 3. The other is when an overlay is open and the channel or item selected
                    // in it is the one now playing. With no overlay open for types 1 and 3, menus
                    // stay as they are.
                    if (player.getSelectedAudio() == 1 || player.getSelectedAudio() == 3) {
                        if (auxBar != null && auxBar.isShowing() ||
                                clockHolder != null && clockHolder.isShowing() ||
                                infoPopup != null && infoPopup.isShowing() ||
                                infoMenu != null && infoMenu.isShowing() ||
                                channelList != null && channelList.isShowing() ||
                                audioDelayMenu != null && audioDelayMenu.isShowing() ||
                                groupWidget != null && groupWidget.isShowing() ||
                                buttonWidget != null && buttonWidget.isShowing() ||
                                brightnessBar != null && brightnessBar.isShowing() ||
                                chapterLayer != null && chapterLayer.isShowing() ||
                                bottomBadge != null && bottomBadge.isShowing() ||
                                captionLayer != null && captionLayer.isShowing() ||
                                dimmer != null && dimmer.isShowing() ||
                                assignPanel != null && assignPanel.isShowing()) {
                            if (player.getSelectedAudio() == 1 && channelPanel.isShowing()) {
                                ChannelItem currentSource = player.getCurrentSource();
                                stopPlayback = currentSource != null && currentSource.isSameChannel(channelPanel.getSelectedChannel());
                            } else if (player.getSelectedAudio() == 3) {
                                stopPlayback = false;
                                if (listPanel != null && listPanel.isShowing()) {
                                    Panel item = listPanel.lookupItem(false);
                                    if (item instanceof OverlayBadge) {
                                        String itemName = ((OverlayBadge) item).itemName;
                                        String[] chapters = player.getChapterNames();
                                        stopPlayback = itemName != null && chapters != null && itemName.equals(chapters[1]);
                                    }
                                }
                            } else {
                                stopPlayback = false;
                            }
                        } else {
                            stopPlayback = false;
                        }
                    } else {
                        stopPlayback = true;
                    }
                    if (stopPlayback) {
                        closeOtherMenus(null, true);
                    }
                }
                buildOptionsMenu();
                // Playback has started, so the retry state is cleared. A later failure then begins
                // again from count 0.
                pendingFrame = null;
                overlayAlpha = 0;
                isLocked = false;
                return;

            case 3: {
                // arg must be null or a String, or this cast throws.
                String prevOp = (String) (arg == null ? "DEFAULT" : arg);
                switch (prevOp) {
                    case "PLAY_AFTER_PAUSE":
                        infoPanel.applyState(3, 0);
                        infoPanel.setAutoHide(false);
                        MainActivity.instance.setSubtitleFlag(1, true);
                        return;
                    default:
                        infoPanel.applyState(3, 2);
                        return;
                }
            }

            case 4: {
                String reason = (String) (arg == null ? "DEFAULT" : arg);
                switch (reason) {
                    // A pause caused by seeking or buffering shows state 2 and returns. It does
                    // not auto-hide or reset the subtitle flag.
                    case "PAUSE_AFTER_SEEKING":
                    case "PAUSE_AFTER_BUFFERING":
                        infoPanel.applyState(4, 2);
                        return;
                    default:
                        infoPanel.applyState(4, 0);
                        infoPanel.setAutoHide(true);
                        break;
                }
                break;
            }

            case 11: {
                setSubtitles(null);
                if (infoMenu != null) {
                    infoMenu.release();
                }
                infoMenu = null;
                isLocked = false;
                // This is a retry loop for loading a channel. pendingFrame holds the channel and
                // overlayAlpha counts the loads issued for it. A different channel resets the
                // count. Count 0 loads at once. Counts 1 to 9 load again after 1000 ms. From 10
                // on, the error is shown. So a channel gets at most ten loads before the error.
                if (arg instanceof ChannelItem) {
                    ChannelItem channel = (ChannelItem) arg;
                    if (!channel.isSameChannel(pendingFrame)) {
                        pendingFrame = channel;
                        overlayAlpha = 0;
                    }
                    if (overlayAlpha == 0) {
                        player.setMedia(pendingFrame);
                        overlayAlpha++;
                        isLocked = true;
                    } else if (overlayAlpha >= 10) {
                        player.showError();
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // setPaused sets inputLocked and nothing here clears it. After a
                                // pause, any delayed retry that is still queued does nothing.
                                if (inputLocked) {
                                    return;
                                }
                                player.setMedia(pendingFrame);
                                overlayAlpha++;
                            }
                        }, 1000L);
                        // isLocked stays true, so the block below is skipped and control falls
                        // through into the loading-state case.
                        isLocked = true;
                    }
                }
                // Reached only when arg was not a ChannelItem. In that case no retry was started,
                // so this shows the error state instead.
                if (!isLocked) {
                    infoPanel.applyState(2, 0);
                    infoPanel.setAutoHide(true);
                    showAutoMenu();
                    break;
                }
            }
            // a retry is pending: show the loading state
            case 6:
            case 8:
                infoPanel.applyState(1, 2);
                return;

            case 7:
                // Only an Integer argument moves the panel offset. Anything else is ignored.
                if (arg instanceof Integer) {
                    infoPanel.setOffset((float) ((Integer) arg).intValue());
                }
                return;

            case 9:
                // A non-List argument clears the subtitles.
                setSubtitles(arg instanceof List ? (List) arg : null);
                return;

            case 10:
                setSubtitles(null);
                if (infoMenu != null) {
                    infoMenu.release();
                }
                infoMenu = null;
                infoPanel.applyState(2, 0);
                showAutoMenu();
                isLocked = false;
                infoPanel.setAutoHide(true);
                break;

            default:
                return;
        }
        // Only cases that end with break reach this line. Cases that return leave the subtitle
        // flag as they set it, and cases 1 and 3 set it to true.
        MainActivity.instance.setSubtitleFlag(1, false);
    }

    /**
     * The first visible overlay in this chain takes the key, so the order of the branches sets the
     * priority. Some overlays take the key and do nothing, which stops it reaching the player.
     */
    public void handleKeyPress(int keyCode, boolean isLongPress) {
        // auxBar and groupWidget are used without a null check. Both must exist before any key
        // arrives.
        if (auxBar.isShowing()) {
            // In a right-to-left layout this key moves to the next item, mirroring the
            // left-to-right direction.
            if (isRightToLeft) {
                auxBar.selectNext();
                return;
            }
            auxBar.selectPrevious();
            return;
        } else if (dismissHint()) {
            return;
        } else if (infoPopup != null && infoPopup.isShowing()) {
            if (infoPopup.updateScroll() == 19) {
                updateDecoderText(false, true);
            } else if (infoPopup.updateScroll() == 20) {
                updateDecoderText(false, false);
            } else if (infoPopup.updateScroll() == 21) {
                applyFrameCount(false);
            } else if (isRightToLeft && infoPopup.updateScroll() == 17 && MainActivity.extraActionAvailable) {
                if (!MainActivity.instance.canRunExtraAction()) {
                    return;
                }
                showTrackSelector(false);
                MainActivity.instance.runExtraAction();
            }
            return;
        } else if (groupWidget.isShowing()) {
            Panel panel = groupWidget.getSelectedItem();
            if (panel instanceof SelectableGroup) {
                ((SelectableGroup) panel).selectPrevious();
            }
            return;
        } else if (infoMenu != null && infoMenu.isShowing()) {
            // The last entry in the menu is never adjusted by this key. The "audio_shift" entry is
            // also left alone when its index is 0.
            if (infoMenu.getSelectedIndex() != infoMenu.getItems().size() - 1) {
                Panel panel2 = infoMenu.getSelectedItem();
                if (panel2 instanceof CyclingLabel) {
                    CyclingLabel text = (CyclingLabel) panel2;
                    if (!"audio_shift".equals(text.label) || text.index != 0) {
                        refreshMenuSelection(false);
                    }
                }
            }
            return;
        } else if (channelList != null && channelList.isShowing()) {
            channelList.handleNext();
            return;
        } else if (audioDelayMenu != null && audioDelayMenu.isShowing()) {
            // Every item in this menu must be an OverlayBadge, or this cast throws.
            OverlayBadge badgePanel = (OverlayBadge) audioDelayMenu.getSelectedItem();
            if ("pip_player_position".equals(badgePanel.label)) {
                setPipPosition(badgePanel, false);
            } else if ("pip_player_size".equals(badgePanel.label)) {
                setPipSize(badgePanel, false);
            }
            return;
        } else if (buttonWidget != null && buttonWidget.isShowing()) {
            return;
        } else if (brightnessBar != null && brightnessBar.isShowing()) {
            return;
        } else if (chapterLayer != null && chapterLayer.isShowing()) {
            return;
        } else if (bottomBadge != null && bottomBadge.isShowing()) {
            return;
        } else if (captionLayer != null && captionLayer.isShowing()) {
            captionLayer.pressSelect();
            return;
        } else if (dimmer != null && dimmer.isShowing()) {
            return;
        } else if (assignPanel != null && assignPanel.isShowing()) {
            assignPanel.seekBackward();
            return;
        } else if (channelPanel != null && channelPanel.isShowing()) {
            if (channelPanel.getViewMode() == 1 && (channelPanel.isAdditionalVisible() && (channelPanel.getMode() == 3 || channelPanel.getMode() == 4 || channelPanel.getMode() == 2) || channelPanel.getMode() == 5 || channelPanel.getMode() == 6)) {
                if (!isLongPress && keyCode != 1) {
                    onDownKey(false, 1);
                    return;
                }
                if (keyCode != 0 || channelPanel.getMode() != 3) {
                    channelPanel.handleKey(7);
                    return;
                }
            } else if (!isLongPress && keyCode != 1 || channelPanel.getViewMode() != 3) {
                if (!isLongPress || !channelPanel.isAdditionalVisible() || (channelPanel.getViewMode() != 1 && channelPanel.getViewMode() != 2)) {
                    channelPanel.handleKey(7);
                    return;
                }
                if (!channelPanel.canScrollList()) {
                    ChannelItem channel = channelPanel.getSelectedChannel();
                    if (StreamUrlBuilder.resolveMode(channel) != 0) {
                        showDetails(processFrame(channel));
                        return;
                    }
                }
            }
            channelPanel.handleKey(2);
            return;
        } else if (channelMenu2 != null && channelMenu2.isShowing()) {
            channelMenu2.goBack();
            return;
        } else if (listPanel != null && listPanel.isShowing()) {
            if (!isLongPress && keyCode != 1) {
                listPanel.handleCommand(5);
            } else {
                listPanel.requestRefresh();
            }
            return;
        } else if (MainActivity.prefs.getBoolean("pref_key_change_volume_by_left_right_keys", false)) {
            seekForward();
            return;
        }
        // Without hardware decoding the type is -1, so none of the branches below run.
        int currentAudio = player.isHardwareDecoding() ? player.getSelectedAudio() : -1;
        if (currentAudio != 1) {
            if (currentAudio == 2 || currentAudio == 3) {
                stepToEntry(null, 2, false);
            }
        } else {
            ChannelItem current = player.getCurrentSource();
            // A source with a non-zero addedAt steps within its own entry instead of changing
            // channel.
            if (current != null && current.addedAt != 0L) {
                stepToEntry(current, 2, false);
                return;
            }
            if (isVodFinished()) {
                stepToEntry(null, 2, false);
                return;
            }
            // When a previous channel is remembered and can be focused, the selection moves back
            // one. Otherwise the selection is kept where it is.
            if (nextFrame != null && currentChannel != null && channelPanel.focusChannel(nextFrame)) {
                if (dismissOverlays(true) && player.isHardwareDecoding()) {
                    channelPanel.moveSelection(-1);
                }
            } else {
                channelPanel.moveSelection(0);
            }
        }
    }

    /**
     * Builds the popup as a header with a single description item. index is passed straight to
     * moveSelection.
     */
    public void showPopupMenu(String text, String desc, int imageType, int index) {
        OverlayBadge menuItem = new OverlayBadge();
        menuItem.itemName = text;

        // The padding is fractions for the sides of the icon. It is only applied in the split
        // theme style, and other styles get null.
        float[] padding = {0.002f, 0.004f, 0.002f, 0.004f};
        switch (imageType) {
            case 1:
                menuItem.setBitmapAndPadding(iconMain, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 2:
                // Icons for types 2 to 5 are loaded from the theme on first use and then cached in
                // their fields.
                if (secondIcon == null) {
                    secondIcon = ThemeResources.getIcon(2029);
                }
                menuItem.setBitmapAndPadding(secondIcon, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 3:
                if (thirdIcon == null) {
                    thirdIcon = ThemeResources.getIcon(2030);
                }
                menuItem.setBitmapAndPadding(thirdIcon, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 4:
                if (backgroundBitmap == null) {
                    backgroundBitmap = ThemeResources.getIcon(2031);
                }
                menuItem.setBitmapAndPadding(backgroundBitmap, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 5:
                if (fifthIcon == null) {
                    fifthIcon = ThemeResources.getIcon(2032);
                }
                menuItem.setBitmapAndPadding(fifthIcon, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 6:
                menuItem.setBitmapAndPadding(bitmapLeft, !ThemeResources.isSplitStyle() ? null : padding);
                // With no bitmap, the item falls back to the theme image path "update.png".
                if (bitmapLeft == null) {
                    menuItem.imagePath = ThemeResources.themeUri("update.png");
                }
                break;
            default:
                break;
        }
        menuItem.textStyle = ThemeResources.windowTitle;
        menuItem.fillColor = ThemeResources.windowTitleBg;
        // 2 is used for right-to-left text and 0 otherwise. The same mapping is used for the
        // summary item below.
        menuItem.textDirection = isRightToLeft ? 2 : 0;
        menuItem.setMarquee(true, 2000, 2000);
        bookmarkLayer.setHeader(menuItem);

        OverlayBadge summary = new OverlayBadge();
        summary.itemName = desc;
        summary.setMarquee(true, 2000, 2000);

        ArrayList<Panel> menu = new ArrayList<>(1);
        menu.add(summary);

        summary.textStyle = ThemeResources.windowItem;
        summary.textDirection = !isRightToLeft ? 0 : 2;

        bookmarkLayer.setItems(menu);
        bookmarkLayer.moveSelection(index);
    }

    public void setTrackLanguage(String text, boolean isDigit) {
        channelPanel.setChannelAlias(text, isDigit);
    }

    public void setPlaylist(ArrayList<ChannelItem> channels) {
        channelPanel.mergeChannelInfo(channels);
    }

    /**
     * isRunning marks the first load. Only then are expired reminders dropped and the last channel
     * restored, and the flag is cleared afterwards. Later loads close any open search, badge or
     * delay menu and show the menu again.
     */
    public void loadMedia(ArrayList<ChannelItem> sources, ArrayList<PlaylistEntry> empty, boolean selectFirst, boolean selectFirst2) {
        if (isRunning) {
            ReminderScheduler.removeExpired();
            // This pushes the action timestamp 5000 ms ahead of now.
            lastActionTime = System.currentTimeMillis() + 5000L;
        }
        channelPanel.setData(sources, empty, selectFirst2);
        if (selectFirst) {
            showAutoMenu();
        }
        updateSourceList();
        if (isRunning) {
            restoreLastChannel();
            isRunning = false;
        } else if (channelList != null || bottomBadge != null || audioDelayMenu != null) {
            closeOtherMenus(null, true);
            showAutoMenu();
        }
        infoPanel.selectNextEntry(sources);
    }

    public void setOptions(List<String> suggestions) {
        if (channelList != null) {
            // While the list is animating, a null suggestion list leaves it untouched. Otherwise
            // the track selector is closed before the suggestions are applied.
            if (channelList.updateAnimation()) {
                if (suggestions == null) {
                    return;
                }
                showTrackSelector(false);
            }
            channelList.setSuggestions(suggestions);
        }
    }

    /**
     * This stops the sync thread if one exists. It also locks input for good, which cancels queued
     * channel retries, and stores the paused flag.
     */
    public void setPaused(boolean mute) {
        if (busyDialog != null) {
            busyDialog.stop(mute);
        }
        inputLocked = true;
        isPaused = mute;
    }
}
