package com.valsano.perfectplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.EditText;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.TimedProgressBar;
import com.valsano.perfectplayer.osd.YesNoDialog;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.util.FilePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Other UI jobs: source window, file browser, remote and touch, info bar and clock, exit and popups. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	private static VideoPlayer player(MainActivity activity) {
		return Program.field(activity, "player");
	}

	private static <T> T osd(String field) {
		return Program.field(MainActivity.osd, field);
	}

	/** The labels (label field) of a window's rows. */
	private static List<String> labels(Carousel window) {
		List<String> out = new ArrayList<>();
		if (window.getItems() != null) for (Panel p : window.getItems()) out.add(((OverlayBadge) p).label);
		return out;
	}

	private static List<String> texts(Carousel window) {
		List<String> out = new ArrayList<>();
		if (window.getItems() != null) for (Panel p : window.getItems()) out.add(((OverlayBadge) p).primaryTextValue);
		return out;
	}

	/** Menu opens the bottom bar; Right to its button (0 play/pause, 1 stop, 2 source, 3 video options, 4 update, 5 settings), then OK. */
	private static void pressBarButton(MainActivity activity, int index) {
		Carousel bar = osd("auxBar");
		if (!bar.isVisible()) Program.press(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(bar.isVisible());
		for (int i = 0; i < 8 && bar.getSelectedIndex() != index; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
	}

	/** The bottom bar's "Source" button: the source window opens. */
	private static Carousel openSourceWindow(MainActivity activity) {
		pressBarButton(activity, 2);
		Carousel sources = osd("labelA");
		assertTrue(sources.isVisible());
		return sources;
	}

	/** Down in the source window to the row with this label, then OK. */
	private static void chooseSource(MainActivity activity, Carousel sources, String label) {
		int index = labels(sources).indexOf(label);
		assertTrue(label + " in " + labels(sources), index >= 0);
		for (int i = 0; i < 10 && sources.getSelectedIndex() != index; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> !sources.isVisible(), 1000));
	}

	/** Down in a window until the row showing this text is selected. */
	private static void selectRow(MainActivity activity, Carousel window, String text) {
		int index = texts(window).indexOf(text);
		assertTrue(text + " in " + texts(window), index >= 0);
		for (int i = 0; i < 20 && window.getSelectedIndex() != index; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(index, window.getSelectedIndex());
	}

	/** An Xtream panel on this machine: player_api.php answers by its action parameter (null: the account itself); {user} becomes the user asking; "moved to X" answers with a redirect (307) to X. */
	private String xtream(Map<String, String> actions) throws Exception {
		server = Program.serve(files);
		server.createContext("/player_api.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String action = null;
			for (String pair : query.split("&")) if (pair.startsWith("action=")) action = pair.substring(7);
			for (String pair : query.split("&")) if (pair.startsWith("category_id=") || pair.startsWith("series_id=") || pair.startsWith("vod_id=")) action += "&" + pair;
			String body = actions.get(action);
			for (String pair : query.split("&")) if (body != null && pair.startsWith("username=")) body = body.replace("{user}", pair.substring(9));
			if (body != null && body.startsWith("moved to ")) {
				exchange.getResponseHeaders().add("Location", body.substring(9));
				exchange.sendResponseHeaders(307, -1);
				exchange.close();
				return;
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			if (body != null) exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return Program.url(server, "");
	}

	/** Starts the program on a two-channel playlist served here and waits for the list. */
	private MainActivity startWithTwoChannels(String... prefs) throws Exception {
		files.put("list.m3u", ("#EXTM3U\n#EXTINF:-1,Channel One\nhttp://127.0.0.1:1/one.ts\n"
				+ "#EXTINF:-1,Channel Two\nhttp://127.0.0.1:1/two.ts\n").getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		String[] keyValues = new String[prefs.length + 2];
		keyValues[0] = "pref_key_playlist_1";
		keyValues[1] = Program.url(server, "list.m3u");
		System.arraycopy(prefs, 0, keyValues, 2, prefs.length);
		MainActivity activity = Program.start(keyValues);
		ChannelListPanel panel = osd("channelPanel");
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 2, 20000));
		return activity;
	}

	/** A finger event at a point given as fractions of the screen, then a frame drawn (the overlay reads touches while drawing). */
	private static void touch(MainActivity activity, int action, float fx, float fy) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, fx * decor.getWidth(), fy * decor.getHeight(), 0);
		decor.dispatchTouchEvent(event);
		event.recycle();
		Program.draw(activity);
	}

	private static void tap(MainActivity activity, float fx, float fy) {
		touch(activity, MotionEvent.ACTION_DOWN, fx, fy);
		touch(activity, MotionEvent.ACTION_UP, fx, fy);
		Program.run(100);
	}

	private static void write(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {0, 0, 1});
		}
	}

	// Menu > Source > Files browses the storage; OK enters a folder (only media files listed) and plays a video, named on the info bar; a drag seeks it
	@Test
	public void filesSourceBrowsesStorageAndPlaysAVideo() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		write(new File(root, "Movies/clip.mp4"));
		write(new File(root, "Movies/notes.txt"));
		write(new File(root, "Movies/Old/old.mkv"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = Program.start();
		Program.run(300);

		Carousel sources = openSourceWindow(activity);
		assertEquals("iptv", labels(sources).get(0));
		assertEquals("files", labels(sources).get(1));
		chooseSource(activity, sources, "files");
		assertEquals(2, (int) osd("currentMode"));

		Carousel browser = osd("channelMenu2");
		if (!browser.isVisible()) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(browser.isVisible());
		selectRow(activity, browser, "Movies");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(List.of("..", "Old", "clip.mp4"), texts(browser));

		selectRow(activity, browser, "clip.mp4");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		String path = new File(root, "Movies/clip.mp4").getCanonicalPath();
		assertArrayEquals(new String[] {path, path}, player(activity).getChapterNames());
		MediaPlayer system = Program.field(Program.field(player(activity), "decoder"), "mediaPlayer");
		assertEquals(DataSource.toDataSource(path), shadowOf(system).getDataSource());
		// the info bar shows the file's name
		OsdRenderer bar = osd("infoPanel");
		assertTrue(Program.runUntil(() -> "clip.mp4".equals(Program.field(bar, "mediaName")) && bar.isVisibleNow(false), 3000));

		// a horizontal drag seeks the playing file: a quarter of the screen width is half its length
		assertTrue(Program.runUntil(() -> shadowOf(system).getState() == ShadowMediaPlayer.State.STARTED, 3000));
		if (browser.isVisible()) Program.press(activity, KeyEvent.KEYCODE_BACK);
		touch(activity, MotionEvent.ACTION_DOWN, 0.2f, 0.5f);
		for (float x = 0.25f; x < 0.46f; x += 0.05f) touch(activity, MotionEvent.ACTION_MOVE, x, 0.5f);
		touch(activity, MotionEvent.ACTION_UP, 0.45f, 0.5f);
		Program.run(100);
		assertEquals(1800000, system.getCurrentPosition(), 60000);
	}

	// an Xtream account adds VOD and Series sources; OK opens a VOD category, the film's info and cover show beside it, OK plays it; OK walks series (behind a redirect) > season > episode
	@Test
	public void xtreamVodAndSeriesListsPlayTheirStreams() throws Exception {
		Map<String, String> api = new HashMap<>();
		api.put(null, "{\"user_info\":{\"auth\":1,\"allowed_output_formats\":[\"ts\"]},\"server_info\":{}}");
		api.put("get_live_categories", "[{\"category_id\":\"1\",\"category_name\":\"News\"}]");
		api.put("get_live_streams", "[{\"num\":1,\"name\":\"Live One\",\"stream_id\":\"5\",\"category_id\":\"1\"}]");
		api.put("get_vod_categories", "[{\"category_id\":\"7\",\"category_name\":\"Drama\"}]");
		String films = "[{\"num\":2,\"name\":\"Second\",\"stream_id\":\"12\",\"category_id\":\"7\"},"
				+ "{\"num\":1,\"name\":\"First\",\"stream_id\":\"11\",\"category_id\":\"7\",\"container_extension\":\"mkv\",\"stream_icon\":\"BASE/covers/first.png\"},"
				+ "{\"num\":3,\"name\":\"Loose\",\"stream_id\":\"13\"}]";
		api.put("get_vod_streams", films);
		api.put("get_vod_streams&category_id=7", films);
		api.put("get_vod_info&vod_id=11", "{\"info\":{\"genre\":\"Drama\",\"plot\":\"A first film\"}}");
		// the panel sends the series list elsewhere (a relative redirect)
		api.put("get_series", "moved to /other/series.json");
		files.put("other/series.json", "[{\"num\":1,\"name\":\"Saga\",\"series_id\":\"40\"}]".getBytes(StandardCharsets.UTF_8));
		api.put("get_series_info&series_id=40", "{\"seasons\":[{\"season_number\":1,\"name\":\"Season 1\",\"id\":\"1\"}],"
				+ "\"episodes\":{\"1\":[{\"id\":\"401\",\"season\":\"1\",\"title\":\"Pilot\",\"container_extension\":\"avi\"}]}}");
		String base = xtream(api);
		api.replaceAll((action, body) -> body.replace("BASE/", base));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		files.put("covers/first.png", png.toByteArray());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = Program.start("pref_key_playlist_1", base + "get.php?username=u&password=p;xc;Box");
		ChannelListPanel channels = osd("channelPanel");
		assertTrue(Program.runUntil(() -> channels.getChannels() != null && !channels.getChannels().isEmpty(), 20000));
		String server = base.substring(0, base.length() - 1);

		Carousel sources = openSourceWindow(activity);
		assertEquals(List.of("IPTV", "Files", "VOD", "Series"), texts(sources));
		chooseSource(activity, sources, "0");
		assertEquals(3, (int) osd("currentMode"));
		PluginListView list = osd("listPanel");
		// OK shows the list of the chosen source
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(list.isVisible());
		// the top level lists the categories, then the films that have none
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Drama", "Loose")), 5000));
		selectRow(activity, list, "Drama");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("First", "Second")), 5000));
		selectRow(activity, list, "First");
		// the details beside the list load the film's info from the panel
		Object details = Program.field(Program.field(list, "infoPanel"), "artistLabel");
		assertTrue(Program.runUntil(() -> "{Genre: }Drama\n{Plot: }A first film".equals(Program.field(Program.field(details, "messageView"), "text")), 5000));
		Object cover = Program.field(Program.field(list, "infoPanel"), "coverImage");
		assertTrue(Program.runUntil(() -> Program.field(cover, "bitmap") != null, 5000));
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertArrayEquals(new String[] {server + "/movie/u/p/11.mkv", "First"}, player(activity).getChapterNames());
		// Left steps back out of the category
		Program.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Drama", "Loose")), 5000));

		sources = openSourceWindow(activity);
		chooseSource(activity, sources, "1");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Saga")), 5000));
		selectRow(activity, list, "Saga");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Season 1")), 5000));
		selectRow(activity, list, "Season 1");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Pilot")), 5000));
		selectRow(activity, list, "Pilot");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertArrayEquals(new String[] {server + "/series/u/p/401.avi", "Pilot"}, player(activity).getChapterNames());
	}

	// touch on the video: a tap toggles the bottom bar, a horizontal swipe moves to the next channel, an upward drag and the wheel change the volume, a two-finger tap toggles the bar
	@Test
	public void touchGesturesToggleControlsZapAndChangeVolume() throws Exception {
		MainActivity activity = startWithTwoChannels();
		Program.draw(activity);
		Carousel bar = osd("auxBar");
		// a finger that drifts a pixel still taps
		touch(activity, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(activity, MotionEvent.ACTION_MOVE, 0.5f + 1f / activity.getWindow().getDecorView().getWidth(), 0.5f);
		touch(activity, MotionEvent.ACTION_UP, 0.5f + 1f / activity.getWindow().getDecorView().getWidth(), 0.5f);
		Program.run(100);
		assertTrue(bar.isVisible());
		tap(activity, 0.5f, 0.5f);
		assertTrue(Program.runUntil(() -> !bar.isVisible(), 1000));

		ChannelListPanel panel = osd("channelPanel");
		int before = panel.getSelectedIndex();
		assertTrue(before >= 0);
		touch(activity, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
		for (float x = 0.8f; x > 0.1f; x -= 0.1f) touch(activity, MotionEvent.ACTION_MOVE, x, 0.5f);
		touch(activity, MotionEvent.ACTION_UP, 0.1f, 0.5f);
		assertEquals((before + 1) % 2, panel.getSelectedIndex());

		VideoPlayer player = player(activity);
		float volume = player.getVolume();
		touch(activity, MotionEvent.ACTION_DOWN, 0.5f, 0.8f);
		for (float y = 0.7f; y > 0.2f; y -= 0.1f) touch(activity, MotionEvent.ACTION_MOVE, 0.5f, y);
		touch(activity, MotionEvent.ACTION_UP, 0.5f, 0.2f);
		assertTrue(player.getVolume() + " after drag up from " + volume, player.getVolume() > volume);

		float raised = player.getVolume();
		View decor = activity.getWindow().getDecorView();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].x = decor.getWidth() / 2f;
		coords[0].y = decor.getHeight() / 2f;
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -2);
		long now = SystemClock.uptimeMillis();
		MotionEvent wheel = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		MainActivity.osd.dispatchGenericMotionEvent(wheel);
		Program.draw(activity);
		assertTrue(player.getVolume() + " after wheel down from " + raised, player.getVolume() < raised);
		// the volume indicator shows the player's new level for 3 s
		Object hud = osd("hud");
		assertEquals(player.getVolume(), (float) Program.field(hud, "level"), 0.0001f);
		assertEquals(3000, (int) Program.field(hud, "timeout"));

		// two fingers tapping together toggle the bottom bar; the finger left after that is no tap
		assertFalse(bar.isVisible());
		MotionEvent.PointerProperties[] two = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		two[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = decor.getWidth() * 0.4f;
		at[0].y = at[1].y = decor.getHeight() * 0.5f;
		at[1].x = decor.getWidth() * 0.6f;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
		int[] fingers = {1, 2, 2, 1};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), actions[i], fingers[i], two, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			decor.dispatchTouchEvent(event);
			Program.draw(activity);
		}
		assertTrue(bar.isVisible());
	}

	/** A touch shows the on-screen remote; a tap on its toggle slides the button grid out and keeps that. */
	private static RemoteControlOverlay slideOutRemote(MainActivity activity) {
		Program.draw(activity);
		tap(activity, 0.5f, 0.02f);   // any touch shows the remote
		Carousel bar = osd("auxBar");
		if (bar.isVisible()) tap(activity, 0.5f, 0.02f);
		RemoteControlOverlay remote = osd("channelMenu");
		assertTrue(remote.isVisible());
		assertTrue(MainActivity.prefs.getBoolean("pref_key_remote_control_hidden", true));
		View decor = activity.getWindow().getDecorView();
		float h = decor.getHeight(), w = decor.getWidth();
		float toggleWidth = Program.field(remote, "toggleWidth");
		float cellX = ((float) Program.field(remote, "relX") * h + toggleWidth * h / 2) / w;
		float cellY = (float) Program.field(remote, "relY") + (float) Program.field(remote, "relHeight") / 2;
		tap(activity, cellX, cellY);
		assertFalse(MainActivity.prefs.getBoolean("pref_key_remote_control_hidden", true));
		Program.run(300);
		Program.draw(activity);
		return remote;
	}

	/** A tap on the slid-out remote's grid button in this column and row (0-2, from the top left). */
	private static void tapRemoteButton(MainActivity activity, RemoteControlOverlay remote, int column, int row) {
		View decor = activity.getWindow().getDecorView();
		float h = decor.getHeight(), w = decor.getWidth();
		float size = Program.field(remote, "buttonSize"), gap = Program.field(remote, "buttonGap");
		float x = (float) Program.field(remote, "relX") * h + ((float) Program.field(remote, "toggleWidth") + gap + (column + 0.5f) * size) * h;
		tap(activity, x / w, (float) Program.field(remote, "relY") + gap + (row + 0.5f) * size);
	}

	// the on-screen remote: a tap on its toggle slides the button grid out and keeps that; its centre button is OK
	@Test
	public void onScreenRemoteSlidesOutAndItsOkButtonOpensTheList() throws Exception {
		MainActivity activity = startWithTwoChannels();
		RemoteControlOverlay remote = slideOutRemote(activity);
		ChannelListPanel panel = osd("channelPanel");
		assertFalse(panel.isVisible());
		tapRemoteButton(activity, remote, 1, 1);
		assertTrue(panel.isVisible());
		// the tap went to the remote only, not to the video under it
		assertFalse(((Carousel) osd("auxBar")).isVisible());
	}

	// the on-screen remote's restart button (bottom right) opens the playing channel again
	@Test
	public void remoteRestartOpensTheChannelAgain() throws Exception {
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos/Channel One.png"));   // no letter tile (see infoBarOfThemeDraws)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = startWithTwoChannels();
		VideoPlayer player = player(activity);
		for (int i = 0; i < 3 && player.getCurrentSource() == null; i++) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Object decoder = Program.field(player, "decoder");
		assertTrue(Program.runUntil(() -> shadowOf((MediaPlayer) Program.field(decoder, "mediaPlayer")).getState() == ShadowMediaPlayer.State.STARTED, 3000));
		if (((ChannelListPanel) osd("channelPanel")).isVisible()) Program.press(activity, KeyEvent.KEYCODE_BACK);
		tapRemoteButton(activity, slideOutRemote(activity), 2, 2);
		MediaPlayer system = Program.field(decoder, "mediaPlayer");
		assertTrue(Program.runUntil(() -> shadowOf(system).getState() == ShadowMediaPlayer.State.STARTED, 3000));
		assertEquals(DataSource.toDataSource("http://127.0.0.1:1/one.ts"), shadowOf(system).getDataSource());
	}

	// the clock shows the time in the corner the settings name (12-hour with am/pm); the free version shows its note; the info bar names the channel started
	@Test
	public void clockFreeVersionNoteAndInfoBarShow() throws Exception {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
		MainActivity activity = startWithTwoChannels("pref_key_show_clock", "true", "pref_key_clock_position", "bl",
				"pref_key_info_bar_timeout", "2");
		Program.draw(activity);
		ScrollingText clock = osd("clockLayer");
		assertNotNull(clock);
		SimpleDateFormat format = new SimpleDateFormat("hh:mm", Locale.US);
		String text = Program.field(clock, "text");
		assertTrue(text, text.matches("\\d\\d:\\d\\d [ap]m"));
		assertEquals(format.format(System.currentTimeMillis()), text.substring(0, 5));
		// bottom left: the left edge and below the middle
		assertTrue((float) Program.field(clock, "xFraction") < 0.5f);
		assertTrue((float) Program.field(clock, "yFraction") > 0.5f);

		// the licence check (refused here) leaves the free-version note on screen
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "chapterList") != null, 5000));
		assertEquals("Free version", Program.field(Program.field(MainActivity.osd, "chapterList"), "text"));

		// a channel that starts shows its name on the info bar, for 8 s in the free version whatever the timeout setting
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		VideoPlayer player = player(activity);
		for (int i = 0; i < 3 && player.getChapterNames() == null && player.getCurrentSource() == null; i++) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		OsdRenderer bar = osd("infoPanel");
		assertTrue(Program.runUntil(() -> "Channel One".equals(Program.field(bar, "stateText")) && bar.isVisibleNow(false), 3000));
		assertEquals(8000, bar.getTimeout());
	}

	// with "exit instead of settings", the bar's last button asks before leaving: No stays, Yes ends the program
	@Test
	public void exitQuestionNoStaysYesLeaves() throws Exception {
		MainActivity activity = startWithTwoChannels("pref_key_exit_insteadof_settings", "true");
		for (int round = 0; round < 2; round++) {
			pressBarButton(activity, 5);
			YesNoDialog question = osd("confirmWindow");
			assertNotNull(question);
			assertTrue(question.isVisible());
			assertEquals("Exit the app?", ((OverlayBadge) Program.field(question, "header")).primaryTextValue);
			assertEquals(List.of("Yes", "No"), texts(question));
			String answer = round == 0 ? "No" : "Yes";
			for (int i = 0; i < 3 && !answer.equals(texts(question).get(Math.max(0, question.getSelectedIndex()))); i++)
				Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
			Program.press(activity, KeyEvent.KEYCODE_ENTER);
			assertNull(osd("confirmWindow"));
			assertEquals(round == 1, activity.isFinishing());
		}
	}

	// the file picker as the restore setting starts it: folders first, files of the asked extension only; a file returns its path and the caller;
	// a folder opens a picker one level down whose choice is passed back; in folder mode the button returns the folder
	@Test
	public void filePickerListsFiltersAndReturnsTheChoice() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backups");
		write(new File(root, "b.ppbck"));
		write(new File(root, "a.txt"));
		write(new File(root, "sub/c.ppbck"));
		Intent restore = new Intent(RuntimeEnvironment.getApplication(), FilePicker.class)
				.putExtra("startDir", new File(root, "b.ppbck").getPath())   // a file: its folder opens
				.putExtra("selectDir", false).putExtra("filterExt", ".ppbck").putExtra("caller", "pref_key_restore_settings");
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, restore).setup().get();
		assertEquals(List.of("[..]", "[sub]", "b.ppbck"), rows(picker));
		click(picker, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(root, "b.ppbck").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
		assertEquals("pref_key_restore_settings", shadowOf(picker).getResultIntent().getStringExtra("caller"));
		// typed text filters the rows; a tap on a filtered row returns that row's file
		FilePicker typed = Robolectric.buildActivity(FilePicker.class, restore).setup().get();
		typed.getListView().setFilterText("b.");
		assertTrue(Program.runUntil(() -> rows(typed).equals(List.of("b.ppbck")), 3000));
		click(typed, 0);
		assertEquals(new File(root, "b.ppbck").getAbsolutePath(), shadowOf(typed).getResultIntent().getStringExtra("chosenDir"));

		picker = Robolectric.buildActivity(FilePicker.class, restore).setup().get();
		click(picker, 1);
		ShadowActivity.IntentForResult down = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(new File(root, "sub").getAbsolutePath(), down.intent.getStringExtra("startDir"));
		FilePicker child = Robolectric.buildActivity(FilePicker.class, down.intent).setup().get();
		assertEquals(List.of("[..]", "c.ppbck"), rows(child));
		click(child, 1);
		shadowOf(picker).receiveResult(down.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertTrue(picker.isFinishing());
		assertEquals(new File(root, "sub/c.ppbck").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));

		Intent folder = new Intent(RuntimeEnvironment.getApplication(), FilePicker.class)
				.putExtra("startDir", root.getPath()).putExtra("selectDir", true).putExtra("caller", "pref_key_logos_dir");
		picker = Robolectric.buildActivity(FilePicker.class, folder).setup().get();
		assertEquals(List.of("[..]", "[sub]"), rows(picker));
		Button choose = picker.findViewById(com.lotus.live.R.id.btnChoose);
		assertEquals("[backups]", choose.getText().toString());
		choose.performClick();
		assertEquals(root.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
		assertEquals("pref_key_logos_dir", shadowOf(picker).getResultIntent().getStringExtra("caller"));
	}

	private static List<String> rows(FilePicker picker) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) out.add((String) picker.getListAdapter().getItem(i));
		return out;
	}

	private static void click(FilePicker picker, int position) {
		ListView list = picker.getListView();
		list.performItemClick(null, position, position);
	}

	// a playlist marked VOD adds the "vod" source: its groups, a group's films; the menu's Search finds films holding every word in any group
	@Test
	public void vodPlaylistListsGroupsAndSearchNeedsEveryWord() throws Exception {
		files.put("vod.m3u", ("#EXTM3U\n#EXTINF:-1 group-title=\"Drama\",Star Wars\nhttp://127.0.0.1:1/sw.mp4\n"
				+ "#EXTINF:-1 group-title=\"Drama\",War Games\nhttp://127.0.0.1:1/wg.mp4\n"
				+ "#EXTINF:-1 group-title=\"SciFi\",Star Trek\nhttp://127.0.0.1:1/st.mp4\n").getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "vod.m3u") + ";m3u;Films;1");
		assertTrue(Program.runUntil(() -> osd("gestureState") != null, 20000));

		Carousel sources = openSourceWindow(activity);
		assertEquals(List.of("iptv", "files", "vod"), labels(sources));
		chooseSource(activity, sources, "vod");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		PluginListView list = osd("listPanel");
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Drama", "SciFi")), 5000));
		selectRow(activity, list, "Drama");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Star Wars", "War Games")), 5000));

		// held OK opens the list's menu; its Search row asks for words
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_CANCELED));
		Program.run(200);
		Carousel menu = osd("infoPopup");
		assertTrue(menu.isVisible());
		selectRow(activity, menu, "Search");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		EditText words = (EditText) shadowOf(dialog).getView();
		words.setText("  war STAR ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Star Wars")), 5000));

		selectRow(activity, list, "Star Wars");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertArrayEquals(new String[] {"http://127.0.0.1:1/sw.mp4", "Star Wars"}, player(activity).getChapterNames());
	}

	// Files needs the storage permission; in the file browser ".." goes up with the folder just left selected; Left and Right walk back and forward through the folders visited
	@Test
	public void fileBrowserGoesUpAndWalksItsHistory() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		write(new File(root, "Movies/Old/old.mkv"));
		write(new File(root, "Music/song.mp3"));
		MainActivity activity = Program.start();
		Program.run(300);
		// without the storage permission Files asks for it and the source window stays
		Carousel sources = openSourceWindow(activity);
		for (int i = 0; i < 3 && sources.getSelectedIndex() != 1; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.run(300);
		assertTrue(sources.isVisible());
		assertEquals(1, (int) osd("currentMode"));
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		chooseSource(activity, sources, "files");
		Carousel browser = osd("channelMenu2");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		List<String> top = texts(browser);

		selectRow(activity, browser, "Movies");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		selectRow(activity, browser, "Old");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(List.of("..", "old.mkv"), texts(browser));
		Program.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(List.of("..", "Old"), texts(browser));
		Program.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(top, texts(browser));
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("..", "Old"), texts(browser));

		selectRow(activity, browser, "..");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(top, texts(browser));
		assertEquals("Movies", texts(browser).get(browser.getSelectedIndex()));
		// a folder opened after going back drops the ones ahead: Right has nowhere to go
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(top, texts(browser));
	}

	// the bottom bar's Update reloads the playlist and reports what it loaded in a popup
	@Test
	public void updateReportsInAPopup() throws Exception {
		MainActivity activity = startWithTwoChannels();
		PlaylistSyncThread sync = osd("busyDialog");
		assertTrue(Program.runUntilIdle(sync, 10000));
		pressBarButton(activity, 4);
		Carousel popup = osd("bookmarkLayer");
		// "Playlist update started" shows first; the result replaces it when the download ends
		assertTrue(Program.runUntil(() -> popup.isVisible() && texts(popup).equals(List.of("Playlist downloaded (2)")), 20000));
		assertEquals("Update", ((OverlayBadge) Program.field(popup, "header")).primaryTextValue);
	}

	// with an unsaved channel order, leaving asks "Save" first; Yes writes the order, then the exit question follows
	@Test
	public void exitAsksToSaveAChangedOrderFirst() throws Exception {
		MainActivity activity = startWithTwoChannels();
		ChannelListPanel panel = osd("channelPanel");
		// channels management mode is switched on in Settings (the bar's last button)
		PlaylistSyncThread sync = osd("busyDialog");
		assertTrue(Program.runUntilIdle(sync, 10000));
		pressBarButton(activity, 5);
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
		MainActivity.prefs.edit().putBoolean("pref_key_channels_management_mode", true).putBoolean("pref_key_exit_insteadof_settings", true).apply();
		Program.press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(Program.runUntilIdle(sync, 10000));
		assertEquals(6, panel.getMode());
		if (!panel.isVisible()) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);   // moves the selected channel down
		assertTrue(panel.hasPendingChanges());

		pressBarButton(activity, 5);
		YesNoDialog question = osd("confirmWindow");
		assertEquals("Save", ((OverlayBadge) Program.field(question, "header")).primaryTextValue);
		if (question.getSelectedIndex() != 0) Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertFalse(panel.hasPendingChanges());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channelsOrder.txt").exists());
		YesNoDialog exit = osd("confirmWindow");
		assertEquals("Exit the app?", ((OverlayBadge) Program.field(exit, "header")).primaryTextValue);
		assertFalse(activity.isFinishing());
	}

	// with two Xtream accounts and a VOD playlist the source window lists VOD, then VOD 1, VOD 2, then Series 1, Series 2, each on its own account; a panel without VOD leaves an empty list
	@Test
	public void sourceWindowNumbersTheSourcesOfSeveralAccounts() throws Exception {
		Map<String, String> api = new HashMap<>();
		api.put(null, "{\"user_info\":{\"auth\":1}}");
		api.put("get_live_categories", "[]");
		api.put("get_live_streams", "[{\"num\":1,\"name\":\"Live {user}\",\"stream_id\":\"5\"}]");
		api.put("get_series", "[{\"num\":1,\"name\":\"Saga of {user}\",\"series_id\":\"40\"}]");
		String base = xtream(api);
		files.put("vod.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Drama\",Film\nhttp://127.0.0.1:1/f.mp4\n".getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Program.start("pref_key_playlist_1", base + "get.php?username=anna&password=p;xc;A",
				"pref_key_playlist_2", base + "get.php?username=ben&password=p;xc;B",
				"pref_key_playlist_3", base + "vod.m3u;m3u;Films;1");
		ChannelListPanel channels = osd("channelPanel");
		assertTrue(Program.runUntil(() -> channels.getChannels() != null && channels.getChannels().size() == 2 && osd("gestureState") != null, 20000));

		Carousel sources = openSourceWindow(activity);
		assertEquals(List.of("IPTV", "Files", "VOD", "VOD 1", "VOD 2", "Series 1", "Series 2"), texts(sources));
		// this panel has no VOD (404): the list stays empty and usable
		chooseSource(activity, sources, "1");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		PluginListView list = osd("listPanel");
		assertTrue(Program.runUntil(() -> !list.isBusy(), 5000));
		assertEquals(List.of(), texts(list));

		chooseSource(activity, openSourceWindow(activity), "3");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("Saga of ben")), 5000));
	}

	// a file stopped halfway shows its progress in the browser; OK asks "Start from 00:30:00 ?" and Yes plays it from there
	@Test
	public void aFileStoppedHalfwayResumesOnYes() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		write(new File(root, "Movies/clip.mp4"));
		String path = new File(root, "Movies/clip.mp4").getCanonicalPath();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = Program.start();
		Program.run(300);
		PlayedUrlStore.Entry played = new PlayedUrlStore.Entry();
		played.position = 1800000;
		played.progress = 0.5f;
		PlayedUrlStore.putEntry(path, played);

		chooseSource(activity, openSourceWindow(activity), "files");
		Carousel browser = osd("channelMenu2");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		selectRow(activity, browser, "Movies");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		selectRow(activity, browser, "clip.mp4");
		assertEquals(0.5f, ((OverlayBadge) browser.getSelectedItem()).progress, 0.001f);

		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Carousel question = osd("seekPosWindow");
		assertTrue(question.isVisible());
		assertEquals("Start from 00:30:00 ?", ((OverlayBadge) Program.field(question, "header")).primaryTextValue);
		if (question.getSelectedIndex() != 0) Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertArrayEquals(new String[] {path, path}, player(activity).getChapterNames());
		MediaPlayer system = Program.field(Program.field(player(activity), "decoder"), "mediaPlayer");
		assertTrue(Program.runUntil(() -> system.getCurrentPosition() >= 1800000, 3000));
	}

	// the modern and split themes draw their own info bar over a playing channel (split with the bar at the top)
	@Test
	public void modernInfoBarDrawsOverAPlayingChannel() throws Exception {
		infoBarOfThemeDraws("modern", "InfoBarStandard");
	}

	@Test
	public void splitInfoBarDrawsOverAPlayingChannel() throws Exception {
		infoBarOfThemeDraws("split", "InfoBarOverlay");
	}

	private void infoBarOfThemeDraws(String theme, String infoBar) throws Exception {
		// the channel's logo lies in the logos folder (a channel without one gets a letter tile, which Robolectric's
		// legacy graphics cannot draw: its fonts have no height)
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos/Channel One.png"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = startWithTwoChannels("pref_key_theme", theme, "pref_key_info_bar_position", "top");
		OsdRenderer bar = osd("infoPanel");
		assertEquals(infoBar, bar.getClass().getSimpleName());
		VideoPlayer player = player(activity);
		for (int i = 0; i < 3 && player.getChapterNames() == null && player.getCurrentSource() == null; i++) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(Program.runUntil(() -> "Channel One".equals(Program.field(bar, "stateText")) && bar.isVisibleNow(false), 3000));
		for (int i = 0; i < 5; i++) {
			Program.draw(activity);
			Program.run(100);
		}
		assertTrue(bar.isVisibleNow(false));
	}

	// while the playlist is still loading, the exit question waits: a "Please wait..." popup shows instead
	@Test
	public void exitWhileLoadingSaysPleaseWait() throws Exception {
		server = Program.serve(files);
		CountDownLatch release = new CountDownLatch(1);
		Program.serveWhenReleased(server, "/slow.m3u", release, "#EXTM3U\n#EXTINF:-1,Channel One\nhttp://127.0.0.1:1/one.ts\n");
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "slow.m3u"), "pref_key_exit_insteadof_settings", "true");
		PlaylistSyncThread sync = osd("busyDialog");
		assertTrue(Program.runUntil(sync::hasPendingWork, 5000));
		pressBarButton(activity, 5);
		assertNull(osd("confirmWindow"));
		Carousel popup = osd("bookmarkLayer");
		assertTrue(popup.isVisible());
		assertEquals("Info", ((OverlayBadge) Program.field(popup, "header")).primaryTextValue);
		assertEquals(List.of("Please wait..."), texts(popup));

		release.countDown();
		assertTrue(Program.runUntilIdle(sync, 20000));
		pressBarButton(activity, 5);
		assertNotNull(osd("confirmWindow"));
	}

	// back to IPTV after Files: the channel list opens and draws (hiding it released its rows' bitmaps before the pools were cleared)
	@Test
	public void iptvAfterFilesDrawsTheList() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = startWithTwoChannels();
		TimedProgressBar splash = osd("splashView");
		assertTrue(Program.runUntil(() -> { Program.draw(activity); return splash.isDetached(); }, 5000));
		ChannelListPanel panel = osd("channelPanel");
		if (!panel.isVisible()) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Program.draw(activity);
		chooseSource(activity, openSourceWindow(activity), "files");
		chooseSource(activity, openSourceWindow(activity), "iptv");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(panel.isVisible());
		View decor = activity.getWindow().getDecorView();
		// a device's canvas refuses a recycled bitmap (Robolectric's own lets it pass)
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				assertFalse("trying to use a recycled bitmap", bitmap.isRecycled());
				super.drawBitmap(bitmap, src, dst, paint);
			}
		});
	}

	// in the VOD list Down moves down and Up moves up, as in every other list
	@Test
	public void vodListMovesDownOnDown() throws Exception {
		files.put("vod.m3u", ("#EXTM3U\n#EXTINF:-1 group-title=\"A\",One\nhttp://127.0.0.1:1/1.mp4\n#EXTINF:-1 group-title=\"B\",Two\nhttp://127.0.0.1:1/2.mp4\n"
				+ "#EXTINF:-1 group-title=\"C\",Three\nhttp://127.0.0.1:1/3.mp4\n").getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "vod.m3u") + ";m3u;Films;1");
		assertTrue(Program.runUntil(() -> osd("gestureState") != null, 20000));
		chooseSource(activity, openSourceWindow(activity), "vod");
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		PluginListView list = osd("listPanel");
		assertTrue(Program.runUntil(() -> texts(list).equals(List.of("A", "B", "C")), 5000));
		assertEquals(0, list.getSelectedIndex());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, list.getSelectedIndex());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, list.getSelectedIndex());
	}

	// Back closes the source window, as it closes every other window
	@Test
	public void backClosesTheSourceWindow() throws Exception {
		MainActivity activity = Program.start();
		Program.run(300);
		Carousel sources = openSourceWindow(activity);
		Program.press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(Program.runUntil(() -> !sources.isVisible(), 1000));
		assertFalse(activity.isFinishing());
	}
}
