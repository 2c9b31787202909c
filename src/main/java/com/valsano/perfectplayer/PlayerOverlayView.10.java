package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Layer;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.items.ListItem;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.ClockOverlay;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.GroupListPanel;
import com.valsano.perfectplayer.Hud;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.PlaybackMenu;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.osd.PreviewListMenu;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.osd.StartupAnimation;
import com.valsano.perfectplayer.osd.TrackMenu;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import java.text.SimpleDateFormat;

/**
 * Overlay drawn over the video. Touch and mouse handlers only record positions in TouchTracker and
 * re-arm idle timers. onDraw decides whether a gesture was a tap, swipe, volume drag or seek drag,
 * so gestures are read once per frame, not once per event.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {
    private static float optionsRight;
    private static float optionsBottom;
    private static float expandedOptionsBottom;
    private static float auxMenuY;
    private static float auxMenuX;
    private static float controlBarLeftRatio;
    private static float controlBarTop;
    private static float controlBarRightRatio;
    private static float controlBarBottom;
    private static SizeExpression controlBarLeft;
    private static SizeExpression controlBarLeftRtl;
    private static float expandedControlBarTop;
    private static SizeExpression controlBarRight;
    private static SizeExpression channelDetailsLeft;
    private static SizeExpression channelDetailsLeftAlt;
    private static float panelTop;
    private static float expandedPanelTop;
    private static SizeExpression channelDetailsRight;
    private static SizeExpression channelDetailsRightAlt;
    private static float expandedPanelBottom;
    private static float panelBottom;
    private static SizeExpression channelListLeft;
    private static SizeExpression channelListLeftAlt;
    private static SizeExpression channelListRight;
    private static SizeExpression channelListRightAlt;
    private static float panelCornerRadius;
    private static float popupLeft;
    private static SizeExpression epgLeftUnused;
    private static float popupTop;
    private static SizeExpression epgLeft;
    private static float epgTop;
    private static float expandedEpgTop;
    private static SizeExpression epgRight;
    private static float popupRight;
    private static float expandedEpgBottom;
    private static float epgBottom;
    private static SizeExpression groupListLeft;
    private static float popupBottom;
    private static SizeExpression groupListLeftWide;
    private static float groupTop;
    private static float expandedGroupTop;
    private static SizeExpression groupListRight;
    private static SizeExpression groupListRightExpanded;
    private static SizeExpression groupListRightCollapsed;
    private static float popupPadding;
    private static float expandedGroupBottom;
    private static float groupBottom;
    private static SizeExpression groupDetailsLeft;
    private static SizeExpression groupDetailsLeftExpanded;
    private static SizeExpression groupDetailsLeftCollapsed;
    private static SizeExpression groupDetailsRight;
    private static SizeExpression groupDetailsRightExpanded;
    private static SizeExpression groupDetailsRightCollapsed;
    private static float optionsLeft;
    private static float optionsTop;
    private static float expandedOptionsTop;
    private static float popupScale;
    public static boolean isRightToLeft = false;
    public static boolean isNvidiaDevice = false;
    // largest pointer travel that still counts as a tap
    private static float tapMoveThreshold = 0.0F;
    private StartupAnimation startupAnimation;
    private BitmapSprite backgroundLayer;
    private Hud hud;
    private OsdRenderer infoPanel;
    private PlaybackMenu bottomBar;
    private RemoteControlOverlay remoteControl;
    private ChannelListPanel channelPanel;
    private EpgTimelinePanel programGuide;
    private GroupListPanel groupPanel;
    private OptionsWindow optionsMenu;
    private PlaybackMenu auxBar;
    private DraggableWidget messageWidget;
    private PreviewListMenu previewPanel;
    private SearchMenu searchMenu;
    private TrackMenu trackMenu;
    private DraggableWidget infoWidget;
    private DraggableWidget detailsWidget;
    private SleepTimerMenu sleepTimerMenu;
    private DraggableWidget progressWidget;
    private YesNoDialog yesNoDialog;
    private PinDialogWindow pinDialog;
    private EpgInfoWindow epgInfoWindow;
    private DraggableWidget notificationWidget;
    private Panel toastPanel;
    private Layer channelLogo;
    private PlaybackStateIcon statusIcon;
    private ClockOverlay clockOverlay;
    private Layer overlayLayer;
    private SimpleDateFormat dateFormat;
    private boolean controlsVisible;
    private VideoPlayer player;
    private ChannelItem currentChannel;
    private ChannelItem nextFrame;
    private int currentMode;
    private long pendingFrameTime;
    private long lastEventTime;
    private VodPlaylist gestureState;
    private boolean inputLocked;
    private boolean dragResumePending;
    private boolean previewEnabled;
    private boolean seekShownByDrag;
    private boolean overlayVisible;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing at all while input is locked or the player has been released.
        if (!inputLocked && !player.isReleased()) {
            remoteControl.drawBackground(canvas);
            boolean fullscreen = player.isFullscreen();
            Boolean infoBarWanted = null;
            if (!fullscreen && !previewEnabled || player.isInWindow()) {
                Path clipPath;
                if (player.isInWindow()) {
                    clipPath = player.getWindowClipPath();
                } else if (!player.isFullscreen() && player.hasPreview()) {
                    clipPath = player.getPreviewClipPath();
                } else {
                    clipPath = null;
                }
                if (clipPath != null) {
                    // The fill happens before clipping, so the whole canvas outside the window
                    // path turns black.
                    if (!player.isFullscreen() && player.isInWindow()) {
                        canvas.drawColor(Color.BLACK);
                    }
                    canvas.save();
                    canvas.clipPath(clipPath);
                }
                if (!player.isFullscreen() && !player.isInWindow() && player.hasPreview()) {
                    canvas.drawColor(Color.BLACK);
                } else {
                    backgroundLayer.draw(canvas);
                }
                // Restores only when line 168 saved, which keeps save and restore paired.
                if (clipPath != null) {
                    canvas.restore();
                }
                if (isNvidiaDevice) {
                    canvas.drawColor(Color.TRANSPARENT);
                }
            }
            boolean auxBarShown = auxBar.isVisible();
            boolean optionsShown = optionsMenu != null && optionsMenu.isVisible();
            // While the aux bar or options menu is open, tracking is off for every list and widget
            // drawn below. Lines 337 and 344 switch it back on before those two menus draw, so
            // only they see it enabled. The aux bar always does; the options menu does only when
            // the aux bar is hidden.
            TouchTracker.setEnabled(!auxBarShown && !optionsShown);
            if (player.isFullscreen()) {
                if (channelLogo != null) {
                    // The channel logo waits until the startup animation has finished or when
                    // there is none.
                    if (startupAnimation == null || startupAnimation.isFinished()) {
                        channelLogo.draw(canvas);
                    }
                }
                if (clockOverlay != null) {
                    clockOverlay.draw(canvas);
                }
            }
            if (overlayVisible) {
                if (overlayLayer != null) {
                    overlayLayer.draw(canvas);
                }
            }
            if (player.isFullscreen() || previewEnabled) {
                int state = infoPanel.getState();
                // The status icon appears for states 4 and 1 only while the info panel is hidden.
                if ((state == 4 || state == 1) && !infoPanel.isVisibleNow(true)) {
                    setStatusIndicator(state);
                    statusIcon.draw(canvas);
                }
            }
            // Only this branch stops a finished animation and refreshes the channel list.
            // Afterwards the controls open if the list is empty outside fullscreen.
            if (startupAnimation != null && !startupAnimation.isDrawnOnTop()) {
                startupAnimation.draw(canvas);
                if (startupAnimation.isFinished()) {
                    startupAnimation.stop();
                    channelPanel.refresh();
                    if (!auxBar.isVisible() && (channelPanel.getItems() == null || channelPanel.getItems().size() == 0) && !player.isFullscreen()) {
                        toggleControls();
                    }
                }
            }
            boolean wideList = channelPanel.getViewMode() == 3;
            boolean expanded = infoPanel.isVisibleNow(true);
            infoPanel.drawEpg(canvas, expanded);
            // While expanded, every panel uses the expanded tops and bottoms. The bottom bar is
            // docked rather than floating and takes the info panel's scale when it is not 1.
            if (expanded) {
                player.setListClipActive(false);
                channelPanel.setBounds((wideList ? channelListLeftAlt : channelListLeft).evaluate(canvas), expandedPanelTop,
                        (wideList ? channelListRightAlt : channelListRight).evaluate(canvas), expandedPanelBottom, 0.0F, null);
                channelPanel.setDetailsBounds((wideList ? channelDetailsLeftAlt : channelDetailsLeft).evaluate(canvas), expandedPanelTop,
                        (wideList ? channelDetailsRightAlt : channelDetailsRight).evaluate(canvas), expandedPanelBottom);
                programGuide.setBounds(epgLeft.evaluate(canvas), expandedEpgTop, epgRight.evaluate(canvas), expandedEpgBottom);
                if (groupPanel != null) {
                    groupPanel.setBounds((groupPanel.getLayoutMode() == 2 ? groupListLeftWide : groupListLeft).evaluate(canvas), expandedGroupTop,
                            (groupPanel.getLayoutMode() == 2 ? groupPanel.isExpanded() ? groupListRightExpanded : groupListRightCollapsed : groupListRight).evaluate(canvas), expandedGroupBottom);
                    boolean twoColumns = groupPanel.getLayoutMode() == 2;
                    boolean collapsed = !groupPanel.isExpanded();
                    groupPanel.setDetailsBounds((twoColumns ? collapsed ? groupDetailsLeftCollapsed : groupDetailsLeftExpanded : groupDetailsLeft).evaluate(canvas), expandedGroupTop,
                            (twoColumns ? collapsed ? groupDetailsRightCollapsed : groupDetailsRightExpanded : groupDetailsRight).evaluate(canvas), expandedGroupBottom);
                }
                bottomBar.setBounds((isRightToLeft ? controlBarLeftRtl : controlBarLeft).evaluate(canvas), expandedControlBarTop,
                        controlBarRight.evaluate(canvas), controlBarBottom);
                bottomBar.setFloating(false);
                if (infoPanel.getScale() != 1.0F) {
                    bottomBar.setUseDefaultScale(false);
                    bottomBar.setScale(infoPanel.getScale());
                }
            } else {
                // The rounded, window-clipped channel list applies only while dragResumePending is
                // set, the panel is visible and it is in mode 1.
                if (dragResumePending && channelPanel.isVisible() && channelPanel.getMode() == 1) {
                    player.setListClipActive(true);
                    channelPanel.setBounds((wideList ? channelListLeftAlt : channelListLeft).evaluate(canvas), panelTop,
                            (wideList ? channelListRightAlt : channelListRight).evaluate(canvas), panelBottom,
                            panelCornerRadius, player.getWindowClipPath());
                } else {
                    player.setListClipActive(false);
                    channelPanel.setBounds((wideList ? channelListLeftAlt : channelListLeft).evaluate(canvas), panelTop,
                            (wideList ? channelListRightAlt : channelListRight).evaluate(canvas), panelBottom, 0.0F, null);
                }
                channelPanel.setDetailsBounds((wideList ? channelDetailsLeftAlt : channelDetailsLeft).evaluate(canvas), panelTop,
                        (wideList ? channelDetailsRightAlt : channelDetailsRight).evaluate(canvas), panelBottom);
                programGuide.setBounds(epgLeft.evaluate(canvas), epgTop, epgRight.evaluate(canvas), epgBottom);
                if (groupPanel != null) {
                    groupPanel.setBounds((groupPanel.getLayoutMode() == 2 ? groupListLeftWide : groupListLeft).evaluate(canvas), groupTop,
                            (groupPanel.getLayoutMode() == 2 ? groupPanel.isExpanded() ? groupListRightExpanded : groupListRightCollapsed : groupListRight).evaluate(canvas), groupBottom);
                    boolean twoColumns = groupPanel.getLayoutMode() == 2;
                    boolean collapsed = !groupPanel.isExpanded();
                    groupPanel.setDetailsBounds((twoColumns ? collapsed ? groupDetailsLeftCollapsed : groupDetailsLeftExpanded : groupDetailsLeft).evaluate(canvas), groupTop,
                            (twoColumns ? collapsed ? groupDetailsRightCollapsed : groupDetailsRightExpanded : groupDetailsRight).evaluate(canvas), groupBottom);
                }
                // These bounds take the ratio times the aspect ratio. A ratio of 0.5 on a
                // 1920x1080 canvas gives about 0.889.
                bottomBar.setBounds(controlBarLeftRatio * canvas.getWidth() / canvas.getHeight(), controlBarTop,
                        controlBarRightRatio * canvas.getWidth() / canvas.getHeight(), controlBarBottom);
                bottomBar.setFloating(true);
            }

            boolean listDrawn;
            boolean listHasItems;
            // Only one list is drawn per frame. Mode 3 dereferences groupPanel, so it must exist
            // whenever that mode is set. Other modes draw nothing and report false for both flags.
            if (currentMode == 1) {
                listDrawn = channelPanel.draw(canvas) != null;
                listHasItems = channelPanel.getItems() != null && channelPanel.getItems().size() > 0;
            } else if (currentMode == 2) {
                listDrawn = programGuide.draw(canvas) != null;
                listHasItems = programGuide.getItems() != null && programGuide.getItems().size() > 0;
            } else if (currentMode == 3) {
                listDrawn = groupPanel.draw(canvas) != null;
                listHasItems = groupPanel.getItems() != null && groupPanel.getItems().size() > 0;
            } else {
                listDrawn = false;
                listHasItems = false;
            }
            updateHdrState(listDrawn, listHasItems);

            // The fixed draw order decides stacking, so later widgets cover earlier ones. Each is
            // re-laid out for the current expanded state before it draws.
            if (messageWidget != null) {
                updateWidget(messageWidget, expanded);
                messageWidget.draw(canvas);
            }
            if (infoWidget != null) {
                updateWidget(infoWidget, expanded);
                infoWidget.draw(canvas);
            }
            if (detailsWidget != null) {
                updateWidget(detailsWidget, expanded);
                detailsWidget.draw(canvas);
            }
            if (sleepTimerMenu != null) {
                updateWidget(sleepTimerMenu, expanded);
                sleepTimerMenu.draw(canvas);
            }
            if (progressWidget != null) {
                updateWidget(progressWidget, expanded);
                progressWidget.draw(canvas);
            }
            if (yesNoDialog != null) {
                updateWidget(yesNoDialog, expanded);
                yesNoDialog.draw(canvas);
            }
            if (pinDialog != null) {
                updateWidget(pinDialog, expanded);
                pinDialog.draw(canvas);
            }
            if (epgInfoWindow != null) {
                updateWidget(epgInfoWindow, expanded);
                epgInfoWindow.draw(canvas);
            }
            if (previewPanel != null) {
                updateWidget(previewPanel, expanded);
                previewPanel.draw(canvas);
            }
            if (searchMenu != null) {
                updateWidget(searchMenu, expanded);
                searchMenu.draw(canvas);
            }
            if (notificationWidget != null) {
                updateWidget(notificationWidget, expanded);
                notificationWidget.draw(canvas);
            }
            if (trackMenu != null) {
                updateWidget(trackMenu, expanded);
                trackMenu.draw(canvas);
            }

            if (!auxBarShown && optionsShown) {
                TouchTracker.setEnabled(true);
            }
            if (optionsShown) {
                optionsMenu.setBounds(optionsLeft, expanded ? expandedOptionsTop : optionsTop,
                        optionsRight, expanded ? expandedOptionsBottom : optionsBottom);
                optionsMenu.draw(canvas);
            }
            // Always left on after drawing, so the disabled state never carries into the next
            // frame or into gesture handling below.
            TouchTracker.setEnabled(true);
            if (auxBarShown) {
                // The cast keeps the aspect ratio fractional; integer division would turn
                // 1920/1080 into 1.
                auxBar.setPosition(auxMenuX, auxMenuY, (float) canvas.getWidth() / canvas.getHeight());
                auxBar.draw(canvas);
            }
            // Drawn after all menus so these layers stay on top. The startup animation goes last
            // when it draws on top.
            infoPanel.draw(canvas);
            if (expanded) {
                bottomBar.drawOverlay(canvas, null);
            }
            // Runs every frame, so the info panel's scale applied at 240 lasts for this frame
            // only.
            bottomBar.setUseDefaultScale(true);
            remoteControl.draw(canvas);
            toastPanel.draw(canvas);
            hud.draw(canvas);
            if (startupAnimation != null && startupAnimation.isDrawnOnTop()) {
                startupAnimation.draw(canvas, 1.0F);
            }

            // drop the preview image of the last item three seconds after it was set
            if (previewPanel != null) {
                long shownAt = pendingFrameTime;
                // A pendingFrameTime of 0 means nothing is pending. Otherwise the image on the
                // last preview item is removed 3000 ms after that time. This expects the preview
                // list to hold at least one item while the time is set.
                if (shownAt > 0L && shownAt + 3000L < System.currentTimeMillis()) {
                    ((ListItem) previewPanel.getItems().get(previewPanel.getItems().size() - 1)).setImage((Bitmap) null);
                    pendingFrameTime = 0L;
                }
            }

            // A suppressed tracker skips gesture handling for exactly one frame, then clears the
            // flag.
            if (!TouchTracker.isSuppressed()) {
                if (TouchTracker.getDownX() >= 0.0F && TouchTracker.getDownY() >= 0.0F) {
                    // It counts as a tap only when an up point exists and both travel totals are
                    // within the threshold. With the threshold at its initial 0, any movement
                    // rules a tap out.
                    if (TouchTracker.getUpX() >= 0.0F && TouchTracker.getUpY() >= 0.0F
                            && TouchTracker.getDistanceX() <= tapMoveThreshold && TouchTracker.getDistanceY() <= tapMoveThreshold) {
                        // a tap
                        if (auxBarShown) {
                            toggleControls();
                        } else if (optionsShown) {
                            dismissPopup();
                        } else {
                            if (trackMenu != null && trackMenu.isVisible()) {
                                closeTrackMenu();
                            } else {
                                // handleTap runs only in fullscreen, and not in mode 1 with an
                                // empty channel list. Its result is used only while controls are
                                // visible.
                                if (player.isFullscreen() && (currentMode != 1 || channelPanel.getItems() != null && channelPanel.getItems().size() != 0)) {
                                    Boolean tapResult = handleTap();
                                    if (controlsVisible) {
                                        infoBarWanted = tapResult;
                                    }
                                } else {
                                    closeOtherMenus(auxBar, true);
                                    toggleControls();
                                    infoBarWanted = player.isFullscreen() && auxBar.isVisible();
                                }
                                // A null value leaves the info panel as it is. True shows it at
                                // once if hidden. False re-arms a visible panel with 250.
                                if (infoBarWanted != null) {
                                    if (infoBarWanted) {
                                        if (!infoPanel.isVisibleNow(false)) {
                                            infoPanel.showWithTimeout(0);
                                        }
                                    } else if (infoPanel.isVisibleNow(false)) {
                                        infoPanel.showWithTimeout(250);
                                    }
                                }
                            }
                        }
                    } else {
                        int streamType;
                        if (player.isFullscreen()) {
                            streamType = player.getStreamType();
                        } else {
                            streamType = -1;
                        }
                        if (!(TouchTracker.getUpX() < 0.0F) && !(TouchTracker.getUpY() < 0.0F)) {
                            // the swipe has ended
                            if (currentMode == 1 && streamType != 2 && streamType != 3 && TouchTracker.getDistanceX() > canvas.getWidth() * 0.2F) {
                                float deltaX = TouchTracker.getDownX() - TouchTracker.getUpX();
                                channelPanel.performAction(deltaX >= 0.0F ? 9 : 10);
                                if (dismissOverlays(true) && player.isFullscreen()) {
                                    channelPanel.show(-1);
                                }
                            } else if ((streamType == 2 || streamType == 3) && TouchTracker.getDistanceX() > getDragThreshold()) {
                                // The seek position is a fraction, and a negative value means no
                                // pending seek. 0.25 becomes a seek to 25.
                                float position = infoPanel.getSeekPosition();
                                if (position >= 0.0F) {
                                    player.seekToPercent(position * 100.0F, true);
                                    infoPanel.resetSeek();
                                }
                                // If the info panel was opened only by the drag, it gets the
                                // normal hide delay again on release.
                                if (seekShownByDrag) {
                                    if (infoPanel.isVisibleNow(false)) {
                                        infoPanel.showWithTimeout(OsdRenderer.getHideDelay());
                                    }
                                    seekShownByDrag = false;
                                }
                            }
                        } else {
                            // drag in progress: vertical changes the volume, horizontal seeks
                            if (TouchTracker.getPointerY() >= 0.0F && TouchTracker.getDistanceX() <= getDragThreshold()) {
                                // A last Y of -1 marks the first move of the gesture, so the step
                                // is measured from the down point.
                                float deltaY = TouchTracker.getPointerY() - (TouchTracker.getLastY() == -1.0F ? TouchTracker.getDownY() : TouchTracker.getLastY());
                                TouchTracker.setLastY(TouchTracker.getPointerY());
                                TouchTracker.setDistanceY(TouchTracker.getDistanceY() + Math.abs(deltaY));
                                if (deltaY != 0.0F && TouchTracker.getDistanceY() > getDragThreshold()) {
                                    // Maps the step to a percentage of the view height: 108 px on
                                    // a 1080 px canvas gives 10. Moving up gives a negative value,
                                    // the same sign the mouse wheel produces at 483.
                                    setVolume(deltaY * 100.0F / canvas.getHeight());
                                }
                            }
                            if (TouchTracker.getPointerX() >= 0.0F && TouchTracker.getDistanceY() <= getDragThreshold()) {
                                float deltaX = TouchTracker.getPointerX() - (TouchTracker.getLastX() == -1.0F ? TouchTracker.getDownX() : TouchTracker.getLastX());
                                TouchTracker.setLastX(TouchTracker.getPointerX());
                                TouchTracker.setDistanceX(TouchTracker.getDistanceX() + Math.abs(deltaX));
                                if (deltaX != 0.0F && (streamType == 2 || streamType == 3) && TouchTracker.getDistanceX() > getDragThreshold()) {
                                    // A drag across the full width moves the seek by 2.0. For
                                    // example, 480 px on a 1920 px canvas gives 0.5.
                                    infoPanel.seekBy(deltaX * 2.0F / canvas.getWidth());
                                    if (!infoPanel.isVisibleNow(false)) {
                                        infoPanel.showWithTimeout(0);
                                        seekShownByDrag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                TouchTracker.setSuppressed(false);
            }
            // The wheel amount is taken once per frame and cleared even when zero, so one scroll
            // is never applied twice.
            if (TouchTracker.getScrollAmount() != 0.0F) {
                setVolume(TouchTracker.getScrollAmount());
            }
            TouchTracker.setScrollAmount(0.0F);
            // Once an up point is recorded, the gesture has been handled this frame, so the
            // tracker is cleared for the next one.
            if (TouchTracker.getUpX() >= 0.0F || TouchTracker.getUpY() >= 0.0F) {
                TouchTracker.reset();
            }
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (isInputBlocked()) {
            return true;
        }
        boolean touchHandled;
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                TouchTracker.setPointer(event.getX(), event.getY());
                touchHandled = true;
                break;
            case MotionEvent.ACTION_SCROLL:
                // AXIS_VSCROLL is positive when the wheel moves up, so the sign is flipped.
                TouchTracker.setScrollAmount(-event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                touchHandled = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // -1 marks the pointer as gone; the drag branches in onDraw require a pointer of
                // at least 0.
                TouchTracker.setPointer(-1.0F, -1.0F);
                touchHandled = true;
                break;
            default:
                touchHandled = false;
                break;
        }
        // Re-arms the same 4000 ms idle timers as onTouchEvent. Keep the two lists identical.
        if (touchHandled) {
            TouchTracker.setPhase(0);
            lastEventTime = System.currentTimeMillis();
            channelPanel.setListIdleTimeout(4000);
            channelPanel.setDetailsIdleTimeout(4000);
            programGuide.setIdleTimeout(4000);
            if (groupPanel != null) {
                groupPanel.setIdleTimeout(4000);
            }
            bottomBar.show(4000);
            remoteControl.show(4000);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isInputBlocked()) {
            return true;
        }
        TouchTracker.setPhase(0);
        lastEventTime = System.currentTimeMillis();
        channelPanel.setListIdleTimeout(4000);
        channelPanel.setDetailsIdleTimeout(4000);
        programGuide.setIdleTimeout(4000);
        if (groupPanel != null) {
            groupPanel.setIdleTimeout(4000);
        }
        bottomBar.show(4000);
        remoteControl.show(4000);
        TouchTracker.setPointer(event.getX(), event.getY());
        // When the second of two fingers lifts, the controls toggle. The rest of the gesture is
        // ignored until the final ACTION_UP clears the tracker, so the remaining finger is not
        // read as a tap or swipe.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerCount() == 2) {
                toggleControls();
                TouchTracker.setMultiTouch(true);
            }
            return true;
        }
        if (TouchTracker.isMultiTouch()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                TouchTracker.setMultiTouch(false);
                TouchTracker.reset();
                TouchTracker.setPhase(1);
            }
            return true;
        }
        // Plain finger touches report no button state, so their UP records the release point and
        // anything else, such as CANCEL, clears the tracker.
        if (event.getButtonState() != MotionEvent.BUTTON_PRIMARY && event.getActionMasked() != MotionEvent.ACTION_DOWN
                && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                TouchTracker.setPhase(1);
                TouchTracker.setUp(event.getX(), event.getY());
            } else {
                TouchTracker.reset();
            }
        } else if (!(TouchTracker.getDownX() >= 0.0F) && !(TouchTracker.getDownY() >= 0.0F)) {
            TouchTracker.reset();
            TouchTracker.setDown(event.getX(), event.getY());
            if (!isFocused()) {
                requestFocus();
            }
        } else {
            TouchTracker.moveTo(event.getX(), event.getY());
        }
        return true;
    }

    public void handleSelectKey() {
        // A select key first takes the active HUD out of its mode.
        if (!player.isHudDisabled() && hud.isActive()) {
            hud.setMode(-1);
        }
        if (player.isFullscreen()) {
            // In fullscreen, a visible info panel is re-armed with 250. When nothing was closed,
            // Back runs if controls are visible; otherwise the info panel is shown.
            int closed = closeOtherMenus((Panel) null, false);
            if (infoPanel.isVisibleNow(false)) {
                infoPanel.showWithTimeout(250);
            } else if (closed == 0) {
                if (controlsVisible) {
                    MainActivity.instance.handleBack();
                } else {
                    infoPanel.showWithTimeout(0);
                }
            }
        } else {
            int closed = closeOtherMenus((Panel) null, false);
            // Results 20 and 30 end here. Result 10 returns while the message widget is visible
            // and otherwise closes the menus.
            if (closed != 20 && closed != 30) {
                if (closed == 10) {
                    if (messageWidget.isVisible()) {
                        return;
                    }
                } else {
                    if (infoPanel.isVisibleNow(false)) {
                        infoPanel.showWithTimeout(250);
                    }
                    // For other results, Back runs or the controls toggle, unless the message
                    // widget is visible; then the menus are closed.
                    if (!messageWidget.isVisible()) {
                        if (controlsVisible) {
                            MainActivity.instance.handleBack();
                            return;
                        }
                        toggleControls();
                        return;
                    }
                }
                closeMenus();
            }
        }
    }

    public void handleSeekKey() {
        // In fullscreen this key does nothing while channel switching is not allowed.
        if (player.isFullscreen() && !player.canSwitchChannel()) {
            return;
        }
        // nextFrame is tried first and currentChannel is the fallback. If neither can be selected,
        // nothing else happens.
        ChannelItem next = nextFrame;
        if (next == null || !channelPanel.selectChannel(next)) {
            ChannelItem current = currentChannel;
            if (current == null || !channelPanel.selectChannel(current)) {
                return;
            }
        }
        // The panels are shown again only when overlays were dismissed and the player is
        // fullscreen.
        if (dismissOverlays(true) && player.isFullscreen()) {
            channelPanel.show(-1);
            programGuide.show(-1);
            Panel groups = groupPanel;
            if (groups != null) {
                groups.show(-1);
            }
        }
    }

    public void toggleControls() {
        // Opening the aux bar first closes any popup; if one was closed, the bar's last activity
        // is zeroed. Hiding goes through handleSelectKey so the usual close rules apply.
        if (!auxBar.isVisible()) {
            boolean popupClosed = dismissPopup();
            auxBar.show(0);
            if (popupClosed) {
                auxBar.setLastActivity(0L);
            }
        } else {
            handleSelectKey();
        }
    }
}
