package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.lotus.live.R;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.HintOverlay;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginSource;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import com.valsano.perfectplayer.ui.ListMenu;
import com.valsano.perfectplayer.Menu;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.ui.TextStyle;
import com.valsano.perfectplayer.osd.TimedOverlay;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.util.BitmapPool;
import com.valsano.perfectplayer.util.LogoFileUtils;
import java.util.ArrayList;

/**
 * Overlay drawn over playback that owns the on-screen menus and routes remote keys to whichever of
 * them is visible.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener
{
    /**
     * Layout sizes are static and shared by every instance; dialogs and the EPG panel are built
     * from them.
     */
    private static float menuTextSize;
    private static float marginLeft2;
    private static float marginRight2;
    private static float baseTextSize;
    private static float smallTextSize;
    private static float lineSpacing;
    private static float iconSize;
    private static float dialogX;
    private static float itemPadding;
    private static float dialogY;
    private static float dialogW;
    private static TextStyle titleStyle;
    private static float dialogH;
    private static TextStyle textStyle;
    private static TextStyle hintStyle;
    private static float epgX;
    private static float epgY;
    private static float epgW;
    private static float epgH;
    private static final String TAG = PlayerOverlayView.class.getSimpleName();
    /**
     * A static flag for all instances; it flips left/right in the aux bar and turns off voice
     * recognition from the info popup.
     */
    public static boolean isRightToLeft = false;

    private BitmapSprite backgroundLayer;
    private TimedOverlay hud;
    private EpgInfoWindow clockHolder;
    private OsdRenderer infoPanel;
    private ChannelListPanel channelPanel;
    private FileBrowserWindow channelMenu2;
    private PluginListView listPanel;
    private MediaListMenu infoPopup;
    private PlaybackMenu auxBar;
    private ListMenu labelA;
    private OptionsWindow infoMenu;
    private SearchMenu channelList;
    private HintOverlay hint;
    private ListMenu buttonP;
    private ListMenu brightnessBar;
    private YesNoDialog chapterLayer;
    private ListMenu bottomBadge;
    private PinDialogWindow captionLayer;
    private SleepTimerMenu dimmer;
    private EpgTimelinePanel assignPanel;
    private ListMenu audioDelayMenu;
    private ArrayList<PluginSource> channels;
    private VideoPlayer player;
    private int currentMode;
    private PlaylistSyncThread busyDialog;
    private PlayerSettingsFragment settings;
    private long lastEventTime;
    private long lastActionTime;
    private long lastUpdateTime;
    private VodPlaylist gestureState;
    private boolean isRunning;

    /**
     * Routes the up key to the first visible overlay in this fixed order, so a single press never
     * moves two menus. A held key pages instead of stepping. auxBar and labelA are used without
     * null checks and must exist before any key arrives.
     */
    public void onUpKey(boolean held, int pivotX)
    {
        if (auxBar.isVisible())
        {
            // Only entries 4 and 5 act; any other selection still consumes the key.
            int type = auxBar.getSelectedIndex();
            if (type == 4) {
                hideAuxBar();
                setMenuVisible(true);
            } else if (type == 5) {
                hideAuxBar();
                showCropPanel();
            }
            return;
        }
        if (dismissHint())
            return;
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (!held)
                this.infoPopup.moveUp();
            else
                this.infoPopup.pageUp();
            return;
        }
        else if (this.infoMenu != null && this.infoMenu.isVisible())
        {
            if (!held)
                this.infoMenu.moveUp();
            else
                this.infoMenu.pageUp();
            return;
        }
        else if (this.channelList != null && this.channelList.isVisible())
        {
            this.channelList.navigateVertical(held);
            return;
        }
        else if (this.audioDelayMenu != null && this.audioDelayMenu.isVisible())
        {
            if (!held)
                this.audioDelayMenu.moveUp();
            else
                this.audioDelayMenu.pageUp();
            return;
        }
        else if (this.labelA.isVisible())
        {
            if (!held)
                this.labelA.moveUp();
            else
                this.labelA.pageUp();
            return;
        }
        else if (this.buttonP != null && this.buttonP.isVisible())
        {
            if (!held)
                this.buttonP.moveUp();
            else
                this.buttonP.pageUp();
            return;
        }
        else if (this.brightnessBar != null && this.brightnessBar.isVisible())
        {
            if (!held)
                this.brightnessBar.moveUp();
            else
                this.brightnessBar.pageUp();
            return;
        }
        else if (this.chapterLayer != null && this.chapterLayer.isVisible())
        {
            if (!held)
                this.chapterLayer.moveUp();
            else
                this.chapterLayer.pageUp();
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            if (!held)
                this.bottomBadge.moveUp();
            else
                this.bottomBadge.pageUp();
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            this.captionLayer.navigateRow(held);
            return;
        }
        else if (this.dimmer != null && this.dimmer.isVisible())
        {
            if (!held)
                this.dimmer.moveUp();
            else
                this.dimmer.pageUp();
            return;
        }
        else if (this.assignPanel != null && this.assignPanel.isVisible())
        {
            if (!held)
                this.assignPanel.moveUp();
            else
                this.assignPanel.pageUp();
            return;
        }
        else if (this.channelPanel != null && this.channelPanel.isVisible())//channels list
        {
            if (!held)
            {
                if (pivotX == 0)
                    this.channelPanel.handleKey(4);
                else
                    this.channelPanel.moveUp();
            }
            else
                this.channelPanel.handleKey(6);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            if (!held)
                this.channelMenu2.moveUp();
            else
                this.channelMenu2.pageUp();
            return;
        }
        else if (this.listPanel != null && this.listPanel.isVisible())
        {
            if (!held)
                this.listPanel.handleCommand(2);
            else
                this.listPanel.handleCommand(4);

            return;
        }
        // Up and down are mirrored: up uses direction 2 and channelDown(), down uses direction 1
        // and channelUp(). Change both handlers together. Without hardware decoding, selectedAudio
        // stays -1 and no case matches.
        int selectedAudio = -1;
        if (player.isHardwareDecoding())
            selectedAudio = player.getSelectedAudio();

        switch (selectedAudio)
        {
            case 1:
                ChannelItem item = player.getCurrentSource();
                // A nonzero addedAt seeks within the current item instead of switching channel.
                if (item != null && item.addedAt != 0L)
                {
                    seek(item, 2, true);
                    return;
                }

                channelDown();
                return;

            case 2:
            case 3:
            {
                seek(null, 2, true);
                return;
            }
        }
    }

    //return from settings
    public void setMode(boolean isPopupOutOfLayer, boolean dissmissClockHolder)
    {
        // Runs on return from settings and undoes openSettings: it clears subtitle flag 4 and
        // restarts the event clock that openSettings set to 0.
        MainActivity activity = MainActivity.instance;
        // 4 survives only on the logo-assign path when the local flag is set; every other path
        // overwrites it.
        int listViewMode = 4;
        activity.setSubtitleFlag(4, false);
        lastEventTime = System.currentTimeMillis();
        if (isPopupOutOfLayer)
        {
            // Standby is started before it is bound, and unbound before it is stopped.
            if (MainActivity.prefs.getBoolean("pref_key_enable_perfect_remote", false))
            {
                MainActivity.instance.startStandbyService();
                MainActivity.instance.bindStandby();
            }
            else
            {
                MainActivity.instance.unbindStandby();
                MainActivity.instance.stopStandbyService();
            }

            channelPanel.reloadContent();
        }

        if (MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false))
        {
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean("pref_key_local_logos_assign_mode", true);
            editor.apply();
        }

        // The list mode is picked from the first enabled assign or management preference, in this
        // priority order.
        ChannelListPanel panel = this.channelPanel;

        if (MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false))
            listViewMode = 2;
        else if (MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false))
        {
            // apply() updates the in-memory preferences at once, so this sees the flag written
            // just above; logo-assign mode therefore always ends in list mode 4.
            if (!MainActivity.prefs.getBoolean("pref_key_local_logos_assign_mode", false))
                listViewMode = 3;
        }
        else if (MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false))
            listViewMode = 5;
        else if (MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false))
            listViewMode = 6;
        else
            listViewMode = 1;

        panel.setMode(listViewMode, true);

        setClock(dissmissClockHolder);
    }

    /**
     * Consumes the key when a hint is shown, hiding it after 250 ms; in IPTV mode the channel list
     * also jumps back to the top.
     */
    public boolean dismissHint()
    {
        if (hint != null && hint.isVisible())
        {
            hint.hideDelayed(250);
            if (currentMode == 1)
                channelPanel.scrollTo(0, false);
            return true;
        }
        return false;
    }

    public boolean showSaveDialog(int i, int i2)
    {
        // Returns false when nothing is unsaved, so the caller goes on; otherwise it shows the
        // save prompt and the caller must stop.
        if (!channelPanel.hasUnsavedChanges())
            return false;
        showPopupMenu(MainActivity.appContext.getString(R.string.text_save), ThemeResources.getBitmap(2028), i, i2);
        return true;
    }

    public boolean selectChannel(ChannelItem channelItem, boolean flag)
    {
        boolean started = false;
        // Plays only items the panel allows; an item without a source is passed on as null.
        if (channelItem != null && channelPanel.canPlay(channelItem)
                && startPlayback(channelItem.source == null ? null : channelItem, flag, false))
            started = true;

        // Menus close only after playback actually started under hardware decoding.
        if (started && player.isHardwareDecoding())
            closeOtherMenus((Menu) null, true);
        return started;
    }

    public boolean openPath(String path)
    {
        return this.channelMenu2 != null && this.channelMenu2.openPath(path);
    }

    public void playSelectedFile(int position)
    {
        Panel item = channelMenu2.getFocusedItem(true);
        String path = channelMenu2.getCurrentPath();
        if (item != null && path != null)
        {
            // No separator is inserted here, so the path from getCurrentPath() has to end with
            // one.
            String fullPath = path + ((OverlayBadge) item).name;
            // -1 means resume; when the stored position is not positive, playback starts from 0.
            if (position == -1)
            {
                // resume from the stored position when there is one
                long savedPosition = player.getSavedPosition(fullPath);
                if (savedPosition <= 0L)
                    player.play(fullPath, fullPath, 2, 0);
                else
                    resumePlayback(savedPosition, 0L, true);
            }
            else
                player.play(fullPath, fullPath, 2, position);
        }
    }

    public void configureBuffers(int scenePrimer, int viewModeOverride)
    {
        // Pools are cleared on every call, even when no limits are set afterwards because
        // scenePrimer is not 1.
        BitmapPool.clearAll();

        if (scenePrimer != 1)
            return;
        //init player buffers
        if (viewModeOverride <= 0)
        {
            if (this.channelPanel != null)
                viewModeOverride = this.channelPanel.getViewMode();
        }
        switch (viewModeOverride)
        {
            case 1:
                // For 8 lines this gives 16 for pools 101 and 102 and 64 for pool 201.
                int compactCount = getLinesQnt() * 2;
                BitmapPool.setMaxCount(101, compactCount);
                BitmapPool.setMaxCount(102, compactCount);
                BitmapPool.setMaxCount(201, compactCount * 4);
                break;

            case 2:
                double lines = getLinesQnt();
                // For 8 lines, floor(8 / 1.5) = 5, so (5 + 1) * 2 = 12 bitmaps for each of pools
                // 101 to 103.
                int animatedCount = ((int) Math.floor(lines / 1.5) + 1) * 2;
                BitmapPool.setMaxCount(101, animatedCount);
                BitmapPool.setMaxCount(102, animatedCount);
                BitmapPool.setMaxCount(103, animatedCount);
                BitmapPool.setMaxCount(301, 10);
                BitmapPool.setMaxCount(302, 30);
                BitmapPool.setMaxCount(303, 30);
                // Returns rather than breaks, so view mode 2 never gets the pool 401 limit applied
                // after the switch.
                return;

            case 3:
                // For 9 lines, floor(9 / 2) = 4, so (4 + 1) * 3 * 2 = 30 per pool; the result is
                // the same whether getLinesQnt() divides as int or as double.
                int wallCount = ((int) Math.floor(getLinesQnt() / 2) + 1) * 3 * 2;
                BitmapPool.setMaxCount(101, wallCount);
                BitmapPool.setMaxCount(102, wallCount);
                BitmapPool.setMaxCount(103, wallCount);
                BitmapPool.setMaxCount(105, wallCount);
                BitmapPool.setMaxCount(104, wallCount);
                break;

            default:
                return;
        }

        BitmapPool.setMaxCount(401, 14);
    }

    public void onLeftRightKey(int pivotX, boolean held)
    {
        if (auxBar.isVisible())
        {
            // Right-to-left layout swaps the direction, so the bar steps the other way.
            if (isRightToLeft)
                auxBar.moveDown();
            else
                auxBar.moveUp();
            return;
        }
        if (dismissHint())
            return;
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (this.infoPopup.updateScroll() == 19)
                updateDecoderText(true, true);
            else if (this.infoPopup.updateScroll() == 20)
                updateDecoderText(true, false);
            else if (this.infoPopup.updateScroll() == 21)
                applyFrameCount(true);
            else if (!isRightToLeft && this.infoPopup.updateScroll() == 17 && MainActivity.fullVersionUnlocked)//voice recognition
            {
                if (!MainActivity.instance.hasMicPermission())
                    return;
                showTrackSelector(false);
                MainActivity.instance.startVoiceRecognition();
            }
            return;
        }
        else if (this.labelA.isVisible())
        {
            Panel container = this.labelA.getSelectedItem();
            if (container instanceof SelectableGroup)
                ((SelectableGroup) container).selectNext();
            return;
        }
        else if (this.infoMenu != null && this.infoMenu.isVisible())
        {
            if (this.infoMenu.getSelectedIndex() != this.infoMenu.getItems().size() - 1)
            {
                Panel container = this.infoMenu.getSelectedItem();
                if (container instanceof CyclingLabel)
                {
                    CyclingLabel textLabel = (CyclingLabel) container;
                    if (!"audio_shift".equals(textLabel.label) || textLabel.index != textLabel.texts.length - 1)
                        refreshMenuSelection(true);
                }

            }
            return;
        }
        else if (this.channelList != null && this.channelList.isVisible())
        {
            this.channelList.handlePrev();
            return;
        }
        else if (this.audioDelayMenu != null && this.audioDelayMenu.isVisible())
        {
            OverlayBadge badge = (OverlayBadge) this.audioDelayMenu.getSelectedItem();

            if ("pip_player_position".equals(badge.label))
                movePipPosition(badge, true);
            else if ("pip_player_size".equals(badge.label))
                changePipSize(badge, true);

            return;
        }
        else if (this.buttonP != null && this.buttonP.isVisible())
        {
            return;
        }
        else if (this.brightnessBar != null && this.brightnessBar.isVisible())
        {
            return;
        }
        else if (this.chapterLayer != null && this.chapterLayer.isVisible())
        {
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            this.captionLayer.pressCancel();
            return;
        }
        else if (this.dimmer != null && this.dimmer.isVisible())
        {
            return;
        }
        else if (this.assignPanel != null && this.assignPanel.isVisible())
        {
            this.assignPanel.seekForward();
            return;
        }
        else if (this.channelPanel != null && this.channelPanel.isVisible())//channels list
        {
            // && binds tighter than ||, so this is true in view mode 1 when either the additional
            // part is visible in mode 2, 3 or 4, or the mode is 5 or 6.
            if (this.channelPanel.getViewMode() == 1
                    && (this.channelPanel.isAdditionalVisible()
                        && (this.channelPanel.getMode() == 3
                        || this.channelPanel.getMode() == 4
                        || this.channelPanel.getMode() == 2)
                    || this.channelPanel.getMode() == 5
                    || this.channelPanel.getMode() == 6))
            {
                if (!held && pivotX != 1)
                {
                    // With pivotX 1, onUpKey reaches the channel panel's moveUp() rather than
                    // handleKey(4), because the same overlays are checked first there and none of
                    // them is visible.
                    onUpKey(false, 1);
                    return;
                }
                // Reached when the key is held or pivotX is 1; only pivotX 0 in mode 3 skips ahead
                // to handleKey(1) below.
                if (pivotX != 0 || this.channelPanel.getMode() != 3)
                {
                    this.channelPanel.handleKey(8);
                    return;
                }
            }
            else if ((!held && pivotX != 1 || this.channelPanel.getViewMode() != 3)
                    && (!held || !this.channelPanel.isAdditionalVisible()))
            {
                this.channelPanel.handleKey(8);
                return;
            }

            this.channelPanel.handleKey(1);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            this.channelMenu2.resetScroll();
            return;
        }
        else if (this.listPanel != null && this.listPanel.isVisible())
        {
            if (!held && pivotX != 1)
                this.listPanel.handleCommand(6);
            else
                this.listPanel.requestRemove();
            return;
        }

        // With this preference set, left and right never reach the seek handling below.
        if (MainActivity.prefs.getBoolean("pref_key_change_volume_by_left_right_keys", false))
        {
            seekBackward();
            return;
        }

        // selectedAudio stays -1 without hardware decoding, so the key does nothing below.
        int selectedAudio = -1;
        if (player.isHardwareDecoding())
            selectedAudio = player.getSelectedAudio();

        if (selectedAudio != 1)
        {
            if (selectedAudio != 2 && selectedAudio != 3)
                return;
        }
        else
        {
            if (!held)
            {
                ChannelItem item = player.getCurrentSource();
                if (item != null && item.addedAt != 0L)
                {
                    seek(item, 1, false);
                    return;
                }
            }
            else if (MainActivity.fullVersionUnlocked)
            {
                if (!MainActivity.instance.hasMicPermission())
                    return;

                showTrackSelector(false);
                if (this.channelList != null)
                    this.channelList.setRestoreRequested(true);
                return;
            }
            // While the VOD has not finished, the key toggles the info panel instead of seeking; a
            // finished one seeks.
            if (!isVodFinished())
            {
                infoPanel.showWithTimeout(0);
                infoPanel.toggleVisible();
                return;
            }
        }
        seek(null, 1, false);
    }

    public void setMenuVisible(boolean enable)
    {
        busyDialog.requestReload(enable);
    }

    public void onDownKey(boolean held, int pivotX)
    {
        // While the aux bar is shown, the down key does nothing and is consumed.
        if (auxBar.isVisible())
            return;
        if (dismissHint())
            return;
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (!held)
                this.infoPopup.moveDown();
            else
                this.infoPopup.pageDown();
            return;
        }
        else if (this.infoMenu != null && this.infoMenu.isVisible())
        {
            if (!held)
                this.infoMenu.moveDown();
            else
                this.infoMenu.pageDown();
            return;
        }
        else if (this.channelList != null && this.channelList.isVisible())
        {
            this.channelList.navigateHorizontal(held);
            return;
        }
        else if (this.audioDelayMenu != null && this.audioDelayMenu.isVisible())
        {
            if (!held)
                this.audioDelayMenu.moveDown();
            else
                this.audioDelayMenu.pageDown();
            return;
        }
        else if (this.labelA.isVisible())
        {
            if (!held)
                this.labelA.moveDown();
            else
                this.labelA.pageDown();
            return;
        }
        else if (this.buttonP != null && this.buttonP.isVisible())
        {
            if (!held)
                this.buttonP.moveDown();
            else
                this.buttonP.pageDown();
            return;
        }
        else if (this.brightnessBar != null && this.brightnessBar.isVisible())
        {
            if (!held)
                this.brightnessBar.moveDown();
            else
                this.brightnessBar.pageDown();
            return;
        }
        else if (this.chapterLayer != null && this.chapterLayer.isVisible())
        {
            if (!held)
                this.chapterLayer.moveDown();
            else
                this.chapterLayer.pageDown();
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            if (!held)
                this.bottomBadge.moveDown();
            else
                this.bottomBadge.pageDown();
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            this.captionLayer.navigateColumn(held);
            return;
        }
        else if (this.dimmer != null && this.dimmer.isVisible())
        {
            if (!held)
                this.dimmer.moveDown();
            else
                this.dimmer.pageDown();
            return;
        }
        else if (this.assignPanel != null && this.assignPanel.isVisible())
        {
            if (!held)
                this.assignPanel.moveDown();
            else
                this.assignPanel.pageDown();
            return;
        }
        else if (this.channelPanel != null && this.channelPanel.isVisible())//channels list
        {
            if (!held)
            {
                if (pivotX == 0)
                    this.channelPanel.handleKey(3);
                else
                    this.channelPanel.moveDown();
            }
            else
                this.channelPanel.handleKey(5);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            if (!held)
                this.channelMenu2.moveDown();
            else
                this.channelMenu2.pageDown();
            return;
        }
        else if (this.listPanel != null && this.listPanel.isVisible())
        {
            if (!held)
                this.listPanel.handleCommand(1);
            else
                this.listPanel.handleCommand(3);
            return;
        }
        int selectedAudio = -1;
        if (player.isHardwareDecoding())
            selectedAudio = player.getSelectedAudio();

        switch (selectedAudio)
        {
            case 1:
                ChannelItem item = player.getCurrentSource();
                if (item != null && item.addedAt != 0L)
                {
                    seek(item, 1, true);
                    return;
                }

                channelUp();
                return;

            case 2:
            case 3:
                seek(null, 1, true);
                return;
        }
    }

    public boolean closeInfoPopup()
    {
        // Cleared after closing so that the null checks in the key handlers skip it; returns
        // whether a popup was open.
        if (infoPopup != null)
        {
            infoPopup.close();
            infoPopup = null;
            return true;
        }
        return false;
    }

    public boolean showDetails(ChannelItem channelItem)
    {
        if (channelItem == null)
            return false;

        // Other menus and touch tracking are reset first, so the new timeline panel is the only
        // one taking keys.
        closeOtherMenus((Menu) null, true);
        TouchTracker.reset();
        assignPanel = new EpgTimelinePanel(this, epgX, epgY, epgW, epgH, channelItem);
        assignPanel.show(true);
        return true;
    }

    public boolean selectSource(String key)
    {
        if (listPanel != null && listPanel.isBusy())
            return false;

        if (key != null && labelA.getItems() != null)
        {
            int pos = 0;
            for (Panel container : labelA.getItems())
            {
                // pos becomes -1 on a match, a sentinel that tells the check below the key was
                // found.
                if (container instanceof OverlayBadge && key.equals(((OverlayBadge) container).label))
                {
                    labelA.select(pos);
                    pos = -1;
                    break;
                }

                pos++;
            }

            // A key that names no OverlayBadge in labelA leaves the selection as it is and rejects
            // the request; a null key uses the current selection.
            if (pos >= 0)
                return false;
        }

        Panel container = this.labelA.getSelectedItem();
        if (!(container instanceof OverlayBadge))
            return false;

        OverlayBadge badge = (OverlayBadge) container;
        if ("iptv".equals(badge.label))
        {
            channelMenu2.close();
            if (listPanel != null)
                listPanel.close();

            // Buffers are reconfigured only on an actual mode change; only IPTV mode 1 sets pool
            // limits, while modes 2 and 3 only clear the pools.
            if (currentMode != 1)
            {
                currentMode = 1;
                configureBuffers(1, 0);
            }
        }
        else if ("files".equals(badge.label))
        {
            if (!MainActivity.instance.hasStoragePermission())
                return false;

            channelPanel.close();
            if (listPanel != null)
                listPanel.close();

            if (currentMode != 2)
            {
                currentMode = 2;
                configureBuffers(0, 0);
            }
        }
        else
        {
            channelPanel.close();
            channelMenu2.close();

            if (currentMode != 3)
            {
                currentMode = 3;
                configureBuffers(0, 0);
            }

            try
            {
                // "vod" uses the VOD playlist; any other label is parsed as an index into
                // channels. A non-numeric label is only logged, the source stays unchanged, and
                // true is still returned.
                listPanel.setSource("vod".equals(badge.label)
                                ? gestureState
                                : this.channels.get(Integer.parseInt(badge.label)));
            }
            catch (NumberFormatException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return true;
    }

    public boolean applyFilter(ArrayList<Boolean> filter)
    {
        return this.channelPanel != null && this.channelPanel.setFilters(filter);
    }

    public boolean openSettings(boolean b, boolean temporal)
    {
        // The checks run in order: unsaved changes (skipped when temporal), a running sync (shows
        // a 4000 ms notice), a busy list panel, then the PIN. Each one that blocks returns false
        // without opening settings.
        if (!temporal && showSaveDialog(31, 30))
            return false;

        if (busyDialog != null && busyDialog.isRunning())
        {
            showPopupMenu(MainActivity.appContext.getString(R.string.text_info), MainActivity.instance.getString(R.string.text_please_wait), 1, 4000);
            return false;
        }
        if (listPanel != null && listPanel.isBusy())
            return false;

        // With a PIN set and b false, only the PIN dialog opens with target 1; settings stay
        // closed for now.
        if (!b && !LogoFileUtils.isPreferenceUnset("pref_key_pin"))
        {
            closeOtherMenus((Menu) null, true);
            TouchTracker.reset();
            this.captionLayer = new PinDialogWindow(this, dialogX, dialogY, dialogW, dialogH);
            this.captionLayer.setPinTarget(1, null);
            return false;
        }

        // Reset to 0 while settings are open; setMode sets it back to the current time on return.
        this.lastEventTime = 0L;
        this.settings = new PlayerSettingsFragment();
        this.settings.setSettingsHost(busyDialog);
        // Added to the back stack, so Back leaves settings and returns here.
        MainActivity.instance.getFragmentManager().beginTransaction().replace(android.R.id.content, this.settings).addToBackStack(null)
                .commit();
        MainActivity.instance.pauseController();
        // Paired with setSubtitleFlag(4, false) in setMode.
        MainActivity.instance.setSubtitleFlag(4, true);
        return true;
    }
}
