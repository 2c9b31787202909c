package com.valsano.perfectplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The OSD skin: colours, style flags, margins and the theme art. The art is read from the app
 * assets under "theme/" (numbered icons under "theme/icons/"); a "theme://name" path names the
 * asset "theme/name". All themes share the art; they differ in colours and layout flags.
 * init() must run before any widget is built.
 */
public class ThemeResources {
	private static final String TAG = "ThemeResources";

	// Values of pref_key_theme
	private static final String THEME_CLASSIC = "classic";
	private static final String THEME_MODERN = "modern";
	private static final String THEME_SPLIT = "split";
	private static final String THEME_GRAPHITE = "graphite";
	private static final String DEFAULT_THEME = THEME_CLASSIC;

	// Values of pref_key_info_bar_position
	private static final String POSITION_TOP = "top";
	private static final String POSITION_BOTTOM = "bottom";

	private static final String URI_PREFIX = "theme://";
	private static final String ASSET_DIR = "theme/";

	// Margins are fractions of the canvas height, in the order top, left, bottom, right.
	private static final float VERTICAL_MARGIN = 0.002f;
	private static final float HORIZONTAL_MARGIN = 0.004f;

	private static Context appContext;
	private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

	private static String theme = DEFAULT_THEME;
	private static boolean infoBarOnTop;

	// Text colours
	public static int windowItem, windowTitle, windowItemDisabled, windowItemWarning;
	public static int titleTextStyle, titleHighlightStyle, itemTextStyle, searchTextStyle, timelineText;
	public static int infoBarNowDate, infoBarFilename, infoBarEpgNow, infoBarEpgNextWord, infoBarEpgNext, infoBarChannel;
	public static int clockFg, fvNoteFg, primaryTextColor, secondaryTextColor, accentTextColor, unmappedTextColor;
	public static int headerTextColor, numberColor, timeColor, epgTime, textShadow, textHighlight;

	// Fill and stroke colours (0 = not drawn)
	public static int windowBg, windowAccentBg, windowTitleBg, windowItemBg, windowItemBorder;
	public static int selectionBg, rolloverBg, buttonBg, buttonRollover, buttonPressed, buttonSelected;
	public static int listStyle, listFocusStyle;
	public static int logoBg, logoBorder, itemBgColor, headerBgColor, backgroundColor, panelBackgroundColor;
	public static int searchFillColor, infoBarBg;
	public static int checkboxFg, checkboxBg;
	public static int volumeWindowBg, volumeWindowBorder, volumeBarBg, volumeBarFg, volumeBarBoostFg, volumeBarStroke;
	public static int timelineBg, timelineLineFg, timelineLineShiftedFg, timelineLineBuffered, timelineLineBufferedOver,
			timelineLineStroke;
	public static int listItemProgressBarBg, listItemProgressBarFg, listItemProgressBarStroke;
	public static int listItemProgressBarSelectedBg, listItemProgressBarSelectedFg, listItemProgressBarSelectedStroke;
	public static int splashProgressBarBg, splashProgressBarBgFinished, splashProgressBarFg, splashProgressBarFgFinished,
			splashProgressBarStroke;
	public static int epgProgramme, epgProgrammeBg, epgProgrammeSelectedBg, epgProgrammeShiftedSelectedBg;
	public static int epgNow1, epgNow1Shifted, epgNow2, epgNow2Shifted, epgNow3Shadow;
	public static int scrollBarFg, scrollBarStroke;
	public static int spinnerPosBg, spinnerPosSelectedBg, spinnerPosCenter, spinnerPosFg;

	// Layout flags and sizes (a size <= 0 means the caller's default)
	public static boolean roundedVolumeBar, roundedTimeline, fillWindowUnderTitle, backgroundUnderHeader;
	public static float splashSize, splashProgressBarWidth, splashProgressBarTopPos, splashProgressBarHeight;

	static {
		apply(DEFAULT_THEME, getTransparencyLevel(DEFAULT_THEME), getInfoBarPosition(DEFAULT_THEME));
	}

	/**
	 * Reads the theme, transparency and info-bar position preferences and sets the colours and
	 * flags. Unset preferences take the theme's defaults.
	 */
	public static void init(Context context, SharedPreferences prefs) {
		appContext = context.getApplicationContext();
		bitmaps.clear();
		String name = prefs.getString("pref_key_theme", DEFAULT_THEME);
		String level = prefs.getString("pref_key_transparency", null);
		apply(name, level != null ? Integer.parseInt(level) : getTransparencyLevel(name),
				prefs.getString("pref_key_info_bar_position", getInfoBarPosition(name)));
	}

	public static boolean isSplitStyle() {
		return THEME_SPLIT.equals(theme) || THEME_GRAPHITE.equals(theme);
	}

	public static boolean isNotClassic() {
		return !THEME_CLASSIC.equals(theme);
	}

	public static boolean isModernStyle() {
		return THEME_MODERN.equals(theme);
	}

