package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valsano.perfectplayer.database.GeneralDatabaseHelper;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.SettingsBackup;
import com.valsano.perfectplayer.util.CenteredLayout;
import com.valsano.perfectplayer.util.SystemUiHelper;

import java.util.ArrayList;
import java.util.List;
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
	/** The on-screen overlay: menus, channel list, info bar; it takes the keys. */
	public static PlayerOverlayView osd;

	private CenteredLayout layout;
	private SurfaceView surfaceView;
	private SurfaceView previewSurface;
	private TextView subtitleView;
	private SystemUiHelper sideButtons;
	private int stateFlags;
	private VideoPlayer player;
	private boolean exitRequested;
	/** Set by finishWithPlaylist: restartApp clears the settings and restores this backup (null: none). */
	private boolean resetRequested;
	private String restorePath;
	private ServiceConnection standbyConnection;
	/** The standby service while bound. */
	private StandbyService standby;
	/** What this activity made: a reset or restore starts the next one, which takes over osd and database, before this one is destroyed. */
	private PlayerOverlayView ownOsd;
	private GeneralDatabaseHelper ownDatabase;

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
		ownDatabase = database;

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

		player = new VideoPlayer();
		player.setSurface(surfaceView);
		player.attachSurface(previewSurface);
		player.requestAudioFocus();
		// pref_key_font_size holds the OSD size index 0..3
		int sizeIndex = Integer.parseInt(prefs.getString("pref_key_font_size", "1"));
		osd = new PlayerOverlayView(this, player, sizeIndex, false);
		ownOsd = osd;
		player.setEventListener(osd);
		// opened by another app to play a stream: Back returns there
		osd.setStartedFromRemoteIntent(getIntent().getData() != null);
		layout.addView(osd, fullSize());
		setContentView(layout);
		osd.requestFocus();
		// the list starts in the mode the saved assign/management preferences ask for, as on return from the settings
		osd.setMode(false, false);
		if (prefs.getBoolean("pref_key_enable_perfect_remote", false)) {
			startStandbyService();
			bindStandby();
		}

		sideButtons = SystemUiHelper.create(this, getWindow().getDecorView(), 2);
		sideButtons.setup();
		sideButtons.hide();

		isInitialized = true;
	}

	@Override
	protected void onDestroy() {
		unbindStandby();
		// keeps the group the list was left in for the next start (after a reset or restore the next start has begun anew)
		if (!resetRequested) ownOsd.reloadChannels();
		// stops the sync thread; the channel caches stay
		ownOsd.setPaused(false);
		player.release();
		ownDatabase.close();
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
			osd.handleSelectKey();
		}
	}

	/** Remote keys go to the overlay, which hands them to the window that shows. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			return super.onKeyDown(keyCode, event);
		}
		boolean held = event.getRepeatCount() > 0;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			osd.showKeyHint(keyCode - KeyEvent.KEYCODE_0);
			return true;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				osd.onUpKey(held, 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				osd.onDownKey(held, 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				osd.handleKeyPress(0, held);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				osd.onLeftRightKey(0, held);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// OK acts when it is let go; held, it opens the menu of the list instead
				event.startTracking();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				osd.handleBackPressed();
				return true;
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_PAGE_UP:
				osd.startPlaybackIfReady();
				return true;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				osd.startPlaybackAfterCheck();
				return true;
			case KeyEvent.KEYCODE_LAST_CHANNEL:
				osd.handleSeekKey();
				return true;
			case KeyEvent.KEYCODE_MENU:
				osd.toggleControls();
				return true;
			case KeyEvent.KEYCODE_INFO:
				// the selected programme's info window over the open list
				osd.showContextPanel();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				osd.pauseOrResume();
				return true;
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				osd.toggleMute();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (!osd.canChangeVolumeWithKeys()) break;
				osd.seekBackward();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!osd.canChangeVolumeWithKeys()) break;
				osd.seekForward();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			osd.startPlayback(false);
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
				&& event.isTracking() && !event.isCanceled()) {
			osd.handleSelect(0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** Back from the remote or the on-screen button, as the Back key. */
	public void onBackKey() {
		onBackPressed();
	}

	/** Back that nothing on screen took: leaves the program. */
	public void handleBack() {
		exitRequested = true;
		finish();
	}

	/** The sync thread has ended: leaves if Back asked for it. */
	public void exitIfRequested() {
		if (exitRequested && !isFinishing()) finish();
	}

	/** Asks the licence server; fullVersionUnlocked follows its answer, and the overlay with it. */
	public void checkLicenseOnStart() {
		fullVersionUnlocked = LicenceServer.isLicensed(getPackageName());
		osd.setShowFreeVersionNote(!fullVersionUnlocked);
		if (fullVersionUnlocked) osd.releaseResources();
	}

	/** A file the program was opened with plays from the file browser once the channels are there. */
	public void onFirstChannelsLoaded() {
		if (getIntent().getData() != null && osd.openPath(getIntent().getData().getPath())) {
			osd.selectSource("files");
			osd.playSelectedFile(-1);
		}
	}

	/**
	 * Reset to defaults (null) or restore the backup at path: the sync thread stops and deletes the
	 * channel and EPG caches, then restartApp runs.
	 */
	public void finishWithPlaylist(String path) {
		resetRequested = true;
		restorePath = path;
		osd.setPaused(true);
	}

	/** Starts the program anew, after clearing the settings and restoring a backup if asked. */
	public void restartApp() {
		if (resetRequested) {
			prefs.edit().clear().commit();
			// the settings screen refused a file that is not a backup before anything was cleared
			if (restorePath != null && !new SettingsBackup().importBackup(restorePath)) {
				Toast.makeText(appContext, com.lotus.live.R.string.text_failure, Toast.LENGTH_SHORT).show();
			}
		}
		startActivity(new Intent(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}

	/** Settings open over the overlay: its touch handling holds until the overlay resets it. */
	public void pauseController() {
		TouchTracker.setConsumed(true);
	}

	/** A new primary surface for the engine, after a display-mode switch. */
	public void resetSurface() {
		int index = layout.indexOfChild(surfaceView);
		layout.removeView(surfaceView);
		surfaceView = new SurfaceView(this);
		layout.addView(surfaceView, index, fullSize());
		player.setSurface(surfaceView);
	}

	/** Subtitles of the playing stream; null clears them. */
	public void setSubtitleCues(List<c.b.a.a.i1.b_2> cues) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		if (cues != null) {
			for (c.b.a.a.i1.b_2 cue : cues) {
				if (text.length() > 0) text.append('\n');
				text.append(cue.text);
			}
		}
		subtitleView.setText(text);
	}

	/** The remote-control receiver (pref_key_enable_perfect_remote) runs as a foreground service. */
	public void startStandbyService() {
		Intent intent = new Intent(this, StandbyService.class);
		if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
		else startService(intent);
	}

	public void bindStandby() {
		// bound already (the settings closing with the remote on): a second binding would keep the service after unbindStandby
		if (standbyConnection != null) return;
		standbyConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				standby = ((StandbyService.LocalBinder) binder).getService();
				standby.restart(ownOsd.getRemoteListener());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		bindService(new Intent(this, StandbyService.class), standbyConnection, BIND_AUTO_CREATE);
	}

	public void unbindStandby() {
		if (standbyConnection != null) {
			// the service opens the program on a play or key again, unless a newer program has taken it
			if (standby != null && instance == this) standby.restart(null);
			unbindService(standbyConnection);
			standbyConnection = null;
			standby = null;
		}
	}

	public void stopStandbyService() {
		stopService(new Intent(this, StandbyService.class));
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

	/** Spoken search words go to the overlay's search. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK && data != null) {
			ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (words != null) osd.setOptions(words);
		}
		super.onActivityResult(requestCode, resultCode, data);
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
