package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.view.View;

import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.Menu;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.TimedOverlay;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.VodPlaylist;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

    private long lastUpdateTime;

    private int currentMode;

    /** Splash screen **/
    private ClockView clockView;

    private SleepTimerMenu dimmer;

    /** Player **/
    private VideoPlayer player;

    private OptionsWindow infoMenu;

    private long lastActionTime;
    private static float indicatorLeft, indicatorTop, indicatorRight, indicatorBottom;
    public static float noteLeft, noteTop, noteRight, noteBottom;
    private static SizeExpression sizeExpression;

    /** Custom text shown at the top for free version **/
    private ScrollingText chapterList;

    private boolean controlsVisible;

    private Menu currentMenu;

    private boolean bookmarkVisible;

    private OsdRenderer infoPanel;
    private DraggableWidget bottomBadge;
    private ScrollingText clockLayer;
    private ChannelListPanel channelPanel;

    private PinDialogWindow captionLayer;

    /** Status indicator **/
    private PlaybackStateIcon errorLayer;

    private BitmapSprite backgroundLayer;

    private DraggableWidget audioDelayMenu;

    /** Shows the volume level **/
    private TimedOverlay hud;

    private EpgTimelinePanel assignPanel;

    private PlaylistSyncThread busyDialog;

    private FileBrowserWindow channelMenu2;

    private PluginListView listPanel;

    /** VOD channels list **/
    private VodPlaylist gestureState;

    public void openAspectRatioMenu() {
        openMenu("aspect_ratio", 2);
    }

    public void setChannelsVOD(ArrayList<ChannelItem> channels) {
        updateSourceList();
        if (gestureState != null) {
            gestureState.setItems(channels);
            // In mode 3, a panel already showing this VOD list is given it again after its items
            // are replaced.
            if (currentMode == 3 && listPanel != null && listPanel.getSource() == gestureState) {
                listPanel.setSource(gestureState);
            }
        }
    }

    public void setShowFreeVersionNote(boolean showFreeVersionNote) {
        // On Fire TV the note is never shown, whatever the flag says.
        bookmarkVisible = !MainActivity.isFireTv && showFreeVersionNote;
        // The note is built only once, on the first request. Its bounds come from the static note
        // fields, so those must be set before that first call.
        if (bookmarkVisible && chapterList == null) {
            chapterList = new ScrollingText();
            chapterList.setBounds(noteLeft, noteTop, noteRight, noteBottom);
            chapterList.setFillColor(1);
            chapterList.setText(MainActivity.appContext.getString(com.lotus.live.R.string.text_free_version), ThemeResources.fvNoteFg);
        }
    }

    public void setSplashStart(boolean splashStart) {
        if (clockView == null) {
            return;
        }
        clockView.release();
        clockView.setVisible(splashStart);
    }

    public void setStartedFromRemoteIntent(boolean startedFromRemoteIntent) {
        this.controlsVisible = startedFromRemoteIntent;
    }

    public void setStatusIndicator(int status) {
        if (errorLayer == null) {
            // Created on first use from the static indicator bounds and starting in state 1. A
            // first status of 1 therefore loads nothing.
            errorLayer = new PlaybackStateIcon(indicatorLeft, indicatorTop, indicatorRight, indicatorBottom, true);
            errorLayer.setState(1);
        }
        // A repeated status is ignored, so load runs only on a change.
        if (status != errorLayer.getState()) {
            errorLayer.load(status, 0);
        }
    }

    public void setVolume(float volume) {
        player.changeVolume(volume);
        // The level is read back from the player, so the HUD shows the player's value rather than
        // the requested one.
        volume = player.getVolume();
        hud.setLevelFor(volume, 3000);
    }

    public void openAudioTrackMenu() {
        openMenu("audio_track", 4);
    }

    /**
     * Go to the next channel unless an open menu keeps the key, which then gets it instead
     */
    public void startPlaybackIfReady() {
        // Each panel lets the move through if it is hidden or can be closed. listPanel may be
        // null, but channelPanel and channelMenu2 must already exist. If any panel holds the key,
        // it gets a down-key press instead.
        if ((!channelPanel.isVisible() || canCloseMenu(channelPanel)) &&
                (!channelMenu2.isVisible() || canCloseMenu(channelMenu2)) &&
                (listPanel == null || !listPanel.isVisible() || canCloseMenu(listPanel))) {
            channelUp();
        } else {
            onDownKey(true, 0);
        }
    }

    public void applyAudioSettings() {
        // Key 1 is forwarded only in mode 1, while the panel is both visible and showing.
        if (currentMode == 1 && channelPanel.isVisible() && channelPanel.isShowing()) {
            channelPanel.handleKey(1);
        }
    }

    public void openSubtitlesMenu() {
        openMenu("subtitles", 5);
    }

    public void openZoomMenu() {
        openMenu("zoom_mode", 3);
    }

    public void handleBackPressed() {
        if (player.isHardwareDecoding()) {
            player.setLooping(true);
        } else {
            handleKey(0);
        }
    }

    /**
     * Go to the previous channel unless an open menu keeps the key, which then gets it instead
     */
    public void startPlaybackAfterCheck() {
        // Same checks as startPlaybackIfReady. A held key goes to the panel as an up-key press.
        if ((!channelPanel.isVisible() || canCloseMenu(channelPanel)) &&
                (!channelMenu2.isVisible() || canCloseMenu(channelMenu2)) &&
                (listPanel == null || !listPanel.isVisible() || canCloseMenu(listPanel))) {
            channelDown();
        } else {
            onUpKey(true, 0);
        }
    }

}