	/** Non-classic themes take their update icon (like their playback icons) from a named file. */
	public static boolean isCompact() {
		return isNotClassic();
	}

	public static boolean isInfoBarOnTop() {
		return infoBarOnTop;
	}

	/** Only the graphite theme lets the user move the info bar. */
	public static boolean isGraphite(String theme) {
		return THEME_GRAPHITE.equals(theme);
	}

	/** The theme's default transparency, 1 (most opaque) to 5. */
	public static int getTransparencyLevel(String theme) {
		if (THEME_MODERN.equals(theme) || THEME_SPLIT.equals(theme)) {
			return 3;
		}
		return 2;
	}

	/** The theme's default info-bar position. */
	public static String getInfoBarPosition(String theme) {
		return THEME_SPLIT.equals(theme) ? POSITION_TOP : POSITION_BOTTOM;
	}

	public static float getVerticalMargin() {
		return VERTICAL_MARGIN;
	}

	public static float getHorizontalMargin() {
		return HORIZONTAL_MARGIN;
	}

	public static float[] getDefaultMargins() {
		return scaleMargins(1, 1, 1, 1);
	}

	/** The default margins with each side (top, left, bottom, right) multiplied by its factor. */
	public static float[] scaleMargins(float top, float left, float bottom, float right) {
		return new float[] {VERTICAL_MARGIN * top, HORIZONTAL_MARGIN * left, VERTICAL_MARGIN * bottom,
				HORIZONTAL_MARGIN * right};
	}

	public static String themeUri(String name) {
		return URI_PREFIX + name;
	}

	/** Opens a "theme://name" path (a bare name works too). */
	public static InputStream openAsset(String path) throws IOException {
		if (path.startsWith(URI_PREFIX)) {
			path = path.substring(URI_PREFIX.length());
		}
		return appContext.getAssets().open(ASSET_DIR + path);
	}

	/** A theme image by file name, decoded once; null if the theme has no such file. */
	public static Bitmap loadBitmap(String name) {
		Bitmap bitmap = bitmaps.get(name);
		if (bitmap == null) {
			try (InputStream in = openAsset(name)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.w(TAG, "No theme image " + name);
			}
			if (bitmap != null) {
				bitmaps.put(name, bitmap);
			}
		}
		return bitmap;
	}

	public static Bitmap getIcon(int id) {
		return loadBitmap("icons/" + id + ".png");
	}

	/** Called with an icon id where a description text is expected (PlayerOverlayView.7 showSaveDialog). */
	public static String getBitmap(int id) {
		return "";
	}

