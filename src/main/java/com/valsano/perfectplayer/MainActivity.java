package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsano.perfectplayer.database.GeneralDatabaseHelper;
import com.valsano.perfectplayer.util.CenteredLayout;
import com.valsano.perfectplayer.util.SystemUiHelper;

import java.util.Locale;

import standin.BillingService;
import standin.LicenceServer;

/**
 * The program's start: sets up the shared state the other classes read (context, preferences, device
 * flags, theme, general database) and the screen: video surfaces and subtitles in a CenteredLayout.
 */
public class MainActivity extends Activity {
	private static final int VOICE_REQUEST = 1;

	public static MainActivity instance;
	public static Context appContext;
	/** The default preferences, the ones the settings fragment edits. */
	public static SharedPreferences prefs;
	public static boolean fullVersionUnlocked = false;
	public static boolean tvMode;
	public static boolean isFireTv;
	/** Set when a call to MediaPlayer.getSelectedTrack did not come back last time. */
	public static boolean safeMode;
	public static boolean isInitialized = false;
	/** general.db (programme reminders). */
	public static GeneralDatabaseHelper database;

	private CenteredLayout layout;
	private SurfaceView surfaceView;
	private SurfaceView previewSurface;
	private TextView subtitleView;
	private SystemUiHelper sideButtons;
	private int stateFlags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		appContext = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		PackageManager pm = getPackageManager();
		UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		tvMode = uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
				|| pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		isFireTv = pm.hasSystemFeature("amazon.hardware.fire_tv");
		safeMode = prefs.getLong("pref_key_native_last_getting_selected_audio_track", 0) != 0;

		applyLanguage(prefs.getString("pref_key_language", null));
		ThemeResources.init(appContext, prefs);

		database = new GeneralDatabaseHelper(appContext);
		database.openDatabase();

		layout = new CenteredLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		surfaceView = new SurfaceView(this);
		layout.addView(surfaceView, fullSize());
		// preview / PiP player, shown while it plays
		previewSurface = new SurfaceView(this);
		previewSurface.setZOrderMediaOverlay(true);
		previewSurface.setVisibility(View.INVISIBLE);
		layout.addView(previewSurface, fullSize());
		subtitleView = new TextView(this);
		subtitleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		subtitleView.setTextColor(Color.WHITE);
		subtitleView.setShadowLayer(3, 1, 1, Color.BLACK);
		subtitleView.setVisibility(View.INVISIBLE);
		layout.addView(subtitleView, fullSize());
		setContentView(layout);

		sideButtons = SystemUiHelper.create(this, getWindow().getDecorView(), 2);
		sideButtons.setup();
		sideButtons.hide();

		isInitialized = true;
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}

	private static CenteredLayout.CenteredLayoutParams fullSize() {
		return new CenteredLayout.CenteredLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** pref_key_language holds a language tag; empty or unset keeps the device's language. */
	private void applyLanguage(String language) {
		if (language == null || language.isEmpty()) return;
		Locale locale = Locale.forLanguageTag(language);
		Locale.setDefault(locale);
		for (Resources res : new Resources[] {getResources(), appContext.getResources()}) {
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	@Override
	public void onBackPressed() {
		// the settings fragment sits on the back stack
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			handleBack();
		}
	}

	/** Back from the remote or the on-screen button, as the Back key. */
	public void onBackKey() {
		onBackPressed();
	}

	/** Back that nothing on screen took: leaves the program. */
	public void handleBack() {
		finish();
	}

	/** Asks the licence server; fullVersionUnlocked follows its answer. */
	public void checkLicenseOnStart() {
		fullVersionUnlocked = LicenceServer.isLicensed(getPackageName());
	}

	public void purchaseFullVersion() {
		if (BillingService.purchase(getPackageName(), "full_version")) {
			checkLicenseOnStart();
		}
	}

	/** True if granted; otherwise asks for it. */
	private boolean askFor(String permission) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
		requestPermissions(new String[] {permission}, 1);
		return false;
	}

	public boolean hasStoragePermission() {
		return askFor(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public boolean checkWritePermission() {
		return askFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public boolean hasMicPermission() {
		return askFor(Manifest.permission.RECORD_AUDIO);
	}

	/** Whether the stream volume may be set to 0 (Do Not Disturb access). */
	public boolean checkNotificationPolicy() {
		return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
	}

	public void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			startActivityForResult(intent, VOICE_REQUEST);
		} catch (Exception e) {
			// no recogniser on this device
		}
	}

	/**
	 * Bits: 1 playing, 2 text-input dialog open, 4 settings open, 16 left HDR. Subtitles show while
	 * playing with no dialog or settings over them.
	 */
	public void setSubtitleFlag(int bit, boolean on) {
		stateFlags = on ? stateFlags | bit : stateFlags & ~bit;
		subtitleView.setVisibility((stateFlags & 7) == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/** Shows or hides the preview / PiP surface. */
	public void setOverlayVisible(boolean visible) {
		previewSurface.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void onPlaybackStarted() {
		setOverlayVisible(true);
	}

	public void hideSideButtons() {
		sideButtons.hide();
	}
}
