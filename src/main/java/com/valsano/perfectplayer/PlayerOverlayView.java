/*
 * Runs the player's on-screen display as one View. It owns the channel, file and plugin lists, the
 * info and playback bars, the options, PiP, PIN, reminder, sleep-timer and confirm windows, and
 * the volume HUD, and sends each remote key, touch, hover or wheel event to whichever of them is
 * showing. The constructor fills static layout fields through initLayout, builds the lasting
 * panels, then starts a PlaylistSyncThread and a 10 ms main-thread loop that runs updateTimers
 * until setPaused sets inputLocked. onDraw lays out and paints the panels, then reads the gestures
 * that onTouchEvent and onGenericMotionEvent store in TouchTracker. Player events arrive through
 * onEvent.
 */
package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import com.lotus.live.R;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.clock.CheckMark;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.TimedProgressBar;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.osd.TimedOverlay;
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
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.plugins.PluginSource;
import com.valsano.perfectplayer.plugins.VodPlaylist;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.overlay.LevelIndicator;
import com.valsano.perfectplayer.osd.PlaybackStateIcon;
import com.valsano.perfectplayer.overlay.infobar.InfoBarLegacy;
import com.valsano.perfectplayer.overlay.infobar.InfoBarStandard;
import com.valsano.perfectplayer.overlay.infobar.InfoBarOverlay;
import com.valsano.perfectplayer.overlay.ProgressIndicator;
import com.valsano.perfectplayer.overlay.ProgressOverlay;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.plugins.SeriesProvider;
import com.valsano.perfectplayer.plugins.VodStreamList;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.plugins.PluginCustomsStore;
import com.valsano.perfectplayer.util.LogoFileUtils;
import java.util.Date;
import java.util.Iterator;
import android.os.Environment;
import java.util.List;
import com.valsano.perfectplayer.clock.SelectableGroup;
import android.util.Log;
import com.valsano.perfectplayer.util.BitmapPool;
import com.valsano.perfectplayer.epg.EpgProgramme;
import java.util.StringTokenizer;
import app.tallanex.ServerListener;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.MotionEvent;
import com.valsano.perfectplayer.osd.TrackMenu;

