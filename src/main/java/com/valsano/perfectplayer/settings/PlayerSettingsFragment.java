/*
 * Builds and runs the player's settings screen. It loads the preference hierarchy from XML, fills
 * in summaries and enabled states, wires buttons that open a file picker, and reacts to each
 * stored change. While the screen is resumed it listens to shared preference changes, refreshes
 * summaries and records in boolean fields what each change will need. Picker results come back
 * through onActivityResult, routed by the caller key placed in the request. On detach the recorded
 * flags go to the PlaylistSyncThread given by setSettingsHost, which must be set before onCreate
 * for the sync state to be seen.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.ImageLoader;
import com.valsano.perfectplayer.util.LogoFileUtils;

/**
 * Acts as its own SharedPreferences listener, but only between onResume and onPause, so changes
 * written while paused set no flag.
 */
public class PlayerSettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set when a change affects loaded data: the server, the logos source or directory, or leaving
	 * EPG assign mode. onDetach then asks the host to schedule an update.
	 */
	private boolean reloadRequired = false;
	/**
	 * Passed as the third scheduleUpdate argument in onDetach; onCreate resets it to false.
	 */
	private boolean restartFlag = false;
	/**
	 * Set by changes to theme, language, font size, transparency, info bar position or config;
	 * onDetach then shows the need-restart notice.
	 */
	private boolean restartRequired = false;
	/**
	 * Set when any of the four mode checkboxes changes; onDetach uses it only when no reload is
	 * pending, to reset the host's dirty flags.
	 */
	private boolean assignModeChanged = false;
	/**
	 * Set by the remote and group-folder options; passed with clockChanged to the host's
	 * updateViewState on detach.
	 */
	private boolean channelListChanged = false;
	/**
	 * Set when the clock font size or position changes.
	 */
	private boolean clockChanged = false;
	/**
	 * Receives the session's flags on detach and, in onCreate, tells whether a sync is in
	 * progress; when null, neither happens.
	 */
	private PlaylistSyncThread settingsHost = null;

	// Refresh EPG preference category
	//
	private void refreshSecondaryUpdater(boolean syncInProgress) {
		// A new manager is built on each call and receives the sync flag along with the screen it
		// populates.
		EpgPreferenceManager updater = new EpgPreferenceManager(this, getPreferenceScreen(), syncInProgress);
		updater.populate();
	}

	// Refresh playlist preference category
	//
	private void refreshPrimaryUpdater(boolean syncInProgress) {
		// Same pattern as the EPG category, for playlist entries; onCreate calls this one first.
		PlaylistManager manager = new PlaylistManager(this, getPreferenceScreen(), syncInProgress);
		manager.populate();
	}

	// Disable assign and management mode checkboxes
	//
	private void disableManagementPrefs() {
		// All five checkboxes must exist in the XML, since a null lookup would throw on the
		// setEnabled calls below. onCreate calls this only while a sync is running, so these modes
		// can't be changed mid-sync.
		CheckBoxPreference prefEpgs = (CheckBoxPreference) findPreference(
				"pref_key_epgs_assign_mode");
		CheckBoxPreference prefDownloadLogos = (CheckBoxPreference) findPreference(
				"pref_key_download_supposed_logos");
		CheckBoxPreference prefLogos = (CheckBoxPreference) findPreference(
				"pref_key_logos_assign_mode");
		CheckBoxPreference prefGroups = (CheckBoxPreference) findPreference(
				"pref_key_groups_management_mode");
		CheckBoxPreference prefChannels = (CheckBoxPreference) findPreference(
				"pref_key_channels_management_mode");

		prefEpgs.setEnabled(false);
		prefDownloadLogos.setEnabled(false);
		prefLogos.setEnabled(false);
		prefGroups.setEnabled(false);
		prefChannels.setEnabled(false);
	}

	// Adjust summary for Data server preference
	//
	private void updateIptvServerSummary(boolean syncInProgress) {
		EditTextPreference pref = (EditTextPreference) findPreference("pref_key_iptv_data_server");
		// A null or empty address shows the generic hint instead; for example, text "" gives the
		// pref_general_summary_iptv_data_server string.
		pref.setSummary(pref.getText() != null && pref.getText().length() > 0
				? pref.getText()
				: MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
		// Disabled rather than hidden while syncing; nothing here re-enables it for the life of
		// this screen.
		if (syncInProgress) {
			pref.setEnabled(false);
		}
	}

	// Adjust summary for Clock preference
	//
	private void updateClockSummary() {
		CheckBoxPreference pref = (CheckBoxPreference) findPreference("pref_key_show_clock");
		// Reuses updateClockPrefs so the clock sub-options start enabled only when the clock
		// checkbox is checked.
		updateClockPrefs(pref.isChecked());
	}

	private void updateInfoBarPosition(boolean setDefault) {
		ListPreference themePref = (ListPreference) findPreference("pref_key_theme");
		String theme = themePref.getValue();
		// The theme's default position is looked up only when it will be applied, which happens
		// after a theme change.
		String defaultValue = setDefault ? ThemeResources.getInfoBarPosition(theme) : null;
		ListPreference pref = (ListPreference) findPreference("pref_key_info_bar_position");
		if (setDefault) {
			pref.setValue(defaultValue);
		}
		// The summary is read after any setValue, so it shows the new entry label.
		pref.setSummary(pref.getEntry());
		// Editable only with the full version unlocked and a theme that ThemeResources.isGraphite
		// accepts; other themes keep the value but grey it out.
		pref.setEnabled(MainActivity.fullVersionUnlocked && ThemeResources.isGraphite(theme));
	}

	// Enable AFR preference on API 23 and above
	//
	private void updateAfrPref() {
		CheckBoxPreference afrPref = (CheckBoxPreference) findPreference("pref_key_afr");
		// SDK 23 is Android 6.0; on older devices the checkbox stays visible but disabled.
		afrPref.setEnabled(Build.VERSION.SDK_INT >= 23);
	}

	// Setup logos directory preference
	//
	private void setupLogosDirPref(boolean syncInProgress) {
		final EditTextAndButtonPreference pref = (EditTextAndButtonPreference) findPreference(
				"pref_key_logos_dir");
		// The summary shows the stored directory as it is, which may be empty.
		pref.setSummary(pref.getValue());
		if (syncInProgress) {
			pref.setEnabled(false);
		} else {
			// The picker button is wired only when no sync is running; during a sync the whole
			// preference is disabled.
			pref.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is dropped whenever checkWritePermission returns false.
					if (!MainActivity.instance.checkWritePermission()) {
						return;
					}

					Intent intent = new Intent(PlayerSettingsFragment.this.getActivity(), FilePicker.class);
					// Starts the picker at whatever path is currently typed, even if it isn't
					// saved yet; an empty field adds no startDir extra.
					String startDir = pref.getEditText().getText().toString();
					if (startDir.length() > 0) {
						intent.putExtra("startDir", startDir);
					}
					intent.putExtra("selectDir", true);
					// The caller key is echoed back in the result so onActivityResult can put the
					// chosen path into this preference.
					intent.putExtra("caller", pref.getKey());

					// Every picker launch in this fragment shares this request code;
					// onActivityResult tells them apart by the caller extra.
					PlayerSettingsFragment.this.startActivityForResult(intent, 23522432);
				}
			});
		}
		// The icon is set in both branches, so the button looks the same when disabled.
		pref.getButton().setImageResource(R.drawable.ic_folder2);
	}

	// Setup backup preference
	//
	private void setupBackupPref() {
		Preference pref = findPreference("pref_key_backup_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled even when permission is missing.
				if (!MainActivity.instance.checkWritePermission()) {
					return true;
				}

				Intent intent = new Intent(PlayerSettingsFragment.this.getActivity(), FilePicker.class);
				// Directory mode: onActivityResult uses the chosen folder as the export target.
				intent.putExtra("selectDir", true);
				intent.putExtra("caller", "pref_key_backup_settings");
				PlayerSettingsFragment.this.startActivityForResult(intent, 23522432);
				return true;
			}
		});
	}

	// Update Transparency preference
	//
	private void updateTransparency(boolean setDefault) {
		ListPreference themePref = (ListPreference) findPreference("pref_key_theme");
		String theme = themePref.getValue();
		// Levels are numbered from 1 and match entry positions, so index i shows level i + 1.
		int defaultValue = ThemeResources.getTransparencyLevel(theme);

		ListPreference pref = (ListPreference) findPreference("pref_key_transparency");
		CharSequence[] tmp = pref.getEntries();
		// Relabels the entries so the theme's default carries a suffix. With a default of 3 and
		// five entries, the labels become 1, 2, "3 (default)", 4, 5, using the lower-cased
		// text_default string.
		for (int i = 0; i < tmp.length; i++) {
			int item = i + 1;
			if (item == defaultValue) {
				tmp[i] = item + " ("
						+ MainActivity.appContext.getString(R.string.text_default).toLowerCase() + ")";
			} else {
				tmp[i] = Integer.toString(item);
			}
		}
		if (setDefault) {
			// Only after a theme change does the value move to the theme default; otherwise the
			// user's choice is kept.
			pref.setValue(Integer.toString(defaultValue));
		}
		pref.setSummary(pref.getEntry());
		// Locked until the full version is unlocked.
		pref.setEnabled(MainActivity.fullVersionUnlocked);
	}

	// Adjust Buffering type preference
	//
	private void updateBufferTypeSummary() {
		ListPreference pref = (ListPreference) findPreference("pref_key_buffer_type");
		pref.setSummary(pref.getEntry());
	}

	// Enable or disable secondary clock preferences
	//
	private void updateClockPrefs(boolean clockEnabled) {
		ListPreference fontPref = (ListPreference) findPreference("pref_key_clock_font_size");
		// Summaries are refreshed even when disabled, so they still show the stored choice.
		fontPref.setSummary(fontPref.getEntry());
		fontPref.setEnabled(clockEnabled);

		ListPreference positionPref = (ListPreference) findPreference("pref_key_clock_position");
		positionPref.setSummary(positionPref.getEntry());
		positionPref.setEnabled(clockEnabled);
	}

	// Adjust Decoder preference
	//
	private void updateDecoderSummary() {
		ListPreference pref = (ListPreference) findPreference("pref_key_decoder");
		pref.setSummary(pref.getEntry());
	}

	// Adjust Font size preference
	//
	private void updateFontSizeSummary() {
		ListPreference pref = (ListPreference) findPreference("pref_key_font_size");
		pref.setSummary(pref.getEntry());
	}

	// Adjust info bar timeout preference
	//
	private void updateInfoBarTimeout() {
		ListPreference pref = (ListPreference) findPreference("pref_key_info_bar_timeout");
		// Entries are rebuilt from their values. For example, value "5" becomes "5 " followed by
		// the text_sec string, replacing the labels from XML.
		CharSequence[] entries = pref.getEntries();
		CharSequence[] values = pref.getEntryValues();
		for (int i = 0; i < entries.length; i++) {
			entries[i] = values[i] + " " + getString(R.string.text_sec);
		}
		pref.setSummary(pref.getEntry());
		pref.setEnabled(MainActivity.fullVersionUnlocked);
	}

	// Adjust language settings
	//
	private void updateLanguageSummary() {
		ListPreference pref = (ListPreference) findPreference("pref_key_language");
		pref.setSummary(pref.getEntry());
	}

	// Add to preference screen "leave a review" link that not appears within the first two days
	// after first visit to settings or if app has been already reviewed
	//
	private void setupReviewPref() {
		// A nonzero timestamp means the review link was clicked once before; it is then never
		// added again.
		long timeStamp = MainActivity.prefs.getLong("pref_key_last_app_reviewed", 0);
		if (timeStamp != 0) {
			return;
		}
		long firstTimeStamp = MainActivity.prefs.getLong("pref_key_first_settings_showed", 0);
		timeStamp = System.currentTimeMillis();
		// The first visit only records the time, so the link never shows on that visit.
		if (firstTimeStamp == 0) {
			SharedPreferences.Editor editor = MainActivity.prefs.edit();
			editor.putLong("pref_key_first_settings_showed", timeStamp);
			editor.apply();
		} else if (timeStamp > (firstTimeStamp + 1000L * 60L * 60L * 24L * 2L)) {
			final Preference reviewPref = new Preference(this.getActivity());
			reviewPref.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
			// Added at the end of the screen, after the unlock entry that onCreate adds first.
			getPreferenceScreen().addPreference(reviewPref);
			reviewPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							String appPackageName = MainActivity.instance.getPackageName();
							// Tries the market: scheme first and falls back to the web store page
							// when no app handles it.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
										"market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
										"https://play.google.com/store/apps/details?id=" + appPackageName)));
							}
							// Disabled at once, and the stored timestamp keeps the link from being
							// added on later visits.
							reviewPref.setEnabled(false);

							long timeStamp = System.currentTimeMillis();
							SharedPreferences.Editor editor = MainActivity.prefs.edit();
							editor.putLong("pref_key_last_app_reviewed", timeStamp);
							editor.apply();
							return true;
						}
					});
		}
	}

	// Enable or disable Start from last channel state preference
	//
	private void updatePlayLastChannelPref() {
		CheckBoxPreference lastPref = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
		// Locked until the full version is unlocked; refreshPreferenceStates enables it later.
		lastPref.setEnabled(MainActivity.fullVersionUnlocked);
	}

	// Setup reset to defaults preference
	//
	private void setupResetPref() {
		Preference pref = findPreference("pref_key_reset_to_defaults");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Asks for confirmation first; only Yes acts, and No just closes the dialog.
				AlertDialog.Builder alertDialogBuilder =
						new AlertDialog.Builder(getActivity().getWindow().getContext());
				alertDialogBuilder.setTitle(MainActivity.appContext.getString(R.string.
						pref_defaults_title_reset_to_defaults));
				alertDialogBuilder.setMessage(MainActivity.appContext.getString(R.string.
						pref_defaults_confirm_question_reset_to_defaults));
				alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialogBuilder.setPositiveButton(MainActivity.appContext.getString(R.string.text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Reset passes a null playlist here, while restore passes the
								// chosen backup file to the same call.
								MainActivity.instance.finishWithPlaylist(null);
							}
						});
				alertDialogBuilder.setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null);
				alertDialogBuilder.show();
				return true;
			}
		});
	}

	// Setup restore preference
	//
	private void setupRestorePref() {
		Preference pref = findPreference("pref_key_restore_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Restore checks hasStoragePermission, while backup and the logo directory use
				// checkWritePermission; without permission the click is consumed and nothing
				// opens.
				if (!MainActivity.instance.hasStoragePermission()) {
					return true;
				}
				Intent intent = new Intent(PlayerSettingsFragment.this.getActivity(), FilePicker.class);
				intent.putExtra("selectDir", false);
				// File mode, limited to the .ppbck extension; the path still comes back under the
				// chosenDir extra.
				intent.putExtra("filterExt", ".ppbck");
				intent.putExtra("caller", "pref_key_restore_settings");
				PlayerSettingsFragment.this.startActivityForResult(intent, 23522432);
				return true;
			}
		});
	}

	// Update theme preference
	//
	private void updateThemeSummary() {
		ListPreference pref = (ListPreference) findPreference("pref_key_theme");
		pref.setSummary(pref.getEntry());
	}

	// Update UdpxyServer preference
	//
	private void updateUdpxySummary() {
		UDPXYPreference pref = (UDPXYPreference) findPreference("pref_key_udpxy_server");
		// A null or empty value shows the pref_general_summary_udpxy_server hint.
		pref.setSummary(TextUtils.isEmpty(pref.getValue())
				? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server)
				: pref.getValue());
	}

	// Add unlock preference to the end of preference screen
	//
	private void setupUnlockPref() {
		Preference unlockPref = new Preference(this.getActivity());
		unlockPref.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
		// The key lets refreshPreferenceStates find this runtime-added entry later.
		unlockPref.setKey("pref_key_unlock_full_version");
		getPreferenceScreen().addPreference(unlockPref);

		// When the full version is already unlocked, the entry is shown disabled with no click
		// listener.
		if (MainActivity.fullVersionUnlocked) {
			unlockPref.setEnabled(false);
		} else {
			unlockPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							MainActivity.instance.purchaseFullVersion();
							return true;
						}
					});
		}
	}

	// Update User agent preference
	//
	private void updateUserAgentSummary() {
		EditTextPreference pref = (EditTextPreference) findPreference("pref_key_user_agent");
		// Shows the stored text as it is; a null text leaves an empty summary.
		pref.setSummary(pref.getText());
	}

	// Load preferences from XML resource
	//
	private void loadPreferences() {
		// Must run before any findPreference call, since each helper in onCreate casts its lookup
		// without a null check.
		addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * Switches the screen to the unlocked state without rebuilding it; the null checks make each
	 * step a no-op for entries not on the screen.
	 */
	public void refreshPreferenceStates() {
		// Disable Unlock full version preference
		Preference unlockPref = findPreference("pref_key_unlock_full_version");
		if (unlockPref != null) {
			unlockPref.setEnabled(false);
		}

		// Enable last channel preference
		Preference lastPref = findPreference("pref_key_play_last_channel_at_startup");
		if (lastPref != null) {
			lastPref.setEnabled(true);
		}
	}

	public void setSettingsHost(PlaylistSyncThread settingsHost) {
		this.settingsHost = settingsHost;
	}

	void markReloadRequired() {
		// Lets code in this package request the reload that onDetach schedules.
		reloadRequired = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores results from other requests and from cancelled pickers.
		if (requestCode != 23522432 || resultCode != Activity.RESULT_OK) {
			return;
		}

		Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}
		// The path arrives under chosenDir for both folder and file selections.
		String chosenDir = (String) bundle.get("chosenDir");
		String caller = (String) bundle.get("caller");
		Preference pref = findPreference(caller);

		// Routing checks the preference type first, so results for logo-folder, EPG or playlist
		// entries go into those entries; the backup and restore keys are matched by name only
		// afterwards.
		if (pref instanceof EditTextAndButtonPreference) {
			EditTextAndButtonPreference editPref = (EditTextAndButtonPreference) pref;
			editPref.getEditText().setText(chosenDir);
		} else if (pref instanceof EpgPreference) {
			EpgPreference ePref = (EpgPreference) pref;
			ePref.setUrl(chosenDir);
		} else if (pref instanceof PlaylistPreference) {
			PlaylistPreference pPref = (PlaylistPreference) pref;
			pPref.setUrl(chosenDir);
		} else if ("pref_key_backup_settings".equals(caller)) {
			SettingsBackup backup = new SettingsBackup();
			// The export result is reported only by a toast; no preference changes.
			if (backup.exportBackup(chosenDir)) {
				Toast.makeText(MainActivity.appContext, R.string.text_success, Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(MainActivity.appContext, R.string.text_failure, Toast.LENGTH_SHORT).show();
			}
		} else if ("pref_key_restore_settings".equals(caller) && !new SettingsBackup().isBackup(chosenDir)) {
			// a file that is not a backup leaves everything as it is, and the user is told so
			Toast.makeText(MainActivity.appContext, R.string.text_failure, Toast.LENGTH_SHORT).show();
		} else if ("pref_key_restore_settings".equals(caller)) {
			// A valid backup goes to finishWithPlaylist, the same call that reset makes with null.
			MainActivity.instance.finishWithPlaylist(chosenDir);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a ready main activity the fragment removes itself before loading anything, since
		// almost every helper reads MainActivity statics.
		if (MainActivity.appContext == null || MainActivity.instance == null || !MainActivity.isInitialized) {
			// Remove this fragment when the main activity isn't ready
			getFragmentManager().beginTransaction().remove(this).commit();
			return;
		}

		// The flags are cleared so each created instance starts a fresh session of changes.
		reloadRequired = false;
		restartFlag = false;
		restartRequired = false;
		assignModeChanged = false;
		channelListChanged = false;
		clockChanged = false;
		// The sync state is read once here and isn't checked again while the screen stays open.
		boolean syncInProgress = (settingsHost != null) && settingsHost.hasPendingWork();
		// Order matters: the XML must be loaded before the helpers look up preferences by key.
		loadPreferences();
		updateIptvServerSummary(syncInProgress);
		setupLogosDirPref(syncInProgress);
		updateUdpxySummary();
		updateLanguageSummary();
		updateThemeSummary();
		updateFontSizeSummary();
		// Passing false keeps the stored transparency and info bar position; only a theme change
		// resets them.
		updateTransparency(false);
		updateInfoBarPosition(false);
		updateInfoBarTimeout();
		updateClockSummary();
		updateDecoderSummary();
		updateBufferTypeSummary();
		updateUserAgentSummary();
		updatePlayLastChannelPref();
		updateAfrPref();
		if (syncInProgress) {
			disableManagementPrefs();
		}
		setupBackupPref();
		setupRestorePref();
		setupResetPref();
		// Unlock is added before the review link, so the review link, when present, comes last.
		setupUnlockPref();
		setupReviewPref();
		// The playlist and EPG categories are populated last, after all fixed preferences are set
		// up.
		refreshPrimaryUpdater(syncInProgress);
		refreshSecondaryUpdater(syncInProgress);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			// Fully opaque black (alpha 0xff) behind the preference list.
			view.setBackgroundColor(0xff000000);
		}
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Flags go only to a running host; otherwise the session's changes are dropped.
		if ((settingsHost != null) && settingsHost.isRunning()) {
			settingsHost.updateViewState(channelListChanged, clockChanged);
			// A reload takes precedence: when one is scheduled, assign-mode changes don't call
			// resetDirtyFlags.
			if (reloadRequired) {
				settingsHost.scheduleUpdate(true, false, restartFlag, false);
			} else if (assignModeChanged) {
				settingsHost.resetDirtyFlags();
			}
			// Independent of the reload choice: any restart-worthy change shows the notice.
			if (restartRequired) {
				settingsHost.showMessage(MainActivity.appContext.getString(R.string.text_info),
						MainActivity.appContext.getString(R.string.text_need_restart),
						1,
						5000);
			}
		}
	}

	@Override
	public void onPause() {
		// Unregistered before super, so no callbacks arrive once the screen leaves the foreground.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered after super, so callbacks arrive only while the fragment is resumed.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key is skipped here because a switch on a null String throws.
		if (key == null) {
			return;
		}
		switch (key) {
			case "pref_key_theme":
				// A theme change marks the image cache dirty and resets transparency and info bar
				// position to the new theme's defaults before falling through.
				ImageLoader.markCacheDirty();
				updateTransparency(true);
				updateInfoBarPosition(true);
				// Falls through: theme change also updates the summary and needs a restart
			case "pref_key_language":
			case "pref_key_font_size":
			case "pref_key_transparency":
			case "pref_key_info_bar_position":
			case "pref_key_config":
				// The cast assumes each key in this group is a ListPreference; a null lookup skips
				// only the summary, and restartRequired is still set.
				ListPreference pref = (ListPreference) findPreference(key);
				if (pref != null) {
					pref.setSummary(pref.getEntry());
				}
				restartRequired = true;
				break;
			case "pref_key_decoder":
			case "pref_key_buffer_type":
				pref = (ListPreference) findPreference(key);
				if (pref != null) {
					pref.setSummary(pref.getEntry());
				}
				break;
			case "pref_key_info_bar_timeout":
				// Timeout changes take effect at once through OsdRenderer.resetTimeout, and no
				// restart is flagged.
				OsdRenderer.resetTimeout();
				pref = (ListPreference) findPreference(key);
				if (pref != null) {
					pref.setSummary(pref.getEntry());
				}
				break;
			case "pref_key_iptv_data_server":
				EditTextPreference editPref = (EditTextPreference) findPreference(key);
				// Strips newline, tab and '|' characters (all three are in the regex class) and
				// trims. When that changes the text, writing it back re-enters this listener once
				// with the cleaned value; for example, " host " becomes "host".
				String newText = editPref.getText() != null
						? editPref.getText().replaceAll("[\n|\t]","").trim()
						: null;
				editPref.setText(newText);
				editPref.setSummary(newText != null && newText.length() > 0
						? newText
						: MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
				reloadRequired = true;
				break;
			case "pref_key_logos_dir":
				EditTextAndButtonPreference pref1 = (EditTextAndButtonPreference) findPreference(key);
				newText = pref1.getValue() != null ? pref1.getValue().replaceAll("[\n|\t]","").trim() : null;
				pref1.setValue(newText);
				pref1.setSummary(newText);
				// Only absolute paths trigger the write-permission request.
				if (LogoFileUtils.isAbsolutePath(newText)) {
					MainActivity.instance.checkWritePermission(); // Request for filesystem write permission if needed
				}
				reloadRequired = true;
				break;
			case "pref_key_udpxy_server":
				UDPXYPreference udpxyPref = (UDPXYPreference) findPreference(key);
				String udpxyServer = udpxyPref.getValue();
				udpxyPref.setSummary(TextUtils.isEmpty(udpxyServer)
						? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server)
						: udpxyServer);
				break;
			case "pref_key_user_agent":
				EditTextPreference userAgentPref = (EditTextPreference) findPreference(key);
				// Same cleanup as the data server, but with no reload; only the summary is
				// refreshed.
				String userAgent = userAgentPref.getText() != null
						? userAgentPref.getText().replaceAll("[\n|\t]","").trim()
						: null;
				userAgentPref.setText(userAgent);
				userAgentPref.setSummary(userAgent);
				break;
			case "pref_key_clock_font_size":
			case "pref_key_clock_position":
				clockChanged = true;
				OsdRenderer.resetTimeout();
				pref = (ListPreference) findPreference(key);
				if (pref != null) {
					pref.setSummary(pref.getEntry());
				}
				break;
			case "pref_key_logos_source_playlist":
			case "pref_key_logos_source_epg":
			case "pref_key_logos_source_logos_dir":
				reloadRequired = true;
				break;
			case "pref_key_logos_assign_mode":
				CheckBoxPreference modePref = (CheckBoxPreference) findPreference(key);
				// Checking one of the four mode boxes unchecks the other three, so at most one
				// stays on. Each setChecked writes its value and, while the listener is
				// registered, re-enters this method for that key.
				if (modePref.isChecked()) {
					CheckBoxPreference epgsModePref = (CheckBoxPreference) findPreference(
							"pref_key_epgs_assign_mode");
					epgsModePref.setChecked(false);
					CheckBoxPreference groupsModePref = (CheckBoxPreference) findPreference(
							"pref_key_groups_management_mode");
					groupsModePref.setChecked(false);
					CheckBoxPreference channelsModePref = (CheckBoxPreference) findPreference(
							"pref_key_channels_management_mode");
					channelsModePref.setChecked(false);
					assignModeChanged = true;
				} else {
					assignModeChanged = true;
				}
				break;
			case "pref_key_epgs_assign_mode":
				modePref = (CheckBoxPreference) findPreference(key);
				if (modePref.isChecked()) {
					CheckBoxPreference logosModePref = (CheckBoxPreference) findPreference(
							"pref_key_logos_assign_mode");
					logosModePref.setChecked(false);
					CheckBoxPreference groupsModePref = (CheckBoxPreference) findPreference(
							"pref_key_groups_management_mode");
					groupsModePref.setChecked(false);
					CheckBoxPreference channelsModePref = (CheckBoxPreference) findPreference(
							"pref_key_channels_management_mode");
					channelsModePref.setChecked(false);
					assignModeChanged = true;
				} else {
					// Unlike the other modes, leaving EPG assign mode requests a data reload. This
					// path also runs when checking another mode unchecks it.
					reloadRequired = true;
				}
				break;
			case "pref_key_groups_management_mode":
				modePref = (CheckBoxPreference) findPreference(key);
				if (modePref.isChecked()) {
					CheckBoxPreference epgsModePref = (CheckBoxPreference) findPreference(
							"pref_key_epgs_assign_mode");
					epgsModePref.setChecked(false);
					CheckBoxPreference logosModePref = (CheckBoxPreference) findPreference(
							"pref_key_logos_assign_mode");
					logosModePref.setChecked(false);
					CheckBoxPreference channelsModePref = (CheckBoxPreference) findPreference(
							"pref_key_channels_management_mode");
					channelsModePref.setChecked(false);
					assignModeChanged = true;
				} else {
					assignModeChanged = true;
				}
				break;
			case "pref_key_channels_management_mode":
				modePref = (CheckBoxPreference) findPreference(key);
				if (modePref.isChecked()) {
					CheckBoxPreference epgsModePref = (CheckBoxPreference) findPreference(
							"pref_key_epgs_assign_mode");
					epgsModePref.setChecked(false);
					CheckBoxPreference logosModePref = (CheckBoxPreference) findPreference(
							"pref_key_logos_assign_mode");
					logosModePref.setChecked(false);
					CheckBoxPreference groupsModePref = (CheckBoxPreference) findPreference(
							"pref_key_groups_management_mode");
					groupsModePref.setChecked(false);
					assignModeChanged = true;
				} else {
					assignModeChanged = true;
				}
				break;
			case "pref_key_enable_perfect_remote":
			case "pref_key_show_channels_groups_as_folders":
				channelListChanged = true;
				break;
			case "pref_key_pin":
				// Reset the stored pin time
				PlayerOverlayView.lastInputTime = 0L;
				break;
			case "pref_key_show_clock":
				CheckBoxPreference pref2 = (CheckBoxPreference) findPreference(key);
				updateClockPrefs(pref2.isChecked());
				break;
			case "pref_key_afr":
			case "pref_key_change_system_volume":
			case "pref_key_change_volume_by_left_right_keys":
				// These keys need no immediate action; storing the value is enough.
				break;
			case "pref_key_autostart_at_bootup":
			case "pref_key_play_last_channel_at_startup":
			case "pref_key_reset_to_defaults":
			case "pref_key_backup_settings":
			case "pref_key_restore_settings":
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView is null before the view exists, hence the check; focus goes to the root view
		// each time the fragment starts.
		final View view = getView();
		if (view != null) {
			view.requestFocus();
		}
	}
}