	/** A round badge of sizePx pixels showing n. */
	public static Bitmap getNumberIcon(int n, int sizePx) {
		int size = Math.max(sizePx, 1);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(selectionBg);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(windowItem);
		paint.setTextSize(size * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(Integer.toString(n), size / 2f, (size - paint.ascent() - paint.descent()) / 2f, paint);
		return bitmap;
	}

	public static Bitmap getSnowflakeBitmap() {
		return loadBitmap("snowflake.png");
	}

	public static Bitmap getLauncherBackgroundBitmap() {
		return loadBitmap("background.png");
	}

	public static Bitmap getSplashBitmap() {
		return loadBitmap("splash.png");
	}

	/** Graphite shows theme images in grey; the other themes show them as they are. */
	public static Bitmap applyTint(Bitmap bitmap) {
		if (bitmap == null || !THEME_GRAPHITE.equals(theme)) {
			return bitmap;
		}
		Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
		return tinted;
	}

	private static int argb(int alpha, int rgb) {
		return (alpha << 24) | (rgb & 0xFFFFFF);
	}

	/**
	 * Sets every colour and flag for a theme. level 1..5 sets the window backgrounds' opacity,
	 * from 240 down to 80 of 255.
	 */
	private static void apply(String name, int level, String infoBarPosition) {
		theme = THEME_MODERN.equals(name) || THEME_SPLIT.equals(name) || THEME_GRAPHITE.equals(name) ? name
				: DEFAULT_THEME;
		infoBarOnTop = POSITION_TOP.equals(infoBarPosition);
		int alpha = 240 - (level - 1) * 40;

		// Per-theme base colours (RGB): window, title band, accent (selection), rollover,
		// buttons, title text
		int window, title, accent, rollover, button, titleText;
		switch (theme) {
			case THEME_MODERN:
				window = 0x101214;
				title = 0x23272B;
				accent = 0x00897B;
				rollover = 0x2E5F5A;
				button = 0x30363C;
				titleText = 0x80DEEA;
				break;
			case THEME_SPLIT:
				window = 0x15171D;
				title = 0x2A2E38;
				accent = 0xC8641E;
				rollover = 0x6A4226;
				button = 0x343945;
				titleText = 0xFFCC80;
				break;
			case THEME_GRAPHITE:
				window = 0x1E2022;
				title = 0x383B3F;
				accent = 0x5A6B7C;
				rollover = 0x454D55;
				button = 0x44484D;
				titleText = 0xE0E0E0;
				break;
			default:
				window = 0x0B1A33;
				title = 0x1C3766;
				accent = 0x2C6FD6;
				rollover = 0x24477E;
				button = 0x23406E;
				titleText = 0xFFD75E;
				break;
		}
		boolean classic = THEME_CLASSIC.equals(theme);
		boolean split = isSplitStyle();

		int white = 0xFFFFFFFF;
		int lightGrey = 0xFFC8CDD2;
		int midGrey = 0xFF8A9097;
		int amber = 0xFFE0A020;
		int red = 0xFFE8453C;

		windowItem = white;
		windowTitle = argb(255, titleText);
		windowItemDisabled = midGrey;
		windowItemWarning = 0xFFFF7043;
		titleTextStyle = windowTitle;
		titleHighlightStyle = 0xFFFFF59D;
		itemTextStyle = white;
		searchTextStyle = white;
		timelineText = white;
		infoBarNowDate = lightGrey;
		infoBarFilename = white;
		infoBarEpgNow = white;
		infoBarEpgNextWord = argb(255, titleText);
		infoBarEpgNext = lightGrey;
		infoBarChannel = white;
		clockFg = white;
		fvNoteFg = 0xFFFFC040;
		primaryTextColor = white;
		secondaryTextColor = lightGrey;
		accentTextColor = argb(255, titleText);
		unmappedTextColor = midGrey;
		headerTextColor = argb(255, titleText);
		numberColor = lightGrey;
		timeColor = lightGrey;
		epgTime = lightGrey;
		textShadow = 0xC0000000;
		textHighlight = 0xFFFFF59D;

		windowBg = argb(alpha, window);
		windowAccentBg = argb(alpha, title);
		windowTitleBg = argb(Math.min(alpha + 15, 255), title);
		windowItemBg = argb(255, button);
		windowItemBorder = classic || THEME_GRAPHITE.equals(theme) ? 0x50FFFFFF : 0;
		selectionBg = argb(255, accent);
		rolloverBg = argb(255, rollover);
		buttonBg = argb(alpha, button);
		buttonRollover = argb(255, rollover);
		buttonPressed = 0xFF101010 | (accent & 0x7F7F7F);
		buttonSelected = argb(255, accent);
		listStyle = selectionBg;
		listFocusStyle = rolloverBg;
		logoBg = 0xFF2A2E36;
		logoBorder = 0x60FFFFFF;
		itemBgColor = 0;
		headerBgColor = windowTitleBg;
		backgroundColor = windowBg;
		panelBackgroundColor = argb(alpha, title);
		searchFillColor = argb(255, button);
		infoBarBg = windowBg;
		checkboxFg = classic ? 0 : argb(255, accent);
		checkboxBg = classic ? 0 : 0xFF2A2E36;

		volumeWindowBg = windowBg;
		volumeWindowBorder = argb(255, title);
		volumeBarBg = 0xFF3A3F46;
		volumeBarFg = argb(255, accent);
		volumeBarBoostFg = red;
		volumeBarStroke = 0x80FFFFFF;

		timelineBg = argb(alpha, window);
		timelineLineFg = argb(255, accent);
		timelineLineShiftedFg = amber;
		timelineLineBuffered = 0xFF5A6068;
		timelineLineBufferedOver = 0xFF8A929C;
		timelineLineStroke = 0x60FFFFFF;

		listItemProgressBarBg = 0xFF3A3F46;
		listItemProgressBarFg = argb(255, accent);
		listItemProgressBarStroke = classic ? 0x80FFFFFF : 0;
		listItemProgressBarSelectedBg = 0xFF1A1D22;
		listItemProgressBarSelectedFg = white;
		listItemProgressBarSelectedStroke = white;

		splashProgressBarBg = 0x80000000;
		splashProgressBarBgFinished = 0x80103010;
		splashProgressBarFg = argb(255, accent);
		splashProgressBarFgFinished = 0xFF43A047;
		splashProgressBarStroke = 0xC0FFFFFF;

		epgProgramme = argb(255, button);
		epgProgrammeBg = argb(alpha, title);
		epgProgrammeSelectedBg = argb(255, accent);
		epgProgrammeShiftedSelectedBg = 0xFFA0661A;
		epgNow1 = red;
		epgNow1Shifted = amber;
		epgNow2 = 0x80E8453C;
		epgNow2Shifted = 0x80E0A020;
		epgNow3Shadow = 0x60000000;

		scrollBarFg = argb(255, accent);
		scrollBarStroke = 0x80FFFFFF;

		spinnerPosBg = 0xFF3A3F46;
		spinnerPosSelectedBg = argb(255, accent);
		spinnerPosCenter = white;
		spinnerPosFg = argb(255, rollover);

		roundedVolumeBar = !classic;
		roundedTimeline = !classic;
		fillWindowUnderTitle = split;
		backgroundUnderHeader = split;
		splashSize = classic ? 0 : 0.3f;
		splashProgressBarWidth = 0;
		splashProgressBarTopPos = 0;
		splashProgressBarHeight = 0;
	}
}
