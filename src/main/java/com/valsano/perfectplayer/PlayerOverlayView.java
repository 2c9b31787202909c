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
import com.valsano.perfectplayer.TextLabel;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.EpgTimelinePanel;
import com.valsano.perfectplayer.osd.FileBrowserWindow;
import com.valsano.perfectplayer.Hud;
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

@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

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

	private static final String TAG = PlayerOverlayView.class.getSimpleName();
	private static int instanceCount = 0;

	public static boolean is24HourClock = true;
	public static boolean isRightToLeft = false;
	public static boolean isNvidiaDevice = false;

	private static final int []lineCountOptions = { 15, 14, 13, 12 };

	public static final float sizeFactors[] = {1.0f, 1.1f, 1.2f, 1.3f};
	public static int displayMode = 1;

	private static float dpUnit = 0f;

	public static long lastInputTime = 0;

	private ClockView clockView;
	private BitmapSprite backgroundLayer;
	private OsdRenderer infoPanel;
	private ChannelListPanel channelPanel;
	private PluginListView listPanel;
	private EpgTimelinePanel epgTimelinePanel;
	private Hud hud;
	private MediaListMenu mediaListMenu;
	private FileBrowserWindow fileBrowser;
	private RemoteControlOverlay remoteControl;
	private PluginListView secondaryListPanel;
	private Carousel brightnessBar;
	private OptionsWindow infoMenu;
	private PlaybackMenu playbackMenu;
	private SeekController seekController;
	private Carousel dimmer;
	private Carousel popupMenu;
	private YesNoDialog yesNoDialog;
	private Carousel bookmarkLayer;
	private PinDialogWindow pinDialog;
	private SearchMenu searchMenu;
	private EpgInfoWindow epgInfoWindow;
	private Carousel channelCarousel;
	private DraggableWidget draggableWidget;
	private TextLabel clockLabel;
	private SleepTimerMenu sleepTimerMenu;
	private InfoBar infoBar;
	private TextLabel chapterLabel;
	private SimpleDateFormat timeFormat;

	private boolean controlsVisible;
	private ArrayList<PluginSource> channels;

	private VideoPlayer m_player;

	private ChannelItem currentChannel;
	private ChannelItem nextChannel;
	private int currentMode = 1;

	private Bitmap icon;
	private Bitmap bitmapLeft;
	private Bitmap bitmapL;
	private Bitmap bitmapA;
	private Bitmap backgroundBitmap;
	private Bitmap bitmapO;
	private PlaylistSyncThread busyDialog;
	private PlayerSettingsFragment settings;

	private long lastKeyTime;
	private long lastEventTime;
	private long lastSeekTime;
	private long lastActionTime;
	private long lastUpdateTime;

	private ProgrammeReminder currentProgram;
	private VodPlaylist vodPlaylist;
	private boolean isRunning = true;
	private boolean inputLocked;
	private boolean redrawPending;
	private long redrawTime;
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

	public PlayerOverlayView(Context context, VideoPlayer player, int mode, boolean engineCopy) {
		super(context);

		m_player = player;

		setFocusableInTouchMode(true);

		Locale currentLocale = Build.VERSION.SDK_INT >= 24
				? MainActivity.appContext.getResources().getConfiguration().getLocales().get(0)
				: getResources().getConfiguration().locale;
		// Both languages are compared through Locale.getLanguage(). java.util.Locale may normalize
		// Hebrew to the legacy "iw" code, and this keeps the check consistent either way.
		isRightToLeft = currentLocale.getLanguage().equals(new Locale("iw").getLanguage()) || currentLocale.getLanguage().equals(new Locale("ar").getLanguage());
		is24HourClock = DateFormat.is24HourFormat(context);

		isNvidiaDevice = (Build.MODEL != null && Build.MODEL.toUpperCase().contains("SHIELD")) || (Build.BRAND != null && Build.BRAND.toUpperCase().contains("NVIDIA"));

		// Reset time of the last input
		lastInputTime = 0;

		// Stored statically before initLayout and component creation run.
		PlayerOverlayView.displayMode = mode;

		initLayout();

		icon = ThemeResources.getIcon(2014);
		// Compact mode leaves bitmapLeft null.
		bitmapLeft = !ThemeResources.isCompact() ? ThemeResources.getIcon(2027) : null;

		ensureComponents();

		backgroundLayer.setBitmap(ThemeResources.getLauncherBackgroundBitmap());
		clockView.setBitmap(ThemeResources.getSplashBitmap());

		if (is24HourClock) {
			// Locale.US keeps Latin digits regardless of the device locale.
			timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		} else {
			// The 12-hour clock always shows lowercase "am"/"pm". Only the am/pm strings of these
			// symbols are used by the pattern.
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
			symbols.setAmPmStrings(new String[] {"am", "pm"});
			timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			timeFormat.setDateFormatSymbols(symbols);
		}

		setClock(false);

		Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// 0.046875 is 3/64. For example, a 160 dpi screen gives a dpUnit of 7.5 and a 320 dpi
		// screen gives 15.
		dpUnit = displayMetrics.densityDpi * 0.046875F;

		if (MainActivity.isUnlocked()) {
			// Preview is read from preferences only when MainActivity.isUnlocked(); otherwise it
			// stays false.
			previewEnabled = MainActivity.prefs.getBoolean("pref_key_preview", false);
		}

		// The sync thread starts only after components, bitmaps and the clock format are set up.
		busyDialog = new PlaylistSyncThread(this, engineCopy);
		busyDialog.start();
		// Update loop on the main thread, stops once inputLocked is set
		Handler handler = new Handler(Looper.getMainLooper());
		// The runnable re-posts itself every 10 ms on the main thread. Once inputLocked is set it
		// returns without re-posting, and the loop ends for good.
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

	private void closeOptionsMenu()
	{
		DraggableWidget menu = popupMenu;
		OverlayBadge selected;
		if (menu == null) {
			selected = null;
		} else {
			// The selected item must be read before the menu is released below.
			selected = (OverlayBadge) menu.getSelectedItem();
		}
		if (selected != null && selected.label != null && currentProgram != null) {
			ChannelItem pof = new ChannelItem();
			ProgrammeReminder reminder = currentProgram;
			pof.channelName = reminder.channelName;
			pof.channelUrl = reminder.channelUrl;
			// Scheduling is checked on a ChannelItem that copies only the reminder's name and URL.
			// Because of short-circuiting, dismissOverlays(false) runs only for a scheduled
			// programme, and the hardware-decoding check runs only if it returned true.
			if (ProgrammeReminder.isScheduled(pof) && dismissOverlays(false) && m_player.isHardwareDecoding()) {
				closeOtherMenus(null, true);
			}
		}
		// The reminder is cleared whether or not a selection was made.
		currentProgram = null;
		showAutoMenu();
		DraggableWidget menuToClose = popupMenu;
		if (menuToClose != null) {
			menuToClose.release();
			// Nulling the field makes a second call skip the release.
			popupMenu = null;
		}
	}

	private void buildOptionsMenu() {
		// Base rows are aspect ratio, zoom, audio track, subtitles and the save button.
		// Deinterlacing and audio shift each add one. The count only sizes the list.
		int n = 5;

		// Some of engines support deinterlacing
		boolean deint = m_player.supportsDeinterlacing();

		if (deint) n++;

		// Some of engines support shift audio/video
		boolean shift = m_player.hasHardwareRendering();
		if(shift) n++;
		// Each optional row moves the window by one cellHeight: width shrinks and height grows by
		// that amount. With both options present, width is optionsWidth - 2 * cellHeight and
		// height is optionsHeight + 2 * cellHeight.
		infoMenu = new OptionsWindow(this, optionsX, optionsWidth - (deint ? cellHeight : 0) - (shift ? cellHeight : 0), optionsY, optionsHeight + (deint ? cellHeight : 0) + (shift ? cellHeight : 0));

		// The grouped look is used only in the classic skin.
		infoMenu.onGroup(!ThemeResources.isNotClassic());
		infoMenu.setModal(true);
		// -1 leaves no row preselected when the window opens.
		infoMenu.setSelectedIndex(-1);
		ArrayList<Panel> activeWidgets = new ArrayList<Panel>(n);
		if (deint) {
			CyclingLabel field = new CyclingLabel();
			field.label = "deint";
			field.title = MainActivity.appContext.getString(R.string.osd_options_window_deint);
			field.type = ThemeResources.windowItem;
			field.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_default),
					MainActivity.appContext.getString(R.string.osd_options_window_deint_off),
					MainActivity.appContext.getString(R.string.osd_options_window_deint_on)
			};
			field.index = m_player.getBitrate();
			field.valueType = ThemeResources.windowItem;
			field.valueAlignment = 1;
			field.setSize(0.5f);
			activeWidgets.add(field);
		}
		CyclingLabel field2 = new CyclingLabel();
		field2.label = "aspect_ratio";
		field2.title = MainActivity.appContext.getString(R.string.osd_options_window_aspect_ratio);
		field2.type = ThemeResources.windowItem;
		field2.texts = new String[VideoPlayer.aspectRatioNames.length];
		field2.texts[0] = MainActivity.appContext.getString(R.string.text_default);
		field2.texts[1] = MainActivity.appContext.getString(R.string.osd_options_window_aspect_ratio_original);
		// Slots 0 and 1 use localized labels, and the remaining names are copied from
		// VideoPlayer.aspectRatioNames. The array is sized from that table, so it must hold at
		// least two entries.
		System.arraycopy(VideoPlayer.aspectRatioNames, 2, field2.texts, 2, field2.texts.length - 2);
		field2.index = m_player.getBufferedCount();
		field2.valueType = ThemeResources.windowItem;
		field2.valueAlignment = 1;
		field2.setSize(0.5f);
		activeWidgets.add(field2);
		CyclingLabel field3 = new CyclingLabel();
		field3.label = "zoom_mode";
		field3.title = MainActivity.appContext.getString(R.string.osd_options_window_zoom);
		field3.type = ThemeResources.windowItem;
		field3.texts = new String[] {
				MainActivity.appContext.getString(R.string.text_default),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_normal),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_fit_width),
				MainActivity.appContext.getString(R.string.osd_options_window_zoom_stretch)
		};
		field3.index = m_player.getRenderState();
		field3.valueType = ThemeResources.windowItem;
		field3.valueAlignment = 1;
		field3.setSize(0.5f);
		activeWidgets.add(field3);
		CyclingLabel field4 = new CyclingLabel();
		field4.label = "audio_track";
		field4.title = MainActivity.appContext.getString(R.string.osd_options_window_audio_track);
		field4.type = ThemeResources.windowItem;
		ArrayList <String> tracks = m_player.getTrackNames();
		if (tracks == null || tracks.size() == 0) {
			field4.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_no_data)
			};
		} else
		{
			field4.texts = new String[tracks.size()];
			for (int i = 0; i < tracks.size(); i++) {
				// The "(i of n)" suffix is added only when there is more than one track, e.g.
				// "English (2 of 3)". In right-to-left locales each entry is wrapped in U+202B
				// (right-to-left embedding) and U+202C (pop directional formatting), so the
				// mixed-direction text keeps its order.
				field4.texts[i] = (isRightToLeft ? "\u202b" : "") + tracks.get(i) + (tracks.size() > 1 ? (" (" + (i + 1) + " " + MainActivity.appContext.getString(R.string.text_of)
						+ " " + tracks.size() + ")") : "") + (isRightToLeft ? "\u202c" : "");
			}
			tracks = m_player.getAudioNames();
			// Descriptions are attached only when there is exactly one per track. Otherwise a
			// description would pair with the wrong row.
			if (tracks != null && tracks.size() == field4.texts.length) {
				field4.descriptions = tracks.toArray(new String[tracks.size()]);
				field4.valueStart = 0.65f;
				field4.descriptionType = ThemeResources.windowItem;
				field4.descriptionAlignment = 1;
			}
		}
		int selection = m_player.getVideoIndex();
		// An out-of-range selection falls back to the first entry. This also covers the single "no
		// data" entry.
		field4.index = selection < 0 || selection >= field4.texts.length ? 0 : selection;
		field4.valueType = ThemeResources.windowItem;
		field4.valueAlignment = 1;
		field4.setSize(0.5f);
		activeWidgets.add(field4);
		if (shift) {
			CyclingLabel field6 = new CyclingLabel();
			field6.label = "audio_shift";
			field6.title = MainActivity.appContext.getString(R.string.osd_options_window_audio_shift);
			field6.type = ThemeResources.windowItem;
			int lb = -10;
			int ub = 10;
			int increment = 1;
			// This gives 21 slots for -10..10. With an increment of 1, groupSize equals this
			// length; a larger increment would leave trailing slots null.
			field6.texts = new String[ub - lb + 1];
			int groupSize = (ub - lb) / increment + 1;
			for (int i = 0; i < groupSize; i++) {
				// Each step is 50 ms, and positive values get an explicit "+". Slot 0 reads "-500
				// ms", slot 10 reads "0 ms" and slot 20 reads "+500 ms".
				field6.texts[i] = ((i + lb) > 0 ? "+" : "") + Integer.toString((i + lb) * 50) + " ms";
			}
			// Slots run from -10 to +10 steps, so the player's step value is offset by 10 to find
			// its slot. For example, 0 selects slot 10 ("0 ms") and 3 selects slot 13 ("+150 ms").
			field6.index = m_player.getCurrentIndex() + 10;
			field6.valueType = ThemeResources.windowItem;
			field6.valueAlignment = 1;
			field6.setSize(0.5f);
			field6.valueStart = 0.725f;
			field6.showSlider = true;
			field6.sliderBackground = ThemeResources.spinnerPosBg;
			field6.sliderSelectedBackground = ThemeResources.spinnerPosSelectedBg;
			field6.sliderCenter = ThemeResources.spinnerPosCenter;
			field6.sliderForeground = ThemeResources.spinnerPosFg;
			activeWidgets.add(field6);
		}
		CyclingLabel field5 = new CyclingLabel();
		field5.label = "subtitles";
		field5.title = MainActivity.appContext.getString(R.string.osd_options_window_subtitles);
		field5.type = ThemeResources.windowItem;
		ArrayList<String> subtitles = m_player.getSubtitleNames();
		if(subtitles == null || subtitles.size() == 0)
		{
			field5.texts = new String[] {
					MainActivity.appContext.getString(R.string.text_no_subtitles)
			};
		}
		else
		{
			// Slot 0 is always the "no subtitles" entry, so the list is one longer than the track
			// list. With two tracks A and B the slots are "No subtitles (2)", "A (1 of 2)" and "B
			// (2 of 2)".
			field5.texts = new String[subtitles.size() + 1];
			for(int i = 0; i < subtitles.size() + 1; i++)
			{
				if(i == 0)
				{
					field5.texts[0] = (isRightToLeft ? "\u202b" : "") + MainActivity.appContext.getString(R.string.text_no_subtitles) + 
							" (" + subtitles.size() + ")" + (isRightToLeft ? "\u202c" : "");
				}
				else
				{
					field5.texts[i] = (isRightToLeft ? "\u202b" : "") + subtitles.get(i - 1) + " (" +	i + " " + MainActivity.appContext.getString(R.string.text_of) +
							" " + subtitles.size() + ")" + (isRightToLeft ? "\u202c" : "");
				}
			}
		}
		int subIndex = m_player.getSubtitleIndex();
		// The player reports -1 for "no subtitles", which lands on slot 0. Any index still outside
		// the list also falls back to slot 0.
		subIndex++; // take into account the "no subtitles" item at the beginning of the list
		// Same bounds rule as the audio row: anything outside the list selects slot 0.
		field5.index = subIndex < 0 || subIndex >= field5.texts.length ? 0 : subIndex;
		field5.valueType = ThemeResources.windowItem;
		field5.valueAlignment = 1;
		field5.setSize(0.5f);
		activeWidgets.add(field5);
		// The save button is always last. It starts unchecked on every build of the menu.
		OverlayBadge button = new OverlayBadge();
		button.title = MainActivity.appContext.getString(R.string.osd_options_window_save_as_defaults);
		button.type = ThemeResources.windowItem;
		button.horizontalFitMode = 1;
		button.selectable = true;
		button.checked = false;
		activeWidgets.add(button);
		infoMenu.setItems(activeWidgets);
	}
}
