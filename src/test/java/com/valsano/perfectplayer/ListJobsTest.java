package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.PinDialogWindow;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.player.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Channel list jobs, driven by the remote's keys on a served playlist. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
	private static final String M3U = "#EXTM3U\n"
			+ "#EXTINF:-1 group-title=\"News\",Alpha News\nhttp://127.0.0.1:1/alpha.ts\n"
			+ "#EXTINF:-1 group-title=\"News\",Bravo News\nhttp://127.0.0.1:1/bravo.ts\n"
			+ "#EXTINF:-1 group-title=\"Sport\",Charlie Sport\nhttp://127.0.0.1:1/charlie.ts\n"
			+ "#EXTINF:-1 group-title=\"Sport\",Delta Sport\nhttp://127.0.0.1:1/delta.ts\n";
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Starts the program on the served playlist (with the hw engine stand-in) and waits for the list. */
	private MainActivity startWithList(String... prefs) throws Exception {
		server = Program.serve(Collections.singletonMap("list.m3u", M3U.getBytes(StandardCharsets.UTF_8)));
		String[] all = new String[prefs.length + 4];
		all[0] = "pref_key_playlist_1";
		all[1] = Program.url(server, "list.m3u");
		all[2] = "pref_key_decoder";
		all[3] = "hw";
		System.arraycopy(prefs, 0, all, 4, prefs.length);
		MainActivity activity = Program.start(all);
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() >= 4, 20000));
		// the list opens by itself once the channels are in
		assertTrue(Program.runUntil(panel::isVisible, 3000));
		return activity;
	}

	static ChannelListPanel panel() {
		return Program.field(MainActivity.osd, "channelPanel");
	}

	private static VideoPlayer player() {
		return Program.field(MainActivity.osd, "player");
	}

	/** The engine refuses a switch while a channel is still loading (3 s); waits that out as a viewer does. */
	private static void settle() {
		Program.runUntil(() -> player().canSwitchChannel(), 4000);
	}

	/** OK held down: the key, its long-press repeat, the release. */
	private static void longPressOk(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
		Program.run(200);
	}

	/** Opens the channel menu on the selected row (OK held), walks Down to the item and presses OK. */
	static void menuAction(MainActivity activity, int actionId) {
		longPressOk(activity);
		MediaListMenu menu = Program.field(MainActivity.osd, "infoPopup");
		for (int i = 0; i < 30 && menu.getSelectedActionId() != actionId; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(actionId, menu.getSelectedActionId());
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
	}

	static ArrayList<String> shown() {
		ArrayList<String> names = new ArrayList<>();
		for (Panel item : panel().getItems()) {
			ChannelItem channel = ((OverlayBadge) item).mediaItem;
			names.add(channel == null ? null : channel.uniqueKey);
		}
		return names;
	}

	static String file(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static String playing() {
		ChannelItem media = player().getCurrentSource();
		return media == null ? null : media.uniqueKey;
	}

	// the list shows at start, Down/Up move, OK plays the selection; channel up/down zap with the list closed; digits pick a number; OK opens the list again, Left/Right step through the groups
	@Test
	public void browseZapAndNumberEntry() throws Exception {
		MainActivity activity = startWithList();
		ChannelListPanel panel = panel();
		assertEquals("Alpha News", panel.getSelectedChannel().uniqueKey);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("Bravo News", panel.getSelectedChannel().uniqueKey);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> "Bravo News".equals(playing()), 3000));
		assertFalse(panel.isVisible());

		settle();
		Program.press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
		assertTrue(Program.runUntil(() -> "Charlie Sport".equals(playing()), 3000));
		settle();
		Program.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
		settle();
		Program.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
		assertTrue(Program.runUntil(() -> "Alpha News".equals(playing()), 3000));

		settle();
		Program.press(activity, KeyEvent.KEYCODE_4);
		assertTrue(Program.runUntil(() -> "Delta Sport".equals(playing()), 5000));

		// Right and Left step through the groups
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("Alpha News", "Bravo News"), shown());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("Charlie Sport", "Delta Sport"), shown());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(Arrays.asList("Alpha News", "Bravo News"), shown());
	}

	// number entry: a leading 0 is ignored, and a digit that makes the number larger than the list starts a new number
	@Test
	public void numberEntryRules() throws Exception {
		MainActivity activity = startWithList();
		for (int key : new int[] {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3})
			Program.press(activity, key);
		assertTrue(Program.runUntil(() -> "Charlie Sport".equals(playing()), 5000));
	}

	// the group the list was left in is where it opens on the next start
	@Test
	public void theListReopensInTheGroupItWasLeftIn() throws Exception {
		MainActivity activity = startWithList();
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("Charlie Sport", "Delta Sport"), shown());
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);

		Program.start();
		assertTrue(Program.runUntil(() -> panel().getChannels() != null && panel().isVisible(), 20000));
		assertEquals(Arrays.asList("Charlie Sport", "Delta Sport"), shown());
	}

	// the channel menu adds the selected channel to favourites (kept in channelsCustoms.xml); "favourites" shows only them
	@Test
	public void favouritesAreStoredAndFilterTheList() throws Exception {
		MainActivity activity = startWithList();
		ChannelListPanel panel = panel();
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Charlie Sport", panel.getSelectedChannel().uniqueKey);
		menuAction(activity, 4);
		assertTrue(ChannelCustoms.isFavorite(panel.getChannels().get(2)));
		assertTrue(file("channelsCustoms.xml"), file("channelsCustoms.xml").contains("favorite=\"yes\""));

		menuAction(activity, 11);
		assertTrue(MainActivity.prefs.getBoolean("pref_key_channels_list_in_favorites", false));
		assertEquals(Arrays.asList("Charlie Sport"), shown());
	}

	/** Moves the search window's letter column down to the letter and picks it with OK. */
	private static void pickLetter(MainActivity activity, SearchMenu search, String letter) {
		for (int i = 0; i < 40 && !letter.equals(((OverlayBadge) search.getSelectedItem()).primaryTextValue); i++)
			Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
	}

	// "Search channel" offers the letters that occur in the names; each picked letter narrows the names, one left plays on OK
	@Test
	public void searchByOnScreenLetters() throws Exception {
		MainActivity activity = startWithList();
		menuAction(activity, 17);
		SearchMenu search = Program.field(MainActivity.osd, "channelList");
		assertTrue(search.isVisible());
		assertEquals(0, search.getSelectedIndex());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, search.getSelectedIndex());

		pickLetter(activity, search, "L");
		// "l" occurs in Alpha, Charlie and Delta: the next letters are those after it
		ArrayList<String> letters = new ArrayList<>();
		for (Panel item : search.getItems()) letters.add(((OverlayBadge) item).primaryTextValue);
		assertEquals(Arrays.asList("I", "P", "T"), letters);
		pickLetter(activity, search, "T");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> "Delta Sport".equals(playing()), 3000));
	}

	// in the free version Right on "Search channel" starts no speech recogniser (the licence check stays)
	@Test
	public void voiceSearchNeedsTheFullVersion() throws Exception {
		MainActivity activity = startWithList();
		longPressOk(activity);
		MediaListMenu menu = Program.field(MainActivity.osd, "infoPopup");
		for (int i = 0; i < 30 && menu.getSelectedActionId() != 17; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(Program.field(MainActivity.osd, "channelList"));
	}

	/** Menu shows the aux bar; Left to its Settings button; OK. */
	private static void pressSettingsButton(MainActivity activity) {
		Program.press(activity, KeyEvent.KEYCODE_MENU);
		Carousel bar = Program.field(MainActivity.osd, "auxBar");
		for (int i = 0; i < 7 && bar.getSelectedIndex() != 5; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
	}

	/** Settings from the aux bar (they open once the playlist pass is done), the preference switched there, Back. */
	static void changeInSettings(MainActivity activity, String key, boolean value) {
		assertTrue(Program.runUntilIdle(sync(), 10000));
		pressSettingsButton(activity);
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
		MainActivity.prefs.edit().putBoolean(key, value).apply();
		Program.press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(Program.runUntilIdle(sync(), 10000));
		assertTrue(panel().isVisible());
	}

	static PlaylistSyncThread sync() {
		return Program.field(MainActivity.osd, "busyDialog");
	}

	// channels management mode (set in Settings) lets Down move the selected channel; "Save" writes channelsOrder.txt
	@Test
	public void manualChannelOrderIsSaved() throws Exception {
		MainActivity activity = startWithList();
		ChannelListPanel panel = panel();
		changeInSettings(activity, "pref_key_channels_management_mode", true);
		assertEquals(6, panel.getMode());
		// Down moves the selected channel itself one place down
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(Arrays.asList("Bravo News", "Charlie Sport", "Alpha News", "Delta Sport"), shown());
		menuAction(activity, 25);
		String order = file("channelsOrder.txt");
		assertTrue(order, order.indexOf("Charlie Sport") < order.indexOf("Alpha News") && order.indexOf("Alpha News") < order.indexOf("Delta Sport"));
	}

	// in groups management mode the group picker beside the list moves the selected channel into another group or a new one named in a dialog (channelsCustoms.xml)
	@Test
	public void channelIsAssignedToAnotherGroup() throws Exception {
		MainActivity activity = startWithList();
		ChannelListPanel panel = panel();
		changeInSettings(activity, "pref_key_groups_management_mode", true);
		assertEquals(5, panel.getMode());
		menuAction(activity, 2);
		// the picker beside the list starts on the selected channel's group; Down moves it, OK assigns
		Carousel picker = Program.field(panel, "groupEditView");
		assertTrue(panel.isAdditionalVisible());
		assertEquals("News", ((OverlayBadge) picker.getSelectedItem()).primaryTextValue);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		ChannelItem alpha = panel.getChannels().get(0);
		assertEquals("Alpha News", alpha.uniqueKey);
		assertEquals("Sport", alpha.country);
		assertTrue(file("channelsCustoms.xml"), file("channelsCustoms.xml").contains("channelName=\"alpha news\" groupTitle=\"Sport\""));

		// the picker's first row asks for a new group's name
		for (int i = 0; i < 4 && picker.getSelectedIndex() != 0; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(" Kids ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.run(200);
		assertEquals("Kids", panel.getChannels().get(0).country);
	}

	// "Hide group" on a group row in groups management mode hides it (channelsCustoms.xml); the normal list and the search then leave it out
	@Test
	public void hiddenGroupLeavesTheList() throws Exception {
		MainActivity activity = startWithList("pref_key_show_channels_groups_as_folders", "true");
		ChannelListPanel panel = panel();
		changeInSettings(activity, "pref_key_groups_management_mode", true);
		// folder view: "All channels", then the groups
		assertEquals(Arrays.asList(null, "News", "Sport"), shown());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		menuAction(activity, 6);
		assertTrue(ChannelCustoms.isGroupHidden(panel.getChannels().get(0)));
		assertFalse(ChannelCustoms.isGroupHidden(panel.getChannels().get(2)));
		assertTrue(file("channelsCustoms.xml"), file("channelsCustoms.xml").contains("hidden=\"yes\""));
		assertEquals(3, shown().size());

		changeInSettings(activity, "pref_key_groups_management_mode", false);
		assertEquals(1, panel.getMode());
		assertEquals(Arrays.asList(null, "Sport"), shown());
		// nor does the search offer its channels' letters
		menuAction(activity, 17);
		SearchMenu search = Program.field(MainActivity.osd, "channelList");
		ArrayList<String> letters = new ArrayList<>();
		for (Panel item : search.getItems()) letters.add(((OverlayBadge) item).primaryTextValue);
		assertTrue(letters.toString(), letters.contains("S") && !letters.contains("N") && !letters.contains("W"));
	}

	/** Types the PIN on the on-screen keypad (rows 1-2-3, 4-5-6, 7-8-9, delete-0-OK) with the arrows and OK, then OK. */
	static void enterPin(MainActivity activity, String pin) {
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
			assertEquals(row, pad.getSelectedIndex());
			assertEquals(column, ((SelectableGroup) pad.getSelectedItem()).getSelectedIndex());
			Program.press(activity, KeyEvent.KEYCODE_ENTER);
		}
	}

	// "Lock channel" asks for the PIN first; the right PIN locks it in channelsCustoms.xml; unlocking soon after needs no PIN
	@Test
	public void lockingAChannelTakesThePin() throws Exception {
		MainActivity activity = startWithList("pref_key_pin", "2580");
		ChannelListPanel panel = panel();
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		menuAction(activity, 5);
		enterPin(activity, "2580");
		assertNull(Program.field(MainActivity.osd, "captionLayer"));
		ChannelItem bravo = panel.getChannels().get(1);
		assertTrue(ChannelCustoms.isLocked(bravo));
		assertTrue(bravo.catchupEnabled);
		assertTrue(file("channelsCustoms.xml"), file("channelsCustoms.xml").contains("locked=\"yes\""));

		// within 15 minutes of the right PIN, "Unlock channel" asks no more
		menuAction(activity, 5);
		assertNull(Program.field(MainActivity.osd, "captionLayer"));
		assertFalse(ChannelCustoms.isLocked(bravo));
		assertFalse(file("channelsCustoms.xml").contains("locked=\"yes\""));
	}

	// OK on a locked channel or a channel of a locked group asks for the PIN; a wrong PIN plays nothing, the right one plays and opens a 15-minute window
	@Test
	public void lockedChannelPlaysOnlyWithThePin() throws Exception {
		writeFile("channelsCustoms.xml", "<?xml version='1.0' encoding='UTF-8' ?>\n<ChannelsCustoms>\n"
				+ "<ChannelCustom channelName=\"bravo news\" locked=\"yes\">\n</ChannelCustom>\n"
				+ "<GroupCustom groupTitle=\"Sport\" locked=\"yes\">\n</GroupCustom>\n</ChannelsCustoms>\n");
		MainActivity activity = startWithList("pref_key_pin", "2580");
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		enterPin(activity, "2581");
		Program.run(500);
		assertNull(playing());

		// the PIN window closed the list: OK opens it again (still on Charlie)
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("Bravo News", panel().getSelectedChannel().uniqueKey);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		enterPin(activity, "2580");
		assertTrue(Program.runUntil(() -> "Bravo News".equals(playing()), 3000));

		settle();
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertNull(Program.field(MainActivity.osd, "captionLayer"));
		assertTrue(Program.runUntil(() -> "Charlie Sport".equals(playing()), 3000));
	}

	private static void writeFile(String name, String content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	// a saved channel order puts its channels first on load, the others follow in playlist order; "sort by name" wins over it
	@Test
	public void savedOrderAppliesOnLoad() throws Exception {
		writeFile("channelsOrder.txt", "#version:2\nDelta Sport\nhttp://127.0.0.1:1/delta.ts\nlist\nBravo News\nhttp://127.0.0.1:1/bravo.ts\nlist\n");
		startWithList();
		assertTrue(Program.runUntilIdle(sync(), 10000));
		assertEquals(Arrays.asList("Delta Sport", "Bravo News", "Alpha News", "Charlie Sport"), names(panel().getChannels()));
	}

	@Test
	public void sortByNameIgnoresTheSavedOrder() throws Exception {
		writeFile("channelsOrder.txt", "#version:2\nDelta Sport\nhttp://127.0.0.1:1/delta.ts\nlist\n");
		startWithList("pref_key_channels_list_sort_by_name", "true");
		assertTrue(Program.runUntilIdle(sync(), 10000));
		assertEquals(Arrays.asList("Alpha News", "Bravo News", "Charlie Sport", "Delta Sport"), names(panel().getChannels()));
	}

	private static ArrayList<String> names(ArrayList<ChannelItem> channels) {
		ArrayList<String> names = new ArrayList<>();
		for (ChannelItem channel : channels) names.add(channel.uniqueKey);
		return names;
	}

	// in folder view, groups management mode lets Down move the selected group; "Save" writes groupsOrder.txt
	@Test
	public void groupOrderIsMovedAndSaved() throws Exception {
		MainActivity activity = startWithList("pref_key_show_channels_groups_as_folders", "true");
		changeInSettings(activity, "pref_key_groups_management_mode", true);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(Arrays.asList(null, "Sport", "News"), shown());
		menuAction(activity, 25);
		String order = file("groupsOrder.txt");
		assertTrue(order, order.indexOf("Sport") >= 0 && order.indexOf("Sport") < order.indexOf("News"));
	}

	// "Adaptive sorting" puts the channels watched most first (watch counts from the played-URL store)
	@Test
	public void adaptiveSortingPutsWatchedChannelsFirst() throws Exception {
		MainActivity activity = startWithList();
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> "Charlie Sport".equals(playing()), 3000));
		settle();
		Program.press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
		assertTrue(Program.runUntil(() -> "Delta Sport".equals(playing()), 3000));
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		menuAction(activity, 15);
		assertTrue(MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false));
		// Charlie was watched and left; Delta still plays (not counted yet); the rest keep their order
		assertEquals(Arrays.asList("Charlie Sport", "Alpha News", "Bravo News", "Delta Sport"), shown());
	}

	// with a PIN set, the Settings button asks for it first; only the right PIN opens Settings
	@Test
	public void settingsOpenOnlyWithThePin() throws Exception {
		MainActivity activity = startWithList("pref_key_pin", "2580");
		assertTrue(Program.runUntilIdle(sync(), 10000));
		pressSettingsButton(activity);
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		// the digit keys type into the PIN window, OK confirms
		for (int key : new int[] {KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_0})
			Program.press(activity, key);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
	}
}
