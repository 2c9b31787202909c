package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.lotus.live.R;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.Menu;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.InfoBar;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SeekController;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.VolumeIndicator;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay view that owns the on-screen menus and widgets and receives player callbacks. The static
 * metrics below are layout values shared by every instance.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

    public static float cellHeight;
    private static float blockHeight;
    private static float lineY;
    /**
     * The clock metrics are fractions of the view, which is why setClock mirrors them with 1 -
     * value.
     */
    public static float clockMarginX;
    public static float clockMarginY;
    public static float clockWidth;
    public static float clockHeight;
    private static float defaultTop;
    private static float areaHeight;
    private static float pipMenuX;
    private static float pipMenuY;
    private static float pipMenuWidth;
    private static float pipMenuHeight;
    private static SizeExpression clockFont;
    private static float cornerRadius;
    private static float bottomInset;
    private static SizeExpression lowerFont;
    private static float leftInset;
    private static SizeExpression focusedIcon;
    private static float anchorY;
    private static float contentY;
    /**
     * Indexed by displayMode, so displayMode must stay within 0..3. The default mode 1 gives 14
     * lines, or 15 in split style.
     */
    private static final int[] lineCountOptions = new int[] { 15, 14, 13, 12 };
    public static int displayMode = 1;
    /**
     * Stays 0 until assigned, so getDragThreshold returns 0 before then.
     */
    private static float dpUnit = 0.0f;
    private InfoBar clockView;
    private BitmapSprite sprite;
    private VolumeIndicator volumeIndicator;
    private OsdRenderer osdRenderer;
    private YesNoDialog yesNoDialog;
    private ChannelListPanel channelPanel;
    private FileBrowserWindow channelMenu2;
    private PluginListView listPanel;
    private OptionsWindow infoPopup;
    private RemoteControlOverlay auxBar;
    private DraggableWidget hintWindow;
    private MediaListMenu infoMenu;
    private SearchMenu channelList;
    private SeekController seekController;
    private DraggableWidget popupPanel;
    private DraggableWidget brightnessBar;
    private EpgInfoWindow chapterLayer;
    private DraggableWidget bottomBadge;
    private PinDialogWindow captionLayer;
    private SleepTimerMenu dimmer;
    private EpgTimelinePanel assignPanel;
    private DraggableWidget audioDelayMenu;
    private ScrollingText clockLayer;
    private PlaybackMenu playbackMenu;
    private ScrollingText statusText;
    private SimpleDateFormat timeFormat;
    private boolean controlsVisible;
    private ArrayList<PluginSource> channels;
    private VideoPlayer player;
    private ChannelItem currentChannel, nextFrame;
    private int currentMode;
    private PlaylistSyncThread busyDialog;
    private long lastEventTime, lastSeekTime, clockUpdateTime;
    /**
     * Tracks the last state sent to setSubtitleFlag, so only real transitions are forwarded.
     */
    private boolean hdrActive;

    /**
     * The label is stepped before its index is read, so the stored decoder matches the option now
     * shown. Index 0 and any index above 5 pass null as the choice.
     */
    private void updateDecoderText(boolean next, boolean vodMode) {
        if (infoPopup == null) {
            return;
        }
        Panel line = infoPopup.getSelectedItem();
        if (line instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) line).next();
            } else {
                ((CyclingLabel) line).previous();
            }
            // Map the selected index to its decoder value.
            String choice = null;
            if (((CyclingLabel) line).index == 1) {
                choice = MainActivity.appContext.getString(
                        R.string.array_decoder_value_auto);
            } else if (((CyclingLabel) line).index == 2) {
                choice = MainActivity.appContext.getString(
                        R.string.array_decoder_value_native);
            } else if (((CyclingLabel) line).index == 3) {
                choice = MainActivity.appContext.getString(
                        R.string.array_decoder_value_hw);
            } else if (((CyclingLabel) line).index == 4) {
                choice = MainActivity.appContext.getString(
                        R.string.array_decoder_value_sw);
            } else if (((CyclingLabel) line).index == 5) {
                choice = MainActivity.appContext.getString(
                        R.string.array_decoder_value_hw_plus);
            }
            // The boolean parameter selects which key of the options window the decoder is stored for.
            if (vodMode) {
                VideoPlayer.setDecoderForUrl(this.infoPopup.updateAnimation(), choice);
            } else {
                VideoPlayer.setDecoderForUrl(this.infoPopup.resetScroll(), choice);
            }
        }
    }

    /**
     * Acts only on a change of state: repeated calls with the same inputs send nothing. Leaving
     * HDR sets flag 16 and entering clears it.
     */
    private void updateHdrState(boolean hdrSupported, boolean wantHdr) {
        if (hdrActive) {
            if (!hdrSupported || !wantHdr) {
                MainActivity.instance.setSubtitleFlag(16, true);
                hdrActive = false;
            }
        } else {
            if (hdrSupported && wantHdr) {
                MainActivity.instance.setSubtitleFlag(16, false);
                hdrActive = true;
            }
        }
    }

    /**
     * Example: non-split style, full version (lpad 0), displayMode 1 and count 5. Then lines = 14
     * - 0 - 1 = 13, k = min(6, 13) = 6 and top = (13 - 6) / 2 + 0.5 = 4.0. That gives anchorY = 4
     * * cellHeight and blockHeight = 6 * cellHeight.
     */
    private void layoutLines(int count) {
        int lineCount = count + 1;
        boolean splitStyle = ThemeResources.isSplitStyle();
        // Without the unlocked version, two more lines are reserved.
        int lpad = MainActivity.fullVersionUnlocked ? 0 : 2;
        int lines = splitStyle ? getLinesQnt() - lpad - 2 : getLinesQnt() - lpad - 1;
        int k = (lineCount > lines) ? lines : lineCount;
        // The cast applies to (lines - k) before dividing, so odd differences keep the half line.
        float top = splitStyle ? lpad + 1 + (float) (lines - k) / 2 : (float) (lines - k) / 2 + 0.5f;
        anchorY = top * cellHeight;
        blockHeight = k * cellHeight;
        lineY = lineCount * cellHeight;
        // Keeps at least one cell below the block inside areaHeight.
        lineY = (lineY > areaHeight - cellHeight) ? areaHeight - cellHeight : lineY;
        contentY = (splitStyle ?
                (ThemeResources.isInfoBarOnTop() ? OsdRenderer.scaleFactor + cellHeight : cellHeight / 2)
                : defaultTop) + (areaHeight - lineY) / 2;
    }

    public static float getDragThreshold() {
        return dpUnit;
    }

    public static int getLinesQnt() {
        return ThemeResources.isSplitStyle() ? lineCountOptions[displayMode] + 1 : lineCountOptions[displayMode];
    }

    private void applyFrameCount(boolean next) {
        // A busy state (showBusyMessage returns true) leaves the value unchanged.
        if (infoPopup == null || showBusyMessage(true)) {
            return;
        }
        Panel line = infoPopup.getSelectedItem();
        if (line instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) line).next();
            } else {
                ((CyclingLabel) line).previous();
            }
            // Parse the selected label as a number, dropping any plus sign, and store it per channel.
            String s = ((CyclingLabel) line).texts[((CyclingLabel) line).index];
            // Example: "+2" stores 2 and "-1" stores -1. An empty or unparsable label stores 0.
            int skip = 0;
            if (!TextUtils.isEmpty(s)) {
                try {
                    skip = Integer.parseInt(s.replace("+", ""));
                } catch (Exception ignored) {
                }
            }
            ChannelCustoms.setEpgShift(infoPopup.updateAnimation(), skip);
            // Saved after every step, so each key press is persisted.
            ChannelCustoms.save();
        }
    }

    private void refreshMenuSelection(boolean next) {
        if (this.infoMenu == null) {
            return;
        }
        // The index is captured before moving. The label is only shown when something was selected
        // before the move.
        int y = this.infoMenu.getSelectedIndex();
        if (next) {
            this.infoMenu.selectNext();
        } else {
            this.infoMenu.selectPrevious();
        }
        // The selected item must be a CyclingLabel, or the cast throws.
        CyclingLabel ci = (CyclingLabel) this.infoMenu.getSelectedItem();
        if (y >= 0) {
            showLabel(ci.index, ci.label);
        }
    }

    private boolean dismissOverlays(boolean force) {
        return closeMenus(null, force, false);
    }

    private void setClock(boolean update) {
        // Turning the clock off releases the layer, so re-enabling it rebuilds the layer with
        // fresh bounds.
        if (!MainActivity.prefs.getBoolean("pref_key_show_clock", false)) {
            clockUpdateTime = 0;
            if (clockLayer != null) {
                clockLayer.release();
                clockLayer = null;
            }
            return;
        }
        if (clockLayer == null) {
            clockLayer = new ScrollingText();
            clockLayer.setPressed(true);
            // A newly created layer has no bounds yet, so the layout is forced.
            update = true;
        }
        if (update) {
            // Stays 1 when the stored size does not parse.
            int cfs = 1;
            try {
                cfs = Integer.parseInt(MainActivity.prefs.getString("pref_key_clock_font_size",
                        MainActivity.appContext.getString(R.string.array_font_size_value_standard)));
            } catch (Exception ignored) {
            }
            // The position value is matched by substring: any "l" means left and any "t" means
            // top.
            boolean isLeft = MainActivity.prefs.getString("pref_key_clock_position",
                    MainActivity.appContext.getString(R.string.array_position_value_tr)).contains("l");
            boolean isTop = MainActivity.prefs.getString("pref_key_clock_position",
                    MainActivity.appContext.getString(R.string.array_position_value_tr)).contains("t");
            float cx = isLeft ? clockMarginX : (1 - (clockMarginX + clockWidth));
            // Example: cfs 1 gives scale 1.4 and cfs 3 gives 1.0. A larger size value divides
            // clockHeight less and yields a taller clock.
            float scale = (3 - cfs) * 0.2f + 1;
            float cy = clockMarginY + (PlayerOverlayView.cellHeight - clockHeight / scale) / 2;
            float ch = clockHeight / scale;
            // For bottom positions, the top margin is mirrored from the bottom edge using the
            // final height.
            cy = isTop ? cy : 1 - cy - ch;
            clockLayer.setBounds(cx, cy, clockWidth, ch);
            clockLayer.setFillColor(isLeft ? 0 : 2);
        }
        // The text is refreshed on every call, even when the bounds are not recomputed.
        clockLayer.setText(timeFormat.format(System.currentTimeMillis()), ThemeResources.clockFg);
    }

    private void setSubtitles(List<c.b.a.a.i1.b_2> cues) {
        MainActivity.instance.setSubtitleCues(cues);
    }

    public void restoreSpeed() {
        // Acts only in mode 1 with the channel panel and its additional part both visible.
        if (this.currentMode != 1
                || !channelPanel.isVisible()
                || !this.channelPanel.isAdditionalVisible()) {
            return;
        }
        this.channelPanel.handleKey(2);
    }

    public void fadeOutHint() {
        // Other menus are closed first, so the hint appears alone.
        if (closeOtherMenus(hintWindow, true) >= 10) {
            return;
        }
        // An already visible hint is shown again only while hardware decoding is on.
        if (hintWindow.isVisible()) {
            if (!player.isHardwareDecoding()) {
                return;
            }
        }

        hintWindow.show(250);
    }

    public void pauseOrResume() {
        if (this.player.isHardwareDecoding()) {
            this.player.stopHardwareDecoding();
        }
        if (this.player.isSecondaryActive()) {
            this.player.canRenderFrame();
        }
    }

    public void refreshStoragePath() {
        if (this.channelMenu2 != null) {
            // Falls back to "/" when external storage is unavailable.
            this.channelMenu2.setPath(Environment.getExternalStorageDirectory() != null
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/");
        }

    }

    public void markTouchTime() {
        lastEventTime = System.currentTimeMillis();
    }

    public void hideClock() {
        if (this.clockView != null) {
            this.clockView.hide();
        }
    }

    public void setupPipMenu() {
        // All other menus are force-closed, and the menu is rebuilt from scratch on every call.
        // Items are identified by their label strings.
        closeOtherMenus(null, true);
        TouchTracker.reset();
        audioDelayMenu = new DraggableWidget(this, pipMenuX, pipMenuY, pipMenuWidth, pipMenuHeight);
        audioDelayMenu.setModal(false);
        OverlayBadge title = new OverlayBadge();
        title.text = MainActivity.appContext.getString(R.string.text_pip);
        title.textStyle =
                ThemeResources.titleTextStyle;
        title.highlightStyle =
                ThemeResources.titleHighlightStyle;
        title.textDirection = 1;
        title.useImageOffset = false;
        title.setBitmapAndPadding(ThemeResources.getIcon(2038),
                ThemeResources.isSplitStyle() ? new float[] { 0.002f, 0.004f, 0.002f, 0.004f } : null);
        title.setMarquee(true, 2000, 2000);
        audioDelayMenu.setHeader(title);
        ArrayList<Panel> items = new ArrayList<>(5);
        OverlayBadge start = new OverlayBadge();
        start.text = MainActivity.appContext.getString(R.string.text_start);
        start.textStyle =
                ThemeResources.windowItem;
        start.textDirection = 1;
        start.label = "pip_player_play";
        items.add(start);
        OverlayBadge stop = new OverlayBadge();
        stop.text = MainActivity.appContext.getString(R.string.text_stop);
        stop.textStyle =
                ThemeResources.windowItem;
        stop.textDirection = 1;
        stop.label = "pip_player_stop";
        items.add(stop);
        OverlayBadge imageStop = new OverlayBadge();
        imageStop.text = MainActivity.appContext.getString(R.string.text_switch);
        imageStop.textStyle =
                ThemeResources.windowItem;
        imageStop.textDirection = 1;
        imageStop.label = "pip_player_switch";
        items.add(imageStop);
        CyclingLabel pipPosition = new CyclingLabel();
        pipPosition.label = "pip_player_position";
        pipPosition.textDirection = 1;
        pipPosition.text =
                MainActivity.appContext.getString(R.string.pref_clock_position);
        pipPosition.textStyle =
                ThemeResources.windowItem;
        // The array order must match the index mapping below: tl 0, tr 1, br 2, bl 3.
        String[] positions = new String[] {
                MainActivity.appContext.getString(R.string.array_position_tl),
                MainActivity.appContext.getString(R.string.array_position_tr),
                MainActivity.appContext.getString(R.string.array_position_br),
                MainActivity.appContext.getString(R.string.array_position_bl)
        };
        String pip = MainActivity.prefs.getString("pref_key_pip_player_position",
                MainActivity.appContext.getString(R.string.array_position_value_tr));
        // Any unmatched value selects tr (index 1), the same as the preference default.
        int index = MainActivity.appContext.getString(R.string.array_position_value_tl).equals(pip) ? 0 :
                MainActivity.appContext.getString(R.string.array_position_value_br).equals(pip) ? 2 :
                        MainActivity.appContext.getString(R.string.array_position_value_bl).equals(pip) ? 3 : 1;
        pipPosition.texts = positions;
        pipPosition.index = index;
        pipPosition.textSize =
                ThemeResources.windowItem;
        pipPosition.textStyle2 = 1;
        pipPosition.setScale2(0.5f);
        items.add(pipPosition);
        CyclingLabel pipSize = new CyclingLabel();
        pipSize.label = "pip_player_size";
        pipSize.textDirection = 1;
        pipSize.text =
                MainActivity.appContext.getString(R.string.text_size);
        pipSize.textStyle =
                ThemeResources.windowItem;
        String[] fontSizes = new String[] {
                MainActivity.appContext.getString(R.string.array_font_size_small),
                MainActivity.appContext.getString(R.string.array_font_size_standard),
                MainActivity.appContext.getString(R.string.array_font_size_large),
                MainActivity.appContext.getString(R.string.array_font_size_extra_large)
        };

        String size = MainActivity.prefs.getString("pref_key_pip_player_size",
                MainActivity.appContext.getString(R.string.array_font_size_value_standard));
        // The stored size is the decimal string of its position, e.g. "2" selects the third entry.
        index = 0;
        for (int i = 0; i < fontSizes.length; i++) {
            if (Integer.toString(i).equals(size)) {
                break;
            }
            index++;
        }

        pipSize.texts = fontSizes;
        pipSize.index = index;
        pipSize.textSize =
                ThemeResources.windowItem;
        pipSize.textStyle2 = 1;
        pipSize.setScale2(0.5f);
        items.add(pipSize);
        audioDelayMenu.setItems(items);
    }

    public void seekForward() {
        player.volumeDown();
        // The volume is read after the change, so the indicator shows the new level for 3000 ms.
        float volume = player.getVolume();
        volumeIndicator.show(volume, 3000);
    }

    public void seekBackward() {
        player.volumeUp();
        float volume = player.getVolume();
        volumeIndicator.show(volume, 3000);
    }

    /**
     * Closes the open menus other than {@code except}. Without {@code force} it stops at the
     * first blocking layer and returns 10, 20 or 30; otherwise it returns 1 if anything was
     * closed and 0 if nothing was.
     */
    public int closeOtherMenus(Menu except, boolean force) {
        // Expects auxBar, hintWindow, channelPanel and channelMenu2 to exist; only the other
        // widgets are null-checked. Widgets closed with dismiss are set to null and must be
        // rebuilt before reuse.
        int result = 0;

        // The first three layers block: without force, closing one ends the call with its code.
        if (except != auxBar && auxBar.isVisible()) {
            auxBar.hide(-1);
            if (!force) {
                return 10;
            }
            result = 1;
        }

        if (dismissHint()) {
            if (!force) {
                return 20;
            }
            result = 1;
        }

        if (dismissPopup()) {
            if (!force) {
                return 30;
            }
            result = 1;
        }

        // These layers close in both modes and never stop the loop.
        if (except != hintWindow && hintWindow.isVisible()) {
            hintWindow.hide(250);
            result = 1;
        }

        if (this.infoMenu != null && except != infoMenu && infoMenu.isVisible()) {
            infoMenu.hide(250);
            result = 1;
        }

        if (this.channelList != null && except != channelList && channelList.isVisible()) {
            channelList.dismiss();
            channelList = null;
            result = 1;
        }

        if (this.audioDelayMenu != null && except != audioDelayMenu && audioDelayMenu.isVisible()) {
            audioDelayMenu.dismiss();
            audioDelayMenu = null;
            result = 1;
        }

        if (popupPanel != null && except != popupPanel && popupPanel.isVisible()) {
            popupPanel.dismiss();
            popupPanel = null;
            result = 1;
        }

        if (brightnessBar != null && except != brightnessBar && brightnessBar.isVisible()) {
            brightnessBar.dismiss();
            brightnessBar = null;
            result = 1;
        }

        if (chapterLayer != null && except != chapterLayer && chapterLayer.isVisible()) {
            chapterLayer.dismiss();
            chapterLayer = null;
            result = 1;
        }

        if (this.bottomBadge != null && except != bottomBadge && bottomBadge.isVisible()) {
            bottomBadge.dismiss();
            bottomBadge = null;
            result = 1;
        }

        if (captionLayer != null && except != captionLayer && captionLayer.isVisible()) {
            captionLayer.dismiss();
            captionLayer = null;
            result = 1;
        }

        if (dimmer != null && except != dimmer && dimmer.isVisible()) {
            dimmer.dismiss();
            dimmer = null;
            result = 1;
        }

        if (assignPanel != null && except != assignPanel && assignPanel.isVisible()) {
            assignPanel.dismiss();
            assignPanel = null;
            result = 1;
        }

        // The list panels close only when forced or while hardware decoding is on.
        if ((force || player.isHardwareDecoding()) && except != this.channelPanel && this.channelPanel.isVisible()) {
            this.channelPanel.hide(-1);
            result = 1;
        }

        if ((force || player.isHardwareDecoding()) && except != this.channelMenu2 && this.channelMenu2.isVisible()) {
            this.channelMenu2.hide(-1);
            result = 1;
        }

        if (listPanel != null && (force || player.isHardwareDecoding()) && except != this.listPanel && this.listPanel.isVisible()) {
            this.listPanel.hide(-1);
            result = 1;
        }

        return result;
    }

    public ChannelItem findChannel(ChannelItem channel) {
        // Returns null when no playlist sync thread exists.
        if (this.busyDialog == null) {
            return null;
        }

        return this.busyDialog.find(channel);
    }

    public void setClockAlpha(float alpha, boolean reverse) {
        if (this.clockView != null) {
            // The direction is set before the alpha so the new value applies with it.
            this.clockView.setReverse(reverse);
            this.clockView.setAlpha(alpha);
        }
    }

    public void showKeyHint(int keyCode) {
        // A visible PIN dialog takes the digits. Otherwise the channel panel builds the number and
        // returns a title/text pair to show for 3000 ms.
        if (captionLayer != null && captionLayer.isVisible()) {
            captionLayer.selectKey(keyCode);
        } else {
            String[] hint = channelPanel.inputDigit(keyCode);
            if (hint != null) {
                showPopupMenu(hint[0], hint[1], 1, 3000);
                lastSeekTime = System.currentTimeMillis();
            }
        }
    }
}
