package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.DialogPreference;
import android.widget.EditText;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.LogoFileUtils;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Settings jobs: the settings screen, udpxy, logos folder, backup / restore / reset, store links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private HttpServer server;

	@Before
	@After
	public void stop() throws InterruptedException {
		if (server != null) server.stop(0);
		// a sync thread left running would share the static stop flag and databases with the next program
		Program.stopSyncThreads();
	}

	/** Starts the program and waits until its first sync is done (settings refuse to open during a sync). */
	private static MainActivity startIdle(String... prefs) {
		MainActivity activity = Program.start(prefs);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));
		return activity;
	}

	/** Menu opens the bottom bar; Right to its Settings button (index 5), then OK; returns the settings screen. */
	private static PlayerSettingsFragment openSettings(MainActivity activity) {
		pressSettingsButton(activity);
		PlayerSettingsFragment settings = (PlayerSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull("settings open", settings);
		return settings;
	}

	private static void pressSettingsButton(MainActivity activity) {
		Carousel bar = Program.field(MainActivity.osd, "auxBar");
		if (!bar.isVisible()) Program.press(activity, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 8 && bar.getSelectedIndex() != 5; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		activity.getFragmentManager().executePendingTransactions();
	}

	/** A click on the preference's row in the settings list, as a tap or OK on it. */
	private static void click(PlayerSettingsFragment settings, String key) {
		click(settings, settings.findPreference(key));
	}

	private static void click(PlayerSettingsFragment settings, Preference pref) {
		ListView list = settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				Program.run(100);
				return;
			}
		}
		throw new AssertionError(pref + " not on the settings screen");
	}

	// Settings from the playback bar; a management mode and a channel-list setting changed there take effect on Back
	@Test
	public void settingsOpenFromTheBarAndBackAppliesTheChangedMode() {
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		assertTrue(MainActivity.osd.isSettingsVisible());

		click(settings, "pref_key_channels_management_mode");
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_channels_management_mode")).isChecked());
		assertTrue(MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false));
		click(settings, "pref_key_show_channels_groups_as_folders");

		Program.press(activity, KeyEvent.KEYCODE_BACK);
		FragmentManager fm = activity.getFragmentManager();
		fm.executePendingTransactions();
		assertEquals(0, fm.getBackStackEntryCount());
		assertFalse(MainActivity.osd.isSettingsVisible());
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		assertEquals(6, (int) Program.<Integer>field(panel, "mode2"));
		// the channel-list change makes the return apply the remote setting too: off, so its service is stopped
		Intent service = shadowOf(activity).getNextStoppedService();
		assertEquals(StandbyService.class.getName(), service.getComponent().getClassName());
	}

	// settings refuse to open while a sync runs ("please wait"); with a PIN they open only after the right PIN;
	// the four assign/management modes exclude each other; the data server address loses tabs and line breaks
	@Test
	public void settingsWaitForSyncAndPinExclusiveModesAndCleanedAddress() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		server = Program.serve(new HashMap<>());
		Program.serveWhenReleased(server, "/list.m3u", release, "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n");
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"),
				"pref_key_pin", "2580", "pref_key_epgs_assign_mode", "true");
		Program.run(300);
		pressSettingsButton(activity);
		assertFalse(MainActivity.osd.isSettingsVisible());
		assertNull(Program.field(MainActivity.osd, "captionLayer"));
		Carousel popup = Program.field(MainActivity.osd, "bookmarkLayer");
		assertTrue(popup.isVisible());
		assertEquals(activity.getString(com.lotus.live.R.string.text_please_wait), ((OverlayBadge) popup.getItems().get(0)).primaryTextValue);
		release.countDown();
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));

		pressSettingsButton(activity);
		ListJobsTest.enterPin(activity, "2581");
		assertFalse(MainActivity.osd.isSettingsVisible());
		pressSettingsButton(activity);
		ListJobsTest.enterPin(activity, "2580");
		activity.getFragmentManager().executePendingTransactions();
		PlayerSettingsFragment settings = (PlayerSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(settings);

		click(settings, "pref_key_groups_management_mode");
		assertEquals("groups on, EPG assign off", "true false false false", modes());
		click(settings, "pref_key_logos_assign_mode");
		assertEquals("false false true false", modes());
		click(settings, "pref_key_channels_management_mode");
		assertEquals("false false false true", modes());

		click(settings, "pref_key_iptv_data_server");
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("pref_key_iptv_data_server")).getDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(" http://127.0.0.1:1/\tdata|\n ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.run(200);
		assertEquals("http://127.0.0.1:1/data", MainActivity.prefs.getString("pref_key_iptv_data_server", null));
		assertEquals("http://127.0.0.1:1/data", settings.findPreference("pref_key_iptv_data_server").getSummary().toString());
	}

	// a new theme brings its own transparency and info-bar position, and Back tells that a restart is needed
	@Test
	public void themeChangeTakesTheThemeDefaultsAndAsksForRestart() {
		MainActivity activity = startIdle("pref_key_theme", "classic", "pref_key_transparency", "5");
		PlayerSettingsFragment settings = openSettings(activity);
		click(settings, "pref_key_theme");
		AlertDialog list = (AlertDialog) ((DialogPreference) settings.findPreference("pref_key_theme")).getDialog();
		list.getListView().performItemClick(null, 2, 2); // split
		Program.run(200);
		assertEquals("split", MainActivity.prefs.getString("pref_key_theme", null));
		assertEquals("3", MainActivity.prefs.getString("pref_key_transparency", null));
		assertEquals(ThemeResources.getInfoBarPosition("split"), MainActivity.prefs.getString("pref_key_info_bar_position", null));

		back(activity);
		Program.run(200);
		Carousel popup = Program.field(MainActivity.osd, "bookmarkLayer");
		assertTrue(popup.isVisible());
		assertEquals(activity.getString(com.lotus.live.R.string.text_need_restart),
				((OverlayBadge) popup.getItems().get(0)).primaryTextValue);
	}

	/** groups, EPG assign, logos assign, channels: which are on. */
	private static String modes() {
		StringBuilder b = new StringBuilder();
		for (String k : new String[] {"groups_management", "epgs_assign", "logos_assign", "channels_management"})
			b.append(b.length() > 0 ? " " : "").append(MainActivity.prefs.getBoolean("pref_key_" + k + "_mode", false));
		return b.toString();
	}

	/** Opens a dialog preference by its row, fills the two udpxy fields, confirms. */
	private static void enterUdpxy(PlayerSettingsFragment settings, String address, String port) {
		click(settings, "pref_key_udpxy_server");
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("pref_key_udpxy_server")).getDialog();
		((EditText) dialog.findViewById(com.lotus.live.R.id.etAddress)).setText(address);
		((EditText) dialog.findViewById(com.lotus.live.R.id.etPort)).setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.run(200);
	}

	// the udpxy dialog stores "address:port" and shows it; a port outside 0..65535, a non-number or no address clears the setting
	@Test
	public void udpxyDialogStoresAddressAndPort() {
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		enterUdpxy(settings, " 127.0.0.1 ", "65535");
		assertEquals("127.0.0.1:65535", MainActivity.prefs.getString("pref_key_udpxy_server", null));
		assertEquals("127.0.0.1:65535", settings.findPreference("pref_key_udpxy_server").getSummary().toString());
		click(settings, "pref_key_udpxy_server"); // opened again, the dialog shows the two parts
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("pref_key_udpxy_server")).getDialog();
		assertEquals("127.0.0.1", ((EditText) dialog.findViewById(com.lotus.live.R.id.etAddress)).getText().toString());
		assertEquals("65535", ((EditText) dialog.findViewById(com.lotus.live.R.id.etPort)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Program.run(200);

		for (String[] bad : new String[][] {{"127.0.0.1", "65536"}, {"127.0.0.1", "port"}, {"", "4022"}}) {
			enterUdpxy(settings, "127.0.0.1", "4022");
			assertEquals("127.0.0.1:4022", MainActivity.prefs.getString("pref_key_udpxy_server", null));
			enterUdpxy(settings, bad[0], bad[1]);
			assertNull(bad[0] + ":" + bad[1], MainActivity.prefs.getString("pref_key_udpxy_server", null));
			assertEquals(activity.getString(com.lotus.live.R.string.pref_general_summary_udpxy_server),
					settings.findPreference("pref_key_udpxy_server").getSummary().toString());
		}
	}

	// the logos folder: its button opens the folder picker at the typed path, the chosen folder fills the field, OK stores it (cleaned) and the logos are read there
	@Test
	public void logosFolderIsPickedAndUsed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File typed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "typed");
		File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my logos");
		chosen.mkdirs();
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		click(settings, "pref_key_logos_dir");
		EditTextAndButtonPreference pref = (EditTextAndButtonPreference) settings.findPreference("pref_key_logos_dir");
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		pref.getEditText().setText(typed.getPath());
		pref.getButton().performClick();

		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FilePicker.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(typed.getPath(), picker.intent.getStringExtra("startDir"));
		assertTrue(picker.intent.getBooleanExtra("selectDir", false));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", "\t" + chosen.getPath() + "\n").putExtra("caller", "pref_key_logos_dir"));
		assertEquals("\t" + chosen.getPath() + "\n", pref.getEditText().getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.run(200);

		assertEquals(chosen.getPath(), MainActivity.prefs.getString("pref_key_logos_dir", null));
		assertEquals(chosen.getPath(), pref.getSummary().toString());
		assertEquals(chosen.getPath(), LogoFileUtils.getLogosDir());
	}

	private static void back(MainActivity activity) {
		Program.press(activity, KeyEvent.KEYCODE_BACK);
		activity.getFragmentManager().executePendingTransactions();
		assertFalse(MainActivity.osd.isSettingsVisible());
	}

	private static File appFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static Map<String, String> zipEntries(File zip) throws Exception {
		Map<String, String> out = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				out.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return out;
	}

	// Backup writes a .ppbck (settings, playlists, customs files) into the chosen folder; Restore of it clears the settings,
	// stops the sync deleting the channel cache, imports the backup and starts the program anew, which loads the restored playlist
	@Test
	public void backupThenRestoreBringsBackSettingsAndPlaylists() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		server = Program.serve(Collections.singletonMap("list.m3u",
				"#EXTM3U\n#EXTINF:-1,Channel One\nhttp://127.0.0.1:1/one.ts\n".getBytes(StandardCharsets.UTF_8)));
		Files.write(appFile("channelsOrder.txt").toPath(), "Channel One\n".getBytes(StandardCharsets.UTF_8));
		MainActivity activity = startIdle("pref_key_playlist_1", Program.url(server, "list.m3u"),
				"pref_key_user_agent", "Agent 7", "pref_key_show_clock", "true");
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 1, 20000));

		PlayerSettingsFragment settings = openSettings(activity);
		click(settings, "pref_key_backup_settings");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(picker.intent.getBooleanExtra("selectDir", false));
		File dir = appFile("backups");
		dir.mkdirs();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", dir.getPath()).putExtra("caller", "pref_key_backup_settings"));
		File[] made = dir.listFiles();
		assertEquals(1, made.length);
		assertTrue(made[0].getName(), made[0].getName().matches("\\d{14}\\.ppbck"));
		Map<String, String> zip = zipEntries(made[0]);
		assertEquals(new HashSet<>(Arrays.asList("settingsBackup.xml", "channelsOrder.txt")), zip.keySet());
		String xml = zip.get("settingsBackup.xml");
		assertTrue(xml, xml.contains("url=\"" + Program.url(server, "list.m3u") + "\" format=\"m3u\""));
		assertTrue(xml, xml.contains("<UserAgent>Agent 7</UserAgent>") && xml.contains("<ShowClock>true</ShowClock>"));

		// things change after the backup
		MainActivity.prefs.edit().putString("pref_key_user_agent", "Other").putString("pref_key_pin", "1111").commit();
		appFile("channelsOrder.txt").delete();

		click(settings, "pref_key_restore_settings");
		picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(".ppbck", picker.intent.getStringExtra("filterExt"));
		assertFalse(picker.intent.getBooleanExtra("selectDir", true));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", made[0].getPath()).putExtra("caller", "pref_key_restore_settings"));
		assertTrue(Program.runUntil(activity::isFinishing, 10000));

		assertEquals("Agent 7", MainActivity.prefs.getString("pref_key_user_agent", null));
		assertTrue(MainActivity.prefs.getBoolean("pref_key_show_clock", false));
		assertFalse(MainActivity.prefs.contains("pref_key_pin"));
		assertTrue(appFile("channelsOrder.txt").exists());
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class, relaunch).setup();
		ChannelListPanel restored = Program.field(MainActivity.osd, "channelPanel");
		assertTrue(Program.runUntil(() -> restored.getChannels() != null && restored.getChannels().size() == 1, 20000));
		assertEquals("Channel One", restored.getChannels().get(0).uniqueKey);
	}

	// Reset to defaults asks first; Yes clears every setting, deletes the channel and EPG caches and starts anew with no playlist;
	// the old program destroyed after the new one started leaves it running: syncing, taking keys, closing cleanly
	@Test
	public void resetToDefaultsClearsSettingsAndCaches() throws Exception {
		server = Program.serve(Collections.singletonMap("list.m3u",
				"#EXTM3U\n#EXTINF:-1,Channel One\nhttp://127.0.0.1:1/one.ts\n".getBytes(StandardCharsets.UTF_8)));
		MainActivity activity = startIdle("pref_key_playlist_1", Program.url(server, "list.m3u"), "pref_key_theme", "split");
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 1, 20000));
		assertTrue(activity.getDatabasePath("playlist.db").exists());

		PlayerSettingsFragment settings = openSettings(activity);
		click(settings, "pref_key_reset_to_defaults");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Program.run(1500);
		assertFalse(activity.isFinishing());
		assertEquals("split", MainActivity.prefs.getString("pref_key_theme", null));

		click(settings, "pref_key_reset_to_defaults");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Program.runUntil(activity::isFinishing, 10000));
		assertFalse(MainActivity.prefs.contains("pref_key_theme"));
		assertFalse(activity.getDatabasePath("playlist.db").exists());
		assertFalse(activity.getDatabasePath("epg.db").exists());

		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		new Instrumentation().callActivityOnDestroy(activity);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));
		ChannelListPanel fresh = Program.field(MainActivity.osd, "channelPanel");
		assertTrue(fresh.getChannels() == null || fresh.getChannels().isEmpty());
		assertTrue(sync.isRunning());
		assertTrue(MainActivity.database.database.isOpen());
		Program.press(next.get(), KeyEvent.KEYCODE_MENU);
		assertTrue(((Carousel) Program.field(MainActivity.osd, "auxBar")).isVisible());
		next.destroy();
	}

	// a restore from a file that is not a backup keeps every setting and playlist, and says it failed
	@Test
	public void aDamagedBackupRestoresNothingAndSaysSo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = startIdle("pref_key_playlist_1", "http://127.0.0.1:1/list.m3u", "pref_key_user_agent", "Agent 7");
		List<String> playlists = rows("playlist.db", "SELECT num_pref, url FROM playlist");
		assertEquals(1, playlists.size());
		File damaged = appFile("damaged.ppbck");
		Files.write(damaged.toPath(), "PK\u0003\u0004 cut short".getBytes(StandardCharsets.ISO_8859_1));
		pick(activity, openSettings(activity), "pref_key_restore_settings", damaged.getPath());
		Program.run(1500);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(com.lotus.live.R.string.text_failure), ShadowToast.getTextOfLatestToast());
		assertEquals("Agent 7", MainActivity.prefs.getString("pref_key_user_agent", null));
		assertEquals(playlists, rows("playlist.db", "SELECT num_pref, url FROM playlist"));
	}

	// a playlist slot opened and confirmed with nothing changed is not downloaded again on leaving the settings
	@Test
	public void anUnchangedPlaylistSlotIsNotReloaded() throws Exception {
		Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
		server = EpgJobsTest.serveCounting(Collections.singletonMap("list.m3u",
				"#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n".getBytes(StandardCharsets.UTF_8)), hits);
		MainActivity activity = startIdle("pref_key_playlist_1", Program.url(server, "list.m3u") + ";m3u;Mine");
		int loads = hits.get("list.m3u").get();
		DataJobsTest.editSlot((DialogPreference) openSettings(activity).findPreference("pref_key_playlist_1"), dialog -> { });
		back(activity);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));
		assertEquals(loads, hits.get("list.m3u").get());
	}

	/** The settings row showing this title (rows added in code have no key). */
	private static Preference row(PlayerSettingsFragment settings, int title) {
		ListAdapter adapter = ((ListView) settings.getView().findViewById(android.R.id.list)).getAdapter();
		String text = RuntimeEnvironment.getApplication().getString(title);
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && text.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle())))
				return (Preference) adapter.getItem(i);
		return null;
	}

	// "Unlock full version" goes to the store's billing, which leaves it unpaid: everything stays locked;
	// "Leave a review" shows from two days after the first settings visit, opens the store page once, then stays away
	@Test
	public void unlockStaysLockedAndReviewLinkShowsOnce() {
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		assertNull(row(settings, com.lotus.live.R.string.pref_title_leave_a_review));
		assertTrue(MainActivity.prefs.getLong("pref_key_first_settings_showed", 0) > 0);

		Preference unlock = row(settings, com.lotus.live.R.string.pref_title_unlock_full_version);
		click(settings, unlock);
		assertFalse(MainActivity.fullVersionUnlocked);
		assertTrue(unlock.isEnabled());
		for (String k : new String[] {"pref_key_transparency", "pref_key_info_bar_timeout", "pref_key_play_last_channel_at_startup"})
			assertFalse(k, settings.findPreference(k).isEnabled());
		back(activity);

		long day = 24L * 3600 * 1000;
		MainActivity.prefs.edit().putLong("pref_key_first_settings_showed", System.currentTimeMillis() - day).commit();
		settings = openSettings(activity);
		assertNull(row(settings, com.lotus.live.R.string.pref_title_leave_a_review));
		back(activity);

		MainActivity.prefs.edit().putLong("pref_key_first_settings_showed", System.currentTimeMillis() - 3 * day).commit();
		settings = openSettings(activity);
		Preference review = row(settings, com.lotus.live.R.string.pref_title_leave_a_review);
		assertNotNull(review);
		click(settings, review);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertTrue(MainActivity.prefs.getLong("pref_key_last_app_reviewed", 0) > 0);
		back(activity);

		settings = openSettings(activity);
		assertNull(row(settings, com.lotus.live.R.string.pref_title_leave_a_review));
	}

	/** The rows of a query on one of the program's databases, each row's columns joined by '|'. */
	private static List<String> rows(String database, String sql) {
		List<String> out = new ArrayList<>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
				out.add(b.toString());
			}
		}
		return out;
	}

	/** A click on a backup/restore row, then the file picker answers with path. */
	private static ShadowActivity.IntentForResult pick(MainActivity activity, PlayerSettingsFragment settings, String key, String path) {
		click(settings, key);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FilePicker.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", path).putExtra("caller", key));
		return picker;
	}

	// every kind of playlist (format, name, VOD, shown) and EPG source (user id, JTV/XMLTV, download case, shift)
	// comes back from a backup unchanged; a restore unpacks only the files a backup holds
	@Test
	public void backupRoundTripKeepsPlaylistAndEpgKinds() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = startIdle();
		PlaylistEntry xspf = new PlaylistEntry();
		xspf.position = 1; xspf.url = "http://127.0.0.1:1/list.xspf"; xspf.type = 3; xspf.name = "Mine"; xspf.visible = false;
		PlaylistEntry xc = new PlaylistEntry();
		xc.position = 2; xc.url = "http://127.0.0.1:1/get.php?username=u&password=p"; xc.type = 2; xc.disabled = true;
		PlaylistSyncThread.playlistStore.addPlaylist(xspf);
		PlaylistSyncThread.playlistStore.addPlaylist(xc);
		EpgSource jtv = new EpgSource();
		jtv.userId = "u7"; jtv.numPref = 1; jtv.sourceName = "http://127.0.0.1:1/jtv.zip"; jtv.type = 2; jtv.priority = 4; jtv.shift = -3;
		EpgSource xmltv = new EpgSource();
		xmltv.numPref = 2; xmltv.sourceName = "http://127.0.0.1:1/guide.xml"; xmltv.priority = 3; xmltv.shift = 12;
		PlaylistSyncThread.epgStore.addSource(jtv);
		PlaylistSyncThread.epgStore.addSource(xmltv);
		String playlistsSql = "SELECT num_pref, url, format, name, vod, checked, active FROM playlist ORDER BY num_pref";
		String epgSql = "SELECT id_user, num_pref, url, format, download_case, shift FROM epg_source ORDER BY num_pref";
		List<String> playlists = rows("playlist.db", playlistsSql);
		List<String> epgs = rows("epg.db", epgSql);
		assertEquals(2, playlists.size());
		assertEquals(2, epgs.size());

		PlayerSettingsFragment settings = openSettings(activity);
		File dir = appFile("backups");
		dir.mkdirs();
		pick(activity, settings, "pref_key_backup_settings", dir.getPath());
		File backup = dir.listFiles()[0];
		// a file no backup holds, slipped into the archive
		File tampered = new File(dir, "tampered.ppbck");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(backup));
		     ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(in.readAllBytes());
			}
			out.putNextEntry(new ZipEntry("other.txt"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
		}

		pick(activity, settings, "pref_key_restore_settings", tampered.getPath());
		assertTrue(Program.runUntil(activity::isFinishing, 10000));
		assertEquals(playlists, rows("playlist.db", playlistsSql));
		assertEquals(epgs, rows("epg.db", epgSql));
		assertFalse(appFile("other.txt").exists());
	}
}
