/*
 * Draws a six-button playback bar as a Carousel and turns taps on it into player and owner
 * actions. setup builds the icon buttons and installs them, and onLayout and the setBounds
 * override place them in one row. drawMenu runs each frame: it dims the screen behind a top-level
 * menu, swaps the first button's icon to match the player state, and dispatches the tapped index.
 * A menu given a parent in setup acts as a nested copy. It skips the dimming and checks the
 * parent's visibility before hiding the menu. setup must run before layoutButtons can give the row
 * its spacing.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.IconItem;
import com.valsano.perfectplayer.player.VideoPlayer;

import java.util.ArrayList;

public class PlaybackMenu extends Carousel {

    /**
     * Icons for the first button. Non-classic themes null them, and drawMenu then fills each
     * lazily from the item's current bitmap the first time it swaps away from that icon.
     */
    private Bitmap playBitmap = null;
    private Bitmap pauseBitmap = null;

    /**
     * True while the first button shows the pause icon. drawMenu swaps icons only when this
     * disagrees with the player state, so updateLayer runs once per change instead of every frame.
     */
    private boolean paused = false;

    private VideoPlayer player = null;

    /**
     * Dimming state: -1 means no dimming, 0 means fully dimmed, and a positive value is the
     * wall-clock millisecond time the fade-in began.
     */
    private long fadeStart = -1;

    /**
     * Null for a top-level menu. For a nested menu it is set in setup, and the hide checks then
     * follow the parent's visibility.
     */
    private PlaybackMenu parentMenu = null;

    /**
     * Gap added per button, set to spacing * 0.035 in setup and 0 until then.
     */
    private float itemSpacing2 = 0;

    public PlaybackMenu(PlayerOverlayView owner, VideoPlayer player,
                        float relX, float relY, float relWidth, float relHeight, int level) {
        super(owner, 2, relX, relY, relWidth, relHeight, ThemeResources.windowBg, level, ThemeResources.buttonRollover);
        this.player = player;
    }

    /**
     * Centers six buttons plus their gaps horizontally in the window. For example, winWidth 1,
     * buttonSize 0.1 and itemSpacing2 0.01 give width 0.66 and x 0.17. The setBounds override then
     * lays the buttons out again.
     */
    public void layoutButtons(float top, float buttonSize, float winWidth) {
        float buttonsLineWidth = 6 * (buttonSize + itemSpacing2);
        setBounds((winWidth - buttonsLineWidth) / 2, top, (itemSpacing2 + buttonSize) * 6, buttonSize);
    }

    public void setFadeStart(long fadeStart) {
        this.fadeStart = fadeStart;
    }

    /**
     * Builds the six buttons in the order that the click indices in drawMenu depend on, so
     * reordering them changes what each tap does. It finishes by laying them out.
     */
    public void setup(PlaybackMenu parent, float spacing) {

        parentMenu = parent;
        setItemHoverColor(ThemeResources.buttonPressed);
        setMirrored(true);
        setVertical(true);
        setAllCornersRounded(false);

        boolean notClassic = ThemeResources.isNotClassic();
        Bitmap stopBitmap = null;
        Bitmap sourceBitmap = null;
        Bitmap videoBitmap = null;
        Bitmap updateBitmap = null;
        Bitmap settingsBitmap = null;
        float[] shadowOffset;

        // In non-classic themes every bitmap stays null, so each icon loads from a theme asset
        // path. Classic themes take bitmaps from ThemeResources.getIcon, using one id of each pair
        // for nested menus and the other for top-level ones.
        if (notClassic) {
            pauseBitmap = playBitmap = null;
            // All six buttons share this one array. With the info bar on top, the horizontal
            // amount is split 4/5 and 1/5 between the two sides; spacing 1 gives {0.288, 0.18,
            // 0.072, 0.18}.
            if (parent != null)
                shadowOffset = new float[]{0.009f, 0.009f, 0.009f, 0.009f};
            else if (ThemeResources.isInfoBarOnTop())
                shadowOffset = new float[]{spacing * 0.36f * 4 / 5, spacing * 0.18f, spacing * 0.36f * 1 / 5, spacing * 0.18f};
            else
                shadowOffset = new float[]{spacing * 0.18f, spacing * 0.18f, spacing * 0.18f, spacing * 0.18f};
        } else {
            playBitmap = ThemeResources.getIcon(parent != null ? 2300 : 2301);
            pauseBitmap = ThemeResources.getIcon(parent != null ? 2302 : 2303);
            stopBitmap = ThemeResources.getIcon(parent != null ? 2304 : 2305);
            sourceBitmap = ThemeResources.getIcon(parent != null ? 2306 : 2307);
            videoBitmap = ThemeResources.getIcon(parent != null ? 2308 : 2309);
            updateBitmap = ThemeResources.getIcon(parent != null ? 2310 : 2311);
            settingsBitmap = ThemeResources.getIcon(parent != null ? 2312 : 2313);
            shadowOffset = new float[]{0.005f, 0.005f, 0.005f, 0.005f};
        }

        itemSpacing2 = spacing * 0.035f;

        //buttons
        IconItem playButton = new IconItem(notClassic ? 6 : 1);
        playButton.bitmap = playBitmap;
        // A null bitmap makes the item load from the theme asset instead. Every button below uses
        // the same fallback.
        if (playBitmap == null)
            playButton.assetPath = ThemeResources.themeUri("play.png");
        if (ThemeResources.isSplitStyle())
            playButton.untinted = false;
        playButton.repeatMode = 1;
        // position[1] is the leading offset that onLayout adds before a button. The top-level play
        // button takes half a gap and each later button a full gap.
        if (parent != null) {
            if (notClassic)
                playButton.position = new float[]{0, 0, 0, 0};
            else
                playButton.position = new float[]{0, 0.005f, 0, 0};
        } else
            playButton.position = new float[]{0, itemSpacing2 / 2f, 0, 0};
        playButton.shadowOffset = shadowOffset;
        playButton.fillColor = ThemeResources.buttonBg;

        IconItem stopButton = new IconItem(notClassic ? 6 : 1);
        stopButton.bitmap = stopBitmap;
        if (stopBitmap == null)
            stopButton.assetPath = ThemeResources.themeUri("stop.png");
        if (ThemeResources.isSplitStyle())
            stopButton.untinted = false;
        stopButton.repeatMode = 1;
        if (parent != null) {
            if (notClassic)
                stopButton.position = new float[]{0, 0.002f, 0, 0};
            else
                stopButton.position = new float[]{0, 0.001f, 0, 0};
        } else
            stopButton.position = new float[]{0, itemSpacing2, 0, 0};
        stopButton.shadowOffset = shadowOffset;
        stopButton.fillColor = ThemeResources.buttonBg;

        IconItem sourceButton = new IconItem(notClassic ? 6 : 1);
        sourceButton.bitmap = sourceBitmap;
        if (sourceBitmap == null)
            sourceButton.assetPath = ThemeResources.themeUri("source.png");
        if (ThemeResources.isSplitStyle())
            sourceButton.untinted = false;
        sourceButton.repeatMode = 1;
        if (parent != null) {
            if (notClassic)
                sourceButton.position = new float[]{0, 0.002f, 0, 0};
            else
                sourceButton.position = new float[]{0, 0.001f, 0, 0};
        } else
            sourceButton.position = new float[]{0, itemSpacing2, 0, 0};
        sourceButton.shadowOffset = shadowOffset;
        sourceButton.fillColor = ThemeResources.buttonBg;

        IconItem videoButton = new IconItem(notClassic ? 6 : 1);
        videoButton.bitmap = videoBitmap;
        if (videoBitmap == null)
            videoButton.assetPath = ThemeResources.themeUri("video_options.png");
        if (ThemeResources.isSplitStyle())
            videoButton.untinted = false;
        videoButton.repeatMode = 1;
        if (parent != null) {
            if (notClassic)
                videoButton.position = new float[]{0, 0.002f, 0, 0};
            else
                videoButton.position = new float[]{0, 0.001f, 0, 0};
        } else
            videoButton.position = new float[]{0, itemSpacing2, 0, 0};
        videoButton.shadowOffset = shadowOffset;
        videoButton.fillColor = ThemeResources.buttonBg;

        IconItem updateButton = new IconItem(notClassic ? 6 : 1);
        updateButton.bitmap = updateBitmap;
        if (updateBitmap == null)
            updateButton.assetPath = ThemeResources.themeUri("update.png");
        if (ThemeResources.isSplitStyle())
            updateButton.untinted = false;
        updateButton.repeatMode = 1;
        if (parent != null) {
            if (notClassic)
                updateButton.position = new float[]{0, 0.002f, 0, 0};
            else
                updateButton.position = new float[]{0, 0.001f, 0, 0};
        } else
            updateButton.position = new float[]{0, itemSpacing2, 0, 0};
        updateButton.shadowOffset = shadowOffset;
        updateButton.fillColor = ThemeResources.buttonBg;

        IconItem settingsButton = new IconItem(notClassic ? 6 : 1);
        settingsButton.bitmap = settingsBitmap;
        if (settingsBitmap == null)
            settingsButton.assetPath = ThemeResources.themeUri("settings.png");
        if (ThemeResources.isSplitStyle())
            settingsButton.untinted = false;
        settingsButton.repeatMode = 1;
        if (parent != null) {
            if (notClassic)
                settingsButton.position = new float[]{0, 0.002f, 0, 0};
            else
                settingsButton.position = new float[]{0, 0.001f, 0, 0};
        } else
            settingsButton.position = new float[]{0, itemSpacing2, 0, 0};
        settingsButton.shadowOffset = shadowOffset;
        settingsButton.fillColor = ThemeResources.buttonBg;

        //set button list
        ArrayList<Panel> buttons = new ArrayList<>(6);
        buttons.add(playButton);
        buttons.add(stopButton);
        buttons.add(sourceButton);
        buttons.add(videoButton);
        buttons.add(updateButton);
        buttons.add(settingsButton);

        // setItems replaces the carousel content. onLayout places the new items at once, because
        // setBounds only relays out when it is called again.
        setItems(buttons);
        onLayout();
    }

    @Override
    public boolean setBounds(float x, float y, float width, float height) {
        // Relays out only when super accepts the new bounds, so the button bounds follow the new
        // geometry.
        boolean ok = super.setBounds(x, y, width, height);
        if (ok) onLayout();
        return ok;
    }

    @Override
    public int[] draw(Canvas c) {
        return drawMenu(c, null);
    }

    /**
     * Per-frame draw: dims the background, syncs the first button's icon, draws the carousel and
     * acts on the tapped item index in down[0]. It returns the carousel's result unchanged.
     */
    public int[] drawMenu(Canvas c, OsdRenderer pipOsd) {

        //dim the background, fading in over 400 ms
        if (parentMenu == null && isVisible() && fadeStart >= 0) {

            // A zero fadeStart skips the clock and dims fully. For example, 200 ms after the start
            // alphaScale is 0.5 and alpha is round(0.5 * 0.75 * 255) = 96; at full strength it is
            // 191. A clock earlier than fadeStart clamps to 0.
            float alphaScale = 1.0f;
            if (fadeStart > 0) {
                alphaScale = (System.currentTimeMillis() - fadeStart) / 400f;
                if (alphaScale < 0)
                    alphaScale = 0;
                else if (alphaScale > 1) {
                    alphaScale = 1.0f;
                    // Ending the fade sets fadeStart to 0, so later frames stay fully dimmed
                    // without reading the clock.
                    fadeStart = 0;
                }
            }

            c.drawColor(Color.argb(Math.round(alphaScale * 0.75f * 255), 0, 0, 0));
        }

        if (items != null) {
            // The pause icon is shown while the player reports hardware decoding and is not
            // stalled, and the play icon otherwise.
            if (player.isHardwareDecoding() && !player.isStalled()) {
                if (!paused) {
                    // Before the first swap away from an icon loaded by asset path, its loaded
                    // bitmap is kept, so the swap back can reuse it instead of the asset.
                    if (playBitmap == null) playBitmap = ((IconItem) items.get(0)).getBitmap();
                    if (pauseBitmap != null)
                        ((IconItem) items.get(0)).bitmap = pauseBitmap;
                    else
                        ((IconItem) items.get(0)).assetPath = ThemeResources.themeUri("pause.png");
                    ((IconItem) items.get(0)).updateLayer();
                    paused = true;
                }
            } else {
                if (paused) {
                    if (pauseBitmap == null) pauseBitmap = ((IconItem) items.get(0)).getBitmap();
                    if (playBitmap != null)
                        ((IconItem) items.get(0)).bitmap = playBitmap;
                    else
                        ((IconItem) items.get(0)).assetPath = ThemeResources.themeUri("play.png");
                    ((IconItem) items.get(0)).updateLayer();
                    paused = false;
                }
            }
        }

        int[] down = super.draw(c);
        if (down != null) {
            // handleClick runs for any non-negative index before the action below.
            if (down[0] >= 0) handleClick(down[0]);

            if (down[0] == 0) {   //Video pause/continue
                // A nested menu hides when its parent is visible, and a top-level menu when it is
                // itself visible. Every branch uses the same test.
                if (parentMenu == null ? isVisible() : parentMenu.isVisible()) owner.hideMenu();
                owner.togglePause();
            } else if (down[0] == 1) {    //Video stop
                if (parentMenu == null ? isVisible() : parentMenu.isVisible()) owner.hideMenu();
                player.checkFrameReady();
                player.canRenderFrame();
            } else if (down[0] == 2) {    //Source
                if (parentMenu == null ? isVisible() : parentMenu.isVisible()) owner.hideMenu();
                owner.showSources();
            } else if (down[0] == 3) {    //Video options
                // The menu is hidden here only when hardware decoding is on; otherwise it is left
                // as it is before showVideoOptions runs.
                if (player.isHardwareDecoding() &&
                        (parentMenu == null ? isVisible() : parentMenu.isVisible()))
                    owner.hideMenu();
                owner.showVideoOptions();
            } else if (down[0] == 4) {  //Update
                if (parentMenu == null ? isVisible() : parentMenu.isVisible()) owner.hideMenu();
                owner.setMenuVisible(false);
            } else if (down[0] == 5) {    //Settings, or exit when configured so
                if (parentMenu == null ? isVisible() : parentMenu.isVisible()) owner.hideMenu();
                // Only a top-level menu honors the exit preference, which reads as false when
                // unset. Nested menus always open settings.
                if(parentMenu == null && MainActivity.prefs.getBoolean(
                        "pref_key_exit_insteadof_settings", false))
                    owner.showExitDialog(false);
                else owner.openSettings(false, false);
            }
        }

        return down;
    }

    @Override
    public boolean setSelectedIndex(int elementId) {
        boolean selected = super.setSelectedIndex(elementId);
        // Any selection on a top-level menu restarts the fade from now. A nested menu or a
        // negative index turns dimming off.
        if (parentMenu != null || elementId < 0)
            fadeStart = -1;
        else fadeStart = System.currentTimeMillis();
        return selected;
    }

    @Override
    public void onLayout() {

        // Nothing to place before setup has installed items.
        if (items == null) return;

        // Running total of every earlier item's leading and trailing offsets, so each button
        // shifts by its own position[1] plus all earlier gaps. In a top-level menu with gap s,
        // play starts at relX + s/2 and stop at relX + basePadding + s/2 + s.
        float lineWidth2 = 0;
        for (int i = 0; i < items.size(); i++) {
            // Right-to-left applies the same arithmetic from the right edge, so index 0 ends at
            // relX + relWidth - position[1] and sits rightmost.
            if (PlayerOverlayView.isRightToLeft)
                items.get(i).setBounds(
                        relX + relWidth - ((i + 1) * basePadding + lineWidth2 + ((IconItem) items.get(i)).position[1]),
                        relY,
                        basePadding,
                        itemSize);
            else
                items.get(i).setBounds(
                        relX + i * basePadding + lineWidth2 + ((IconItem) items.get(i)).position[1],
                        relY,
                        basePadding,
                        itemSize);

            lineWidth2 += ((IconItem) items.get(i)).position[1] + ((IconItem) items.get(i)).position[3];
        }
    }
}
