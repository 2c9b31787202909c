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
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.widget.EditText;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.LogoFileUtils;
import com.valsano.perfectplayer.settings.PlayerSettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Settings jobs J50, J53-J56: the settings screen, udpxy, logos folder, backup / restore / reset, store links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Starts the program and waits until its first sync is done (settings refuse to open during a sync). */
	private static MainActivity startIdle(String... prefs) {
		MainActivity activity = Program.start(prefs);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntil(() -> !sync.hasPendingWork(), 20000));
		return activity;
	}

	/** Menu opens the bottom bar; Right to its Settings button (index 5), then OK; returns the settings screen. */
	private static PlayerSettingsFragment openSettings(MainActivity activity) {
		Carousel bar = Program.field(MainActivity.osd, "auxBar");
		if (!bar.isVisible()) Program.press(activity, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 8 && bar.getSelectedIndex() != 5; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		activity.getFragmentManager().executePendingTransactions();
		PlayerSettingsFragment settings = (PlayerSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull("settings open", settings);
		return settings;
	}

	/** A click on the preference's row in the settings list, as a tap or OK on it. */
	private static void click(PlayerSettingsFragment settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				Program.run(100);
				return;
			}
		}
		throw new AssertionError(key + " not on the settings screen");
	}

	// J50: Settings from the playback bar; a management mode switched on there takes effect in the channel list on Back
	@Test
	public void settingsOpenFromTheBarAndBackAppliesTheChangedMode() {
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		assertTrue(MainActivity.osd.isSettingsVisible());

		click(settings, "pref_key_channels_management_mode");
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_channels_management_mode")).isChecked());
		assertTrue(MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false));

		Program.press(activity, KeyEvent.KEYCODE_BACK);
		FragmentManager fm = activity.getFragmentManager();
		fm.executePendingTransactions();
		assertEquals(0, fm.getBackStackEntryCount());
		assertFalse(MainActivity.osd.isSettingsVisible());
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		assertEquals(6, (int) Program.<Integer>field(panel, "mode2"));
	}

	// J50: settings with a PIN open only after the right PIN; the four assign/management modes exclude each other; the data server address loses tabs and line breaks
	@Test
	public void settingsPinExclusiveModesAndCleanedAddress() throws Exception {
		MainActivity activity = startIdle("pref_key_pin", "2580", "pref_key_epgs_assign_mode", "true");
		Carousel bar = Program.field(MainActivity.osd, "auxBar");
		Program.press(activity, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 8 && bar.getSelectedIndex() != 5; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertFalse(MainActivity.osd.isSettingsVisible());
		enterPin(activity, "2580");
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

	/** groups, EPG assign, logos assign, channels: which are on. */
	private static String modes() {
		StringBuilder b = new StringBuilder();
		for (String k : new String[] {"groups_management", "epgs_assign", "logos_assign", "channels_management"})
			b.append(b.length() > 0 ? " " : "").append(MainActivity.prefs.getBoolean("pref_key_" + k + "_mode", false));
		return b.toString();
	}

	/** Types a PIN on the overlay's keypad (rows 1-2-3 / 4-5-6 / 7-8-9 / _-0-OK). */
	private static void enterPin(MainActivity activity, String pin) {
		PinDialogWindow pad = Program.field(MainActivity.osd, "captionLayer");
		assertTrue(pad != null && pad.isVisible());
		for (char c : (pin + "k").toCharArray()) {
			int row = c == 'k' || c == '0' ? 3 : (c - '1') / 3;
			int column = c == 'k' ? 2 : c == '0' ? 1 : (c - '1') % 3;
			for (int i = 0; i < 4 && pad.getSelectedIndex() != row; i++)
				Program.press(activity, pad.getSelectedIndex() < row ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
			for (int i = 0; i < 3 && ((SelectableGroup) pad.getSelectedItem()).getSelectedIndex() != column; i++)
				Program.press(activity, ((SelectableGroup) pad.getSelectedItem()).getSelectedIndex() < column
						? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
			Program.press(activity, KeyEvent.KEYCODE_ENTER);
		}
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

	// J53: the udpxy dialog stores "address:port" and shows it; a port outside 0..65535, a non-number or no address clears the setting
	@Test
	public void udpxyDialogStoresAddressAndPort() {
		MainActivity activity = startIdle();
		PlayerSettingsFragment settings = openSettings(activity);
		enterUdpxy(settings, " 127.0.0.1 ", "65535");
		assertEquals("127.0.0.1:65535", MainActivity.prefs.getString("pref_key_udpxy_server", null));
		assertEquals("127.0.0.1:65535", settings.findPreference("pref_key_udpxy_server").getSummary().toString());

		for (String[] bad : new String[][] {{"127.0.0.1", "65536"}, {"127.0.0.1", "port"}, {"", "4022"}}) {
			enterUdpxy(settings, "127.0.0.1", "4022");
			assertEquals("127.0.0.1:4022", MainActivity.prefs.getString("pref_key_udpxy_server", null));
			enterUdpxy(settings, bad[0], bad[1]);
			assertNull(bad[0] + ":" + bad[1], MainActivity.prefs.getString("pref_key_udpxy_server", null));
			assertEquals(activity.getString(com.lotus.live.R.string.pref_general_summary_udpxy_server),
					settings.findPreference("pref_key_udpxy_server").getSummary().toString());
		}
	}

	// J54: the logos folder: its button opens the folder picker at the typed path, the chosen folder fills the field, OK stores it (cleaned) and the logos are read there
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
}