/**
 * Custom View built only with the player and mode arguments, so the lint check for the standard
 * View constructors is suppressed. Most layout values are static, so all instances share them and
 * the latest constructor's initLayout sets them.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

	/**
	 * Height of one text row in screen units. initLayout sets it to 1 / getLinesQnt(), e.g. 1/14 ≈
	 * 0.0714 for displayMode 1 in a non-split theme. Most window sizes below are multiples of it.
	 */
	public static float cellHeight;
	private static float osdMetricA1;
	public static float osdMetricA2;
	private static float osdMetricB0;
	private static float osdMetricB1;
	public static float osdMetricB2;
	private static float osdMetricC0;
	private static float osdMetricC1;
	public static float osdMetricC2;
	private static float osdMetricD0;
	private static float osdMetricD1;
	public static float osdMetricD2;
	private static float osdMetricE0;
	private static float osdMetricE1;
	public static float osdMetricE2;
	private static float osdMetricF0;
	private static float osdMetricF1;
	public static float osdMetricF2;
	private static float osdMetricG0;
	private static float osdMetricG1;
	public static float osdMetricG2;
	private static float osdMetricH0;
	private static float osdMetricH1;
	public static float osdMetricH2;
	private static float osdMetricI0;
	private static float optionsX;
	private static float osdMetricI2;
	private static SizeExpression fontJ0;
	private static float optionsWidth;
	private static float osdMetricJ2;
	private static SizeExpression fontK0;
	private static float optionsY;
	private static float osdMetricK2;
	private static float osdMetricL0;
	private static float optionsHeight;
	private static float osdMetricL2;
	private static SizeExpression fontM0;
	private static float osdMetricM1;
	private static float osdMetricM2;
	private static SizeExpression fontN0;
	private static float osdMetricN1;
	private static float osdMetricN2;
	private static SizeExpression fontO0;
	private static float osdMetricO1;
	private static float osdMetricO2;
	private static float osdMetricP0;
	private static float osdMetricP1;
	private static float osdMetricP2;
	private static float osdMetricQ0;
	private static float osdMetricQ1;
	public static float osdMetricQ2;
	private static SizeExpression fontR0;
	private static float osdMetricR1;
	public static float osdMetricR2;
	private static SizeExpression fontS0;
	private static float osdMetricS1;
	public static float osdMetricS2;
	private static float osdMetricT0;
	private static float osdMetricT1;
	public static float osdMetricT2;
	private static float osdMetricU0;
	private static float osdMetricU1;
	private static SizeExpression fontV0;
	private static float osdMetricV1;
	private static SizeExpression fontW0;
	private static float osdMetricW1;
	private static SizeExpression fontX0;
	private static float osdMetricX1;
	private static SizeExpression fontY0;
	private static float osdMetricY1;
	private static SizeExpression fontZ0;
	private static float osdMetricZ1;
	private static float osdMetricLowerA1;
	private static float osdMetricLowerA2;
	private static SizeExpression fontLowerB1;
	private static float osdMetricLowerB2;
	private static SizeExpression fontLowerC1;
	private static float osdMetricLowerC2;
	private static float osdMetricLowerD1;
	private static float osdMetricLowerD2;
	private static float osdMetricLowerE1;
	private static float osdMetricLowerE2;
	private static SizeExpression fontLowerF1;
	private static float osdMetricLowerF2;
	private static float osdMetricLowerG1;
	private static float osdMetricLowerG2;
	private static float osdMetricLowerH1;
	private static float osdMetricLowerH2;
	private static SizeExpression fontLowerI1;
	private static float osdMetricLowerI2;
	private static SizeExpression fontLowerJ1;
	private static float osdMetricLowerJ2;
	private static float osdMetricLowerK1;
	private static float osdMetricLowerK2;
	private static float osdMetricLowerL1;
	private static float osdMetricLowerL2;
	private static SizeExpression fontLowerM1;
	private static float osdMetricLowerM2;
	private static SizeExpression fontLowerN1;
	private static float osdMetricLowerN2;
	private static SizeExpression fontLowerO1;
	private static float osdMetricLowerO2;
	private static float osdMetricLowerP1;
	private static float osdMetricLowerP2;
	private static float osdMetricLowerQ1;
	private static float osdMetricLowerQ2;
	private static SizeExpression fontLowerR1;
	private static float osdMetricLowerR2;
	private static SizeExpression fontLowerS1;
	private static float osdMetricLowerS2;
	private static SizeExpression fontLowerT1;
	private static float osdMetricLowerT2;
	private static SizeExpression fontLowerU1;
	private static float osdMetricLowerU2;
	private static SizeExpression fontLowerV1;
	private static float osdMetricLowerV2;
	private static SizeExpression fontLowerW1;
	private static float osdMetricLowerW2;
	private static float osdMetricLowerX1;
	private static float osdMetricLowerX2;
	private static float osdMetricLowerY1;
	private static float osdMetricLowerY2;
	public static float osdMetricLowerZ0;
	private static float osdMetricLowerZ1;
	private static float osdMetricLowerZ2;

	/**
	 * Log tag. selectSource logs a bad source label under it, and handleSelect logs a resume tag
	 * that fails to parse.
	 */
	private static final String TAG = PlayerOverlayView.class.getSimpleName();
	/**
	 * Generation counter for restoreLastChannel rather than a count of views. Each call increments
	 * it, and the delayed task that call posts runs only if no later call has incremented it
	 * again.
	 */
	private static int instanceCount = 0;

	/**
	 * Set from the system 24-hour setting in the constructor; it chooses between the "HH:mm" and
	 * "hh:mm a" clock formats.
	 */
	public static boolean is24HourClock = true;
	/**
	 * True for Hebrew and Arabic locales. When set, rows are right-aligned (alignment 2), popups
	 * anchor to the right edge, and track and subtitle names are wrapped in Unicode embedding
	 * marks.
	 */
	public static boolean isRightToLeft = false;
	/**
	 * Set in the constructor from the Build.MODEL and Build.BRAND string checks. When true, onDraw
	 * paints Color.TRANSPARENT after drawing the background.
	 */
	public static boolean isNvidiaDevice = false;

	/**
	 * Rows per screen for displayMode 0 to 3; getLinesQnt adds one for split themes. A displayMode
	 * outside 0..3 makes the lookup throw ArrayIndexOutOfBoundsException.
	 */
	private static final int []lineCountOptions = { 15, 14, 13, 12 };

	/**
	 * Per-displayMode scale for the classic info bar height, e.g. mode 2 gives 1.2 * 0.0535 =
	 * 0.0642.
	 */
	public static final float sizeFactors[] = {1.0f, 1.1f, 1.2f, 1.3f};
	/**
	 * Index into lineCountOptions and sizeFactors, and a term in many width formulas. The
	 * constructor overwrites this default with its mode argument before any layout is computed.
	 */
	public static int displayMode = 1;

	/**
	 * Pixel distance from screen density: densityDpi * 0.046875, e.g. 320 dpi gives 15 px.
	 * getDragThreshold returns it, and onDraw uses it to tell drags from small movements.
	 */
	private static float dpUnit = 0f;

	/**
	 * Time of the last accepted PIN entry. Protected actions skip the PIN prompt while less than
	 * 900000 ms (15 minutes) have passed. The constructor resets it to 0, so the first protected
	 * action after start asks for the PIN.
	 */
	public static long lastInputTime = 0;

	private TimedProgressBar splashView;
	private BitmapSprite backgroundLayer;
	private OsdRenderer infoPanel;
	private ChannelListPanel channelPanel;
	private PluginListView listPanel;
	private EpgTimelinePanel epgTimelinePanel;
	private TimedOverlay hud;
	private MediaListMenu mediaListMenu;
	private FileBrowserWindow fileBrowser;
	private RemoteControlOverlay remoteControl;
	private PluginListView secondaryListPanel;
	private DraggableWidget brightnessBar;
	private OptionsWindow infoMenu;
	private PlaybackMenu playbackMenu;
	private SeekController seekController;
	private SleepTimerMenu dimmer;
	private DraggableWidget watchDialog;
	private YesNoDialog yesNoDialog;
	private Carousel bookmarkLayer;
	private PinDialogWindow pinDialog;
	private SearchMenu searchMenu;
	private EpgInfoWindow epgInfoWindow;
	private Carousel channelCarousel;
	private DraggableWidget draggableWidget;
	private ScrollingText clockLabel;
	private SleepTimerMenu sleepTimerMenu;
	private OsdRenderer infoBar;
	private ScrollingText chapterLabel;
	private SimpleDateFormat timeFormat;

	/**
	 * Set only through setStartedFromRemoteIntent. When true, handleSelectKey calls
	 * MainActivity.handleBack instead of opening the info bar or toggling controls, and a tap lets
	 * handleTap's result decide the info bar.
	 */
	private boolean controlsVisible;
	/**
	 * Plugin sources built by updateSourceList. All VodStreamList entries come first, then the
	 * SeriesProvider entries for the same playlists in the same order, so entry i and entry i +
	 * count belong to one account. Null when there is nothing to list.
	 */
	private ArrayList<PluginSource> channels;

	private VideoPlayer player;

	private ChannelItem currentChannel;
	private ChannelItem previousChannel;
	/**
	 * The active list: 1 is the channel list (source label "iptv"), 2 the file browser ("files"),
	 * 3 the plugin list for VOD or another source. selectSource changes it, and key, draw and
	 * context handlers branch on it.
	 */
	private int currentMode = 1;

	private Bitmap iconMain;
	private Bitmap bitmapLeft;
	private Bitmap bitmapL;
	private Bitmap bitmapA;
	private Bitmap backgroundBitmap;
	private Bitmap bitmapO;
	/**
	 * Background sync thread started by the constructor. checkBusy and openSettings refuse work
	 * while it reports pending work; findChannel, setMenuVisible and the playlist window also go
	 * through it.
	 */
	private PlaylistSyncThread busyDialog;
	private PlayerSettingsFragment settings;

	private long lastKeyTime;
	/**
	 * Time of the last touch or hover. updateTimers hides the side buttons 3 s after it unless
	 * settings are showing; 0 means no hide is pending.
	 */
	private long lastEventTime;
	/**
	 * Time of the last channel-number digit. updateTimers commits the typed number 3 s later and
	 * resets this to 0.
	 */
	private long lastSeekTime;
	/**
	 * Time of the last reminder check. updateTimers checks again once 5 s have passed, and
	 * loadMedia's first call sets it 5 s into the future.
	 */
	private long lastActionTime;
	/**
	 * Time the reminder dialog was shown; updateTimers closes the dialog 15 s later.
	 */
	private long lastUpdateTime;

	/**
	 * The due reminder shown in watchDialog. While it is non-null, no further reminder is taken.
	 */
	private ProgrammeReminder currentProgram;
	private VodPlaylist vodPlaylist;
	/**
	 * True until the first loadMedia call. That call restores the last channel and clears the
	 * flag, and reminders are polled only once it is false.
	 */
	private boolean isRunning = true;
	/**
	 * Set by setPaused. The update loop stops reposting, onDraw draws nothing, touch and hover
	 * events are swallowed, and pending retry and restore tasks return early.
	 */
	private boolean inputLocked;
	private boolean redrawPending;
	private long redrawTime;
	/**
	 * Mirrors pref_key_preview and is read only with the full version. When true, onDraw skips the
	 * background outside fullscreen (unless cropping) and still draws the status icon.
	 */
	private boolean previewEnabled = false;
	private ChannelItem previewChannel;
	private int previewIndex;
	private boolean overlayHidden;
	private boolean keyHandled;
	private boolean longPress;
	private boolean fastSeek;
	private long keyDownTime;
	private long seekStartTime;
	private int seekDirection;
	private int seekSteps;
	private boolean layoutChanged;

	/**
	 * Order matters. The player is stored first because initLayout's computeOffsets calls
	 * player.setAspect, and displayMode is set before initLayout because getLinesQnt and
	 * sizeFactors read it. engineCopy is only passed on to the PlaylistSyncThread.
	 */
	public PlayerOverlayView(Context context, VideoPlayer player, int mode, boolean engineCopy) {
		super(context);

		this.player = player;

		// Lets the view take focus from a touch; onTouchEvent also requests focus on the first
		// touch point.
		setFocusableInTouchMode(true);

		// API 24 and later read the first entry of the configuration's locale list through the
		// application context; older releases read the single deprecated locale field.
		Locale currentLocale = Build.VERSION.SDK_INT >= 24
				? MainActivity.appContext.getResources().getConfiguration().getLocales().get(0)
				: getResources().getConfiguration().locale;
		// Compared through Locale objects so both sides carry the same normalised language code;
		// only Hebrew and Arabic switch the layout to right-to-left.
		isRightToLeft = currentLocale.getLanguage().equals(new Locale("iw").getLanguage()) || currentLocale.getLanguage().equals(new Locale("ar").getLanguage());
		is24HourClock = DateFormat.is24HourFormat(context);

		// Null-safe, case-insensitive substring checks on the model and brand strings.
		isNvidiaDevice = (Build.MODEL != null && Build.MODEL.toUpperCase().contains("SHIELD")) || (Build.BRAND != null && Build.BRAND.toUpperCase().contains("NVIDIA"));

		// Reset time of the last input
		lastInputTime = 0;

		PlayerOverlayView.displayMode = mode;

		// Fills the static layout fields. ensureComponents below builds panels at splashX, itemX,
		// messageX and other values set here, so it must run after this.
		initLayout();

		iconMain = ThemeResources.getIcon(2014);
		// Compact themes get no icon here; showPopupMenu's type 6 then falls back to the theme's
		// image path.
		bitmapLeft = !ThemeResources.isCompact() ? ThemeResources.getIcon(2027) : null;

		// Creates, hidden, each panel that is still null, then rebuilds the source window.
		ensureComponents();

		backgroundLayer.setBitmap(ThemeResources.getLauncherBackgroundBitmap());
		splashView.setBitmap(ThemeResources.getSplashBitmap());

		// Locale.US keeps ASCII digits in the clock. The 12-hour form forces lowercase markers, so
		// 14:05 shows as "02:05 pm".
		if (is24HourClock) {
			timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		} else {
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
			symbols.setAmPmStrings(new String[] {"am", "pm"});
			timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			timeFormat.setDateFormatSymbols(symbols);
		}

		// Creates the clock layer when pref_key_show_clock is on. Creating it forces its layout
		// even though false is passed.
		setClock(false);

		Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// e.g. densityDpi 480 gives 22.5 px.
		dpUnit = displayMetrics.densityDpi * 0.046875F;
		// tapMoveThreshold gets the same pixel distance, so onDraw counts any pointer travel above
		// it as a drag rather than a tap.
		tapMoveThreshold = dpUnit;

		if (MainActivity.fullVersionUnlocked) {
			// Preview is read from preferences only when MainActivity.fullVersionUnlocked is set;
			// otherwise it stays false.
			previewEnabled = MainActivity.prefs.getBoolean("pref_key_preview", false);
		}

		// The sync thread gets this view as its host; setPaused stops it.
		busyDialog = new PlaylistSyncThread(this, engineCopy);
		busyDialog.start();
		// Update loop on the main thread, stops once inputLocked is set
		Handler handler = new Handler(Looper.getMainLooper());
		// Reposts itself every 10 ms. Once inputLocked is set it returns without reposting, so the
		// loop ends for good.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(inputLocked)
				{
					return;
				}
				updateTimers();
				handler.postDelayed(this, 10L);
			}
		});
	}

	/**
	 * Acts on the reminder dialog and closes it. handleSelect calls it on OK and updateTimers
	 * calls it 15 s after the dialog appeared, so in both cases the highlighted choice is used.
	 * Only the "watch" item has a non-null label; "No" has null and just closes.
	 */
	private void closeOptionsMenu()
	{
		DraggableWidget menu = watchDialog;
		OverlayBadge selected;
		if (menu == null) {
			selected = null;
		} else {
			selected = (OverlayBadge) menu.getSelectedItem();
		}
		if (selected != null && selected.label != null && currentProgram != null) {
			ChannelItem pof = new ChannelItem();
			ProgrammeReminder reminder = currentProgram;
			pof.uniqueKey = reminder.channelName;
			pof.name = reminder.channelUrl;
			// The reminder's channel is looked up in the list with a ChannelItem that copies only the
			// reminder's name and URL. Because of short-circuiting, dismissOverlays(false) (play the
			// selection) runs only when the channel was found, and the hardware-decoding check runs
			// only if it returned true.
			if (channelPanel.focusChannel(pof) && dismissOverlays(false) && player.isHardwareDecoding()) {
				closeOtherMenus(null, true);
			}
		}
		// Clearing the reminder lets updateTimers poll for the next due one, since it polls only
		// while currentProgram is null.
		currentProgram = null;
		// When nothing is decoded, reopens the current mode's list in place of the dialog.
		showAutoMenu();
		DraggableWidget menuToClose = watchDialog;
		if (menuToClose != null) {
			// The dialog is released and nulled even when the choice tuned a channel.
			menuToClose.recycleItems();
			watchDialog = null;
		}
	}

	/**
	 * Builds the hidden video options window from what the player currently offers; onEvent calls
	 * it for event 2 and showVideoOptions opens it. Rows in order: deinterlace (optional), aspect
	 * ratio, zoom, audio track, audio shift (optional), subtitles, then the save-as-defaults
	 * check, which handleSelect finds as the last row.
	 */
	private void buildOptionsMenu() {
		// Row count for the list capacity: 5 fixed rows plus one for each optional row.
		int n = 5;

		// Some of engines support deinterlacing
		boolean deint = player.isPlainHardware();

		if (deint) n++;

		// Some of engines support shift audio/video
		boolean shift = player.isHwRendering();
		if(shift) n++;
		// Each optional row adds one cellHeight to the window height and takes one off its width.
		// With both rows the box is optionsWidth - 2 * cellHeight wide and optionsHeight + 2 *
		// cellHeight tall.
		infoMenu = new OptionsWindow(this, optionsX, optionsY, optionsWidth - (deint ? cellHeight : 0) - (shift ? cellHeight : 0), optionsHeight + (deint ? cellHeight : 0) + (shift ? cellHeight : 0));

		infoMenu.setShadowEnabled(!ThemeResources.isNotClassic());
		infoMenu.setModal(true);
		infoMenu.setSelectedIndex(-1);
		// built hidden: showVideoOptions opens it
		infoMenu.show(-1);
		ArrayList<Panel> activeWidgets = new ArrayList<Panel>(n);
		if (deint) {
			CyclingLabel deintRow = new CyclingLabel();
			deintRow.label = "deint";
			deintRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_deint);
			deintRow.textColor = ThemeResources.windowItem;
			deintRow.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_default),
					MainActivity.appContext.getString(R.string.osd_options_window_deint_off),
					MainActivity.appContext.getString(R.string.osd_options_window_deint_on)
			};
			deintRow.index = player.getDeintIndex();
			deintRow.cyclingTextColor = ThemeResources.windowItem;
			deintRow.cyclingTextAlignment = 1;
			deintRow.setScale2(0.5f);
			activeWidgets.add(deintRow);
		}
		CyclingLabel aspectRatioRow = new CyclingLabel();
		aspectRatioRow.label = "aspect_ratio";
		aspectRatioRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_aspect_ratio);
		aspectRatioRow.textColor = ThemeResources.windowItem;
		// Sized to VideoPlayer.aspectRatioNames. Entries 0 and 1 are localised, and the rest are
		// copied from index 2 on, so the table must hold at least two names and row indexes match
		// the player's aspect index.
		aspectRatioRow.texts = new String[VideoPlayer.aspectRatioNames.length];
		aspectRatioRow.texts[0] = MainActivity.appContext.getString(R.string.text_default);
		aspectRatioRow.texts[1] = MainActivity.appContext.getString(R.string.osd_options_window_aspect_ratio_original);
		System.arraycopy(VideoPlayer.aspectRatioNames, 2, aspectRatioRow.texts, 2, aspectRatioRow.texts.length - 2);
		aspectRatioRow.index = player.getAspectRatioIndex();
		aspectRatioRow.cyclingTextColor = ThemeResources.windowItem;
		aspectRatioRow.cyclingTextAlignment = 1;
		aspectRatioRow.setScale2(0.5f);
		activeWidgets.add(aspectRatioRow);
		CyclingLabel zoomRow = new CyclingLabel();
		zoomRow.label = "zoom_mode";
		zoomRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_zoom);
		zoomRow.textColor = ThemeResources.windowItem;
		zoomRow.texts = new String[] {
				MainActivity.appContext.getString(R.string.text_default),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_normal),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_fit_width),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_stretch)
		};
		zoomRow.index = player.getZoomIndex();
		zoomRow.cyclingTextColor = ThemeResources.windowItem;
		zoomRow.cyclingTextAlignment = 1;
		zoomRow.setScale2(0.5f);
		activeWidgets.add(zoomRow);
		CyclingLabel audioTrackRow = new CyclingLabel();
		audioTrackRow.label = "audio_track";
		audioTrackRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_audio_track);
		audioTrackRow.textColor = ThemeResources.windowItem;
		ArrayList <String> tracks = player.getTrackNames();
		if (tracks == null || tracks.size() == 0) {
			audioTrackRow.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_no_data)
			};
		} else
		{
			audioTrackRow.texts = new String[tracks.size()];
			for (int i = 0; i < tracks.size(); i++) {
				// With three tracks the second reads "eng (2 of 3)", where "of" is localised; a
				// single track gets no suffix. In right-to-left locales the text is wrapped in
				// U+202B (right-to-left embedding) and U+202C (pop directional formatting).
				audioTrackRow.texts[i] = (isRightToLeft ? "\u202b" : "") + tracks.get(i) + (tracks.size() > 1 ? (" (" + (i + 1) + " " + MainActivity.appContext.getString(R.string.text_of)
						+ " " + tracks.size() + ")") : "") + (isRightToLeft ? "\u202c" : "");
			}
			tracks = player.getAudioNames();
			// The second name list is used only when it has exactly one name per track; those
			// names are drawn at 0.65 scale as secondary text.
			if (tracks != null && tracks.size() == audioTrackRow.texts.length) {
				audioTrackRow.altTexts = tracks.toArray(new String[tracks.size()]);
				audioTrackRow.altScale = 0.65f;
				audioTrackRow.altTextColor = ThemeResources.windowItem;
				audioTrackRow.altTextAlignment = 1;
			}
		}
		int selection = player.getVideoIndex();
		// The selected row comes from getVideoIndex and falls back to row 0 when out of range,
		// e.g. -1.
		audioTrackRow.index = selection < 0 || selection >= audioTrackRow.texts.length ? 0 : selection;
		audioTrackRow.cyclingTextColor = ThemeResources.windowItem;
		audioTrackRow.cyclingTextAlignment = 1;
		audioTrackRow.setScale2(0.5f);
		activeWidgets.add(audioTrackRow);
		if (shift) {
			CyclingLabel audioShiftRow = new CyclingLabel();
			audioShiftRow.label = "audio_shift";
			audioShiftRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_audio_shift);
			audioShiftRow.textColor = ThemeResources.windowItem;
			// 21 values from -10 to +10 in steps of 50 ms: index 0 is "-500 ms", index 10 "0 ms",
			// index 20 "+500 ms". Only positive values get a plus sign.
			int lb = -10;
			int ub = 10;
			int increment = 1;
			audioShiftRow.texts = new String[ub - lb + 1];
			int groupSize = (ub - lb) / increment + 1;
			for (int i = 0; i < groupSize; i++) {
				audioShiftRow.texts[i] = ((i + lb) > 0 ? "+" : "") + Integer.toString((i + lb) * 50) + " ms";
			}
			// Maps the player's -10..10 step to rows 0..20 without a range check; applySetting
			// subtracts 10 again.
			audioShiftRow.index = player.getCurrentIndex() + 10;
			audioShiftRow.cyclingTextColor = ThemeResources.windowItem;
			audioShiftRow.cyclingTextAlignment = 1;
			audioShiftRow.setScale2(0.5f);
			audioShiftRow.altScale = 0.725f;
			// Drawn with a position bar in the spinner colours instead of plain cycling text.
			audioShiftRow.showPositionIndicator = true;
			audioShiftRow.colorNormal = ThemeResources.spinnerPosBg;
			audioShiftRow.colorSelected = ThemeResources.spinnerPosSelectedBg;
			audioShiftRow.dividerColor = ThemeResources.spinnerPosCenter;
			audioShiftRow.segmentColor = ThemeResources.spinnerPosFg;
			activeWidgets.add(audioShiftRow);
		}
		CyclingLabel subtitlesRow = new CyclingLabel();
		subtitlesRow.label = "subtitles";
		subtitlesRow.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_subtitles);
		subtitlesRow.textColor = ThemeResources.windowItem;
		ArrayList<String> subtitles = player.getSubtitleNames();
		if(subtitles == null || subtitles.size() == 0)
		{
			subtitlesRow.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_no_subtitles)
			};
		}
		else
		{
			// Row 0 is "no subtitles" with the track count, e.g. "(3)", then each track as "name
			// (i of 3)", so there is one more row than tracks.
			subtitlesRow.texts = new String[subtitles.size() + 1];
			for(int i = 0; i < subtitles.size() + 1; i++)
			{
				if(i == 0)
				{
					subtitlesRow.texts[0] = (isRightToLeft ? "\u202b" : "") + MainActivity.appContext.getString(R.string.text_no_subtitles) + 
							" (" + subtitles.size() + ")" + (isRightToLeft ? "\u202c" : "");
				}
				else
				{
					subtitlesRow.texts[i] = (isRightToLeft ? "\u202b" : "") + subtitles.get(i - 1) + " (" +	i + " " + MainActivity.appContext.getString(R.string.text_of) +
							" " + subtitles.size() + ")" + (isRightToLeft ? "\u202c" : "");
				}
			}
		}
		int subIndex = player.getSubtitleIndex();
		subIndex++; // take into account the "no subtitles" item at the beginning of the list
		// Player index -1 (off) becomes row 0, and out-of-range values also fall back to row 0.
		subtitlesRow.index = subIndex < 0 || subIndex >= subtitlesRow.texts.length ? 0 : subIndex;
		subtitlesRow.cyclingTextColor = ThemeResources.windowItem;
		subtitlesRow.cyclingTextAlignment = 1;
		subtitlesRow.setScale2(0.5f);
		activeWidgets.add(subtitlesRow);
		// Must stay last: handleSelect and both horizontal key handlers treat the final row as the
		// save-defaults button.
		CheckMark button = new CheckMark();
		button.primaryTextValue = MainActivity.appContext.getString(R.string.osd_options_window_save_as_defaults);
		button.textColor = ThemeResources.windowItem;
		button.textAlignment = 1;
		button.setEnabled(true);
		button.setChecked(false, false);
		activeWidgets.add(button);
		infoMenu.setItems(activeWidgets);
	}

    /**
     * Same value as cellHeight. Window sizes add it once for the header row, so a window with n
     * item rows is density + n * cellHeight tall.
     */
    public static float density;

    private static float splashX;
    private static float splashY;
    private static float splashWidth;
    private static float splashHeight;

    private static float bottomBarX;
    private static float bottomBarY;
    private static float bottomBarWidth;
    private static float bottomBarHeight;

    private static SizeExpression sidePanelX;
    private static SizeExpression sidePanelY;
    private static float sidePanelHeight;
    private static SizeExpression sidePanelWidth;

    private static SizeExpression listMarginLeft;
    private static SizeExpression listMarginRight;
    private static float listMarginTop;
    private static float listMarginBottom;
    private static SizeExpression listWidth;
    private static SizeExpression listWideWidth;
    private static float listHeight;
    private static float listTallHeight;
    private static SizeExpression listNextX;
    private static SizeExpression listHalfNextX;
    private static SizeExpression listRestWidth;
    private static SizeExpression listWideRestWidth;

    private static SizeExpression popupWidth;
    private static float popupHeight;
    private static SizeExpression popupX;

    private static SizeExpression infoMarginLeft;
    private static float infoMarginTop;
    private static float infoMarginBottom;
    private static SizeExpression infoWidth;
    private static float infoHeight;
    private static float infoTallHeight;

    private static SizeExpression panelMarginLeft;
    private static SizeExpression panelMarginRight;
    private static float panelMarginTop;
    private static float panelMarginBottom;
    private static SizeExpression panelWidth;
    private static SizeExpression panelMediumWidth;
    private static SizeExpression panelWideWidth;
    private static float panelHeight;
    private static float panelTallHeight;
    private static SizeExpression panelNextX;
    private static SizeExpression panelMediumNextX;
    private static SizeExpression panelWideNextX;
    private static SizeExpression panelRestWidth;
    private static SizeExpression panelMediumRestWidth;
    private static SizeExpression panelWideRestWidth;

    private static float dialogX;
    private static float dialogY;
    private static float dialogSplitY;
    private static float dialogWidth;

    private static float highlightHeight;
    private static float highlightY;

    private static float messageX;
    private static float messageHeight;
    private static float messageWidth;

    private static float menuX;
    private static float menuY;
    private static float menuWidth;
    private static float menuHeight;

    private static float epgX;
    private static float epgY;
    private static float epgWidth;
    private static float epgHeight;

    private static float promptX;
    private static float promptY;
    private static float promptWidth;
    private static float promptHeight;

    private static float inputX;
    private static float inputHeight;
    private static float inputWidth;

    private static float confirmX;
    private static float confirmHeight;
    private static float confirmWidth;

    private static float questionX;
    private static float questionHeight;
    private static float questionWidth;

    private static float wideBoxX;
    private static float wideBoxHeight;
    private static float wideBoxWidth;

    private static float smallBoxX;
    private static float smallBoxY;
    private static float smallBoxWidth;
    private static float smallBoxHeight;

    private static float tallDialogX;
    private static float tallDialogY;
    private static float tallDialogWidth;
    private static float tallDialogHeight;

    private static float toastX;
    private static float toastY;
    private static float toastWidth;
    private static float toastHeight;

    private static float largeDialogX;
    private static float largeDialogY;
    private static float largeDialogWidth;
    private static float largeDialogHeight;

    public static float headerX;
    public static float headerY;
    public static float headerWidth;
    public static float headerHeight;

    public static float titleX;
    public static float titleY;
    public static float titleWidth;
    public static float titleHeight;

    private static float centerSquareX;
    private static float centerSquareY;
    private static float centerSquareWidth;
    private static float centerSquareHeight;

    private static float statusX;
    private static float statusY;
    private static float statusWidth;
    private static float statusHeight;

    public static float stripX;
    public static float stripY;
    public static float stripWidth;
    public static float stripHeight;

    private SearchMenu channelList;
    private RemoteControlOverlay channelMenu;
    private DraggableWidget draggableButton;
    private Bitmap overlayBitmap;
    private int overlayAlpha;

    /**
     * Computes the static positions and sizes from cellHeight, the theme style, displayMode, the
     * text direction and the full-version flag. Plain floats are screen fractions handed to
     * panels. SizeExpression values are measured against the canvas in onDraw. Names starting with
     * list, info and panel size the channel, file and plugin lists; the rest size dialogs, badges
     * and strips.
     */
    private void initLayout() {
        // e.g. classic theme with displayMode 0: 1 / 15 ≈ 0.0667.
        density = 1.0F / getLinesQnt();
        cellHeight = density;
        // Called after cellHeight changes; OsdRenderer.scaleFactor is read further down after this
        // update.
        OsdRenderer.updateScale();

        float splashSize = ThemeResources.splashSize;
        // A positive theme splash size gives a centred square, e.g. 0.5 places it at 0.25, 0.25.
        // Otherwise the splash is a fixed 0.4 by 0.6 box at 0.3, 0.2.
        if (splashSize > 0.0F) {
            splashWidth = splashSize;
            splashHeight = splashSize;
            splashY = splashX = (1.0F - splashHeight) / 2.0F;
        } else {
            splashX = 0.3F;
            splashY = 0.2F;
            splashWidth = 0.4F;
            splashHeight = 0.6F;
        }

        bottomBarWidth = 1.0F;
        // Bar height per style. Modern themes use a fixed 0.05625. In split themes with cellHeight
        // 1/15, inset = 3.5 * 0.0667 * 0.08 ≈ 0.0187, so the height is 0.0187 + (0.2333 - 0.0187)
        // * 0.21 - 0.005 ≈ 0.0588. Classic themes use sizeFactors[displayMode] * 0.0535.
        if (ThemeResources.isModernStyle()) {
            bottomBarHeight = 0.05625F;
        } else {
            float infoBarSize;
            if (ThemeResources.isSplitStyle()) {
                float inset = 3.5F * cellHeight * 0.08F;
                infoBarSize = inset + (cellHeight * 3.5F - inset) * 0.21F - 0.005F;
            } else {
                infoBarSize = sizeFactors[displayMode] * 0.0535F;
            }
            bottomBarHeight = infoBarSize;
        }

        bottomBarX = 0.0F;
        // Pinned to the bottom edge; onDraw uses this box while the info bar is hidden.
        bottomBarY = 1.0F - bottomBarHeight;

        // Side-panel box that onDraw gives the bottom bar while the info bar shows. Modern and
        // split themes make it six bar heights plus 0.01 wide.
        if (ThemeResources.isModernStyle()) {
            sidePanelX = new SizeExpression(new SizeExpression(1.0F, 2), -(bottomBarHeight * 6.0F + 0.015F));
            sidePanelY = new SizeExpression(0.005F);
            sidePanelHeight = 0.85375F;
            sidePanelWidth = new SizeExpression(bottomBarHeight * 6.0F + 0.01F);
        } else if (ThemeResources.isSplitStyle()) {
            sidePanelX = new SizeExpression(new SizeExpression(0.55F, 2));
            sidePanelY = new SizeExpression(0.15F, 2);
            sidePanelY.add(new SizeExpression(cellHeight / 2.0F + 0.01F));
            sidePanelHeight = ThemeResources.isInfoBarOnTop() ? cellHeight / 2.0F + 0.005F : 1.0F - (OsdRenderer.scaleFactor + cellHeight / 2.0F - 0.005F);
            sidePanelWidth = new SizeExpression(bottomBarHeight * 6.0F + 0.01F);
        } else {
            sidePanelX = new SizeExpression(0.6F, 2);
            sidePanelY = new SizeExpression(0.1F, 2);
            sidePanelHeight = 0.79F - (bottomBarHeight - 0.04F);
            sidePanelWidth = new SizeExpression(0.3F, 2);
        }

        // Split themes keep a half-cell gap around lists and reserve rows for the info bar; other
        // themes let lists touch the screen edges.
        if (ThemeResources.isSplitStyle()) {
            float defaultTopVal;
            if (ThemeResources.isInfoBarOnTop()) {
                // With the info bar on top, the list's top margin is half a cell in the full
                // version and 2.5 cells otherwise, and its top while the bar shows
                // (listMarginBottom) is 4.5 cells down. With the bar at the bottom, both are half
                // a cell.
                listMarginTop = (MainActivity.fullVersionUnlocked ? cellHeight : cellHeight * 5.0F) / 2.0F;
                defaultTopVal = cellHeight * 4.5F;
            } else {
                listMarginTop = cellHeight / 2.0F;
                defaultTopVal = listMarginTop;
            }
            listMarginBottom = defaultTopVal;

            // Width grows one percent per displayMode step, e.g. mode 2 gives 0.32.
            listWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            listMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            listMarginRight = listMarginLeft;
            listWideWidth = new SizeExpression(1.0F);
            listWideWidth.subtract(new SizeExpression(cellHeight, 3));
            popupWidth = listWidth;
            popupHeight = cellHeight * 4.0F;
            // In right-to-left layouts the popup anchors to the right edge, inset by the same
            // margin as on the left.
            if (isRightToLeft) {
                popupX = new SizeExpression(1.0F);
                popupX.subtract(popupWidth);
                popupX.subtract(listMarginLeft);
            } else {
                popupX = listMarginLeft;
            }
            // Widths of the detail area beside a list: the screen minus the list minus the gaps,
            // i.e. 1 - listWidth - 1.5 cells, or minus one cell for the wide variant.
            listRestWidth = new SizeExpression(1.0F);
            listRestWidth.subtract(listWidth);
            listRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            listWideRestWidth = new SizeExpression(1.0F);
            listWideRestWidth.subtract(listWidth);
            listWideRestWidth.subtract(new SizeExpression(cellHeight, 3));
            listNextX = new SizeExpression(cellHeight, 3);
            listNextX.add(listWidth);
            listHalfNextX = new SizeExpression(cellHeight / 2.0F, 3);
            listHalfNextX.add(listWidth);
            infoMarginTop = listMarginTop;
            infoMarginBottom = listMarginBottom;
            infoWidth = new SizeExpression(0.35F);
            infoMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            panelMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            panelMarginRight = panelMarginLeft;
            panelMarginTop = listMarginTop;
            panelMarginBottom = listMarginBottom;
            panelWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            panelMediumWidth = new SizeExpression(0.6F);
            panelWideWidth = new SizeExpression(1.0F);
            panelWideWidth.subtract(new SizeExpression(cellHeight, 3));
            panelRestWidth = new SizeExpression(1.0F);
            panelRestWidth.subtract(panelWidth);
            panelRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelMediumRestWidth = new SizeExpression(1.0F);
            panelMediumRestWidth.subtract(panelMediumWidth);
            panelMediumRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelWideRestWidth = new SizeExpression(1.0F);
            panelWideRestWidth.subtract(panelWideWidth);
            panelWideRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelNextX = new SizeExpression(cellHeight, 3);
            panelNextX.add(panelWidth);
            panelMediumNextX = new SizeExpression(cellHeight, 3);
            panelMediumNextX.add(panelMediumWidth);
            panelWideNextX = new SizeExpression(cellHeight, 3);
            panelWideNextX.add(panelWideWidth);
        } else {
            // Non-split themes: no margins, the detail area starts right at the list edge and
            // takes the rest of the width.
            listMarginTop = 0.0F;
            listMarginBottom = listMarginTop;
            listWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            listMarginLeft = new SizeExpression(0.0F);
            listMarginRight = new SizeExpression(0.0F);
            listWideWidth = new SizeExpression(1.0F);
            popupWidth = listWidth;
            popupHeight = cellHeight * 4.0F;
            if (isRightToLeft) {
                popupX = new SizeExpression(1.0F);
                popupX.subtract(popupWidth);
            } else {
                popupX = new SizeExpression(0.0F);
            }
            listRestWidth = new SizeExpression(1.0F);
            listRestWidth.subtract(listWidth);
            listWideRestWidth = new SizeExpression(1.0F);
            listWideRestWidth.subtract(listWidth);
            listNextX = listWidth;
            listHalfNextX = listNextX;
            infoMarginTop = 0.0F;
            infoMarginBottom = infoMarginTop;
            infoWidth = new SizeExpression(0.35F);
            infoMarginLeft = new SizeExpression(0.0F);
            panelMarginLeft = new SizeExpression(0.0F);
            panelMarginRight = panelMarginLeft;
            panelMarginTop = 0.0F;
            panelMarginBottom = panelMarginTop;
            panelWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            panelMediumWidth = new SizeExpression(0.6F);
            panelWideWidth = new SizeExpression(1.0F);
            panelRestWidth = new SizeExpression(1.0F);
            panelRestWidth.subtract(panelWidth);
            panelMediumRestWidth = new SizeExpression(1.0F);
            panelMediumRestWidth.subtract(panelMediumWidth);
            panelWideRestWidth = new SizeExpression(1.0F);
            panelWideRestWidth.subtract(panelWideWidth);
            panelNextX = panelWidth;
            panelMediumNextX = panelMediumWidth;
            panelWideNextX = panelWideWidth;
        }

        // Needs popupWidth, popupX and listMarginTop, which are set above.
        computeOffsets();
        float dialogBase = ThemeResources.isSplitStyle() ? 37.0F : 32.0F;
        // Centred dialog of width (2 * displayMode + 32) / 100, or + 37 in split themes, e.g. mode
        // 1 classic gives 0.34 at x 0.33. dialogY starts 1.5 cells down and adds half a cell per
        // mode below 2, so mode 0 gives 2.5 cells and mode 3 gives one.
        dialogWidth = (displayMode * 2.0F + dialogBase) / 100.0F;
        dialogX = (1.0F - dialogWidth) / 2.0F;
        dialogY = 1.5F * cellHeight + (2 - displayMode) / 2.0F * cellHeight;
        dialogSplitY = ThemeResources.isSplitStyle() ? cellHeight * 5.0F : dialogY;

        // Aux bar buttons are 1.4 cells tall and centred on the second row: highlightY = density -
        // 0.2 cells, spanning 0.8 to 2.2 cells. With the info bar on top they mirror to the
        // bottom.
        highlightHeight = 1.4F * cellHeight;
        highlightY = density - (highlightHeight - cellHeight) / 2.0F;
        if (ThemeResources.isInfoBarOnTop()) {
            highlightY = 1.0F - highlightY - highlightHeight;
        }
        messageX = 0.31F;
        messageHeight = cellHeight * 3.0F;
        messageWidth = 0.38F;
        int mode = displayMode;
        menuWidth = (mode * 2.0F + 38.0F) / 100.0F;
        menuX = (1.0F - menuWidth) / 2.0F;
        // Mode 3 counts as 4 here, so the extra offset is (5 - m) / 2 cells: mode 1 gives 2 + 2 =
        // 4 cells down, mode 3 gives 2 + 0.5 = 2.5.
        menuY = cellHeight * 2.0F + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        menuHeight = cellHeight * 5.0F + density;
        epgWidth = (mode * 2.0F + 38.0F) / 100.0F;
        epgX = (1.0F - epgWidth) / 2.0F;
        epgY = (2 - mode) / 2.0F * cellHeight + cellHeight;
        // Header, four rows and the EPG window's own extra row height.
        epgHeight = density + cellHeight * 4.0F + EpgInfoWindow.ROW_HEIGHT;
        optionsWidth = (mode * 2.0F + 38.0F) / 100.0F;
        // Centred with menuWidth, which uses the same formula as optionsWidth, so both give the
        // same value.
        optionsX = (1.0F - menuWidth) / 2.0F;
        optionsY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        optionsHeight = cellHeight * 6.0F + density;
        // While the info bar shows, the options window keeps to the area the lists use then
        // (below listMarginBottom, listHeight tall), centred in it and cut to fit.
        expandedOptionsBottom = Math.min(optionsHeight, listHeight);
        // e.g. optionsHeight 0.5 and listHeight 0.6 give a 0.5-tall window whose top is
        // listMarginBottom + 0.05.
        expandedOptionsTop = listMarginBottom + (listHeight - expandedOptionsBottom) / 2.0F;
        promptWidth = (mode * 2.0F + 35.0F) / 100.0F;
        promptX = (1.0F - promptWidth) / 2.0F;
        promptHeight = density + 5.0F * cellHeight;
        // PIN prompt: header plus five rows, vertically centred.
        promptY = (1.0F - promptHeight) / 2.0F;
        inputWidth = (mode * 2.0F + 35.0F) / 100.0F;
        inputX = (1.0F - inputWidth) / 2.0F;
        inputHeight = cellHeight * 3.0F;
        confirmWidth = (mode * 2.0F + 35.0F) / 100.0F;
        confirmX = (1.0F - confirmWidth) / 2.0F;
        confirmHeight = cellHeight * 3.0F;
        confirmWindowY = (1.0F - confirmHeight) / 2.0F;
        questionWidth = (mode * 2.0F + 35.0F) / 100.0F;
        questionX = (1.0F - inputWidth) / 2.0F;
        // Resume question: 4.5 cells tall in split themes and 3 otherwise, centred vertically
        // through seekConfirmY.
        questionHeight = ThemeResources.isSplitStyle() ? cellHeight * 4.5F : cellHeight * 3.0F;
        seekConfirmY = (1.0F - questionHeight) / 2.0F;
        wideBoxWidth = (mode * 2.0F + 54.0F) / 100.0F;
        wideBoxX = (1.0F - wideBoxWidth) / 2.0F;
        wideBoxHeight = 3.0F * cellHeight;
        // Sleep-timer box: header plus four rows, narrower than the other dialogs.
        smallBoxWidth = (mode * 2.0F + 26.0F) / 100.0F;
        smallBoxX = (1.0F - smallBoxWidth) / 2.0F;
        smallBoxY = cellHeight * 4.0F + (2 - mode) / 2.0F * cellHeight;
        smallBoxHeight = density + 4.0F * cellHeight;
        tallDialogWidth = (mode * 2.0F + 35.0F) / 100.0F;
        tallDialogX = (1.0F - tallDialogWidth) / 2.0F;
        // Source window placement; same vertical formula as the options window.
        tallDialogY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        tallDialogHeight = cellHeight * 6.0F + density;
        // Header-plus-one-row box, centred; used for the sleep-timer warning.
        toastWidth = (mode * 2.0F + 35.0F) / 100.0F;
        toastX = (1.0F - toastWidth) / 2.0F;
        toastHeight = density + cellHeight;
        toastY = (1.0F - toastHeight) / 2.0F;
        // Widest box, used for the search and track selector.
        largeDialogWidth = (mode * 2.0F + 80.0F) / 100.0F;
        largeDialogX = (1.0F - largeDialogWidth) / 2.0F;
        largeDialogY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        largeDialogHeight = density + cellHeight * 6.0F;
        // Popup badge (bookmarkLayer), 0.3 wide with room for a header and one row. It sits top
        // right, moves left in right-to-left layouts, and moves to the bottom when the info bar is
        // on top.
        if (isRightToLeft) {
            itemX = 0.0F;
        } else {
            itemX = 0.7F;
        }
        itemWidth = 0.3F;
        itemHeight = density + cellHeight;
        itemY = ThemeResources.isInfoBarOnTop() ? 1.0F - itemHeight : 0.0F;
        // Clock box; setClock mirrors it to the right and to the bottom as the preference asks.
        titleX = 0.05F;
        titleY = cellHeight / 2.0F;
        titleWidth = 0.25F;
        titleHeight = cellHeight;
        // Centred 0.07 square for the playback state icon.
        centerSquareX = 0.465F;
        centerSquareY = 0.465F;
        centerSquareWidth = 0.07F;
        centerSquareHeight = 0.07F;
        // Seek controller box: 0.4 wide, one cell tall, centred on 35% of the height.
        statusWidth = 0.4F;
        statusX = (1.0F - statusWidth) / 2.0F;
        statusHeight = cellHeight;
        statusY = 0.35F - statusHeight / 2.0F;
        stripX = 0.0F;
        // Free-version note strip, 1/1.2 of a cell tall. It is centred in the first row when the
        // info bar is on top and in the last row otherwise.
        stripHeight = cellHeight / 1.2F;
        if (ThemeResources.isInfoBarOnTop()) {
            stripY = (cellHeight - stripHeight) / 2.0F;
        } else {
            stripY = 1.0F - stripHeight - (cellHeight - stripHeight) / 2.0F;
        }
        stripWidth = 1.0F;
    }

    /**
     * Computes list heights for both info-bar states, then passes the popup geometry to the
     * player; releaseResources calls it again after settings change.
     */
    private void computeOffsets() {
        float popupY;
        if (ThemeResources.isSplitStyle()) {
            // Split themes: the list area leaves five cells for the info bar, and the tall variant
            // leaves one cell (full version) or three.
            listHeight = 1.0F - cellHeight * 5.0F;
            listTallHeight = 1.0F - (MainActivity.fullVersionUnlocked ? cellHeight : cellHeight * 3.0F);
            popupY = 1.0F - cellHeight / 2.0F - (!ThemeResources.isInfoBarOnTop() && !MainActivity.fullVersionUnlocked ? cellHeight * 2.0F : 0.0F);
            infoHeight = listHeight;
            infoTallHeight = listTallHeight;
            panelHeight = listHeight;
            panelTallHeight = listTallHeight;
        } else {
            // Rows that fit below the top line and above the OSD area; an exact fit drops the last row
            double rows = (1.0 - density - OsdRenderer.scaleFactor) / cellHeight;
            // e.g. cellHeight 1/15 and a scaleFactor of 0.2 give rows = (1 - 0.0667 - 0.2) * 15 =
            // 11.0. That is within 0.01 of a whole number, so listHeight = density + 10 cells.
            int rowCount = (int) rows;
            boolean wholeRows = Math.abs(rows - rowCount) < 0.01;
            listHeight = density + cellHeight * rowCount - (wholeRows ? cellHeight : 0.0F);
            // Tall heights, used while the info bar is hidden, fill the screen in the full version
            // and leave two cells otherwise.
            listTallHeight = MainActivity.fullVersionUnlocked ? 1.0F : 1.0F - cellHeight * 2.0F;
            // The popup sits directly below the tall list area.
            popupY = listMarginTop + listTallHeight;
            infoHeight = density + cellHeight * rowCount - (wholeRows ? cellHeight : 0.0F);
            infoTallHeight = MainActivity.fullVersionUnlocked ? 1.0F : 1.0F - cellHeight * 2.0F;
            panelHeight = density + rowCount * cellHeight - (wholeRows ? cellHeight : 0.0F);
            panelTallHeight = !MainActivity.fullVersionUnlocked ? 1.0F - cellHeight * 2.0F : 1.0F;
        }
        // Passes the popup box and half the theme's horizontal margin to the player.
        player.setAspect(popupWidth, popupHeight, popupX, popupY, ThemeResources.getHorizontalMargin() / 2.0F);
    }
    public static float itemX;
    private static float clockX;
    public static float itemY;
    private static float clockY;
    public static float itemWidth;
    public static float clockWidth;
    private static float iconSize;
    public static float itemHeight;
    public static float clockHeight;
    private static float listX;
    private static float listY;
    private static float sourceListWidth;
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
    private PlaybackMenu bottomBar;
    private FileBrowserWindow channelMenu2;
    private MediaListMenu infoPopup;
    private PlaybackMenu auxBar;
    private DraggableWidget labelA;
    private EpgInfoWindow clockHolder;
    private DraggableWidget buttonP;
    private YesNoDialog confirmWindow;
    private DraggableWidget bottomBadge;
    private PinDialogWindow captionLayer;
    private EpgTimelinePanel assignPanel;
    private DraggableWidget audioDelayMenu;
    private ScrollingText clockLayer;
    private PlaybackStateIcon playbackStateIcon;
    private long lastTouchTime;
    private VodPlaylist gestureState;
    private long lastFrameTime;
    private boolean isDirty;
    private long clockUpdateTime;
    private long hideAt;
    private int muteCount;
    private int frameCounter;

    /**
     * Creates each long-lived panel only if it is null, so repeated calls keep existing ones; new
     * panels start hidden through show(-1). Order matters: hud reads the player's volume,
     * bottomBar links to auxBar so auxBar comes first, refreshStoragePath needs channelMenu2, and
     * updateSourceList runs last because it reads channelPanel's filters.
     */
    private void ensureComponents() {
        if (backgroundLayer == null) {
            backgroundLayer = new BitmapSprite(0.0F, 0.0F, 1.0F, 1.0F, false);
            backgroundLayer.setVertical(false);
        }
        // Runs on every call, not only when panels are created.
        CheckMark.clearCheckBitmap();
        if (splashView == null) {
            splashView = new TimedProgressBar(splashX, splashY, splashWidth, splashHeight, true);
            // Times in milliseconds; resetOsd later sets all three to 0.
            splashView.setTimings(700, 2000, 700);
        }
        if (hud == null) {
            // Volume HUD matching the theme style, starting from the player's current volume and
            // mute state.
            hud = ThemeResources.isModernStyle() ? new LevelIndicator(player.getVolume(), player.isMuted())
                    : ThemeResources.isSplitStyle() ? new ProgressOverlay(player.getVolume(), player.isMuted())
                    : new ProgressIndicator(player.getVolume(), player.isMuted());
            hud.setLevelFor(player.getVolume(), -1);
            // When muted, the mute mark starts with time 0, the same value toggleMute uses while
            // muting.
            hud.setActiveFor(player.isMuted(), player.isMuted() ? 0 : -1);
        }

        if (bookmarkLayer == null) {
            // Badge popup that showPopupMenu fills for short messages such as "please wait" or a
            // typed channel number.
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
            bookmarkLayer.setSelectedIndex(-1);
            // hidden until showPopupMenu shows it
            bookmarkLayer.show(-1);
        }
        if (infoPanel == null) {
            infoPanel = ThemeResources.isModernStyle() ? new InfoBarStandard(player)
                    : ThemeResources.isSplitStyle() ? new InfoBarOverlay(player) : new InfoBarLegacy(player);
        }
        if (auxBar == null) {
            // Button row that toggleControls opens; its items are focusable so the horizontal keys
            // move between them and OK acts on the selected one.
            auxBar = new PlaybackMenu(this, player, 0.0F, 0.0F, 0.0F, 0.0F,
                    ThemeResources.buttonSelected);
            auxBar.setItemsFocusable(true);
            auxBar.setBackgroundVisible(false);
            // Square button slots one highlightHeight wide; classic themes pad each side by 0.004.
            auxBar.setItemMetrics(
                    highlightHeight, highlightHeight,
                    ThemeResources.isNotClassic()
                            ? new float[]{0.0F, 0.0F, 0.0F, 0.0F}
                            : new float[]{0.004F, 0.004F, 0.004F, 0.004F}
            );
            auxBar.setup(null, highlightHeight);
            auxBar.setSelectedIndex(-1);
            // built hidden, as every window here: a Carousel starts shown until show(-1)
            auxBar.show(-1);
        }

        if (bottomBar == null) {
            // Bottom control bar, linked to auxBar through setup. onDraw moves it between the
            // bottom strip and the side-panel box.
            bottomBar = new PlaybackMenu(this, player, 0.0F, 0.0F, 0.0F, 0.0F, 0);

            bottomBar.setItemMetrics(bottomBarHeight, bottomBarHeight,
                    ThemeResources.isNotClassic()
                            ? new float[]{0.0F, 0.0F, 0.0F, 0.0F}
                            : new float[]{0.004F, 0.004F, 0.004F, 0.004F});
            bottomBar.setup(auxBar, bottomBarHeight);
            bottomBar.setSelectedIndex(-1);
            bottomBar.setActive(true);
            bottomBar.show(-1);
        }

        if (channelMenu == null) {
            // Fallback context panel that showContextPanel opens. onDraw paints it through
            // drawPanel before the lists and through draw after them.
            channelMenu = new RemoteControlOverlay(this);
            channelMenu.setSelectedIndex(-1);
            channelMenu.show(-1);
        }

        if (channelPanel == null) {
            // Channel list for mode 1, with a scroll bar.
            channelPanel = new ChannelListPanel(this);
            channelPanel.setSelectedIndex(-1);
            channelPanel.setScrollBarEnabled(true);
            channelPanel.show(-1);
        }
        if (channelMenu2 == null) {
            // File browser for mode 2; refreshStoragePath below points it at the external storage
            // root.
            channelMenu2 = new FileBrowserWindow(this);
            channelMenu2.setSelectedIndex(-1);
            channelMenu2.setScrollBarEnabled(true);
            channelMenu2.show(-1);
            refreshStoragePath();
        }
        if (hintWindow == null) {
            // the layout's message window, hidden until a hint is shown
            hintWindow = new DraggableWidget(this, messageX, (1.0F - messageHeight) / 2.0F, messageWidth, messageHeight);
            hintWindow.show(-1);
        }
        // Also sizes and fills the source window, creating it on first use.
        updateSourceList();
    }

    /**
     * Rebuilds the source window (labelA): IPTV and Files, then the VOD entry when gestureState
     * exists, then one entry per plugin source in channels. It returns early only when labelA
     * exists and both the VOD entry and channels already match the playlists.
     */
    private void updateSourceList() {
        ArrayList<PlaylistEntry> filters = channelPanel == null ? null : channelPanel.getFilters();
        // Kind-3 playlists decide whether the VOD entry exists; kind-10 playlists set how many
        // VOD/series pairs are expected.
        boolean hasIptv = PlaylistEntry.countMatching(filters, 3) > 0;
        int countVod = PlaylistEntry.countMatching(filters, 10);
        boolean hasVod = false;
        boolean correctList = false;
        if (labelA != null) {
            // True when gestureState's presence already agrees with hasIptv, i.e. the VOD entry
            // needs no change.
            hasVod = hasIptv == (gestureState != null);
            // the VOD and series sources must match the VOD playlists in order
            if (countVod > 0) {
                if (filters == null) {
                    correctList = true;
                } else if (channels != null && countVod * 2 <= channels.size()) {
                    correctList = true;
                    int i = 0;
                    for (PlaylistEntry filter : filters) {
                        if (filter.getKind() != 2)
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
                        if (++i >= countVod * 2) {
                            correctList = channels.size() <= i ||
                                    !(channels.get(i) instanceof VodStreamList);
                            break;
                        }
                    }
                }
            } else {
                // Without VOD playlists, the list counts as current when channels is null or
                // starts with something other than a VodStreamList. An empty list fails this test
                // and is rebuilt to null.
                correctList = channels == null ||
                        channels.size() > 0 && !(channels.get(0) instanceof VodStreamList);
            }
            if (correctList && hasVod)
                return;
        }
        // Changed only when stale: created when hasIptv and missing, dropped when not hasIptv.
        if (!hasVod) {
            if (hasIptv) {
                if (gestureState == null)
                    gestureState = new VodPlaylist();
            } else
                gestureState = null;
        }
        if (!correctList) {
            channels = null;
            // Entries are numbered only when there are several accounts. With two, the rows read
            // "VOD 1", "VOD 2", then "Series 1", "Series 2", using the localised words.
            if (countVod > 0 && filters != null) {
                ArrayList<PluginSource> vodStreamLists = new ArrayList<>(countVod);
                ArrayList<PluginSource> seriesProviders = new ArrayList<>(countVod);
                int i = 1;
                for (PlaylistEntry filter : filters) {
                    if (filter.getKind() != 2)
                        continue;
                    String label = MainActivity.appContext.getString(R.string.playlist_vod);
                    vodStreamLists.add(new VodStreamList(filter,
                            label + (countVod > 1 ? " " + i : "")));
                    String label2 = MainActivity.appContext.getString(R.string.text_series);
                    seriesProviders.add(new SeriesProvider(filter,
                            label2 + (countVod > 1 ? " " + i : "")));
                    if (++i > countVod)
                        break;
                }
                // VOD lists first, then series, the order the check above expects.
                channels = new ArrayList<>(countVod * 2);
                channels.addAll(vodStreamLists);
                channels.addAll(seriesProviders);
            }
        }

        // The plugin list is created the first time a VOD or plugin source appears and is kept
        // afterwards.
        if ((gestureState != null || channels != null) && listPanel == null) {
            listPanel = new PluginListView(this);
            listPanel.setSelectedIndex(-1);
            listPanel.setScrollBarEnabled(true);
        }

        // IPTV and Files are fixed rows. Visible rows are capped at 7 - displayMode, e.g. mode 1
        // with 8 sources shows 6 rows in a window density + 6 cells tall.
        int itemCount = 2 + (gestureState != null ? 1 : 0) +
                (channels == null ? 0 : channels.size());

        int icount = itemCount;
        if (icount > 7 - displayMode)
            icount = 7 - displayMode;

        if (labelA == null) {
            labelA = new DraggableWidget(this, tallDialogX, tallDialogY,
                    tallDialogWidth, cellHeight * icount + density);
            labelA.setSelectedIndex(-1);
            labelA.setShadowEnabled(!ThemeResources.isSplitStyle());
            labelA.setActive(true);
            labelA.setScrollBarEnabled(true);
            // hidden until the source list is opened
            labelA.show(-1);

            OverlayBadge caption = new OverlayBadge();
            caption.primaryTextValue = MainActivity.appContext.getString(R.string.osd_source_window_title);
            caption.textColor = ThemeResources.windowTitle;
            caption.fillColor = ThemeResources.windowTitleBg;
            caption.textAlignment = 1;
            labelA.setHeader(caption);
        } else {
            labelA.setBounds(tallDialogX, tallDialogY, tallDialogWidth, density + cellHeight * icount);
        }

        // Icon padding, used only in split themes.
        float[] buttonItemPadding = new float[]{0.002F, 0.004F, 0.002F, 0.004F};
        ArrayList<Panel> items = new ArrayList<>(itemCount);

        OverlayBadge label;

        label = new OverlayBadge();
        label.primaryTextValue = MainActivity.appContext.getString(R.string.osd_source_window_iptv);
        label.setBitmapAndPadding(
                ThemeResources.getIcon(2026),
                ThemeResources.isSplitStyle() ? buttonItemPadding : null);
        label.textColor = ThemeResources.windowItem;
        label.textAlignment = isRightToLeft ? 2 : 0;
        label.label = "iptv";
        items.add(label);

        label = new OverlayBadge();
        label.primaryTextValue = MainActivity.appContext.getString(R.string.osd_source_window_files);
        label.setBitmapAndPadding(
                ThemeResources.getIcon(2018),
                ThemeResources.isSplitStyle() ? buttonItemPadding : null);
        label.textColor = ThemeResources.windowItem;
        label.textAlignment = isRightToLeft ? 2 : 0;
        label.label = "files";
        items.add(label);

        if (gestureState != null) {
            label = new OverlayBadge();
            label.primaryTextValue = gestureState.getPluginName();
            // The source's tag is used as a Bitmap icon; null leaves the row without one.
            Object t = gestureState.getTag();
            label.setBitmapAndPadding(
                    t == null ? null : (Bitmap) t,
                    ThemeResources.isSplitStyle() ? buttonItemPadding : null);
            label.textColor = ThemeResources.windowItem;
            label.textAlignment = isRightToLeft ? 2 : 0;
            label.label = "vod";
            items.add(label);
        }

        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                label = new OverlayBadge();
                label.primaryTextValue = channels.get(i).getPluginName();
                Object t = channels.get(i).getTag();
                label.setBitmapAndPadding(
                        t == null ? null : (Bitmap) t,
                        ThemeResources.isSplitStyle() ? buttonItemPadding : null);
                label.textColor = ThemeResources.windowItem;
                label.textAlignment = isRightToLeft ? 2 : 0;
                // The label is the index into channels; selectSource parses it back with
                // Integer.parseInt.
                label.label = Integer.toString(i);
                items.add(label);
            }
        }
        labelA.setItems(items);
    }

    /**
     * True only with hardware decoding, a current source, rendering in progress and no current
     * programme on that source after refresh. handleKeyPress, onLeftRightKey and seek use it to
     * allow seeking on channels whose addedAt is 0.
     */
    private boolean isVodFinished() {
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

    /**
     * Plays the channel list's selection in forced mode, which skips the resume question; when a
     * PIN is due it opens the PIN pad with target 4 instead.
     */
    private boolean isSelectionPending() {
        return playWithPin(null, false, true);
    }

    /**
     * Refreshes the active non-channel list: watch progress in the file browser, icons in the
     * plugin list.
     */
    private void refreshMode() {
        switch (currentMode) {
            case 2:
                channelMenu2.refreshWatchProgress();
                break;
            case 3:
                listPanel.applyIconsToAll();
                break;
        }
    }

    /**
     * Runs every 10 ms on the main thread. It decides whether to invalidate, keeps the clock
     * current and fires the timed actions: side-button hiding, digit-entry commit, reminder
     * polling and timeout, delayed seeks and the sleep timer.
     */
    private void updateTimers() {
        long now = System.currentTimeMillis();

        // Side buttons hide 3 s after the last touch or hover; lastEventTime 0 means no hide is
        // pending.
        if (!isSettingsVisible() && lastEventTime != 0 && now - lastEventTime > 3000L) {
            lastEventTime = 0;
            MainActivity.instance.hideSideButtons();
        }
        // redraw while an overlay is showing, otherwise at most every 500 ms
        boolean cdo;
        // While playing with hardware decoding and no overlay showing, redraws are limited to one
        // per 500 ms, and isDirty grants one immediate frame after the last overlay closes. Any
        // visible overlay forces a redraw on every tick. Example: with the last frame at 10000 ms,
        // the next throttled redraw comes at 10501.
        if (player.isHardwareDecoding() && (seekController == null || !seekController.consumeChanged()) &&
                (channelMenu == null || !channelMenu.isVisible()) &&
                (auxBar == null || !auxBar.isVisible()) &&
                (infoPopup == null || !infoPopup.isVisible()) &&
                (splashView == null || !splashView.isActive()) &&
                (infoPanel == null || !infoPanel.isVisibleNow(true) && infoPanel.getState() != 1) &&
                (currentMode != 1 || channelPanel == null || !channelPanel.isVisible()) &&
                (currentMode != 2 || channelMenu2 == null || !channelMenu2.isVisible()) &&
                (currentMode != 3 || listPanel == null || !listPanel.isVisible()) &&
                (labelA == null || !labelA.isVisible()) &&
                (buttonP == null || !buttonP.isVisible()) &&
                (brightnessBar == null || !brightnessBar.isVisible()) &&
                (confirmWindow == null || !confirmWindow.isVisible()) &&
                (bottomBadge == null || !bottomBadge.isVisible()) &&
                (captionLayer == null || !captionLayer.isVisible()) &&
                (dimmer == null || !dimmer.isVisible()) &&
                (assignPanel == null || !assignPanel.isVisible()) &&
                (infoMenu == null || !infoMenu.isVisible()) &&
                (channelList == null || !channelList.isVisible()) &&
                (audioDelayMenu == null || !audioDelayMenu.isVisible()) &&
                (clockHolder == null || !clockHolder.isVisible()) &&
                (bookmarkLayer == null || !bookmarkLayer.isVisible()) &&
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
            // Minute index since the epoch, e.g. 120000 ms gives 2; the clock text is refreshed
            // when it grows.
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

        if (lastSeekTime != 0 && now - lastSeekTime > 3000L) {
            // Commits the number typed through showKeyHint. The channel plays only if the digits
            // matched, and menus close only while decoding.
            if (channelPanel != null && channelPanel.commitDigitInput() && dismissOverlays(true) &&
                    player.isHardwareDecoding()) {
                closeOtherMenus((Carousel) null, true);
            }
            lastSeekTime = 0;
        }

        // look for a due programme reminder every 5 seconds, while no reminder dialog is open
        if (!isRunning && currentProgram == null && lastActionTime + 5000L < now) {
            if (brightnessBar == null || !brightnessBar.isVisible()) {
                // takeDueReminder returns one due reminder or null. On a hit the list reloads and
                // watchDialog opens, and its open time starts the 15-second limit below.
                currentProgram = ReminderScheduler.takeDueReminder(now);
                if (currentProgram != null) {
                    if (channelPanel != null)
                        channelPanel.reloadContent();
                    showWatchDialog();
                    lastUpdateTime = now;
                }
            }
            // Stamped whether or not a reminder was found, so checks stay 5 s apart. loadMedia's
            // first call sets this 5 s ahead, so the first check comes about 10 s after the first
            // load.
            lastActionTime = now;
        }

        // close the reminder dialog 15 seconds after showing it
        if (currentProgram != null && lastUpdateTime + 15000L < now) {
            // Acts on whichever choice is highlighted, as if OK were pressed.
            closeOptionsMenu();
        }

        // apply a pending seek 2 seconds after its last change
        if (seekController != null && seekController.lastChangeMillis + 2000L < now) {
            // seekPlayer reports whether a seek was made. The info bar then shows with the usual
            // auto-hide delay unless it is already visible.
            if (seekController.seekPlayer(player) &&
                    !infoPanel.isVisibleNow(false)) {
                infoPanel.showWithTimeout(OsdRenderer.getAutoHideDelay());
            }
            // Released even when no seek was made, so the next step starts a new controller.
            seekController.release();
            seekController = null;
        }

        // sleep timer: stop when it runs out, warn 30 seconds before
        if (hideAt != 0) {
            if (hideAt < now) {
                // Same player calls as pauseOrResume; afterwards the countdown window closes and,
                // with nothing decoded, the list reappears.
                hideAt = 0;
                if (player.isHardwareDecoding()) {
                    player.checkFrameReady();
                }
                if (player.isSecondaryActive()) {
                    player.canRenderFrame();
                }

                if (dimmer != null) {
                    dimmer.show(-1);
                    dimmer.recycleItems();
                    dimmer = null;
                }
                showAutoMenu();
            } else if (dimmer == null && (muteCount != frameCounter) &&
                    (hideAt - now) / 1000L < 30L) {
                // Reached when under 30 whole seconds remain and this timer has not been warned;
                // integer division means 29999 ms left counts as 29. The warning opens once per
                // timer: handleSelect increments muteCount when a timer is set, and frameCounter
                // records the timer already warned.
                if (player.isHardwareDecoding()) {
                    closeOtherMenus((Carousel) null, true);
                    TouchTracker.reset();
                    // The warning reuses SleepTimerMenu in the toast box with its countdown flag
                    // set.
                    dimmer = new SleepTimerMenu(this, toastX, toastY,
                            toastWidth, toastHeight, true, hideAt);
                    frameCounter = muteCount;
                }
            }
        }
    }

    /**
     * Next-channel step. It is refused when tryPlayCurrent returns false; otherwise the list is
     * focused on the playing channel, key 9 moves the selection and the new selection plays. On
     * success the selections in all three lists are cleared.
     */
    private void channelUp() {
        if (!tryPlayCurrent(true)) return;
        channelPanel.handleKey(9);
        if (dismissOverlays(true) && player.isHardwareDecoding()) {
            channelPanel.setSelectedIndex(-1);
            channelMenu2.setSelectedIndex(-1);
            if (listPanel != null)
                listPanel.setSelectedIndex(-1);
        }
    }

    /**
     * Same as channelUp with key 10.
     */
    private void channelDown() {
        if (!tryPlayCurrent(true)) return;
        channelPanel.handleKey(10);
        if (dismissOverlays(true) && player.isHardwareDecoding()) {
            channelPanel.setSelectedIndex(-1);
            channelMenu2.setSelectedIndex(-1);
            if (listPanel != null)
                listPanel.setSelectedIndex(-1);
        }
    }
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
    private DraggableWidget hintWindow;
    private DraggableWidget seekPosWindow;
    private DraggableWidget playlistsWindow;
    private Carousel activeMenu;
    private ScrollingText tickerText;
    private ScrollingText statusBar;
    private Bitmap primaryBitmap;
    private Bitmap secondaryBitmap;

    /**
     * Two choices: "watch" (label "watch") and "No" (null label). closeOptionsMenu tells them
     * apart by that null.
     */
    private void showWatchDialog() {
        if (currentProgram == null) return;

        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();

        // Header plus two rows.
        watchDialog = new DraggableWidget(this, dialogX, dialogY, dialogWidth, density + cellHeight * 2);
        watchDialog.setMultiSelect(false);

        // align: 0 = left, 1 = center, 2 = right
        OverlayBadge pTitle = new OverlayBadge();
        pTitle.primaryTextValue = currentProgram.title;
        pTitle.textColor = ThemeResources.windowTitle;
        pTitle.fillColor = ThemeResources.windowTitleBg;
        pTitle.textAlignment = 1;
        pTitle.setMarquee(true, 2000, 2000);
        watchDialog.setHeader(pTitle);

        ArrayList<Panel> items = new ArrayList<>(2);

        OverlayBadge pLeft = new OverlayBadge();
        pLeft.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.text_watch);
        pLeft.textColor = ThemeResources.windowItem;
        pLeft.textAlignment = 1;
        pLeft.label = "watch";
        items.add(pLeft);

        OverlayBadge pRight = new OverlayBadge();
        pRight.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.text_no);
        pRight.textColor = ThemeResources.windowItem;
        pRight.textAlignment = 1;
        pRight.label = null;
        items.add(pRight);

        watchDialog.setItems(items);
    }

    /**
     * When nothing is decoded, opens the current mode's list; in modes 2 and 3 that happens
     * whenever the list is hidden.
     */
    private void showAutoMenu() {
        if (!player.isHardwareDecoding()) {
            switch (currentMode) {
                case 1:
                    // In mode 1 the menu appears only when there is something to show: a splash
                    // whose load bar has run to its end, or a non-empty channel list.
                    if ((!channelPanel.isVisible())
                            && ((splashView != null && splashView.isFinished()) || (channelPanel.getItems() != null && channelPanel.getItems().size() > 0))) {
                        isPlaybackReady();
                    }
                    break;
                case 2:
                    if (!channelMenu2.isVisible()) {
                        isPlaybackReady();
                    }
                    break;
                case 3:
                    if (listPanel != null && !listPanel.isVisible()) {
                        isPlaybackReady();
                    }
                    break;
            }
        }
    }

    /**
     * Window of check boxes, one per enabled playlist, plus OK. It returns false without opening
     * anything when fewer than two kind-2 playlists exist.
     */
    private boolean showPlaylistsWindow() {
        ArrayList<PlaylistEntry> playlists = (channelPanel == null) ? null : channelPanel.getFilters();
        if (playlists == null) {
            return false;
        }
        int size = PlaylistEntry.countMatching(playlists, 2);
        if (size < 2) {
            return false;
        }

        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();

        int sourceCount;
        // Rows are the playlists plus OK, capped at 7 - displayMode: mode 1 with 3 playlists gives
        // 4 rows, with 10 playlists 6 rows.
        if ((size <= (6 - displayMode))) {
            sourceCount = size + 1;
        } else {
            sourceCount = 6 - displayMode + 1;
        }
        playlistsWindow = new DraggableWidget(this, dialogX, dialogY, dialogWidth, density + cellHeight * sourceCount);
        playlistsWindow.setScrollBarEnabled(!ThemeResources.isSplitStyle());
        playlistsWindow.setMultiSelect(true);

        OverlayBadge pTitle = new OverlayBadge();
        pTitle.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.osd_playlists_window_title);
        pTitle.textColor = ThemeResources.windowTitle;
        pTitle.fillColor = ThemeResources.windowTitleBg;
        pTitle.textAlignment = 1;
        playlistsWindow.setHeader(pTitle);

        ArrayList<Panel> items = new ArrayList<>(size + 1);

        CheckMark pCheck;
        String vTitle;
        for (PlaylistEntry entry : playlists) {
            // Disabled playlists get no row, so the window can have fewer rows than size + 1.
            if (entry.disabled) continue;

            pCheck = new CheckMark();

            vTitle = PlaylistEntry.getDisplayName(entry);
            pCheck.primaryTextValue = vTitle;

            pCheck.setChecked(entry.visible, false);
            pCheck.textColor = ThemeResources.windowItem;
            pCheck.textAlignment = isRightToLeft ? 2 : 0;
            // The label is the playlist's position.
            pCheck.label = Integer.toString(entry.position);
            items.add(pCheck);
        }

        OverlayBadge pOk = new OverlayBadge();
        pOk.primaryTextValue = MainActivity.appContext.getString(android.R.string.ok);
        pOk.textColor = ThemeResources.windowItem;
        pOk.textAlignment = 1;
        items.add(pOk);

        playlistsWindow.setItems(items);
        // Index size lands on OK when no playlist was skipped.
        playlistsWindow.setSelectedIndex(size);
        return true;
    }

    /**
     * Native text dialog for searching the plugin list. Flag 2 is set while it is open and cleared
     * on OK or cancel; Cancel calls dialog.cancel(), so the cancel listener clears the flag too.
     * Blank input is ignored.
     */
    private void showSearchDialog() {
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

    /**
     * Applies one options-row value to the player, chosen by the row label. Rows with offsets undo
     * them: subtitles passes value - 1, so row 0 becomes -1, and audio_shift passes value - 10, so
     * row 14 becomes +4. Zoom and aspect keep the other dimension's current index.
     */
    private void applySetting(int value, String prefKey) {
        switch (prefKey) {
            case "subtitles":
                player.setAudioDelay(value - 1);
                break;
            case "audio_shift":
                player.setAudioShift(value - 10);
                break;
            case "audio_track":
                player.setAudioIndex(value);
                break;
            case "zoom_mode":
                player.setDimensions(player.getAspectRatioIndex(), value);
                break;
            case "aspect_ratio":
                player.setDimensions(value, player.getZoomIndex());
                break;
            case "deint":
                player.setDeinterlace(value);
                break;
        }
    }

    /**
     * Asks whether to resume. The "Yes" label stores "pos;newPos", which handleSelect parses for
     * the current mode; "No" has a null label and starts from the beginning.
     */
    private void showSeekConfirm(long pos, long newPos, boolean isTimeBased) {
        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();

        String posString;
        // Durations print as h:m:s, e.g. 3725000 ms is 3725 s, i.e. 1 h, 2 min, 5 s, shown as
        // "01:02:05". Otherwise pos is a clock time formatted with timeFormat.
        if (isTimeBased) {
            long totalSeconds = pos / 1000L;
            long hours = totalSeconds / 3600L;
            long minutes = (totalSeconds - (hours * 3600L)) / 60L;
            long seconds = totalSeconds % 60L;
            posString = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            posString = timeFormat.format(new Date(pos));
        }

        seekPosWindow = new DraggableWidget(this, questionX, seekConfirmY, questionWidth, density + cellHeight * 2);
        seekPosWindow.setMultiSelect(false);

        OverlayBadge pTitle = new OverlayBadge();
        pTitle.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.osd_seek_pos_window_start_from) + " " + posString + " ?";
        pTitle.textColor = ThemeResources.windowTitle;
        pTitle.fillColor = ThemeResources.windowTitleBg;
        pTitle.textAlignment = 1;
        pTitle.setMarquee(true, 2000, 2000);
        seekPosWindow.setHeader(pTitle);

        ArrayList<Panel> items = new ArrayList<>(2);

        OverlayBadge pLeft = new OverlayBadge();
        pLeft.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.text_yes);
        pLeft.textColor = ThemeResources.windowItem;
        pLeft.textAlignment = 1;
        pLeft.label = Long.toString(pos) + ";" + Long.toString(newPos);
        items.add(pLeft);

        OverlayBadge pRight = new OverlayBadge();
        pRight.primaryTextValue = MainActivity.appContext.getString(com.lotus.live.R.string.text_no);
        pRight.textColor = ThemeResources.windowItem;
        pRight.textAlignment = 1;
        pRight.label = null;
        items.add(pRight);

        seekPosWindow.setItems(items);
    }

    /**
     * Cycles the PiP position row and saves it: index 0 is top-left, 2 bottom-right, 3
     * bottom-left, and 1 or any other value top-right, the order setupPipMenu lists them in.
     */
    private void applyPipPosition(OverlayBadge item, boolean next) {
        if (item instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) item).next();
            } else {
                ((CyclingLabel) item).previous();
            }
            String value;
            int index = ((CyclingLabel) item).index;
            if (index == 0) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_tl);
            } else if (index == 2) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_br);
            } else if (index == 3) {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_bl);
            } else {
                value = MainActivity.appContext.getString(com.lotus.live.R.string.array_position_value_tr);
            }

            // Stored with apply(), which updates the in-memory preferences at once and writes to
            // disk later.
            SharedPreferences.Editor settings = MainActivity.prefs.edit();
            settings.putString("pref_key_pip_player_position", value);
            settings.apply();

            player.refreshSecondaryView();
        }
    }

    /**
     * Creates the seek controller on first use in the status box; updateTimers performs the seek 2
     * s after the last step and discards the controller.
     */
    private void startSeekStep(ChannelItem channel, int direction, boolean fromUser) {
        if (seekController == null) {
            seekController = new SeekController();
            seekController.setBounds(statusX, statusY, statusWidth, statusHeight);
            seekController.setLayoutMode(1);
            seekController.setAutoHide(true);
        }
        seekController.applyStep(channel, direction, fromUser);
    }

    /**
     * Shortcut for one options row: selects the row whose label matches, shows a confirm badge
     * with its title, and applies its current value. Nothing happens before buildOptionsMenu has
     * run or when no row has that label.
     */
    private void selectOptionValue(String prefKey, int value) {
        if ((infoMenu == null) || (prefKey == null)) {
            return;
        }
        int position = -1;
        int i = 0;
        // i counts every item, including non-cycling ones, so it is the row's position in the
        // window.
        for (Iterator<Panel> iterator = infoMenu.getItems().iterator(); iterator.hasNext(); i++) {
            Panel item = iterator.next();
            if ((!(item instanceof CyclingLabel)) || (!prefKey.equals(((CyclingLabel) item).label))) {
                continue;
            }
            position = i;
            break;
        }
        if (position == -1) {
            return;
        }
        infoMenu.setSelectedIndex(position);
        infoMenu.setSnapToItem(true);

        Panel selItem = infoMenu.getSelectedItem();
        if ((selItem instanceof CyclingLabel)) {
            CyclingLabel selItemInfo = (CyclingLabel) selItem;
            showConfirm(selItemInfo.primaryTextValue, selItemInfo.bitmap, value, 2500);
            applySetting(selItemInfo.index, prefKey);
        }
    }

    /**
     * Opens the yes/no dialog unless the sync thread is busy; then checkBusy shows "please wait"
     * instead. group and timeout go to YesNoDialog, and handleSelect reads a result code back from
     * it.
     */
    private void showConfirm(String text, Bitmap image, int group, int timeout) {
        if (checkBusy(true)) {
            return;
        }
        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();

        confirmWindow = new YesNoDialog(this, confirmX, confirmWindowY, confirmWidth, density + cellHeight * 2, text, image, group, timeout);
    }

    private boolean isOtherMenuActive(Carousel exception) {
        // auxBar, hintWindow, channelPanel and channelMenu2 are used without null checks, so they
        // must exist before this is called. A null exception checks every menu.
        if ((exception != auxBar)
                && (auxBar.isVisible())) {
            return true;
        }
        if ((clockHolder != null) && (exception != clockHolder) && (clockHolder.isVisible())) {
            return true;
        }
        if ((infoPopup != null) && (exception != infoPopup) && (infoPopup.isVisible())) {
            return true;
        }
        if ((exception != hintWindow)
                && (hintWindow.isVisible())) {
            return true;
        }
        if ((infoMenu != null) && (exception != infoMenu) && (infoMenu.isVisible())) {
            return true;
        }
        if ((channelList != null) && (exception != channelList) && (channelList.isVisible())) {
            return true;
        }
        if ((audioDelayMenu != null) && (exception != audioDelayMenu) && (audioDelayMenu.isVisible())) {
            return true;
        }
        if ((seekPosWindow != null) && (exception != seekPosWindow) && (seekPosWindow.isVisible())) {
            return true;
        }
        if ((watchDialog != null) && (exception != watchDialog) && (watchDialog.isVisible())) {
            return true;
        }
        if ((confirmWindow != null) && (exception != confirmWindow) && (confirmWindow.isVisible())) {
            return true;
        }
        if ((playlistsWindow != null) && (exception != playlistsWindow) && (playlistsWindow.isVisible())) {
            return true;
        }
        if ((captionLayer != null) && (exception != captionLayer) && (captionLayer.isVisible())) {
            return true;
        }
        if ((dimmer != null) && (exception != dimmer) && (dimmer.isVisible())) {
            return true;
        }
        if ((assignPanel != null) && (exception != assignPanel) && (assignPanel.isVisible())) {
            return true;
        }
        if ((exception != channelPanel) && (channelPanel.isVisible())) {
            return true;
        }
        if ((exception != channelMenu2) && (channelMenu2.isVisible())) {
            return true;
        }
        if ((listPanel != null) && (exception != listPanel) && (listPanel.isVisible())) {
            return true;
        }
        return false;
    }

    /**
     * Plays the channel list's selection. channel, when given, is what reaches the player;
     * checkResume offers to resume catch-up; force attaches the media directly. Returns true when
     * playback was started, and false when nothing was selected, a group row was chosen, or the
     * PIN pad or resume question opened instead.
     */
    private boolean playWithPin(ChannelItem channel, boolean checkResume, boolean force) {
        ChannelItem channelItem;
        long[] videoMeta;
        boolean needsCheck;

        channelItem = channelPanel.getSelectedChannel();
        if (channelItem == null) {
            return false;
        }

        // A group row (hidden flag) never plays. Outside forced mode that group is opened by its
        // name first.
        if (channelItem.hidden) {
            if (!force) {
                channelPanel.selectGroup(channelItem.uniqueKey, false);
            }
            return false;
        }

        // Catch-up channels and channels in locked groups need the PIN.
        needsCheck = channelItem.catchupEnabled || ChannelCustoms.isGroupLocked(channelItem);
        videoMeta = null;
        // an accepted PIN stays valid for 15 minutes
        if ((needsCheck)
                && ((System.currentTimeMillis() - lastInputTime) >= 900000L)
                && !LogoFileUtils.isPreferenceUnset("pref_key_pin")) {
            closeOtherMenus((Carousel) null, true);
            TouchTracker.reset();

            captionLayer = new PinDialogWindow(this, promptX, promptY, promptWidth, promptHeight);
            // The PIN pad records how to continue: 4 forced, 2 with the resume check, 3 plain.
            // handleSelect later calls this again with the same flags.
            int target;
            if (force) {
                target = 4;
            } else {
                target = checkResume ? 2 : 3;
                if (channel != null) {
                    channelItem = channel;
                }
            }
            captionLayer.setPinTarget(target, channelItem);
            return false;
        }

        if ((needsCheck) && (!LogoFileUtils.isPreferenceUnset("pref_key_pin"))) {
            // Each protected play restarts the 15-minute window.
            lastInputTime = System.currentTimeMillis();
        }

        if (force) {
            player.attachMedia(channelItem);
            MainActivity.instance.onPlaybackStarted();
            return true;
        }

        // previousChannel changes only when the selection differs, so playing the same channel
        // again keeps handleSeekKey's jump-back target.
        if (!channelItem.isSameChannel(currentChannel)) {
            previousChannel = currentChannel;
            currentChannel = channelItem;
        }

        if (channel != null) {
            channelItem = channel;
        }

        // Resume is offered only for channels without a user agent and with a non-zero resolve
        // mode. getTimestamps returns the two values for the question, or null to play directly.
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

    /**
     * Edits the proxy of the plugin source shown in listPanel, prefilled with the saved value. On
     * OK, newlines, tabs and "|" are removed (the character class holds all three); the result is
     * applied to the list and saved for that source.
     */
    private void showProxyDialog() {
        if (listPanel == null) return;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.instance);
        dlgBuilder.setTitle(MainActivity.appContext.getString(com.lotus.live.R.string.text_set_proxy));

        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        input.setHint(com.lotus.live.R.string.pref_general_summary_udpxy_server);
        String proxy = PluginCustomsStore.getProxy(listPanel.getSourceName());
        if (!TextUtils.isEmpty(proxy)) {
            input.setText(proxy);
        }
        dlgBuilder.setView(input);

        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listPanel != null) {
                    String proxy = input.getText().toString().replaceAll("[\n|\t]", "").trim();
                    listPanel.applyFilter(proxy);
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

    /**
     * Split themes only: centres a window vertically and, with reorganize set (info bar showing),
     * keeps it out of the bar's rows.
     */
    private void positionMenu(Carousel menu, boolean reorganize) {
        if (!ThemeResources.isSplitStyle()) {
            return;
        }
        float[] menuBox = menu.getBounds();
        float newY = (1f - menuBox[3]) / 2f;

        if (reorganize) {
            int lines = getLinesQnt();

            // keep the menu clear of the info bar, which takes 5 lines
            if (ThemeResources.isInfoBarOnTop()) {
                // e.g. 15 lines, cellHeight 1/15, a 0.4-tall menu: centred y is 0.3. With the bar
                // on top it moves down to 5 cells ≈ 0.333; with the bar at the bottom 0.3 + 0.4
                // exceeds 1 - 0.333, so y = 1 - (0.333 + 0.4) ≈ 0.267.
                if (menuBox[3] > (lines - 6) * cellHeight) {
                    // A window taller than lines - 6 rows is centred in lines - 4 rows, e.g. 0.7
                    // tall with 15 lines: (11/15 - 0.7) / 2 ≈ 0.017, plus 4 cells when the bar is
                    // on top.
                    newY = (((lines - 4) * cellHeight) - menuBox[3]) / 2
                            + (cellHeight * 4);
                } else if (newY < (cellHeight * 5)) {
                    newY = cellHeight * 5;
                }
            } else {
                if (menuBox[3] > (lines - 6) * cellHeight) {
                    newY = (((lines - 4) * cellHeight) - menuBox[3]) / 2;
                } else if ((menuBox[3] + newY) > (1f - cellHeight * 5)) {
                    newY = 1f - (cellHeight * 5 + menuBox[3]);
                }
            }
        }

        menu.setBounds(menuBox[0], newY, menuBox[2], menuBox[3]);
    }

    /**
     * Cycles the PiP size row and stores its index as a string, "0" to "3"; setupPipMenu reads it
     * back by comparing those strings.
     */
    private void applyPipSize(OverlayBadge item, boolean next) {
        if (item instanceof CyclingLabel) {
            if (next) {
                ((CyclingLabel) item).next();
            } else {
                ((CyclingLabel) item).previous();
            }

            SharedPreferences.Editor settings = MainActivity.prefs.edit();
            settings.putString("pref_key_pip_player_size", Integer.toString(((CyclingLabel) item).index));
            settings.apply();

            player.refreshSecondaryView();
        }
    }

    /**
     * Opens the sleep-timer choices with the current deadline; handleSelect turns the chosen
     * minutes into hideAt.
     */
    private void showSleepTimerMenu() {
        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();
        dimmer = new SleepTimerMenu(this, smallBoxX, smallBoxY, smallBoxWidth, smallBoxHeight, false, hideAt);
    }
    private static float blockHeight;
    private static float lineY;
    public static float clockMarginX;
    public static float clockMarginY;
    private static float defaultTop;
    private static float areaHeight;
    private static float pipMenuX;
    private static float pipMenuY;
    private static float pipMenuWidth;
    private static float pipMenuHeight;
    private static SizeExpression lowerFont;
    private static float contentY;
    private BitmapSprite sprite;
    private OsdRenderer osdRenderer;
    private DraggableWidget popupPanel;
    private ScrollingText statusText;
    private ChannelItem nextFrame;
    private boolean hdrActive;

    /**
     * Cycles a decoder row of the info popup and stores the choice. Rows 1 to 5 map to the auto,
     * native, hw, sw and hw-plus values; any other row, such as 0, stores null.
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
                VideoPlayer.setDecoderForMedia(this.infoPopup.getMenuChannel(), choice);
            } else {
                VideoPlayer.setDecoderForUrl(this.infoPopup.getQuery(), choice);
            }
        }
    }

    /**
     * Edge-triggered. Flag 16 is cleared when both inputs become true and set again when either
     * turns false; nothing is called while the state is unchanged. onDraw passes whether a list
     * drew and whether it has items.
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
     * Sizes and places the info popup just built: count items plus a header row, capped at the
     * rows available. Example, full version, classic theme, 15 lines: 14 rows available, 5 items
     * give 6 rows, top (14 - 6) / 2 + 0.5 = 4.5 cells, height 6 cells.
     */
    private void layoutLines(int count) {
        int lineCount = count + 1;
        boolean splitStyle = ThemeResources.isSplitStyle();
        // Without the full version, two rows stay free.
        int lpad = MainActivity.fullVersionUnlocked ? 0 : 2;
        int lines = splitStyle ? getLinesQnt() - lpad - 2 : getLinesQnt() - lpad - 1;
        int k = (lineCount > lines) ? lines : lineCount;
        float top = splitStyle ? lpad + 1 + (float) (lines - k) / 2 : (float) (lines - k) / 2 + 0.5f;
        anchorY = top * cellHeight;
        blockHeight = k * cellHeight;
        // the popup just built takes the block: its header and up to k - 1 rows
        infoPopup.setBounds(inputX, anchorY, inputWidth, blockHeight);
        lineY = lineCount * cellHeight;
        // Keeps at least one cell below the block inside listHeight.
        lineY = (lineY > listHeight - cellHeight) ? listHeight - cellHeight : lineY;
        // Top at which a lineY-tall block is centred in the list area, counted from that area's
        // top for the current theme.
        contentY = (splitStyle ?
                (ThemeResources.isInfoBarOnTop() ? OsdRenderer.scaleFactor + cellHeight : cellHeight / 2)
                : listMarginBottom) + (listHeight - lineY) / 2;
    }

    /**
     * Pixel threshold; 0 until a view has been constructed.
     */
    public static float getDragThreshold() {
        return dpUnit;
    }

    /**
     * e.g. displayMode 2 gives 13 rows, or 14 in split themes.
     */
    public static int getLinesQnt() {
        return ThemeResources.isSplitStyle() ? lineCountOptions[displayMode] + 1 : lineCountOptions[displayMode];
    }

    /**
     * Cycles the EPG shift row of the info popup and stores the value for the popup's channel.
     * Example: "+2" is stored as 2 and "-1" as -1; text that does not parse stores 0.
     */
    private void applyFrameCount(boolean next) {
        // A busy state (checkBusy returns true) leaves the value unchanged.
        if (infoPopup == null || checkBusy(true)) {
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
            int skip = 0;
            if (!TextUtils.isEmpty(s)) {
                try {
                    skip = Integer.parseInt(s.replace("+", ""));
                } catch (Exception ignored) {
                }
            }
            ChannelCustoms.setEpgShift(infoPopup.getMenuChannel(), skip);
            ChannelCustoms.save();
        }
    }

    /**
     * Cycles the selected options row and applies it. The cast expects the selected row to be a
     * CyclingLabel, which both horizontal key handlers check first. The value is applied only if a
     * row was selected before the change (index not -1).
     */
    private void refreshMenuSelection(boolean next) {
        if (this.infoMenu == null) {
            return;
        }
        int y = this.infoMenu.getSelectedIndex();
        // Left/Right cycle the value of the selected row; Up/Down move between rows
        if (next) {
            this.infoMenu.showNextValue();
        } else {
            this.infoMenu.showPreviousValue();
        }
        CyclingLabel ci = (CyclingLabel) this.infoMenu.getSelectedItem();
        if (y >= 0) {
            applySetting(ci.index, ci.label);
        }
    }

    /**
     * Plays the channel list's selection. force becomes playWithPin's checkResume flag, and the
     * result tells whether playback started.
     */
    private boolean dismissOverlays(boolean force) {
        return playWithPin(null, force, false);
    }

    /**
     * Shows or removes the clock as pref_key_show_clock says; update re-reads its size and
     * position. With the preference off, the layer is released and clockUpdateTime reset, so
     * updateTimers skips the minute check.
     */
    private void setClock(boolean update) {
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
            clockLayer.setShadow(true);
            update = true;
        }
        if (update) {
            int cfs = 1;
            try {
                // A size that does not parse keeps the value 1.
                cfs = Integer.parseInt(MainActivity.prefs.getString("pref_key_clock_font_size",
                        MainActivity.appContext.getString(R.string.array_font_size_value_standard)));
            } catch (Exception ignored) {
            }
            // Position values are matched by letter: "l" puts the clock left, "t" on top. The
            // default is the top-right value.
            boolean isLeft = MainActivity.prefs.getString("pref_key_clock_position",
                    MainActivity.appContext.getString(R.string.array_position_value_tr)).contains("l");
            boolean isTop = MainActivity.prefs.getString("pref_key_clock_position",
                    MainActivity.appContext.getString(R.string.array_position_value_tr)).contains("t");
            // Left gives x 0.05 and right gives 1 - (0.05 + 0.25) = 0.7, so both sides keep a 0.05
            // margin.
            float cx = isLeft ? titleX : (1 - (titleX + titleWidth));
            // Example: cfs 1 gives scale 1.4 and cfs 3 gives 1.0. A larger size value divides
            // titleHeight less and yields a taller clock.
            float scale = (3 - cfs) * 0.2f + 1;
            float cy = titleY + (PlayerOverlayView.cellHeight - titleHeight / scale) / 2;
            float ch = titleHeight / scale;
            // Bottom placement mirrors the top offset.
            cy = isTop ? cy : 1 - cy - ch;
            clockLayer.setBounds(cx, cy, titleWidth, ch);
            clockLayer.setAlignment(isLeft ? 0 : 2);
        }
        // The time text is set on every call, including the once-a-minute call from updateTimers.
        clockLayer.setText(timeFormat.format(System.currentTimeMillis()), ThemeResources.clockFg);
    }

    /**
     * Null clears the cues shown.
     */
    private void setSubtitles(List<c.b.a.a.i1.b_2> cues) {
        MainActivity.instance.setSubtitleCues(cues);
    }

    /**
     * Sends key 2 to the channel list, only in mode 1 while the list and its additional panel both
     * show.
     */
    public void restoreSpeed() {
        if (this.currentMode != 1
                || !channelPanel.isVisible()
                || !this.channelPanel.isAdditionalVisible()) {
            return;
        }
        this.channelPanel.handleKey(2);
    }

    /**
     * Closes all other windows, then ends the hint with show(250). While nothing is decoded, a
     * visible hint stays up.
     */
    public void fadeOutHint() {
        if (closeOtherMenus(hintWindow, true) >= 10) {
            return;
        }
        if (hintWindow.isVisible()) {
            if (!player.isHardwareDecoding()) {
                return;
            }
        }

        hintWindow.show(250);
    }

    /**
     * The same player calls the aux bar's stop button makes.
     */
    public void pauseOrResume() {
        if (this.player.isHardwareDecoding()) {
            this.player.checkFrameReady();
        }
        if (this.player.isSecondaryActive()) {
            this.player.canRenderFrame();
        }
    }

    /**
     * Falls back to "/" when no external storage directory is reported.
     */
    public void refreshStoragePath() {
        if (this.channelMenu2 != null) {
            this.channelMenu2.setPath(Environment.getExternalStorageDirectory() != null
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/");
        }

    }

    /**
     * Restarts updateTimers' 3-second side-button hide timer.
     */
    public void markTouchTime() {
        lastEventTime = System.currentTimeMillis();
    }

    /**
     * Lets the splash end its hold.
     */
    public void endSplashHold() {
        if (this.splashView != null) {
            this.splashView.enableHoldClear();
        }
    }

    /**
     * PiP window: Start, Stop and Switch, then position and size rows that the horizontal keys
     * cycle. handleSelect acts on the item labels.
     */
    public void setupPipMenu() {
        closeOtherMenus(null, true);
        TouchTracker.reset();
        audioDelayMenu = new DraggableWidget(this, menuX, menuY, menuWidth, menuHeight);
        audioDelayMenu.setModal(false);
        OverlayBadge title = new OverlayBadge();
        title.primaryTextValue = MainActivity.appContext.getString(R.string.text_pip);
        title.textColor =
                ThemeResources.titleTextStyle;
        title.altFillColor =
                ThemeResources.titleHighlightStyle;
        title.textAlignment = 1;
        title.useImageOffset = false;
        title.setBitmapAndPadding(ThemeResources.getIcon(2038),
                ThemeResources.isSplitStyle() ? new float[] { 0.002f, 0.004f, 0.002f, 0.004f } : null);
        title.setMarquee(true, 2000, 2000);
        audioDelayMenu.setHeader(title);
        ArrayList<Panel> items = new ArrayList<>(5);
        OverlayBadge start = new OverlayBadge();
        start.primaryTextValue = MainActivity.appContext.getString(R.string.text_start);
        start.textColor =
                ThemeResources.windowItem;
        start.textAlignment = 1;
        start.label = "pip_player_play";
        items.add(start);
        OverlayBadge stop = new OverlayBadge();
        stop.primaryTextValue = MainActivity.appContext.getString(R.string.text_stop);
        stop.textColor =
                ThemeResources.windowItem;
        stop.textAlignment = 1;
        stop.label = "pip_player_stop";
        items.add(stop);
        OverlayBadge imageStop = new OverlayBadge();
        imageStop.primaryTextValue = MainActivity.appContext.getString(R.string.text_switch);
        imageStop.textColor =
                ThemeResources.windowItem;
        imageStop.textAlignment = 1;
        imageStop.label = "pip_player_switch";
        items.add(imageStop);
        CyclingLabel pipPosition = new CyclingLabel();
        pipPosition.label = "pip_player_position";
        pipPosition.textAlignment = 1;
        pipPosition.primaryTextValue =
                MainActivity.appContext.getString(R.string.pref_clock_position);
        pipPosition.textColor =
                ThemeResources.windowItem;
        String[] positions = new String[] {
                MainActivity.appContext.getString(R.string.array_position_tl),
                MainActivity.appContext.getString(R.string.array_position_tr),
                MainActivity.appContext.getString(R.string.array_position_br),
                MainActivity.appContext.getString(R.string.array_position_bl)
        };
        String pip = MainActivity.prefs.getString("pref_key_pip_player_position",
                MainActivity.appContext.getString(R.string.array_position_value_tr));
        // Stored value to row: top-left 0, bottom-right 2, bottom-left 3, anything else 1
        // (top-right).
        int index = MainActivity.appContext.getString(R.string.array_position_value_tl).equals(pip) ? 0 :
                MainActivity.appContext.getString(R.string.array_position_value_br).equals(pip) ? 2 :
                        MainActivity.appContext.getString(R.string.array_position_value_bl).equals(pip) ? 3 : 1;
        pipPosition.texts = positions;
        pipPosition.index = index;
        pipPosition.cyclingTextColor =
                ThemeResources.windowItem;
        pipPosition.cyclingTextAlignment = 1;
        pipPosition.setScale2(0.5f);
        items.add(pipPosition);
        CyclingLabel pipSize = new CyclingLabel();
        pipSize.label = "pip_player_size";
        pipSize.textAlignment = 1;
        pipSize.primaryTextValue =
                MainActivity.appContext.getString(R.string.text_size);
        pipSize.textColor =
                ThemeResources.windowItem;
        String[] fontSizes = new String[] {
                MainActivity.appContext.getString(R.string.array_font_size_small),
                MainActivity.appContext.getString(R.string.array_font_size_standard),
                MainActivity.appContext.getString(R.string.array_font_size_large),
                MainActivity.appContext.getString(R.string.array_font_size_extra_large)
        };

        String size = MainActivity.prefs.getString("pref_key_pip_player_size",
                MainActivity.appContext.getString(R.string.array_font_size_value_standard));
        // The row is the first i whose decimal string equals the stored value, e.g. "2" selects
        // the third size.
        index = 0;
        for (int i = 0; i < fontSizes.length; i++) {
            if (Integer.toString(i).equals(size)) {
                break;
            }
            index++;
        }

        pipSize.texts = fontSizes;
        pipSize.index = index;
        pipSize.cyclingTextColor =
                ThemeResources.windowItem;
        pipSize.cyclingTextAlignment = 1;
        pipSize.setScale2(0.5f);
        items.add(pipSize);
        audioDelayMenu.setItems(items);
    }

    /**
     * Calls volumeDown, then shows the resulting level on the HUD for 3000 ms.
     */
    public void seekForward() {
        player.volumeDown();
        float volume = player.getVolume();
        hud.setLevelFor(volume, 3000);
    }

    /**
     * Calls volumeUp, then shows the resulting level on the HUD for 3000 ms.
     */
    public void seekBackward() {
        player.volumeUp();
        float volume = player.getVolume();
        hud.setLevelFor(volume, 3000);
    }

    /**
     * Closes the open menus other than {@code except}. Without {@code force} it stops at the
     * first blocking layer and returns 10, 20 or 30; otherwise it returns 1 if anything was
     * closed and 0 if nothing was.
     */
    public int closeOtherMenus(Carousel except, boolean force) {
        int result = 0;

        // The aux bar, the hint and the info popup are the blocking layers. Without force, the
        // first one open is closed and its code returned at once, so one press clears one layer.
        if (except != auxBar && auxBar.isVisible()) {
            auxBar.show(-1);
            if (!force) {
                return 10;
            }
            result = 1;
        }

        // dismissHint closes the hint whatever except is.
        if (dismissHint()) {
            if (!force) {
                return 20;
            }
            result = 1;
        }

        if (closeInfoPopup()) {
            if (!force) {
                return 30;
            }
            result = 1;
        }

        // show(250) leaves the hint up for 250 ms more and then it is gone.
        if (except != hintWindow && hintWindow.isVisible()) {
            hintWindow.show(250);
            result = 1;
        }

        // The source window is hidden but kept; updateSourceList refills it.
        if (labelA != null && except != labelA && labelA.isVisible()) {
            labelA.show(-1);
            result = 1;
        }

        if (this.infoMenu != null && except != infoMenu && infoMenu.isVisible()) {
            infoMenu.show(250);
            result = 1;
        }

        // Transient windows are hidden, released and nulled; the next use creates new ones.
        if (this.channelList != null && except != channelList && channelList.isVisible()) {
            channelList.show(-1);
            channelList.recycleItems();
            channelList = null;
            result = 1;
        }

        if (this.audioDelayMenu != null && except != audioDelayMenu && audioDelayMenu.isVisible()) {
            audioDelayMenu.show(-1);
            audioDelayMenu.recycleItems();
            audioDelayMenu = null;
            result = 1;
        }

        if (popupPanel != null && except != popupPanel && popupPanel.isVisible()) {
            popupPanel.show(-1);
            popupPanel.recycleItems();
            popupPanel = null;
            result = 1;
        }

        if (brightnessBar != null && except != brightnessBar && brightnessBar.isVisible()) {
            brightnessBar.show(-1);
            brightnessBar.recycleItems();
            brightnessBar = null;
            result = 1;
        }

        if (confirmWindow != null && except != confirmWindow && confirmWindow.isVisible()) {
            confirmWindow.show(-1);
            confirmWindow.recycleItems();
            confirmWindow = null;
            result = 1;
        }

        if (clockHolder != null && except != clockHolder && clockHolder.isVisible()) {
            clockHolder.show(-1);
            clockHolder.recycleItems();
            clockHolder = null;
            result = 1;
        }

        if (this.bottomBadge != null && except != bottomBadge && bottomBadge.isVisible()) {
            bottomBadge.show(-1);
            bottomBadge.recycleItems();
            bottomBadge = null;
            result = 1;
        }

        if (captionLayer != null && except != captionLayer && captionLayer.isVisible()) {
            captionLayer.show(-1);
            captionLayer.recycleItems();
            captionLayer = null;
            result = 1;
        }

        if (dimmer != null && except != dimmer && dimmer.isVisible()) {
            dimmer.show(-1);
            dimmer.recycleItems();
            dimmer = null;
            result = 1;
        }

        if (assignPanel != null && except != assignPanel && assignPanel.isVisible()) {
            assignPanel.show(-1);
            assignPanel.recycleItems();
            assignPanel = null;
            result = 1;
        }

        if (seekPosWindow != null && except != seekPosWindow && seekPosWindow.isVisible()) {
            seekPosWindow.show(-1);
            seekPosWindow.recycleItems();
            seekPosWindow = null;
            result = 1;
        }

        if (playlistsWindow != null && except != playlistsWindow && playlistsWindow.isVisible()) {
            playlistsWindow.show(-1);
            playlistsWindow.recycleItems();
            playlistsWindow = null;
            result = 1;
        }

        if (watchDialog != null && except != watchDialog && watchDialog.isVisible()) {
            watchDialog.show(-1);
            watchDialog.recycleItems();
            watchDialog = null;
            result = 1;
        }

        // The three lists are only hidden, not released, and only when force is set or the player
        // is decoding.
        if ((force || player.isHardwareDecoding()) && except != this.channelPanel && this.channelPanel.isVisible()) {
            this.channelPanel.show(-1);
            result = 1;
        }

        if ((force || player.isHardwareDecoding()) && except != this.channelMenu2 && this.channelMenu2.isVisible()) {
            this.channelMenu2.show(-1);
            result = 1;
        }

        if (listPanel != null && (force || player.isHardwareDecoding()) && except != this.listPanel && this.listPanel.isVisible()) {
            this.listPanel.show(-1);
            result = 1;
        }

        return result;
    }

    /**
     * Asks the sync thread for its copy of the channel; null before the thread exists.
     */
    public ChannelItem findChannel(ChannelItem channel) {
        if (this.busyDialog == null) {
            return null;
        }

        return this.busyDialog.duplicateChannel(channel);
    }

    public void setSplashProgress(float progress, boolean paused) {
        if (this.splashView != null) {
            // The pause flag is set before the progress so the new value applies with it.
            this.splashView.setPaused(paused);
            this.splashView.setProgress(progress);
        }
    }

    /**
     * Number keys go to the PIN pad while it shows, and otherwise to channel-number entry. A digit
     * that produces a hint shows the typed number for 3 s and starts updateTimers' 3-second commit
     * timer.
     */
    public void showKeyHint(int keyCode) {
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

    private static float marginLeft2;
    private static float marginBottom2;
    private static float marginTop2;
    private static float marginRight2;
    private static SizeExpression fontNormal;
    private static float lineSpacing;
    private static SizeExpression fontBold;
    private static SizeExpression fontTitle;
    private PlaybackStateIcon errorLayer;
    private Bitmap secondIcon;
    private Bitmap thirdIcon;
    private Bitmap fifthIcon;
    private long lastInfoTime;
    private boolean isPaused;

    private ChannelItem pendingFrame;
    private boolean isLocked;

    /**
     * Player callback. Codes as handled here: 0 and 5 reset the options and list state, 1 shows
     * the loading state, 2 closes menus and builds the options window, 3 and 4 set states with a
     * reason, 6 and 8 show loading, 7 passes an offset, 9 subtitle cues, 10 shows the error state,
     * 11 retries. Cases that break end by clearing flag 1; cases that return keep it.
     */
    @Override
    public void onEvent(int event, Object arg) {
        switch (event) {
            case 0:
            case 5:
                setSubtitles(null);
                if (infoMenu != null) {
                    infoMenu.recycleItems();
                }
                infoMenu = null;
                // Source type 2 refreshes the file browser's watch marks and type 3 the plugin
                // list's icons.
                if (player.getSelectedAudio() == 2) {
                    channelMenu2.refreshWatchProgress();
                } else if (player.getSelectedAudio() == 3) {
                    if (listPanel != null) {
                        listPanel.applyIconsToAll();
                    }
                }
                // PRE_REPLAY keeps the info bar up with auto-hide in sub-state 2; any other
                // argument sets sub-state 1 and reopens the list when nothing is decoded.
                if ("PRE_REPLAY".equals(arg)) {
                    infoPanel.applyState(0, 2);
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
                // RECONNECTING_CHANNEL leaves the shown details alone. Otherwise the info bar gets
                // the new item's details by source type: the programme entry for channels, the
                // file name for files, the name and icon for plugins.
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
                // A search selector is discarded when loading begins.
                if (channelList != null) {
                    channelList.recycleItems();
                    channelList = null;
                }
                // The bar stays up without auto-hide while loading, and flag 1 stays set.
                infoPanel.setAutoHide(false);
                MainActivity.instance.setSubtitleFlag(1, true);
                return;

            case 2:
                isLocked = "RECONNECTING_CHANNEL".equals(arg);
                infoPanel.applyState(3, isLocked ? 2 : 0);
                if (!isLocked) {
                    boolean stopPlayback;
                    // For channels and plugins the menus close only if a window is open and the
                    // list's selection is what is now playing; for other types they close every
                    // time.
                    if (player.getSelectedAudio() == 1 || player.getSelectedAudio() == 3) {
                        if (auxBar != null && auxBar.isVisible() ||
                                clockHolder != null && clockHolder.isVisible() ||
                                infoPopup != null && infoPopup.isVisible() ||
                                infoMenu != null && infoMenu.isVisible() ||
                                channelList != null && channelList.isVisible() ||
                                audioDelayMenu != null && audioDelayMenu.isVisible() ||
                                labelA != null && labelA.isVisible() ||
                                buttonP != null && buttonP.isVisible() ||
                                brightnessBar != null && brightnessBar.isVisible() ||
                                confirmWindow != null && confirmWindow.isVisible() ||
                                bottomBadge != null && bottomBadge.isVisible() ||
                                captionLayer != null && captionLayer.isVisible() ||
                                dimmer != null && dimmer.isVisible() ||
                                assignPanel != null && assignPanel.isVisible()) {
                            if (player.getSelectedAudio() == 1 && channelPanel.isVisible()) {
                                ChannelItem currentSource = player.getCurrentSource();
                                stopPlayback = currentSource != null && currentSource.isSameChannel(channelPanel.getSelectedChannel());
                            } else if (player.getSelectedAudio() == 3) {
                                stopPlayback = false;
                                if (listPanel != null && listPanel.isVisible()) {
                                    Panel item = listPanel.lookupItem(false);
                                    if (item instanceof OverlayBadge) {
                                        String itemName = ((OverlayBadge) item).primaryTextValue;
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
                // The options window is rebuilt for the new stream, and the retry state is
                // cleared.
                buildOptionsMenu();
                pendingFrame = null;
                overlayAlpha = 0;
                isLocked = false;
                return;

            case 3: {
                // A null reason is read as "DEFAULT".
                String prevOp = (String) (arg == null ? "DEFAULT" : arg);
                switch (prevOp) {
                    case "PLAY_AFTER_PAUSE":
                        // Resuming after a pause keeps the bar up without auto-hide and flag 1
                        // set.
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
                    // Pauses after seeking or buffering only set sub-state 2 and return.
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

            // Retry: a different channel resets the counter. Count 0 reopens at once, counts 1 to
            // 9 reopen after 1 s (the posted task increments the counter), and count 10 takes the
            // error path. So one immediate and nine delayed retries come before the error.
            case 11: {
                setSubtitles(null);
                if (infoMenu != null) {
                    infoMenu.recycleItems();
                }
                infoMenu = null;
                isLocked = false;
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
                        // The player's error report (event 10) shows the error state.
                        onEvent(10, null);
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (inputLocked) {
                                    return;
                                }
                                player.setMedia(pendingFrame);
                                overlayAlpha++;
                            }
                        }, 1000L);
                        isLocked = true;
                    }
                }
                // No ChannelItem argument, or the error path ran: shows the error state and
                // reopens the list when nothing is decoded.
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
                if (arg instanceof Integer) {
                    // Only an Integer argument is used.
                    infoPanel.setOffset((float) ((Integer) arg).intValue());
                }
                return;

            case 9:
                // A non-List argument clears the cues.
                setSubtitles(arg instanceof List ? (List) arg : null);
                return;

            case 10:
                setSubtitles(null);
                if (infoMenu != null) {
                    infoMenu.recycleItems();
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
        MainActivity.instance.setSubtitleFlag(1, false);
    }

    /**
     * Backward horizontal key, the counterpart of onLeftRightKey. Priority: aux bar, hint, info
     * popup, source window, options, selector, PiP menu, dialogs, PIN pad, timeline, channel list,
     * files, plugin list. With none open it changes the volume when the preference is set, or else
     * seeks, jumps back or opens the list.
     */
    public void handleKeyPress(int keyCode, boolean isLongPress) {
        // auxBar and labelA are used without a null check. Both must exist before any key
        // arrives.
        if (auxBar.isVisible()) {
            if (isRightToLeft) {
                auxBar.selectNext();
                return;
            }
            auxBar.selectPrevious();
            return;
        } else if (dismissHint()) {
            return;
        } else if (infoPopup != null && infoPopup.isVisible()) {
            // Decoder rows (19 per channel, 20 per URL) and the EPG shift row (21) cycle
            // backwards. Action 17 starts voice search in right-to-left layouts with the full
            // version, given microphone permission.
            if (infoPopup.getSelectedActionId() == 19) {
                updateDecoderText(false, true);
            } else if (infoPopup.getSelectedActionId() == 20) {
                updateDecoderText(false, false);
            } else if (infoPopup.getSelectedActionId() == 21) {
                applyFrameCount(false);
            } else if (isRightToLeft && infoPopup.getSelectedActionId() == 17 && MainActivity.fullVersionUnlocked) {
                if (!MainActivity.instance.hasMicPermission()) {
                    return;
                }
                showTrackSelector(false);
                MainActivity.instance.startVoiceRecognition();
            }
            return;
        } else if (labelA.isVisible()) {
            Panel panel = labelA.getSelectedItem();
            if (panel instanceof SelectableGroup) {
                ((SelectableGroup) panel).selectPrevious();
            }
            return;
        } else if (infoMenu != null && infoMenu.isVisible()) {
            // The save row ignores the key, and the audio shift row is not moved below its first
            // value.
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
        } else if (channelList != null && channelList.isVisible()) {
            channelList.handleNext();
            return;
        } else if (audioDelayMenu != null && audioDelayMenu.isVisible()) {
            OverlayBadge badgePanel = (OverlayBadge) audioDelayMenu.getSelectedItem();
            if ("pip_player_position".equals(badgePanel.label)) {
                applyPipPosition(badgePanel, false);
            } else if ("pip_player_size".equals(badgePanel.label)) {
                applyPipSize(badgePanel, false);
            }
            return;
        } else if (buttonP != null && buttonP.isVisible()) {
            return;
        } else if (brightnessBar != null && brightnessBar.isVisible()) {
            return;
        } else if (confirmWindow != null && confirmWindow.isVisible()) {
            return;
        } else if (bottomBadge != null && bottomBadge.isVisible()) {
            return;
        } else if (captionLayer != null && captionLayer.isVisible()) {
            captionLayer.selectPreviousKey();
            return;
        } else if (dimmer != null && dimmer.isVisible()) {
            return;
        } else if (assignPanel != null && assignPanel.isVisible()) {
            assignPanel.seekBackward();
            return;
        } else if (channelPanel != null && channelPanel.isVisible()) {
            // In view mode 1 with the additional panel showing in list modes 2 to 4, or in modes 5
            // and 6: a short press of any keyCode but 1 becomes onDownKey(false, 1), which reaches
            // the list's selectNext. Otherwise key 7 is sent, except keyCode 0 in mode 3, which
            // falls through to key 2.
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
                // Key 7 goes out unless the press is long with the additional panel open in view
                // mode 1 or 2. In that case, when the list cannot scroll and the channel has a
                // non-zero resolve mode, the catch-up timeline opens; otherwise it falls through
                // to key 2.
                if (!isLongPress || !channelPanel.isAdditionalVisible() || (channelPanel.getViewMode() != 1 && channelPanel.getViewMode() != 2)) {
                    channelPanel.handleKey(7);
                    return;
                }
                if (!channelPanel.canScrollList()) {
                    ChannelItem channel = channelPanel.getSelectedChannel();
                    if (StreamUrlBuilder.resolveMode(channel) != 0) {
                        showDetails(findChannel(channel));
                        return;
                    }
                }
            }
            channelPanel.handleKey(2);
            return;
        } else if (channelMenu2 != null && channelMenu2.isVisible()) {
            channelMenu2.goBack();
            return;
        } else if (listPanel != null && listPanel.isVisible()) {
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
        // Nothing open: files and plugins seek backwards. A channel with addedAt seeks through
        // itself. Otherwise isVodFinished allows a seek, or else the list jumps back to the
        // previous channel or opens.
        int currentAudio = player.isHardwareDecoding() ? player.getSelectedAudio() : -1;
        if (currentAudio != 1) {
            if (currentAudio == 2 || currentAudio == 3) {
                startSeekStep(null, 2, false);
            }
        } else {
            ChannelItem current = player.getCurrentSource();
            if (current != null && current.addedAt != 0L) {
                startSeekStep(current, 2, false);
                return;
            }
            if (isVodFinished()) {
                startSeekStep(null, 2, false);
                return;
            }
            // When a previous channel is remembered and can be focused, the list is focused on it
            // and hidden again (show(-1)). Otherwise the list is shown with no timeout (show(0)).
            if (previousChannel != null && currentChannel != null && channelPanel.focusChannel(previousChannel)) {
                if (dismissOverlays(true) && player.isHardwareDecoding()) {
                    channelPanel.show(-1);
                }
            } else {
                channelPanel.show(0);
            }
        }
    }

    /**
     * Builds the popup as a header with a single description item. index is passed straight to
     * show, so it is the display time in ms (0 keeps the popup, -1 hides it).
     */
    public void showPopupMenu(String text, String desc, int imageType, int index) {
        OverlayBadge menuItem = new OverlayBadge();
        menuItem.primaryTextValue = text;

        float[] padding = {0.002f, 0.004f, 0.002f, 0.004f};
        // Icons load on first use and are kept in fields. Type 6 falls back to the theme's
        // "update.png" path when the constructor found no icon, and other types get none.
        switch (imageType) {
            case 1:
                menuItem.setBitmapAndPadding(iconMain, !ThemeResources.isSplitStyle() ? null : padding);
                break;
            case 2:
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
                if (bitmapLeft == null) {
                    menuItem.imagePath = ThemeResources.themeUri("update.png");
                }
                break;
            default:
                break;
        }
        menuItem.textColor = ThemeResources.windowTitle;
        menuItem.fillColor = ThemeResources.windowTitleBg;
        menuItem.textAlignment = isRightToLeft ? 2 : 0;
        menuItem.setMarquee(true, 2000, 2000);
        // The header carries the title, and the single row below it the description.
        bookmarkLayer.setHeader(menuItem);

        OverlayBadge summary = new OverlayBadge();
        summary.primaryTextValue = desc;
        summary.setMarquee(true, 2000, 2000);

        ArrayList<Panel> menu = new ArrayList<>(1);
        menu.add(summary);

        summary.textColor = ThemeResources.windowItem;
        summary.textAlignment = !isRightToLeft ? 0 : 2;

        bookmarkLayer.setItems(menu);
        bookmarkLayer.show(index);
    }

    /**
     * Forwards to channelPanel.setChannelAlias.
     */
    public void setTrackLanguage(String text, boolean isDigit) {
        channelPanel.setChannelAlias(text, isDigit);
    }

    /**
     * Passes the EPG data of these channels to the channel list.
     */
    public void setPlaylist(ArrayList<ChannelItem> channels) {
        channelPanel.copyEpgData(channels);
    }

    /**
     * Loads a new channel list. The first call also drops expired reminders, delays reminder
     * polling by 5 s, schedules the last-channel restore and clears isRunning. Later calls close
     * all windows and reopen the list when a selector, bottomBadge or PiP window exists. The info
     * bar gets the new sources last.
     */
    public void loadMedia(ArrayList<ChannelItem> sources, ArrayList<PlaylistEntry> empty, boolean selectFirst, boolean selectFirst2) {
        if (isRunning) {
            ReminderScheduler.removeExpired();
            lastActionTime = System.currentTimeMillis() + 5000L;
        }
        // selectFirst2 goes to setData; selectFirst reopens the list.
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

    /**
     * Suggestions for the search selector. A browse-only selector is first replaced with a new one
     * (showTrackSelector), and null suggestions leave it as it is.
     */
    public void setOptions(List<String> suggestions) {
        if (channelList != null) {
            if (channelList.isBrowseOnly()) {
                if (suggestions == null) {
                    return;
                }
                showTrackSelector(false);
            }
            channelList.setSuggestions(suggestions);
        }
    }

    /**
     * Stops the sync thread with the given flag and locks the view for good: the update loop ends,
     * onDraw draws nothing and input is swallowed. The flag is kept for stopPlayback, which
     * restarts the app when it is true.
     */
    public void setPaused(boolean mute) {
        if (busyDialog != null) {
            busyDialog.stop(mute);
        }
        inputLocked = true;
        isPaused = mute;
    }
    private static float smallTextSize;
    private static int titleStyle;
    private static int textStyle;
    private static int hintStyle;

    /**
     * Up key, with the same window priority as the other key handlers; a held key pages. Aux bar
     * items 4 and 5 act directly. With nothing open, a channel with addedAt steps a seek, other
     * channels go to channelDown, and files and plugins seek.
     */
    public void onUpKey(boolean held, int pivotX)
    {
        if (auxBar.isVisible())
        {
            int type = auxBar.getSelectedIndex();
            // Item 4 asks the sync thread to reload with true.
            if (type == 4) {
                hideMenu();
                setMenuVisible(true);
            } else if (type == 5) {
                // Entry 5 is the Settings button (PlaybackMenu item 5).
                hideMenu();
                openSettings(false, false);
            }
            return;
        }
        if (dismissHint())
            return;
        else if (this.playlistsWindow != null && this.playlistsWindow.isVisible())
        {
            // the playlist selection and reminder windows take the key like the other lists
            if (!held)
                this.playlistsWindow.selectPrevious();
            else
                this.playlistsWindow.pageUp();
            return;
        }
        else if (this.watchDialog != null && this.watchDialog.isVisible())
        {
            if (!held)
                this.watchDialog.selectPrevious();
            else
                this.watchDialog.pageUp();
            return;
        }
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (!held)
                this.infoPopup.selectPrevious();
            else
                this.infoPopup.pageUp();
            return;
        }
        else if (this.infoMenu != null && this.infoMenu.isVisible())
        {
            if (!held)
                this.infoMenu.selectPrevious();
            else
                this.infoMenu.pageUp();
            return;
        }
        else if (this.channelList != null && this.channelList.isVisible())
        {
            // The search selector takes this key as horizontal navigation.
            this.channelList.navigateHorizontal(held);
            return;
        }
        else if (this.audioDelayMenu != null && this.audioDelayMenu.isVisible())
        {
            if (!held)
                this.audioDelayMenu.selectPrevious();
            else
                this.audioDelayMenu.pageUp();
            return;
        }
        else if (this.labelA.isVisible())
        {
            if (!held)
                this.labelA.selectPrevious();
            else
                this.labelA.pageUp();
            return;
        }
        else if (this.buttonP != null && this.buttonP.isVisible())
        {
            if (!held)
                this.buttonP.selectPrevious();
            else
                this.buttonP.pageUp();
            return;
        }
        else if (this.brightnessBar != null && this.brightnessBar.isVisible())
        {
            if (!held)
                this.brightnessBar.selectPrevious();
            else
                this.brightnessBar.pageUp();
            return;
        }
        else if (this.confirmWindow != null && this.confirmWindow.isVisible())
        {
            if (!held)
                this.confirmWindow.selectPrevious();
            else
                this.confirmWindow.pageUp();
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            if (!held)
                this.bottomBadge.selectPrevious();
            else
                this.bottomBadge.pageUp();
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            // The PIN pad moves one row up.
            this.captionLayer.navigateRow(false);
            return;
        }
        else if (this.dimmer != null && this.dimmer.isVisible())
        {
            if (!held)
                this.dimmer.selectPrevious();
            else
                this.dimmer.pageUp();
            return;
        }
        else if (this.assignPanel != null && this.assignPanel.isVisible())
        {
            if (!held)
                this.assignPanel.selectPrevious();
            else
                this.assignPanel.pageUp();
            return;
        }
        else if (this.channelPanel != null && this.channelPanel.isVisible())//channels list
        {
            if (!held)
            {
                // pivotX 0 sends key 3 and any other value moves the selection; a held key sends
                // key 5.
                if (pivotX == 0)
                    this.channelPanel.handleKey(3);
                else
                    this.channelPanel.selectPrevious();
            }
            else
                this.channelPanel.handleKey(5);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            if (!held)
                this.channelMenu2.selectPrevious();
            else
                this.channelMenu2.pageUp();
            return;
        }
        else if (this.listPanel != null && this.listPanel.isVisible())
        {
            // Plugin list command 1, or 3 when held.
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
                    startSeekStep(item, 2, true);
                    return;
                }

                channelDown();
                return;

            case 2:
            case 3:
            {
                startSeekStep(null, 2, true);
                return;
            }
        }
    }

    //return from settings, and once at start (MainActivity.onCreate)
    public void setMode(boolean isPopupOutOfLayer, boolean dissmissClockHolder)
    {
        // isPopupOutOfLayer starts or stops the remote service as pref_key_enable_perfect_remote
        // says and reloads the list. The list mode is then derived from the assign and management
        // preferences, and dissmissClockHolder forces the clock layout to be recomputed. Flag 4,
        // set by openSettings, is cleared.
        MainActivity activity = MainActivity.instance;
        int listViewMode = 4;
        activity.setSubtitleFlag(4, false);
        lastEventTime = System.currentTimeMillis();
        if (isPopupOutOfLayer)
        {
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

        // Logo assign mode also turns on local logos. apply() updates the in-memory value at once,
        // so the check below sees it and the list mode stays 4.
        if (MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false))
        {
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean("pref_key_local_logos_assign_mode", true);
            editor.apply();
        }

        ChannelListPanel panel = this.channelPanel;

        // Priority: EPG assign gives 2, logo assign 3 (or 4 for local logos), group management 5,
        // channel management 6, else 1.
        if (MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false))
            listViewMode = 2;
        else if (MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false))
        {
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
     * Hides a visible hint and, in mode 1, moves the list selection to the first row. True means
     * the key was used up.
     */
    public boolean dismissHint()
    {
        if (hintWindow != null && hintWindow.isVisible())
        {
            hintWindow.show(250);
            if (currentMode == 1)
                channelPanel.setSelectedIndex(0);
            return true;
        }
        return false;
    }

    /**
     * Offers to save the channel list's pending edits; i and i2 become the dialog's code and
     * timeout arguments. Returns false when nothing is pending.
     */
    public boolean showSaveDialog(int i, int i2)
    {
        if (!channelPanel.hasPendingChanges())
            return false;
        showConfirm(MainActivity.appContext.getString(R.string.text_save), ThemeResources.getIcon(2028), i, i2);
        return true;
    }

    /**
     * Plays a channel chosen outside the list, e.g. from the timeline, PiP switch or resume
     * question. canPlay must accept it. A channel whose name is null is not passed on, so the
     * list's selection plays instead. Menus close on success while decoding.
     */
    public boolean selectChannel(ChannelItem channelItem, boolean flag)
    {
        boolean started = false;
        if (channelItem != null && channelPanel.canPlay(channelItem)
                && playWithPin(channelItem.name == null ? null : channelItem, flag, false))
            started = true;

        if (started && player.isHardwareDecoding())
            closeOtherMenus((Carousel) null, true);
        return started;
    }

    public boolean openPath(String path)
    {
        return this.channelMenu2 != null && this.channelMenu2.selectFile(path);
    }

    /**
     * Plays the browser's selection. The path is the current directory plus the item text, so the
     * directory string must end with a separator. position -1 offers to resume when a position is
     * cached; other values start there.
     */
    public void playSelectedFile(int position)
    {
        Panel item = channelMenu2.openSelected(true);
        String path = channelMenu2.getCurrentPath();
        if (item != null && path != null)
        {
            String fullPath = path + ((OverlayBadge) item).primaryTextValue;
            if (position == -1)
            {
                // resume from the stored position when there is one
                long savedPosition = player.getCachedPosition(fullPath);
                // With no cached position, plays from 0 as source type 2.
                if (savedPosition <= 0L)
                    player.open(fullPath, fullPath, 2, 0);
                else
                    showSeekConfirm(savedPosition, 0L, true);
            }
            else
                player.open(fullPath, fullPath, 2, position);
        }
    }

    /**
     * Empties the bitmap pool and, only when scenePrimer is 1, sets per-kind caps for the channel
     * list's view mode (viewModeOverride ≤ 0 reads it from the panel). With 15 lines: mode 1 caps
     * 30, 30 and 120, then kind 401 gets 14. Mode 2: floor(15 / 1.5) + 1 = 11, so 22 each plus
     * fixed caps, returning before 401. Mode 3: 15 / 2 = 7 in integer division, (7 + 1) * 6 = 48.
     */
    public void configureBuffers(int scenePrimer, int viewModeOverride)
    {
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
                int compactCount = getLinesQnt() * 2;
                BitmapPool.setMaxCount(101, compactCount);
                BitmapPool.setMaxCount(102, compactCount);
                BitmapPool.setMaxCount(201, compactCount * 4);
                break;

            case 2:
                double lines = getLinesQnt();
                int animatedCount = ((int) Math.floor(lines / 1.5) + 1) * 2;
                BitmapPool.setMaxCount(101, animatedCount);
                BitmapPool.setMaxCount(102, animatedCount);
                BitmapPool.setMaxCount(103, animatedCount);
                BitmapPool.setMaxCount(301, 10);
                BitmapPool.setMaxCount(302, 30);
                BitmapPool.setMaxCount(303, 30);
                return;

            case 3:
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

    /**
     * Forward horizontal key, mirroring handleKeyPress. Options rows cycle forward, PiP rows
     * cycle, the dialogs ignore it and the timeline seeks forward. With nothing open it changes
     * the volume through seekBackward when the preference is set; otherwise channels with addedAt
     * seek, a held key opens voice search in the full version, and other channels toggle the info
     * bar unless isVodFinished allows a seek.
     */
    public void onLeftRightKey(int pivotX, boolean held)
    {
        if (auxBar.isVisible())
        {
            if (isRightToLeft)
                auxBar.selectPrevious();
            else
                auxBar.selectNext();
            return;
        }
        if (dismissHint())
            return;
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (this.infoPopup.getSelectedActionId() == 19)
                updateDecoderText(true, true);
            else if (this.infoPopup.getSelectedActionId() == 20)
                updateDecoderText(true, false);
            else if (this.infoPopup.getSelectedActionId() == 21)
                applyFrameCount(true);
            else if (!isRightToLeft && this.infoPopup.getSelectedActionId() == 17 && MainActivity.fullVersionUnlocked)//voice recognition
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
                    // The save row ignores the key, and the audio shift row is not moved past its
                    // last value.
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
                applyPipPosition(badge, true);
            else if ("pip_player_size".equals(badge.label))
                applyPipSize(badge, true);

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
        else if (this.confirmWindow != null && this.confirmWindow.isVisible())
        {
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            this.captionLayer.selectNextKey();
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
                    // handleKey(3), because the same overlays are checked first there and none of
                    // them is visible.
                    onUpKey(false, 1);
                    return;
                }
                // pivotX 0 in list mode 3 falls through to key 1.
                if (pivotX != 0 || this.channelPanel.getMode() != 3)
                {
                    this.channelPanel.handleKey(8);
                    return;
                }
            }
            else if ((!held && pivotX != 1 || this.channelPanel.getViewMode() != 3)
                    && (!held || !this.channelPanel.isAdditionalVisible()))
            {
                // Key 8 goes out unless the press is held with the additional panel open, or is
                // long (or pivotX 1) in view mode 3; those send key 1.
                this.channelPanel.handleKey(8);
                return;
            }

            this.channelPanel.handleKey(1);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            this.channelMenu2.goForward();
            return;
        }
        else if (this.listPanel != null && this.listPanel.isVisible())
        {
            // A short press sends command 6; a held key or pivotX 1 calls requestRemove.
            if (!held && pivotX != 1)
                this.listPanel.handleCommand(6);
            else
                this.listPanel.requestRemove();
            return;
        }

        if (MainActivity.prefs.getBoolean("pref_key_change_volume_by_left_right_keys", false))
        {
            seekBackward();
            return;
        }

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
            // A short press on a channel with addedAt seeks through that channel.
            if (!held)
            {
                ChannelItem item = player.getCurrentSource();
                if (item != null && item.addedAt != 0L)
                {
                    startSeekStep(item, 1, false);
                    return;
                }
            }
            else if (MainActivity.fullVersionUnlocked)
            {
                if (!MainActivity.instance.hasMicPermission())
                    return;

                showTrackSelector(false);
                // Asks the selector to restore afterwards; isTrackSelectorActive later consumes
                // the request.
                if (this.channelList != null)
                    this.channelList.setRestoreRequested(true);
                return;
            }
            if (!isVodFinished())
            {
                // Shows the info bar without a timeout and then toggles it.
                infoPanel.showWithTimeout(0);
                infoPanel.toggleVisible();
                return;
            }
        }
        startSeekStep(null, 1, false);
    }

    /**
     * Passes enable to the sync thread's reload request; aux bar item 4 passes false on OK and
     * true on Up.
     */
    public void setMenuVisible(boolean enable)
    {
        busyDialog.requestReload(enable);
    }

    /**
     * Down key; it does nothing while the aux bar shows. Same priority as onUpKey. With nothing
     * open, a channel with addedAt seeks, other channels go to channelUp, and files and plugins
     * seek.
     */
    public void onDownKey(boolean held, int pivotX)
    {
        if (auxBar.isVisible())
            return;
        if (dismissHint())
            return;
        else if (this.playlistsWindow != null && this.playlistsWindow.isVisible())
        {
            // the playlist selection and reminder windows take the key like the other lists
            if (!held)
                this.playlistsWindow.selectNext();
            else
                this.playlistsWindow.pageDown();
            return;
        }
        else if (this.watchDialog != null && this.watchDialog.isVisible())
        {
            if (!held)
                this.watchDialog.selectNext();
            else
                this.watchDialog.pageDown();
            return;
        }
        else if (this.infoPopup != null && this.infoPopup.isVisible())
        {
            if (!held)
                this.infoPopup.selectNext();
            else
                this.infoPopup.pageDown();
            return;
        }
        else if (this.infoMenu != null && this.infoMenu.isVisible())
        {
            if (!held)
                this.infoMenu.selectNext();
            else
                this.infoMenu.pageDown();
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
                this.audioDelayMenu.selectNext();
            else
                this.audioDelayMenu.pageDown();
            return;
        }
        else if (this.labelA.isVisible())
        {
            if (!held)
                this.labelA.selectNext();
            else
                this.labelA.pageDown();
            return;
        }
        else if (this.buttonP != null && this.buttonP.isVisible())
        {
            if (!held)
                this.buttonP.selectNext();
            else
                this.buttonP.pageDown();
            return;
        }
        else if (this.brightnessBar != null && this.brightnessBar.isVisible())
        {
            if (!held)
                this.brightnessBar.selectNext();
            else
                this.brightnessBar.pageDown();
            return;
        }
        else if (this.confirmWindow != null && this.confirmWindow.isVisible())
        {
            if (!held)
                this.confirmWindow.selectNext();
            else
                this.confirmWindow.pageDown();
            return;
        }
        else if (this.bottomBadge != null && this.bottomBadge.isVisible())
        {
            if (!held)
                this.bottomBadge.selectNext();
            else
                this.bottomBadge.pageDown();
            return;
        }
        else if (this.captionLayer != null && this.captionLayer.isVisible())//pin
        {
            // The PIN pad moves one column.
            this.captionLayer.navigateColumn(true);
            return;
        }
        else if (this.dimmer != null && this.dimmer.isVisible())
        {
            if (!held)
                this.dimmer.selectNext();
            else
                this.dimmer.pageDown();
            return;
        }
        else if (this.assignPanel != null && this.assignPanel.isVisible())
        {
            if (!held)
                this.assignPanel.selectNext();
            else
                this.assignPanel.pageDown();
            return;
        }
        else if (this.channelPanel != null && this.channelPanel.isVisible())//channels list
        {
            if (!held)
            {
                if (pivotX == 0)
                    this.channelPanel.handleKey(4);
                else
                    this.channelPanel.selectNext();
            }
            else
                this.channelPanel.handleKey(6);
            return;
        }
        else if (this.channelMenu2 != null && this.channelMenu2.isVisible())//files list
        {
            if (!held)
                this.channelMenu2.selectNext();
            else
                this.channelMenu2.pageDown();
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
        int selectedAudio = -1;
        if (player.isHardwareDecoding())
            selectedAudio = player.getSelectedAudio();

        switch (selectedAudio)
        {
            case 1:
                ChannelItem item = player.getCurrentSource();
                if (item != null && item.addedAt != 0L)
                {
                    startSeekStep(item, 1, true);
                    return;
                }

                channelUp();
                return;

            case 2:
            case 3:
                startSeekStep(null, 1, true);
                return;
        }
    }

    /**
     * Hides, releases and forgets the info popup. True only if one existed, which lets callers
     * treat the key as used.
     */
    public boolean closeInfoPopup()
    {
        if (infoPopup != null)
        {
            infoPopup.show(-1);
            infoPopup.recycleItems();
            infoPopup = null;
            return true;
        }
        return false;
    }

    /**
     * Opens the catch-up timeline for a channel; null returns false and leaves menus alone.
     */
    public boolean showDetails(ChannelItem channelItem)
    {
        if (channelItem == null)
            return false;

        closeOtherMenus((Carousel) null, true);
        TouchTracker.reset();
        assignPanel = new EpgTimelinePanel(this, epgX, epgY, epgWidth, epgHeight, channelItem);
        assignPanel.show(0);
        return true;
    }

    /**
     * Switches the active source. key, when given, first selects the source row with that label,
     * and an unknown key returns false. It is refused while the plugin list is busy, and the files
     * source also needs storage permission. A mode change empties the bitmap pool, and switching
     * to mode 1 sets new caps.
     */
    public boolean selectSource(String key)
    {
        if (listPanel != null && listPanel.isBusy())
            return false;

        if (key != null && labelA.getItems() != null)
        {
            int pos = 0;
            for (Panel container : labelA.getItems())
            {
                if (container instanceof OverlayBadge && key.equals(((OverlayBadge) container).label))
                {
                    labelA.setSelectedIndex(pos);
                    pos = -1;
                    break;
                }

                pos++;
            }

            if (pos >= 0)
                return false;
        }

        Panel container = this.labelA.getSelectedItem();
        if (!(container instanceof OverlayBadge))
            return false;

        OverlayBadge badge = (OverlayBadge) container;
        if ("iptv".equals(badge.label))
        {
            channelMenu2.show(-1);
            if (listPanel != null)
                listPanel.show(-1);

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

            channelPanel.hide();
            if (listPanel != null)
                listPanel.show(-1);

            if (currentMode != 2)
            {
                currentMode = 2;
                configureBuffers(0, 0);
            }
        }
        else
        {
            channelPanel.hide();
            channelMenu2.show(-1);

            if (currentMode != 3)
            {
                currentMode = 3;
                configureBuffers(0, 0);
            }

            try
            {
                // "vod" selects the VOD source; any other label is an index into channels.
                listPanel.setHeader("vod".equals(badge.label)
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
        return this.channelPanel != null && this.channelPanel.setFilterStates(filter);
    }

    /**
     * Opens settings in a fragment. b means the PIN was already entered; temporal skips the save
     * prompt. It is refused while list edits are pending (the save prompt opens), while the sync
     * thread or plugin list is busy, or while a PIN is set and not yet entered (the PIN pad opens
     * with target 1).
     */
    public boolean openSettings(boolean b, boolean temporal)
    {
        if (!temporal && showSaveDialog(31, 30))
            return false;

        if (busyDialog != null && busyDialog.hasPendingWork())
        {
            showPopupMenu(MainActivity.appContext.getString(R.string.text_info), MainActivity.instance.getString(R.string.text_please_wait), 1, 4000);
            return false;
        }
        if (listPanel != null && listPanel.isBusy())
            return false;

        if (!b && !LogoFileUtils.isPreferenceUnset("pref_key_pin"))
        {
            closeOtherMenus((Carousel) null, true);
            TouchTracker.reset();
            this.captionLayer = new PinDialogWindow(this, promptX, promptY, promptWidth, promptHeight);
            this.captionLayer.setPinTarget(1, null);
            return false;
        }

        // Stops updateTimers' side-button timer.
        this.lastEventTime = 0L;
        this.settings = new PlayerSettingsFragment();
        this.settings.setSettingsHost(busyDialog);
        // Replaces the activity's content view and is added to the back stack.
        MainActivity.instance.getFragmentManager().beginTransaction().replace(android.R.id.content, this.settings).addToBackStack(null)
                .commit();
        MainActivity.instance.pauseController();
        // Flag 4 stays set until setMode clears it.
        MainActivity.instance.setSubtitleFlag(4, true);
        return true;
    }
	private static float iconSize2;
	private static float panelPadding;
	private static SizeExpression labelFont;
	private static float lineHeight;
	private static float subItemHeight;
	private PlaybackMenu topMenu;
	private ScrollingText titleText;
	private ScrollingText subtitleText;
	private Bitmap logoBitmap;
	private Bitmap arrowBitmap;
	private long defaultsSavedTime;

	public void toggleMute() {
		boolean muted = !player.isMuted();
		player.setMute(muted);
		// The mute indicator gets 0 (no end) when muting and 3000 ms when unmuting.
		hud.setActiveFor(muted, muted ? 0 : 3000);
	}

	/**
	 * Plays the plugin list's selection as source type 3; position -1 offers to resume when a
	 * position is cached.
	 */
	public void playMediaItem(int position) {
		Panel item = listPanel.lookupItem(true);
		if (item == null) {
			return;
		}
		OverlayBadge entry = (OverlayBadge) item;
		// The item's label is the stream played (first argument) and its shown name the key the
		// position is stored under (second argument), as P6 compares it with getChapterNames()[1].
		String url = entry.primaryTextValue;
		String tag = entry.label;
		if (position == -1) {
			if (url != null) {
				long savedPosition = player.getCachedPosition(url);
				if (savedPosition > 0L) {
					showSeekConfirm(savedPosition, 0L, true);
					return;
				}
			}
			player.open(tag, url, 3, 0);
		} else {
			player.open(tag, url, 3, position);
		}
	}

	/**
	 * True while the sync thread has pending work; showMessage also shows "please wait" for 4 s.
	 */
	public boolean checkBusy(boolean showMessage) {
		if (busyDialog != null && busyDialog.hasPendingWork()) {
			if (showMessage) {
				showPopupMenu(MainActivity.appContext.getString(com.lotus.live.R.string.text_info),
						MainActivity.instance.getString(com.lotus.live.R.string.text_please_wait), 1, 4000);
			}
			return true;
		}
		return false;
	}

	/**
	 * Closes the info popup and opens a context window: the EPG info window when a channel with
	 * programme data is selected, else the remote control overlay.
	 */
	public void showContextPanel() {
		closeInfoPopup();
		// The info window is used only when the channel list is shown and its programme panel is
		// active in mode 1. Groups and every other case fall back to the remote control overlay.
		if (currentMode == 1 && channelPanel.isVisible() && channelPanel.isOverlayActive()) {
			ChannelItem channel = channelPanel.getSelectedChannel();
			if (channel != null && channel.hidden) {
				channelMenu.show(0);
				return;
			}
			EpgProgramme programme = null;
			// View modes 1 and 2 take the programme selected in the list, and mode 3 reads the
			// channel's own current programme.
			if (channelPanel.getViewMode() != 1 && channelPanel.getViewMode() != 2) {
				if (channelPanel.getViewMode() == 3 && channel != null) {
					channel.refresh();
					programme = channel.currentProgram;
				}
			} else {
				programme = channelPanel.getCurrentInfo();
			}
			if (programme != null && channel != null) {
				// The list is hidden (show(-1) without the list-shown callback) while the info
				// window is up.
				channelPanel.onLeftRightKey(-1, false);
				// The EPG window is created once and reused; each call refills it for the channel.
				if (clockHolder == null) {
					clockHolder = new EpgInfoWindow(this, epgX, epgY, epgWidth, epgHeight);
				}
				clockHolder.update(programme, channel);
				clockHolder.show(0);
				return;
			}
			channelMenu.show(0);
			return;
		}
		channelMenu.show(0);
	}

	/**
	 * OK key, ignored after setPaused. The first visible window in this order takes it: aux bar,
	 * info popup, options, selector, PiP menu, source window, resume question, reminder, confirm,
	 * playlists, PIN pad, sleep timer, timeline. Otherwise the active list plays its selection or
	 * opens. source 2 disables the aux bar's settings button, and source 1 forces the restore flag
	 * in list editing modes.
	 */
	public void handleSelect(int source) {
		if (inputLocked) {
			return;
		}
		if (auxBar.isVisible()) {
			// The items are PlaybackMenu's buttons: 0 play/pause, 1 stop, 2 source, 3 video options,
			// 4 update, 5 settings (PlaybackMenu.setup); OK does what a tap on them does.
			switch (auxBar.getSelectedIndex()) {
				case 0:
					hideMenu();
					togglePause();
					break;
				case 1:
					// Stop: the same pair of player calls pauseOrResume makes.
					hideMenu();
					player.checkFrameReady();
					player.canRenderFrame();
					break;
				case 2:
					hideMenu();
					showSources();
					break;
				case 3:
					// The bar stays open when nothing is playing, while the options window is
					// requested.
					if (player.isPlaying()) {
						hideMenu();
					}
					showVideoOptions();
					break;
				case 4:
					hideMenu();
					setMenuVisible(false);
					break;
				case 5:
					if (source == 2) {
						return;
					}
					hideMenu();
					// pref_key_exit_insteadof_settings turns the settings button into the exit
					// question.
					if (MainActivity.prefs.getBoolean("pref_key_exit_insteadof_settings", false)) {
						showExitDialog(false);
					} else {
						openSettings(false, false);
					}
					break;
				default:
					break;
			}
			return;
		}

		if (infoPopup != null && infoPopup.isVisible()) {
			int action = infoPopup.getSelectedActionId();
			switch (action) {
				// Action 1 closes everything; 2 and 3 show or hide the list's additional panel.
				case 1:
					closeOtherMenus((Carousel) null, true);
					break;
				case 2:
				case 3:
					channelPanel.setAdditionalVisible(action == 2);
					break;
				case 5:
					// Ask for the PIN unless it was entered within the last 15 minutes
					if (System.currentTimeMillis() - lastInputTime >= 900000L
							&& !LogoFileUtils.isPreferenceUnset("pref_key_pin")) {
						closeOtherMenus(channelPanel, true);
						channelPanel.onLeftRightKey(-1, false);
						TouchTracker.reset();
						captionLayer = new PinDialogWindow(this, promptX, promptY, promptWidth, promptHeight);
						captionLayer.setPinTarget(5, channelPanel.getSelectedChannel());
						break;
					}
					// no PIN needed: handled like actions 4 and 6
				case 4:
				case 6:
					if (checkBusy(true)) {
						return;
					}
					if (infoPopup.isSameChannel(channelPanel.getSelectedChannel())) {
						// 6 hides/shows the group, 4 toggles the favourite, 5 the lock.
						if (action == 6) {
							channelPanel.toggleSelectedGroupHidden();
						} else if (action == 4) {
							channelPanel.toggleSelectedFavorite();
						} else {
							channelPanel.toggleSelectedLock();
						}
					}
					break;
				case 7:
					// Opens the playlist check boxes; it opens nothing with fewer than two
					// playlists.
					showPlaylistsWindow();
					break;
				case 8:
				case 9:
					if (listPanel != null) {
						// 8 turns the plugin list's info panel on, 9 off.
						listPanel.setInfoSelected(action == 8);
					}
					break;
				case 10:
					if (listPanel != null) {
						// Toggles the favourite flag of the plugin list's selected item.
						listPanel.toggleSelectedFavorite();
					}
					break;
				case 11:
					// Toggles favourites-only display in the channel list.
					channelPanel.toggleFavoritesMode();
					break;
				case 12:
					if (listPanel != null) {
						listPanel.toggleArchiveView();
					}
					break;
				case 13:
					channelPanel.toggleViewMode();
					break;
				case 14:
					if (listPanel != null) {
						listPanel.toggleViewMode();
					}
					break;
				case 15: {
					// Flips adaptive sorting and reloads the list to apply it.
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_channels_list_adaptive_sorting",
							!MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false));
					editor.apply();
					channelPanel.reloadContent();
					break;
				}
				case 16: {
					// Sets or cancels the reminder for the programme the menu was built for.
					EpgProgramme programme = channelPanel.getCurrentInfo();
					ChannelItem channel = channelPanel.getSelectedChannel();
					if (programme != null && channel != null && infoPopup.isSameReminder(programme) && infoPopup.isSameChannel(channel)) {
						ReminderScheduler.toggleReminder(programme, channel, ReminderScheduler.isReminderSet(programme, channel));
						channelPanel.reloadList(false);
					}
					break;
				}
				case 17:
					// Opens the selector with the tracks flag set.
					showTrackSelector(true);
					break;
				case 19:
					updateDecoderText(true, true);
					return;
				case 18: {
					// The "Logos folder" tick: the logos folder picker (list mode 4) or the bundled names (3).
					boolean local = !MainActivity.prefs.getBoolean("pref_key_local_logos_assign_mode", false);
					MainActivity.prefs.edit().putBoolean("pref_key_local_logos_assign_mode", local).apply();
					channelPanel.setMode(local ? 4 : 3, false);
					break;
				}
				case 20:
					updateDecoderText(true, false);
					return;
				case 21:
					applyFrameCount(true);
					return;
				case 22:
					// Opens the search dialog for the plugin list.
					showSearchDialog();
					break;
				case 23:
					showProxyDialog();
					break;
				case 24:
					// Archive: the catch-up timeline of the channel the menu was built for.
					if (showDetails(findChannel(infoPopup.getMenuChannel()))) {
						return;
					}
					break;
				case 25:
					// Changes are committed only in list modes 5 and 6.
					if (channelPanel.getMode() != 6 && channelPanel.getMode() != 5) {
						break;
					}
					channelPanel.savePendingChanges();
					break;
				case 26: {
					// Flips sort-by-name; no reload happens here.
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_channels_list_sort_by_name",
							!MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false));
					editor.apply();
					break;
				}
				case 27: {
					if (!MainActivity.fullVersionUnlocked) {
						return;
					}
					SharedPreferences.Editor editor = MainActivity.prefs.edit();
					editor.putBoolean("pref_key_preview", !MainActivity.prefs.getBoolean("pref_key_preview", false));
					editor.apply();
					// Read back from preferences so the field matches what was stored.
					previewEnabled = MainActivity.prefs.getBoolean("pref_key_preview", false);
					break;
				}
				case 28:
					// PiP; without the full version the item is only shown disabled.
					if (!MainActivity.fullVersionUnlocked) {
						return;
					}
					setupPipMenu();
					break;
				case 29:
					// Opens the sleep-timer choices.
					showSleepTimerMenu();
					break;
				default:
					break;
			}
			// Every action that reaches here closes the options window. The cases that return
			// early leave it open, for example when busy, when selectSource succeeds, without
			// the full version.
			closeInfoPopup();
			return;
		}

		if (infoMenu != null && infoMenu.isVisible()) {
			// The last item stores the current values as defaults
			if (infoMenu.getSelectedIndex() == infoMenu.getItems().size() - 1) {
				SharedPreferences.Editor editor = MainActivity.prefs.edit();
				for (Panel item : infoMenu.getItems()) {
					if (!(item instanceof CyclingLabel)) {
						continue;
					}
					CyclingLabel option = (CyclingLabel) item;
					String prefKey;
					String value;
					switch (option.label) {
						case "deint":
							prefKey = "pref_key_default_deint_mode";
							// Row 0 removes the stored default. Other rows store the name at the
							// same index in the player's table, e.g. aspect row 3 stores
							// aspectRatioNames[3]. Only deint, aspect ratio and zoom are saved.
							if (option.index == 0) {
								editor.remove(prefKey);
								continue;
							}
							value = VideoPlayer.onOffValues[option.index];
							break;
						case "aspect_ratio":
							prefKey = "pref_key_default_aspect_ratio";
							if (option.index == 0) {
								editor.remove(prefKey);
								continue;
							}
							value = VideoPlayer.aspectRatioNames[option.index];
							break;
						case "zoom_mode":
							if (option.index == 0) {
								editor.remove("pref_key_default_zoom_mode");
								continue;
							}
							value = VideoPlayer.scaleModeNames[option.index];
							prefKey = "pref_key_default_zoom_mode";
							break;
						default:
							continue;
					}
					editor.putString(prefKey, value);
				}
				editor.apply();
				// The save row gets icon 2028 as a done mark, and defaultsSavedTime records when.
				Bitmap bitmap = ThemeResources.getIcon(2028);
				((OverlayBadge) infoMenu.getSelectedItem()).setBitmap(bitmap);
				defaultsSavedTime = System.currentTimeMillis();
			} else {
				Panel item = infoMenu.getSelectedItem();
				// The selected row's value is applied to the player; the audio_shift row is not.
				if (item instanceof CyclingLabel && !"audio_shift".equals(((CyclingLabel) item).label)) {
					applySetting(((CyclingLabel) item).index, ((CyclingLabel) item).label);
				}
			}
			return;
		}

		if (channelList != null && channelList.isVisible()) {
			// The selector applies its own selection.
			channelList.applySelection();
			return;
		}

		if (audioDelayMenu != null && audioDelayMenu.isVisible()) {
			OverlayBadge item = (OverlayBadge) audioDelayMenu.getSelectedItem();
			// Start plays the list selection in the PiP player. Stop closes only when
			// canRenderFrame returns true. Switch needs an active PiP and, while playing,
			// checkFrameReady; the PiP then stops and its channel plays in the main player.
			// Position and size cycle and keep the window open.
			if ("pip_player_play".equals(item.label)) {
				startPip();
			} else if ("pip_player_stop".equals(item.label)) {
				if (!player.canRenderFrame()) {
					return;
				}
			} else if ("pip_player_switch".equals(item.label)) {
				if (!player.isSecondaryActive()) {
					return;
				}
				ChannelItem channel = player.getCurrentMedia();
				if (channel == null || player.isPlaying() && !player.checkFrameReady()) {
					return;
				}
				player.canRenderFrame();
				selectChannel(channel, false);
			} else {
				if ("pip_player_position".equals(item.label)) {
					applyPipPosition(item, true);
					return;
				}
				if ("pip_player_size".equals(item.label)) {
					applyPipSize(item, true);
					return;
				}
			}
			if (audioDelayMenu != null) {
				audioDelayMenu.show(-1);
				audioDelayMenu.recycleItems();
				audioDelayMenu = null;
			}
			closeOtherMenus((Carousel) null, true);
			return;
		}

		if (labelA.isVisible()) {
			if (!selectSource((String) null)) {
				return;
			}
			// On success the source window closes, the splash timings go to zero and the source
			// list is rebuilt.
			labelA.show(250);
			resetOsd();
			updateSourceList();
			return;
		}

		if (seekPosWindow != null && seekPosWindow.isVisible()) {
			// The tag holds ";"-separated fields. In mode 1 it holds two longs for
			// StreamUrlBuilder.startPlayback; in modes 2 and 3 it holds one int position. A null
			// tag plays from the start instead. A parse error is only logged, and the menu is
			// closed either way.
			String value = ((OverlayBadge) seekPosWindow.getSelectedItem()).label;
			if (value != null) {
				try {
					StringTokenizer tokenizer = new StringTokenizer(value, ";");
					if (currentMode == 1) {
						ChannelItem channel = channelPanel.getSelectedChannel();
						if (channel != null) {
							// findChannel's copy is preferred; otherwise a new copy of the
							// selection is used.
							ChannelItem archive = findChannel(channel);
							if (archive == null) {
								archive = new ChannelItem(channel);
							}
							if (StreamUrlBuilder.startPlayback(archive, 0, Long.parseLong(tokenizer.nextToken()),
									Long.parseLong(tokenizer.nextToken()))) {
								selectChannel(archive, false);
							}
						}
					} else if (currentMode == 2) {
						playSelectedFile(Integer.parseInt(tokenizer.nextToken()));
					} else if (currentMode == 3) {
						playMediaItem(Integer.parseInt(tokenizer.nextToken()));
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}
			} else {
				int mode = currentMode;
				if (mode == 1) {
					selectChannel(channelPanel.getSelectedChannel(), false);
				} else if (mode == 2) {
					playSelectedFile(0);
				} else if (mode == 3) {
					playMediaItem(0);
				}
			}
			if (seekPosWindow != null) {
				seekPosWindow.show(-1);
				seekPosWindow.recycleItems();
				seekPosWindow = null;
			}
			return;
		}

		if (watchDialog != null && watchDialog.isVisible()) {
			// closeOptionsMenu acts on the reminder dialog's choice and then closes it.
			closeOptionsMenu();
			return;
		}

		if (confirmWindow != null && confirmWindow.isVisible()) {
			// Codes 11, 21 and 31 commit channel list changes before acting. Codes 20 and 21
			// return without closing confirmWindow here.
			switch (confirmWindow.getResult()) {
				case 0:
					closeOtherMenus((Carousel) null, true);
					break;
				case 10:
					MainActivity.instance.finish();
					break;
				case 11:
					channelPanel.savePendingChanges();
					MainActivity.instance.finish();
					break;
				case 20:
					showExitDialog(true);
					return;
				case 21:
					channelPanel.savePendingChanges();
					showExitDialog(true);
					return;
				case 31:
					channelPanel.savePendingChanges();
					// fall through
				case 30:
					if (openSettings(false, true)) {
						closeOtherMenus((Carousel) null, true);
					}
					break;
				default:
					break;
			}
			if (confirmWindow != null) {
				confirmWindow.show(-1);
				confirmWindow.recycleItems();
				confirmWindow = null;
			}
			return;
		}

		if (playlistsWindow != null && playlistsWindow.isVisible()) {
			Panel selected = playlistsWindow.getSelectedItem();
			if (selected instanceof CheckMark) {
				CheckMark check = (CheckMark) selected;
				check.setChecked(!check.isChecked(), true);
			} else {
				// The non-check item acts only when at least one group is checked. The loop stops
				// before the last item, and states holds only CheckMark values, in menu order. If
				// hasChanges returns false, the menu stays open.
				boolean anyChecked = false;
				for (Panel item : playlistsWindow.getItems()) {
					if (item instanceof CheckMark && ((CheckMark) item).isChecked()) {
						anyChecked = true;
					}
				}
				if (anyChecked) {
					ArrayList<Boolean> states = new ArrayList<>(playlistsWindow.getItems().size());
					for (int index = 0; index < playlistsWindow.getItems().size() - 1; index++) {
						if (playlistsWindow.getItems().get(index) instanceof CheckMark) {
							states.add(((CheckMark) playlistsWindow.getItems().get(index)).isChecked());
						}
					}
					if (!busyDialog.hasChanges(states)) {
						return;
					}
					channelPanel.reloadContent();
					resetOsd();
					if (playlistsWindow != null) {
						playlistsWindow.show(-1);
						playlistsWindow.recycleItems();
						playlistsWindow = null;
					}
				}
			}
			return;
		}

		if (captionLayer != null && captionLayer.isVisible()) {
			// Null while the PIN is incomplete, which keeps the pad open. Target 1 opens settings
			// on a match, 5 toggles the lock, and 2, 3 and 4 call playWithPin again with the
			// stored flags; a wrong PIN for playback resets the splash timings. Any complete entry
			// closes the pad.
			String pin = captionLayer.getEnteredPin();
			if (pin != null) {
				if (captionLayer.getPinTarget() == 1) {
					closeOtherMenus((Carousel) null, true);
					// Menus close before the comparison, whatever its result.
					if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
						closeOtherMenus((Carousel) null, true);
						openSettings(true, true);
					}
				} else if (captionLayer.getPinTarget() != 2 && captionLayer.getPinTarget() != 3 && captionLayer.getPinTarget() != 4) {
					if (captionLayer.getPinTarget() == 5) {
						if (checkBusy(true)) {
							return;
						}
						if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
							lastInputTime = System.currentTimeMillis();
							if (captionLayer.matchesPin(channelPanel.getSelectedChannel())) {
								channelPanel.toggleSelectedLock();
							}
						}
						// The list is shown again whether or not the PIN matched.
						channelPanel.onLeftRightKey(0, false);
					}
				} else if (pin.equals(MainActivity.prefs.getString("pref_key_pin", null))) {
					lastInputTime = System.currentTimeMillis();
					if (captionLayer.matchesPin(channelPanel.getSelectedChannel())) {
						// Target 2 becomes checkResume and target 4 becomes force.
						if (playWithPin(captionLayer.getChannel(), captionLayer.getPinTarget() == 2, captionLayer.getPinTarget() == 4)
								&& player.isPlaying()) {
							channelPanel.show(-1);
						}
					} else {
						resetOsd();
					}
				} else {
					resetOsd();
				}
				if (captionLayer != null) {
					captionLayer.show(-1);
					captionLayer.recycleItems();
					captionLayer = null;
				}
			}
			return;
		}

		if (dimmer != null && dimmer.isVisible()) {
			Panel item = dimmer.getSelectedItem();
			if (item instanceof OverlayBadge) {
				String minutes = ((OverlayBadge) item).label;
				boolean timerSet = false;
				if (!"0".equals(minutes)) {
					try {
						// Minutes are turned into an absolute deadline in milliseconds, e.g. "90"
						// gives 90 * 60 * 1000 = 5,400,000 ms after now. The tag "0", or any tag
						// that is not a number, sets hideAt to 0; only a successful parse
						// increments muteCount.
						hideAt = Integer.parseInt(minutes) * 60 * 1000
								+ System.currentTimeMillis();
						muteCount++;
						timerSet = true;
					} catch (NumberFormatException e) {
						// not a number: the timer is switched off
					}
				}
				if (!timerSet) {
					hideAt = 0L;
				}
			}
			dimmer.show(-1);
			dimmer.recycleItems();
			dimmer = null;
			closeOtherMenus((Carousel) null, true);
			return;
		}

		if (assignPanel != null && assignPanel.isVisible()) {
			ChannelItem channel = assignPanel.getEpgChannel();
			// Plays catch-up from the chosen time; a failure only resets the splash timings. The
			// timeline closes either way.
			if (StreamUrlBuilder.startPlayback(channel, 0, assignPanel.getSelectedTime(), assignPanel.getNextStepTime())) {
				selectChannel(channel, false);
			} else {
				resetOsd();
			}
			if (assignPanel != null) {
				assignPanel.show(-1);
				assignPanel.recycleItems();
				assignPanel = null;
			}
			return;
		}

		int mode = currentMode;
		if (mode == 1) {
			if (!channelPanel.isVisible()) {
				channelPanel.show(0);
			} else {
				ChannelItem channel = channelPanel.getSelectedChannel();
				// List mode 2 applies the EPG choice, 3 and 4 the logo choice, and 5 the group
				// choice, each only for a non-group channel. Any other case plays the selected
				// channel.
				if (channelPanel.getMode() == 2 && channel != null && !channel.hidden) {
					// The flag (restore the original instead of applying the editor's choice) is
					// false in these editing modes, though source 1 forces it true.
					showOsdMessage(channelPanel.getMode() == 1 || source == 1);
				} else if (channelPanel.getMode() != 3 && channelPanel.getMode() != 4 || channel == null || channel.hidden) {
					if (channelPanel.getMode() == 5 && channel != null && !channel.hidden) {
						setTrackLanguage((String) null, channelPanel.getMode() == 1 || source == 1);
					} else {
						selectChannel(channelPanel.getSelectedChannel(), true);
					}
				} else {
					channelPanel.updateChannelOverride(channelPanel.getMode() == 1 || source == 1);
				}
			}
		} else {
			// Modes 2 and 3: a visible list plays its selection with the resume check, and a
			// hidden list opens with no timeout.
			Carousel panel;
			if (mode == 2) {
				if (channelMenu2.isVisible()) {
					playSelectedFile(-1);
					return;
				}
				panel = channelMenu2;
			} else {
				if (mode != 3) {
					return;
				}
				if (listPanel == null) {
					return;
				}
				if (listPanel.isVisible()) {
					playMediaItem(-1);
					return;
				}
				panel = listPanel;
			}
			panel.show(0);
		}
	}

	/**
	 * Reloads the channel list; force is passed through.
	 */
	public void updateChannelList(boolean force) {
		channelPanel.reloadList(force);
	}

	public void seek(int offset) {
		if (!player.isPlaying()) {
			return;
		}
		// For source type 1, a channel with a non-zero addedAt is seeked through its own channel,
		// and any other channel needs isVodFinished. Other source types seek without that check.
		if (player.getSelectedAudio() == 1) {
			ChannelItem channel = player.getCurrentSource();
			if (channel == null) {
				return;
			}
			if (channel.addedAt != 0L) {
				startSeekStep(channel, offset, false);
				return;
			}
			if (!isVodFinished()) {
				return;
			}
		}
		startSeekStep(null, offset, false);
	}

	/**
	 * Starts the picture-in-picture player on the channel selected in the channel list, which is
	 * the channel whose menu offered PiP (action 28). A group row or no selection starts nothing.
	 */
	private void startPip() {
		ChannelItem channel = channelPanel.getSelectedChannel();
		if (channel != null && !channel.hidden) {
			player.attachMedia(channel);
		}
	}

	private static float osdMetricA;
	private static float selectorLeft, selectorTop, selectorWidth, selectorHeight;
	private static SizeExpression titleSizeExpr;
	private static float dialogHeight;
	private static SizeExpression textSizeExpr;
	private static float osdMetricB;
	private static SizeExpression infoSizeExpr;
	private static SizeExpression hintSizeExpr;

	private DraggableWidget firstWidget;
	private DraggableWidget secondWidget;
	private EpgTimelinePanel epgTimeline;

	private ChannelItem selectedChannel;

	/**
	 * Opens the current mode's list after closing the other windows, and returns whether that list
	 * ends up visible. Mode 3 without a plugin list returns false.
	 */
	public boolean isPlaybackReady() {
		closeInfoPopup();

		Carousel menu;

		switch (currentMode) {
			case 1:
				closeOtherMenus(channelPanel, true);
				// With hardware decoding the panel toggles (refreshTimeout hides a visible panel and
				// shows a hidden one with no timeout); otherwise it is shown only if hidden.
				if (player.isHardwareDecoding())
					channelPanel.refreshTimeout(-1);
				else {
					if (!channelPanel.isVisible())
						channelPanel.show(0);
				}
				menu = channelPanel;
				break;

			case 2:
				closeOtherMenus(channelMenu2, true);
				if (player.isHardwareDecoding())
					channelMenu2.refreshTimeout(-1);
				else {
					if (!channelMenu2.isVisible())
						channelMenu2.show(0);
				}
				menu = channelMenu2;
				break;

			case 3:
				closeOtherMenus(listPanel, true);
				if (listPanel == null)
					return false;

				if (player.isHardwareDecoding())
					listPanel.refreshTimeout(-1);
				else {
					if (!listPanel.isVisible())
						listPanel.show(0);
				}
				menu = listPanel;
				break;

			default:
				return false;
		}
		return menu.isVisible();
	}

	/**
	 * Returns false only for forceSw while decoding and rendering. Otherwise it focuses the list
	 * on the playing channel (source type 1), trying focusSameChannel when the exact item is not
	 * found.
	 */
	public boolean tryPlayCurrent(boolean forceSw) {
		ChannelItem channel;

		if (player.isHardwareDecoding() && player.getSelectedAudio() == 1)
			channel = player.getCurrentSource();
		else
			channel = null;

		if (forceSw && player.isHardwareDecoding() && player.isRendering())
			return false;

		if ((channel != null) && (!channelPanel.focusChannel(channel)))
			channelPanel.focusSameChannel(channel);

		return true;
	}

	/**
	 * The options window exists once event 2 has built it; before that a 4-second message says it
	 * is unavailable. A window that was hidden first gets the player's status.
	 */
	public void showVideoOptions() {
		if (infoMenu != null) {
			closeOtherMenus(infoMenu, true);
			if (!infoMenu.isVisible())
				infoMenu.setValue(player.getStatus());
			infoMenu.refreshTimeout(250);
		} else {
			showPopupMenu(MainActivity.appContext.getString(com.lotus.live.R.string.text_video_options),
					MainActivity.instance.getString(com.lotus.live.R.string.text_video_options_availability), 1, 4000);
		}
	}

	/**
	 * Lets the channel list swap its URL and hands the resulting channels to the sync thread.
	 */
	public void showOsdMessage(boolean isStartupError) {
		final ArrayList<ChannelItem> msg = channelPanel.swapChannelUrl(isStartupError);
		busyDialog.setPendingChannels(msg);
	}

	/**
	 * Restarts the app when setPaused was given true, then lets the activity exit if that was
	 * requested.
	 */
	public void stopPlayback() {
		if (isPaused)
			MainActivity.instance.restartApp();
		MainActivity.instance.exitIfRequested();
	}

	/**
	 * Forwards to channelPanel.updateChannelOverride.
	 */
	public void setMuted2(boolean allowTv) {
		channelPanel.updateChannelOverride(allowTv);
	}

	/**
	 * The channel list's data source, or null before the list exists.
	 */
	public ServerListener getRemoteListener() {
		return (channelPanel != null) ? channelPanel.getDataSource() : null;
	}

	/**
	 * Sets the splash timings to zero.
	 */
	public void resetOsd() {
		if (splashView != null)
			splashView.setTimings(0, 0, 0);
	}

	/**
	 * Context key. b picks a different action: in mode 1 it opens the list or toggles its
	 * additional panel (view mode 3 refreshes the info bar), in mode 3 it opens the list or
	 * toggles its info panel. Without b, a visible list gets a new info popup sized by
	 * layoutLines, and with the list hidden the info bar's timeout is refreshed. An open aux bar
	 * leads to showAutoMenu instead.
	 */
	public void startPlayback(boolean b) {
		if (currentMode == 1) {
			// Auxiliary bar visibility is read before closeInfoPopup and closeOtherMenus run, so the
			// branches below see the state from before the key press.
			boolean bar = auxBar.isVisible();
			final boolean makr = closeInfoPopup();
			closeOtherMenus(channelPanel, true);

			if (b) {
				if (channelPanel.getViewMode() != 3) {
					if (!channelPanel.isVisible())
						channelPanel.show(0);
					else if (!bar)
						channelPanel.toggleAdditional();
					return;
				}
				if (!bar) {
					infoPanel.refreshTimeout();
					return;
				}
			} else if (!bar) {
				if (channelPanel.isVisible()) {
					// If closeInfoPopup returned true, this press only closes the popup and no new
					// menu is built.
					if (makr) return;
					// The popup starts one row tall at the anchor, and layoutLines resizes it once
					// its row count is known.
					infoPopup = new MediaListMenu(this, inputX, anchorY, inputWidth, density);
					MediaListMenu menu = this.infoPopup;
					ChannelItem channel = channelPanel.getSelectedChannel();
					boolean hasFavorites = channelPanel.hasFavoriteChannels();
					boolean onlyFavorites = channelPanel.isFavoritesOnly();
					boolean allChannels = channelPanel.isAllChannels();
					int viewMode = channelPanel.getViewMode();
					int mode = channelPanel.getMode();
					boolean additionalVisible = channelPanel.isAdditionalVisible();

					// The playlist action is offered only when more than one playlist exists.
					int categories = PlaylistEntry.countMatching(channelPanel != null ? channelPanel.getFilters() : null, 2);
					boolean showCategories = categories > 1;

					int size = menu.buildChannelMenu(channel, hasFavorites, onlyFavorites, allChannels, viewMode, mode, additionalVisible, showCategories, channelPanel.getCurrentInfo(), channelPanel.hasFavoriteItems());
					layoutLines(size);
					infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
					infoPopup.setScrollBarEnabled(true);
					return;
				}
				infoPanel.refreshTimeout();
				return;
			}
			showAutoMenu();

		} else if (currentMode == 2) {
			final boolean settings2 = auxBar.isVisible();
			final boolean r2 = closeInfoPopup();
			closeOtherMenus(channelMenu2, true);
			if (b) {
				if (!settings2) {
					infoPanel.refreshTimeout();
					return;
				}
				showAutoMenu();
				return;
			}

			if (settings2)
				showAutoMenu();
			else {
				if (channelMenu2.isVisible()) {
					if (r2) return;
					infoPopup = new MediaListMenu(this, inputX, anchorY, inputWidth, density);

					String channelName = channelMenu2.getCurrentPath();
					String siteName = null;
					final Panel item = channelMenu2.openSelected(false);
					if ((item != null) && (item instanceof OverlayBadge)) {
						final OverlayBadge listItem = (OverlayBadge) item;
						siteName = listItem.primaryTextValue;
					}
					// An empty menu (size 0) is discarded and the info bar refreshed instead.
					int size = infoPopup.buildSimpleMenu(channelName, siteName);
					if (size > 0) {
						layoutLines(size);
						infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
						infoPopup.setScrollBarEnabled(true);
						return;
					}
					closeInfoPopup();
				}
				infoPanel.refreshTimeout();
			}

		} else if (currentMode == 3) {
			if (listPanel == null)
				return;

			final boolean settings2 = auxBar.isVisible();
			final boolean r2 = closeInfoPopup();
			closeOtherMenus(listPanel, true);

			if (b) {
				if (!listPanel.isVisible())
					listPanel.show(0);
				else if (!settings2)
					listPanel.toggleInfoSelected();
				return;
			}

			if (settings2)
				showAutoMenu();
			else {
				if (listPanel.isVisible()) {
					if (r2) return;
					infoPopup = new MediaListMenu(this, inputX, anchorY, inputWidth, density);
					final String[] data = listPanel.getCurrentNames();

					final Panel item = listPanel.lookupItem(false);
					final String name2 = ((item == null) || (!(item instanceof OverlayBadge))) ? null : ((OverlayBadge) item).primaryTextValue;

					// Favourite state is looked up by the second current name and is false when no
					// names are available.
					int size = infoPopup.buildSearchMenu(data != null ? data[0] : null, name2, (data != null) && PluginCustomsStore.isFavorite(listPanel.getSourceName(), data[1]), PluginCustomsStore.countFavorites(listPanel.getSourceName()) > 0, listPanel.isArchive(), listPanel.getViewMode(), listPanel.isInfoSelected(), listPanel.canSearch(), listPanel.hasCover());
					layoutLines(size);
					infoPopup.setShadowEnabled(!ThemeResources.isSplitStyle());
					infoPopup.setScrollBarEnabled(true);
				} else
					infoPanel.refreshTimeout();
			}
		}
	}

	/**
	 * Only calls infoPanel.initBackground.
	 */
	public void sendAnalytics() {
		infoPanel.initBackground();
	}

	/**
	 * Exit question. Unless back is set, pending list edits are offered first with codes 21 and
	 * 20. handleSelect finishes the activity on result 10 and closes the menus on 0.
	 */
	public void showExitDialog(boolean back) {
		if (!back)
			if (showSaveDialog(21, 20))
				return;

		showConfirm(MainActivity.appContext.getString(com.lotus.live.R.string.osd_exit_window_exit_question), null, 10, 0);
	}

	/**
	 * Refreshes the settings screen's preference states, recomputes list heights and popup
	 * geometry, and turns off the info bar's auto-hide.
	 */
	public void releaseResources() {
		if (settings != null)
			settings.refreshPreferenceStates();
		computeOffsets();
		infoPanel.setAutoHide(false);
	}

	/**
	 * Opens the search or track selector over the channel list, only when the list has channels.
	 */
	public void showTrackSelector(boolean tracks) {
		final ArrayList<ChannelItem> items = channelPanel.getChannels();
		if ((items != null) && (items.size() != 0)) {
			closeOtherMenus(null, true);
			TouchTracker.reset();

			channelList = new SearchMenu(this, largeDialogX, largeDialogY, largeDialogWidth, largeDialogHeight, items, channelPanel.getSelectedIndexes(), channelPanel.getMode(), PlaylistEntry.countMatching(channelPanel != null ? channelPanel.getFilters() : null, 2) > 1, tracks);
		}
	}

	public boolean canChangeVolumeWithKeys() {
		// With the preference off this is always true; the open menus are checked only when the
		// preference is on.
		return ((!MainActivity.prefs.getBoolean("pref_key_change_volume_by_left_right_keys", false)) || (!isOtherMenuActive(null)));
	}

	public boolean isTrackSelectorActive() {
		// consumeRestoreRequest runs only while the selector is showing.
		return (channelList != null) && (channelList.isVisible()) && (channelList.consumeRestoreRequest());
	}

	public boolean isSettingsVisible() {
		return (settings != null) && (settings.isVisible());
	}

	/**
	 * Only in the full version with pref_key_play_last_channel_at_startup set. The task runs 2 s
	 * later on the main thread and tunes only if nothing else has started playing by then.
	 */
	public void restoreLastChannel() {
		if ((MainActivity.fullVersionUnlocked) && (MainActivity.prefs.getBoolean("pref_key_play_last_channel_at_startup", false))) {
			// Example: two calls make the counter 1 and then 2, so the first task sees 1 ≠ 2 and
			// returns.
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
						StringTokenizer tokens = new StringTokenizer(cdata, ",");
						if (tokens.hasMoreTokens())
							channel.uniqueKey = tokens.nextToken();
						if (tokens.hasMoreTokens())
							channel.name = tokens.nextToken();
					}

					// Focusing the stored channel plays it, and the list hides while decoding.
					if ((channel != null) && (channelPanel.focusSameChannel(channel)) && (dismissOverlays(false)) && (player.isHardwareDecoding()))
						channelPanel.show(-1);
				}
			}, 2000L);
		}
	}

	/**
	 * Calls channelPanel.savePreferences.
	 */
	public void reloadChannels() {
		channelPanel.savePreferences();
	}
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
    // largest pointer travel that still counts as a tap
    private static float tapMoveThreshold = 0.0F;
    private TrackMenu trackMenu;
    private BitmapSprite channelLogo;
    private ScrollingText chapterList;
    private SimpleDateFormat dateFormat;
    private long pendingFrameTime;
    private boolean dragResumePending;
    private boolean seekShownByDrag;
    private boolean bookmarkVisible;

    /**
     * Paints one frame, then reads the touch state. Order: context panel base, background (clipped
     * when cropping), logo and clock, free-version strip, status icon, splash, the info bar's EPG
     * and the list layout for the bar's state, the active list, windows, options, aux bar, info
     * bar, bottom bar, context panel, popup badge and HUD.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!inputLocked && !player.isReleased()) {
            channelMenu.drawPanel(canvas);
            boolean fullscreen = player.isFullscreen();
            Boolean infoBarWanted = null;
            // The background is painted outside fullscreen without preview, or whenever cropping
            // is on.
            if (!fullscreen && !previewEnabled || player.isCropEnabled()) {
                Path clipPath;
                if (player.isCropEnabled()) {
                    clipPath = player.getClipPath();
                } else if (!player.isFullscreen() && player.isSecondaryActive()) {
                    clipPath = player.getCropPath();
                } else {
                    clipPath = null;
                }
                // Painting is clipped to the player's path while it exists, and the canvas is
                // restored right after.
                if (clipPath != null) {
                    if (!player.isFullscreen() && player.isCropEnabled()) {
                        canvas.drawColor(Color.BLACK);
                    }
                    canvas.save();
                    canvas.clipPath(clipPath);
                }
                if (!player.isFullscreen() && !player.isCropEnabled() && player.isSecondaryActive()) {
                    canvas.drawColor(Color.BLACK);
                } else {
                    backgroundLayer.draw(canvas);
                }
                if (clipPath != null) {
                    canvas.restore();
                }
                if (isNvidiaDevice) {
                    canvas.drawColor(Color.TRANSPARENT);
                }
            }
            boolean auxBarShown = auxBar.isVisible();
            boolean optionsShown = infoMenu != null && infoMenu.isVisible();
            // Lists and windows draw with touch handling off while the aux bar or options window
            // shows. It is turned back on for the options window when the aux bar is closed, and
            // for everything after.
            TouchTracker.setEnabled(!auxBarShown && !optionsShown);
            if (player.isFullscreen()) {
                if (channelLogo != null) {
                    // The channel logo waits until the splash has finished.
                    if (splashView == null || splashView.isFinished()) {
                        channelLogo.draw(canvas);
                    }
                }
                if (clockLayer != null) {
                    clockLayer.draw(canvas);
                }
            }
            if (bookmarkVisible) {
                if (chapterList != null) {
                    chapterList.draw(canvas);
                }
            }
            if (player.isFullscreen() || previewEnabled) {
                int state = infoPanel.getState();
                // States 4 and 1 show the centre icon, only while the info bar is hidden.
                if ((state == 4 || state == 1) && !infoPanel.isVisibleNow(true)) {
                    setStatusIndicator(state);
                    errorLayer.draw(canvas);
                }
            }
            if (splashView != null && !splashView.isDetached()) {
                splashView.draw(canvas);
                // When the splash finishes it reloads and the channel list reloads. An empty list
                // outside fullscreen with the aux bar closed opens the controls.
                if (splashView.isFinished()) {
                    splashView.reload();
                    channelPanel.reloadContent();
                    if (!auxBar.isVisible() && (channelPanel.getItems() == null || channelPanel.getItems().size() == 0) && !player.isFullscreen()) {
                        toggleControls();
                    }
                }
            }
            boolean wideList = channelPanel.getViewMode() == 3;
            // While the info bar shows, lists use the shorter heights below it, and the bottom bar
            // moves into the side-panel box and fades with the bar's alpha.
            boolean expanded = infoPanel.isVisibleNow(true);
            infoPanel.drawEpg(canvas, expanded);
            if (expanded) {
                player.setCropEnabled(false);
                channelPanel.setBounds((wideList ? listMarginRight : listMarginLeft).measure(canvas), listMarginBottom,
                        (wideList ? listWideWidth : listWidth).measure(canvas), listHeight);
                channelPanel.layoutPanels((wideList ? listHalfNextX : listNextX).measure(canvas), listMarginBottom,
                        (wideList ? listWideRestWidth : listRestWidth).measure(canvas), listHeight, 0.0F, null);
                channelMenu2.setBounds(infoMarginLeft.measure(canvas), infoMarginBottom, infoWidth.measure(canvas), infoHeight);
                if (listPanel != null) {
                    listPanel.setBounds((listPanel.getViewMode() == 2 ? panelMarginRight : panelMarginLeft).measure(canvas), panelMarginBottom,
                            (listPanel.getViewMode() == 2 ? listPanel.isInfoSelected() ? panelMediumWidth : panelWideWidth : panelWidth).measure(canvas), panelHeight);
                    boolean twoColumns = listPanel.getViewMode() == 2;
                    boolean collapsed = !listPanel.isInfoSelected();
                    listPanel.setInfoBounds((twoColumns ? collapsed ? panelWideNextX : panelMediumNextX : panelNextX).measure(canvas), panelMarginBottom,
                            (twoColumns ? collapsed ? panelWideRestWidth : panelMediumRestWidth : panelRestWidth).measure(canvas), panelHeight);
                }
                bottomBar.setBounds((isRightToLeft ? sidePanelY : sidePanelX).measure(canvas), sidePanelHeight,
                        sidePanelWidth.measure(canvas), bottomBarHeight);
                bottomBar.setBackgroundVisible(false);
                if (infoPanel.getAlpha() != 1.0F) {
                    bottomBar.setActive(false);
                    bottomBar.setAnimFactor(infoPanel.getAlpha());
                }
            } else {
                // The window-clipped channel list applies only while dragResumePending is set, the
                // panel is visible and it is in mode 1. The clip path (which carries the rounding)
                // goes to the panel with its details layout.
                Path listClip;
                if (dragResumePending && channelPanel.isVisible() && channelPanel.getMode() == 1) {
                    player.setCropEnabled(true);
                    channelPanel.setBounds((wideList ? listMarginRight : listMarginLeft).measure(canvas), listMarginTop,
                            (wideList ? listWideWidth : listWidth).measure(canvas), listTallHeight);
                    listClip = player.getClipPath();
                } else {
                    player.setCropEnabled(false);
                    channelPanel.setBounds((wideList ? listMarginRight : listMarginLeft).measure(canvas), listMarginTop,
                            (wideList ? listWideWidth : listWidth).measure(canvas), listTallHeight);
                    listClip = null;
                }
                channelPanel.layoutPanels((wideList ? listHalfNextX : listNextX).measure(canvas), listMarginTop,
                        (wideList ? listWideRestWidth : listRestWidth).measure(canvas), listTallHeight, 0.0F, listClip);
                channelMenu2.setBounds(infoMarginLeft.measure(canvas), infoMarginTop, infoWidth.measure(canvas), infoTallHeight);
                if (listPanel != null) {
                    listPanel.setBounds((listPanel.getViewMode() == 2 ? panelMarginRight : panelMarginLeft).measure(canvas), panelMarginTop,
                            (listPanel.getViewMode() == 2 ? listPanel.isInfoSelected() ? panelMediumWidth : panelWideWidth : panelWidth).measure(canvas), panelTallHeight);
                    boolean twoColumns = listPanel.getViewMode() == 2;
                    boolean collapsed = !listPanel.isInfoSelected();
                    listPanel.setInfoBounds((twoColumns ? collapsed ? panelWideNextX : panelMediumNextX : panelNextX).measure(canvas), panelMarginTop,
                            (twoColumns ? collapsed ? panelWideRestWidth : panelMediumRestWidth : panelRestWidth).measure(canvas), panelTallHeight);
                }
                // Bar x and width are scaled by the canvas aspect ratio, and the bar's background
                // is drawn while the info bar is hidden.
                bottomBar.setBounds(bottomBarX * canvas.getWidth() / canvas.getHeight(), bottomBarY,
                        bottomBarWidth * canvas.getWidth() / canvas.getHeight(), bottomBarHeight);
                bottomBar.setBackgroundVisible(true);
            }

            boolean listDrawn;
            boolean listHasItems;
            // Only one list is drawn per frame. Mode 3 dereferences listPanel, so it must exist
            // whenever that mode is set. Other modes draw nothing and report false for both flags.
            if (currentMode == 1) {
                listDrawn = channelPanel.draw(canvas) != null;
                listHasItems = channelPanel.getItems() != null && channelPanel.getItems().size() > 0;
            } else if (currentMode == 2) {
                listDrawn = channelMenu2.draw(canvas) != null;
                listHasItems = channelMenu2.getItems() != null && channelMenu2.getItems().size() > 0;
            } else if (currentMode == 3) {
                listDrawn = listPanel.draw(canvas) != null;
                listHasItems = listPanel.getItems() != null && listPanel.getItems().size() > 0;
            } else {
                listDrawn = false;
                listHasItems = false;
            }
            // Passes whether a list drew and whether it has items.
            updateHdrState(listDrawn, listHasItems);

            if (hintWindow != null) {
                // Windows are re-centred in split themes on each frame and drawn in this order,
                // later ones on top.
                positionMenu(hintWindow, expanded);
                hintWindow.draw(canvas);
            }
            if (infoPopup != null) {
                positionMenu(infoPopup, expanded);
                infoPopup.draw(canvas);
            }
            if (assignPanel != null) {
                positionMenu(assignPanel, expanded);
                assignPanel.draw(canvas);
            }
            if (dimmer != null) {
                positionMenu(dimmer, expanded);
                dimmer.draw(canvas);
            }
            if (seekPosWindow != null) {
                positionMenu(seekPosWindow, expanded);
                seekPosWindow.draw(canvas);
            }
            if (confirmWindow != null) {
                positionMenu(confirmWindow, expanded);
                confirmWindow.draw(canvas);
            }
            if (captionLayer != null) {
                positionMenu(captionLayer, expanded);
                captionLayer.draw(canvas);
            }
            if (clockHolder != null) {
                positionMenu(clockHolder, expanded);
                clockHolder.draw(canvas);
            }
            if (labelA != null) {
                positionMenu(labelA, expanded);
                labelA.draw(canvas);
            }
            if (channelList != null) {
                positionMenu(channelList, expanded);
                channelList.draw(canvas);
            }
            if (watchDialog != null) {
                positionMenu(watchDialog, expanded);
                watchDialog.draw(canvas);
            }
            if (playlistsWindow != null) {
                positionMenu(playlistsWindow, expanded);
                playlistsWindow.draw(canvas);
            }
            if (audioDelayMenu != null) {
                positionMenu(audioDelayMenu, expanded);
                audioDelayMenu.draw(canvas);
            }
            if (trackMenu != null) {
                positionMenu(trackMenu, expanded);
                trackMenu.draw(canvas);
            }
            if (seekController != null) {
                seekController.draw(canvas);
            }

            if (!auxBarShown && optionsShown) {
                TouchTracker.setEnabled(true);
            }
            if (optionsShown) {
                // While the info bar shows, the window uses the centred top and cut height from
                // initLayout.
                infoMenu.setBounds(optionsX, expanded ? expandedOptionsTop : optionsY,
                        optionsWidth, expanded ? expandedOptionsBottom : optionsHeight);
                infoMenu.draw(canvas);
            }
            TouchTracker.setEnabled(true);
            if (auxBarShown) {
                auxBar.layoutButtons(highlightY, highlightHeight, (float) canvas.getWidth() / canvas.getHeight());
                auxBar.draw(canvas);
            }
            infoPanel.draw(canvas);
            if (expanded) {
                // The bottom bar's menu is drawn only with the info bar.
                bottomBar.drawMenu(canvas, null);
            }
            // Turned back on after the fade above.
            bottomBar.setActive(true);
            // Context panel, popup badge and HUD are drawn last, over everything else.
            channelMenu.draw(canvas);
            bookmarkLayer.draw(canvas);
            hud.draw(canvas);
            // A detached splash draws only its bar.
            if (splashView != null && splashView.isDetached()) {
                splashView.drawBar(canvas, 1.0F);
            }

            // drop the preview image of the last item three seconds after it was set
            if (labelA != null) {
                long shownAt = pendingFrameTime;
                if (shownAt > 0L && shownAt + 3000L < System.currentTimeMillis()) {
                    ((OverlayBadge) labelA.getItems().get(labelA.getItems().size() - 1)).setBitmap((Bitmap) null);
                    pendingFrameTime = 0L;
                }
            }

            if (!TouchTracker.isConsumed()) {
                // A start point exists, so a gesture is in progress. On a tap: an open aux bar
                // closes through toggleControls; else an open options window hides; else an open
                // track menu closes; else, in fullscreen with something to show, handleTap
                // decides; otherwise the aux bar opens, and in fullscreen the info bar follows it.
                if (TouchTracker.getPrimaryX() >= 0.0F && TouchTracker.getPrimaryY() >= 0.0F) {
                    // It counts as a tap only when an up point exists and both travel totals are
                    // within the threshold. The threshold is the drag threshold, so movement
                    // beyond it rules a tap out.
                    if (TouchTracker.getReleaseX() >= 0.0F && TouchTracker.getReleaseY() >= 0.0F
                            && TouchTracker.getHorizontalTravel() <= tapMoveThreshold && TouchTracker.getVerticalTravel() <= tapMoveThreshold) {
                        // a tap
                        if (auxBarShown) {
                            toggleControls();
                        } else if (optionsShown) {
                            infoMenu.show(250);
                        } else {
                            if (trackMenu != null && trackMenu.isVisible()) {
                                closeTrackMenu();
                            } else {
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
                                // Null leaves the info bar alone; true shows it without a timeout,
                                // false hides it after 250 ms.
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
                            streamType = player.getSelectedAudio();
                        } else {
                            streamType = -1;
                        }
                        if (!(TouchTracker.getReleaseX() < 0.0F) && !(TouchTracker.getReleaseY() < 0.0F)) {
                            // the swipe has ended
                            if (currentMode == 1 && streamType != 2 && streamType != 3 && TouchTracker.getHorizontalTravel() > canvas.getWidth() * 0.2F) {
                                // Channel swipe, more than 20% of the width, e.g. 384 px on a 1920
                                // px canvas. A leftward swipe (start minus end ≥ 0) sends key 9, a
                                // rightward one key 10, and the new selection plays.
                                float deltaX = TouchTracker.getPrimaryX() - TouchTracker.getReleaseX();
                                channelPanel.handleKey(deltaX >= 0.0F ? 9 : 10);
                                if (dismissOverlays(true) && player.isFullscreen()) {
                                    channelPanel.show(-1);
                                }
                            } else if ((streamType == 2 || streamType == 3) && TouchTracker.getHorizontalTravel() > getDragThreshold()) {
                                // For files and plugins, releasing a horizontal drag seeks to the
                                // dragged fraction, e.g. 0.25 becomes 25%.
                                float position = infoPanel.getSeekFraction();
                                if (position >= 0.0F) {
                                    player.seekToPercent(position * 100.0F, true);
                                    infoPanel.resetSeek();
                                }
                                // An info bar opened by the drag returns to its usual auto-hide.
                                if (seekShownByDrag) {
                                    if (infoPanel.isVisibleNow(false)) {
                                        infoPanel.showWithTimeout(OsdRenderer.getAutoHideDelay());
                                    }
                                    seekShownByDrag = false;
                                }
                            }
                        } else {
                            // drag in progress: vertical changes the volume, horizontal seeks
                            if (TouchTracker.getPointerY() >= 0.0F && TouchTracker.getHorizontalTravel() <= getDragThreshold()) {
                                // Vertical drag: each move adds |deltaY| to the travel. Once the
                                // travel passes the threshold, the volume changes by deltaY * 100
                                // / height, e.g. 54 px on a 1080 px canvas gives 5.
                                float deltaY = TouchTracker.getPointerY() - (TouchTracker.getLastDragY() == -1.0F ? TouchTracker.getPrimaryY() : TouchTracker.getLastDragY());
                                TouchTracker.setLastDragY(TouchTracker.getPointerY());
                                TouchTracker.setVerticalTravel(TouchTracker.getVerticalTravel() + Math.abs(deltaY));
                                if (deltaY != 0.0F && TouchTracker.getVerticalTravel() > getDragThreshold()) {
                                    setVolume(deltaY * 100.0F / canvas.getHeight());
                                }
                            }
                            if (TouchTracker.getPointerX() >= 0.0F && TouchTracker.getVerticalTravel() <= getDragThreshold()) {
                                float deltaX = TouchTracker.getPointerX() - (TouchTracker.getLastDragX() == -1.0F ? TouchTracker.getPrimaryX() : TouchTracker.getLastDragX());
                                TouchTracker.setLastDragX(TouchTracker.getPointerX());
                                TouchTracker.setHorizontalTravel(TouchTracker.getHorizontalTravel() + Math.abs(deltaX));
                                if (deltaX != 0.0F && (streamType == 2 || streamType == 3) && TouchTracker.getHorizontalTravel() > getDragThreshold()) {
                                    // A horizontal drag moves the seek mark by deltaX * 2 / width,
                                    // e.g. 96 px on 1920 px gives 0.1. The info bar is shown, and
                                    // seekShownByDrag notes that the drag opened it.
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
                // A consumed gesture is skipped once and the flag cleared.
                TouchTracker.setConsumed(false);
            }
            if (TouchTracker.getWheelDelta() != 0.0F) {
                // Wheel steps change the volume and are cleared on every frame.
                setVolume(TouchTracker.getWheelDelta());
            }
            TouchTracker.setWheelDelta(0.0F);
            if (TouchTracker.getReleaseX() >= 0.0F || TouchTracker.getReleaseY() >= 0.0F) {
                // After a release the tracker is cleared so the next touch starts fresh.
                TouchTracker.reset();
            }
        }
    }

    /**
     * Mouse input. Hover movement stores the pointer, leaving clears it, and scrolling stores the
     * negated vertical axis for onDraw to apply to the volume. Each handled event keeps the lists,
     * bottom bar and context panel showing for 4 s.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (inputLocked) {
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
                TouchTracker.setWheelDelta(-event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                touchHandled = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                TouchTracker.setPointer(-1.0F, -1.0F);
                touchHandled = true;
                break;
            default:
                touchHandled = false;
                break;
        }
        if (touchHandled) {
            TouchTracker.setReleaseFlag(0);
            lastEventTime = System.currentTimeMillis();
            channelPanel.setIdleTimeout(4000);
            channelMenu2.setIdleTimeout(4000);
            if (listPanel != null) {
                listPanel.setIdleTimeout(4000);
            }
            bottomBar.show(4000);
            channelMenu.show(4000);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Touch input, stored in TouchTracker for onDraw. Lifting one of exactly two fingers toggles
     * the controls and locks the tracker until the last finger lifts. The first down or move
     * records the start point and takes focus, later moves record the move, lifting records the
     * release point, and other actions reset the tracker.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inputLocked) {
            return true;
        }
        TouchTracker.setReleaseFlag(0);
        lastEventTime = System.currentTimeMillis();
        channelPanel.setIdleTimeout(4000);
        channelMenu2.setIdleTimeout(4000);
        if (listPanel != null) {
            listPanel.setIdleTimeout(4000);
        }
        bottomBar.show(4000);
        channelMenu.show(4000);
        TouchTracker.setPointer(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerCount() == 2) {
                toggleControls();
                TouchTracker.setLocked(true);
            }
            return true;
        }
        if (TouchTracker.isLocked()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                TouchTracker.setLocked(false);
                TouchTracker.reset();
                TouchTracker.setReleaseFlag(1);
            }
            return true;
        }
        if (event.getButtonState() != MotionEvent.BUTTON_PRIMARY && event.getActionMasked() != MotionEvent.ACTION_DOWN
                && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                TouchTracker.setReleaseFlag(1);
                TouchTracker.setRelease(event.getX(), event.getY());
            } else {
                TouchTracker.reset();
            }
        } else if (!(TouchTracker.getPrimaryX() >= 0.0F) && !(TouchTracker.getPrimaryY() >= 0.0F)) {
            TouchTracker.reset();
            TouchTracker.setPrimary(event.getX(), event.getY());
            if (!isFocused()) {
                requestFocus();
            }
        } else {
            TouchTracker.setMove(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Closes menus one layer at a time (closeOtherMenus without force); first a showing volume
     * level is hidden unless muted.
     */
    public void handleSelectKey() {
        if (!player.isMuted() && hud.isActive()) {
            hud.setTimeout(-1);
        }
        if (player.isFullscreen()) {
            // Fullscreen: a visible info bar hides. With nothing closed, controlsVisible calls
            // handleBack; otherwise the info bar opens.
            int closed = closeOtherMenus((Carousel) null, false);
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
            int closed = closeOtherMenus((Carousel) null, false);
            // Results 20 and 30 end here. Result 10 returns while the hint window is visible
            // and otherwise closes the menus.
            if (closed != 20 && closed != 30) {
                if (closed == 10) {
                    if (hintWindow.isVisible()) {
                        return;
                    }
                } else {
                    if (infoPanel.isVisibleNow(false)) {
                        infoPanel.showWithTimeout(250);
                    }
                    // For other results, Back runs or the controls toggle, unless the hint
                    // window is visible; then the menus are closed.
                    if (!hintWindow.isVisible()) {
                        if (controlsVisible) {
                            MainActivity.instance.handleBack();
                            return;
                        }
                        toggleControls();
                        return;
                    }
                }
                closeOtherMenus((Carousel) null, false);
            }
        }
    }

    /**
     * In fullscreen it needs canSwitchChannel. The channel found plays, and on success the lists
     * hide.
     */
    public void handleSeekKey() {
        if (player.isFullscreen() && !player.canSwitchChannel()) {
            return;
        }
        // previousChannel is tried first and currentChannel is the fallback. If neither can be selected,
        // nothing else happens.
        ChannelItem next = previousChannel;
        if (next == null || !channelPanel.focusChannel(next)) {
            ChannelItem current = currentChannel;
            if (current == null || !channelPanel.focusChannel(current)) {
                return;
            }
        }
        // Lists hide only when playback started and the player is fullscreen.
        if (dismissOverlays(true) && player.isFullscreen()) {
            channelPanel.show(-1);
            channelMenu2.show(-1);
            Carousel groups = listPanel;
            if (groups != null) {
                groups.show(-1);
            }
        }
    }

    /**
     * Opens the aux bar with no timeout, calling setFadeStart(0) when it replaces the info popup.
     * When the bar is already open, handleSelectKey takes over.
     */
    public void toggleControls() {
        if (!auxBar.isVisible()) {
            boolean popupClosed = closeInfoPopup();
            auxBar.show(0);
            if (popupClosed) {
                auxBar.setFadeStart(0L);
            }
        } else {
            handleSelectKey();
        }
    }
    private static float indicatorLeft, indicatorTop, indicatorRight, indicatorBottom;
    public static float noteLeft, noteTop, noteRight, noteBottom;
    private static SizeExpression sizeExpression;

    private Carousel currentMenu;

    /**
     * Options shortcut; the number becomes the confirm badge's code.
     */
    public void openAspectRatioMenu() {
        selectOptionValue("aspect_ratio", 2);
    }

    /**
     * Rebuilds the source window so gestureState exists when it should, gives it the channels, and
     * refreshes the plugin list if it is showing that source.
     */
    public void setChannelsVOD(ArrayList<ChannelItem> channels) {
        updateSourceList();
        if (gestureState != null) {
            gestureState.setItems(channels);
            if (currentMode == 3 && listPanel != null && listPanel.getSource() == gestureState) {
                listPanel.setHeader(gestureState);
            }
        }
    }

    /**
     * The strip is created once and kept.
     */
    public void setShowFreeVersionNote(boolean showFreeVersionNote) {
        bookmarkVisible = !MainActivity.isFireTv && showFreeVersionNote;
        if (bookmarkVisible && chapterList == null) {
            chapterList = new ScrollingText();
            chapterList.setBounds(stripX, stripY, stripWidth, stripHeight);
            chapterList.setAlignment(1);
            chapterList.setText(MainActivity.appContext.getString(com.lotus.live.R.string.text_free_version), ThemeResources.fvNoteFg);
        }
    }

    public void setSplashStart(boolean splashStart) {
        if (splashView == null) {
            return;
        }
        splashView.setProgress(0);
        // start() is one-shot; without a start the splash ends its hold and fades out.
        if (splashStart) splashView.start(); else splashView.enableHoldClear();
    }

    /**
     * Stores the flag that handleSelectKey and onDraw's tap handling read.
     */
    public void setStartedFromRemoteIntent(boolean startedFromRemoteIntent) {
        this.controlsVisible = startedFromRemoteIntent;
    }

    /**
     * Created on first use with state 1; setState is called only when the state changes.
     */
    public void setStatusIndicator(int status) {
        if (errorLayer == null) {
            errorLayer = new PlaybackStateIcon(centerSquareX, centerSquareY, centerSquareWidth, centerSquareHeight, true);
            errorLayer.setState(1, 0);
        }
        if (status != errorLayer.getState()) {
            errorLayer.setState(status, 0);
        }
    }

    /**
     * volume is a relative change for changeVolume; the HUD shows the resulting level for 3 s.
     */
    public void setVolume(float volume) {
        player.changeVolume(volume);
        volume = player.getVolume();
        hud.setLevelFor(volume, 3000);
    }

    public void openAudioTrackMenu() {
        selectOptionValue("audio_track", 4);
    }

    /**
     * Go to the next channel unless an open menu keeps the key, which then gets it instead
     */
    public void startPlaybackIfReady() {
        if ((!channelPanel.isVisible() || !isOtherMenuActive(channelPanel)) &&
                (!channelMenu2.isVisible() || !isOtherMenuActive(channelMenu2)) &&
                (listPanel == null || !listPanel.isVisible() || !isOtherMenuActive(listPanel))) {
            channelUp();
        } else {
            onDownKey(true, 0);
        }
    }

    public void applyAudioSettings() {
        // Key 1 is forwarded only in mode 1, while the panel is visible.
        if (currentMode == 1 && channelPanel.isVisible()) {
            channelPanel.handleKey(1);
        }
    }

    public void openSubtitlesMenu() {
        selectOptionValue("subtitles", 5);
    }

    public void openZoomMenu() {
        selectOptionValue("zoom_mode", 3);
    }

    /**
     * While decoding it calls setLooping(true); otherwise it acts as the OK key with source 0.
     */
    public void handleBackPressed() {
        if (player.isHardwareDecoding()) {
            player.setLooping(true);
        } else {
            handleSelect(0);
        }
    }

    /**
     * Go to the previous channel unless an open menu keeps the key, which then gets it instead
     */
    public void startPlaybackAfterCheck() {
        if ((!channelPanel.isVisible() || !isOtherMenuActive(channelPanel)) &&
                (!channelMenu2.isVisible() || !isOtherMenuActive(channelMenu2)) &&
                (listPanel == null || !listPanel.isVisible() || !isOtherMenuActive(listPanel))) {
            channelDown();
        } else {
            onUpKey(true, 0);
        }
    }

    /**
     * Hides the aux bar (the playback menu) before one of its buttons acts.
     */
    public void hideMenu() {
        auxBar.show(-1);
    }

    /**
     * Pauses a playing stream, or resumes one the user paused.
     */
    public void togglePause() {
        player.setLooping(player.isStalled());
    }

    /**
     * Opens the source window (IPTV, files, VOD and plugin sources), rebuilt from the current
     * sources first.
     */
    public void showSources() {
        // Rebuilt first so new sources appear, then shown with no timeout after the other windows
        // close.
        updateSourceList();
        closeOtherMenus(labelA, true);
        TouchTracker.reset();
        labelA.show(0);
    }

    /**
     * Plays the current stream again from the start; the engine reports PRE_REPLAY to onEvent.
     */
    public void restartPlayback() {
        // the reset engine forgets what it played: the channel, or else the file or film, opens again
        ChannelItem channel = player.getCurrentSource();
        String[] urls = player.getChapterNames();
        int type = player.getSelectedAudio();
        // Only while fully rendering; the current channel is preferred, else the stored first and
        // second names are opened again with the current source type from position 0.
        if (player.isFullyRendering()) {
            if (channel != null)
                player.setMedia(channel);
            else if (urls != null && urls[0] != null)
                player.open(urls[0], urls[1], type, 0);
        }
    }

    private void closeTrackMenu() {
        // Hidden and dropped, so the next tap goes to the video again.
        trackMenu.show(-1);
        trackMenu.recycleItems();
        trackMenu = null;
    }

    /**
     * A tap on the bare video closes whatever is open; with nothing open it brings up the list of
     * the current mode. The result says whether the info bar should show along with it.
     */
    private Boolean handleTap() {
        if (closeOtherMenus((Carousel) null, true) != 0) {
            return false;
        }
        return isPlaybackReady();
    }
}
