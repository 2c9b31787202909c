package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.MediaListMenu;
import com.valsano.perfectplayer.osd.SleepTimerMenu;
import com.valsano.perfectplayer.playback.StyledCueParser;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Playback jobs: what the player is asked to open, what it stores, what the overlay gets. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
	private HttpServer server;
	/** What the test server serves; a playlist names it as BASE/. */
	private final Map<String, byte[]> files = new HashMap<>();

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Starts the program on this playlist with these preferences and waits for the channel list. */
	private MainActivity startWith(String m3u, String... prefs) throws Exception {
		if (server == null) server = Program.serve(files);
		files.put("list.m3u", m3u.replace("BASE/", Program.url(server, "")).getBytes(StandardCharsets.UTF_8));
		String[] keyValues = new String[prefs.length + 2];
		keyValues[0] = "pref_key_playlist_1";
		keyValues[1] = Program.url(server, "list.m3u");
		System.arraycopy(prefs, 0, keyValues, 2, prefs.length);
		MainActivity activity = Program.start(keyValues);
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && !panel.getChannels().isEmpty(), 20000));
		return activity;
	}

	private static VideoPlayer player(MainActivity activity) {
		return Program.field(activity, "player");
	}

	/** The URL the ijkplayer stand-in (decoders hw and sw) was given. */
	private static String ijkSource(VideoPlayer player) {
		return Program.field(Program.field(Program.field(player, "decoder"), "player"), "dataSource");
	}

	/** OK as the user presses it on the selected channel (Back first closes the bottom bar if it is open); stops at a question. */
	private static void okOnSelectedChannel(MainActivity activity) {
		VideoPlayer player = player(activity);
		Carousel bar = Program.field(MainActivity.osd, "auxBar");
		for (int i = 0; i < 4 && player.getCurrentSource() == null && Program.field(MainActivity.osd, "seekPosWindow") == null; i++) {
			Program.press(activity, bar.isVisible() ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_ENTER);
		}
	}

	// OK plays the channel through the chosen engine with its header; EXTCTRL is fetched; a switch stores the last channel
	@Test
	public void okPlaysTheChannelWithItsHeaderAndZappingRemembersIt() throws Exception {
		AtomicInteger prefetches = new AtomicInteger();
		String one = "http://127.0.0.1:1/one.ts";
		String two = "http://127.0.0.1:1/two.ts";
		String m3u = "#EXTM3U\n"
				+ "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",Channel One\n#EXTCTRL:BASE/ctrl\n" + one + "|user-agent=Box/1.0\n"
				+ "#EXTINF:-1 tvg-id=\"two\" group-title=\"News\",Channel Two\n" + two + "\n";
		server = Program.serve(files);
		server.createContext("/ctrl", exchange -> {
			prefetches.incrementAndGet();
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		MainActivity activity = startWith(m3u, "pref_key_decoder", "hw");
		VideoPlayer player = player(activity);

		okOnSelectedChannel(activity);
		assertTrue(Program.runUntil(() -> player.isHardwareDecoding() && player.getSelectedAudio() == 1, 5000));
		assertEquals("hw", player.getDecoderName());
		Object engine = Program.field(player, "decoder");
		assertEquals("IjkVideoPlayer", engine.getClass().getSimpleName());
		Object ijk = Program.field(engine, "player");
		assertEquals(one, Program.field(ijk, "dataSource"));
		assertEquals("Box/1.0", ((Map<String, Object>) Program.field(ijk, "options")).get("1user-agent"));
		// the overlay got "playing": it built the video options for this stream
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "infoMenu") != null, 3000));
		assertTrue(Program.runUntil(() -> prefetches.get() == 1, 5000));

		Program.press(activity, KeyEvent.KEYCODE_PAGE_UP);
		assertTrue(Program.runUntil(() -> player.getCurrentSource() != null && two.equals(player.getCurrentSource().name), 5000));
		assertEquals("Channel One," + one, MainActivity.prefs.getString("pref_key_last_channel", null));
	}

	// a channel left in its archive less than an hour ago offers to go on from there; Yes plays the catch-up URL
	@Test
	public void okOnAChannelLeftInItsArchiveResumesTheArchive() throws Exception {
		String live = "http://127.0.0.1:1/live.ts";
		String m3u = "#EXTM3U\n#EXTINF:-1 catchup=\"default\" catchup-source=\"BASE/arch?end=${(e)UTF}&start=${start}\",Archive One\n" + live + "\n";
		// a logo for the channel: a missing one gets a letter tile, which legacy graphics cannot draw (no font height)
		File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos/Archive One.png");
		logo.getParentFile().mkdirs();
		Files.write(logo.toPath(), new byte[] {0, 0, 1});
		MainActivity activity = startWith(m3u, "pref_key_decoder", "hw");
		long begin = System.currentTimeMillis() - 3600000L;
		long end = begin + 5400000L;
		PlayedUrlStore.Entry left = new PlayedUrlStore.Entry();
		left.archiveStart = begin;
		left.archiveStop = end;
		left.lastModified = System.currentTimeMillis() - 60000L;
		PlayedUrlStore.putEntry(live, left);

		okOnSelectedChannel(activity);
		Carousel question = Program.field(MainActivity.osd, "seekPosWindow");
		assertNotNull(question);
		assertTrue(question.isVisible());
		// Back closes the question and the program stays; OK asks again
		Program.press(activity, KeyEvent.KEYCODE_BACK);
		assertNull(Program.field(MainActivity.osd, "seekPosWindow"));
		assertFalse(activity.isFinishing());
		okOnSelectedChannel(activity);
		assertTrue(((Carousel) Program.field(MainActivity.osd, "seekPosWindow")).isVisible());
		assertNull(player(activity).getCurrentSource());
		Program.press(activity, KeyEvent.KEYCODE_ENTER);  // Yes
		VideoPlayer player = player(activity);
		assertTrue(Program.runUntil(() -> player.getCurrentSource() != null, 5000));
		String restarted = Program.url(server, "arch?end=" + end / 1000 + "&start=");
		assertEquals(restarted + begin / 1000, ijkSource(player));
		assertEquals(begin, player.getCurrentSource().addedAt);

		// Right three times is +30 s, shown as the seek step; 2 s after the last press the archive
		// restarts 30 s further on, to the same programme end
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "infoMenu") != null, 5000));
		for (int i = 0; i < 3; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Object step = Program.field(MainActivity.osd, "seekController");
		assertNull(Program.field(step, "bitmap"));
		Program.draw(activity);
		assertEquals("+00:30", Program.field(step, "text"));
		assertNotNull(Program.field(step, "bitmap"));
		assertTrue(Program.runUntil(() -> !(restarted + begin / 1000).equals(ijkSource(player)), 5000));
		String source = ijkSource(player);
		assertTrue(source, source.startsWith(restarted));
		long start = Long.parseLong(source.substring(restarted.length()));
		assertTrue(source, start >= begin / 1000 + 30 && start <= begin / 1000 + 35);
		// stopped there, the programme end is kept for the next "Start from ...?"
		Program.press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(end, PlayedUrlStore.getArchiveRange(live)[1]);
	}

	// volume keys step 2.5 % and stop once at 100 %; mute silences the stream; both are kept for the next start
	@Test
	public void volumeKeysStopAtFullAndMuteIsKept() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("pref_key_volume", 0.99f).commit();
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n");
		VideoPlayer player = player(activity);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		Program.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1f, player.getVolume(), 0.0001f);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Program.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1.025f, player.getVolume(), 0.0001f);

		Program.press(activity, KeyEvent.KEYCODE_VOLUME_MUTE);
		assertTrue(player.isMuted());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Program.press(activity, KeyEvent.KEYCODE_VOLUME_MUTE);
		assertFalse(player.isMuted());
		Program.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0.975f, player.getVolume(), 0.0001f);
		Program.press(activity, KeyEvent.KEYCODE_VOLUME_MUTE);

		activity.recreate();
		Program.run(200);
		assertTrue(player.isReleased());
		VideoPlayer next = player(MainActivity.instance);
		assertEquals(0.975f, next.getVolume(), 0.0001f);
		assertTrue(next.isMuted());
	}

	/** Plays the first channel and waits until the overlay has heard "playing" (it builds the video options then). */
	private static VideoPlayer playFirstChannel(MainActivity activity) {
		okOnSelectedChannel(activity);
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "infoMenu") != null, 5000));
		return player(activity);
	}

	private static int overlayState() {
		return Program.field(Program.field(MainActivity.osd, "infoPanel"), "infoState");
	}

	// the bottom bar's first button pauses and resumes, the stop key stops; the info bar follows
	@Test
	public void theBarPausesAndResumesAndStopStops() throws Exception {
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n", "pref_key_decoder", "sw");
		VideoPlayer player = playFirstChannel(activity);
		Carousel bar = Program.field(MainActivity.osd, "auxBar");

		Program.press(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(bar.isVisible());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, bar.getSelectedIndex());
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertFalse(bar.isVisible());
		assertTrue(player.isStalled());
		assertEquals(4, overlayState());

		Program.press(activity, KeyEvent.KEYCODE_MENU);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertFalse(player.isStalled());
		assertEquals(3, overlayState());

		Program.press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(player.isHardwareDecoding());
		assertEquals(0, overlayState());
		assertNull(Program.field(MainActivity.osd, "infoMenu"));
	}

	// a timed text from the stream shows under the video with its styles, while playing; stop clears it
	@Test
	public void subtitlesShowWhilePlayingWithTheirStyles() throws Exception {
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n", "pref_key_decoder", "sw");
		playFirstChannel(activity);
		TextView subtitles = Program.field(activity, "subtitleView");

		// what an engine's timed-text listener reports for "<i>Hello</i> <b>world</b>"
		MainActivity.osd.onEvent(9, new StyledCueParser().parse("<i>Hello</i> <b>world</b>"));
		assertEquals("Hello world", subtitles.getText().toString());
		assertEquals(View.VISIBLE, subtitles.getVisibility());
		Spanned text = (Spanned) subtitles.getText();
		StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(2, styles.length);
		assertEquals(Typeface.ITALIC, styles[0].getStyle());
		assertEquals("Hello", text.subSequence(text.getSpanStart(styles[0]), text.getSpanEnd(styles[0])).toString());
		assertEquals(Typeface.BOLD, styles[1].getStyle());

		Program.press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals("", subtitles.getText().toString());
		assertEquals(View.INVISIBLE, subtitles.getVisibility());
	}

	// with "auto" a stream the system player cannot open goes on to the next decoder
	@Test
	public void autoDecoderFallsBackWhenTheSystemPlayerFails() throws Exception {
		String one = "http://127.0.0.1:1/one.ts";
		ShadowMediaPlayer.addException(DataSource.toDataSource(one), new IOException("no such stream"));
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\n" + one + "\n", "pref_key_decoder", "auto");
		VideoPlayer player = player(activity);

		okOnSelectedChannel(activity);
		assertTrue(Program.runUntil(() -> "hw".equals(player.getDecoderName()), 5000));
		assertEquals(one, ijkSource(player));
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "infoMenu") != null, 5000));  // playing
	}

	// the system player (default decoder) gets a multicast channel through the udpxy proxy
	@Test
	public void multicastGoesThroughUdpxyOnTheSystemPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Multicast\nudp://@239.1.1.1:1234\n", "pref_key_udpxy_server", "127.0.0.1:4022");
		VideoPlayer player = playFirstChannel(activity);

		assertEquals("AndroidMediaPlayer", Program.field(player, "decoder").getClass().getSimpleName());
		MediaPlayer system = Program.field(Program.field(player, "decoder"), "mediaPlayer");
		assertEquals(DataSource.toDataSource("http://127.0.0.1:4022/udp/239.1.1.1:1234"), shadowOf(system).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(system).getState());
	}

	// video options from the bottom bar: Right cycles the aspect of the playing stream, the last row keeps it as default
	@Test
	public void videoOptionsChangeTheAspectAndSaveItAsDefault() throws Exception {
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n", "pref_key_decoder", "sw");
		VideoPlayer player = playFirstChannel(activity);
		Program.press(activity, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 4; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);  // 4th button: video options
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		Carousel options = Program.field(MainActivity.osd, "infoMenu");
		assertTrue(options.isVisible());

		for (int i = 0; i < 8 && !(options.getSelectedItem() instanceof CyclingLabel
				&& "aspect_ratio".equals(((CyclingLabel) options.getSelectedItem()).label)); i++)
			Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("4:3", VideoPlayer.aspectRatioNames[((CyclingLabel) options.getSelectedItem()).index]);
		assertEquals(2, player.getAspectRatioIndex());  // the engine's aspect index

		for (int i = 0; i < 8 && options.getSelectedIndex() != options.getItems().size() - 1; i++)
			Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals("4:3", MainActivity.prefs.getString("pref_key_default_aspect_ratio", null));
		assertNull(MainActivity.prefs.getString("pref_key_default_zoom_mode", null));

		// the stream's own choice is kept with its URL and comes back when it plays again
		Program.press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals("4:3", PlayedUrlStore.getEntry("http://127.0.0.1:1/one.ts").aspectRatio);
		okOnSelectedChannel(activity);
		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "infoMenu") != null, 5000));
		assertEquals(2, player.getAspectRatioIndex());
	}

	// with auto frame rate on, a 25 fps stream switches the screen to the 50 Hz mode of the same size
	@Test
	public void autoFrameRatePicksTheMatchingDisplayMode() throws Exception {
		Display.Mode active = ShadowDisplay.getDefaultDisplay().getMode();
		Display.Mode hz50 = ShadowDisplayManager.ModeBuilder.modeBuilder(active.getModeId() + 1)
				.setWidth(active.getPhysicalWidth()).setHeight(active.getPhysicalHeight()).setRefreshRate(50f).build();
		Display.Mode hz60 = ShadowDisplayManager.ModeBuilder.modeBuilder(active.getModeId())
				.setWidth(active.getPhysicalWidth()).setHeight(active.getPhysicalHeight()).setRefreshRate(60f).build();
		Display.Mode bigger50 = ShadowDisplayManager.ModeBuilder.modeBuilder(active.getModeId() + 2)
				.setWidth(active.getPhysicalWidth() * 2).setHeight(active.getPhysicalHeight() * 2).setRefreshRate(50f).build();
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, hz60, hz50, bigger50);
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n", "pref_key_decoder", "sw", "pref_key_afr", "true");
		playFirstChannel(activity);
		assertEquals(hz50.getModeId(), activity.getWindow().getAttributes().preferredDisplayModeId);
	}

	// stopping a stream with a known length stores how far it was watched, to resume from
	@Test
	public void stoppingAStreamStoresHowFarItWasWatched() throws Exception {
		String film = "http://127.0.0.1:1/film.mp4";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 100));
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Film\n" + film + "\n");
		VideoPlayer player = playFirstChannel(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));  // half a minute of watching
		Program.press(activity, KeyEvent.KEYCODE_MEDIA_STOP);

		assertFalse(player.isHardwareDecoding());
		PlayedUrlStore.Entry watched = PlayedUrlStore.getEntry(film);
		assertEquals(30000, watched.position, 1000);
		assertEquals(0.3f, watched.progress, 0.01f);
		assertEquals(1, watched.watchedCount);
		assertEquals(30000, player.getCachedPosition(film), 1000);
		assertEquals("Film," + film, MainActivity.prefs.getString("pref_key_last_channel", null));
	}

	// playing the last channel at startup is a full-version feature; with the licence refused nothing starts by itself
	@Test
	public void lastChannelIsNotPlayedAtStartupWithoutTheFullVersion() throws Exception {
		String one = "http://127.0.0.1:1/one.ts";
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\n" + one + "\n",
				"pref_key_play_last_channel_at_startup", "true", "pref_key_last_channel", "One," + one);
		Program.run(3000);
		assertFalse(MainActivity.fullVersionUnlocked);
		assertNull(player(activity).getCurrentSource());
	}

	/** OK held down until the long press, as the remote sends it. */
	private static void longPress(MainActivity activity, int keyCode) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
		decor.dispatchKeyEvent(down);
		decor.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 500, 1, down.getFlags() | KeyEvent.FLAG_LONG_PRESS));
		decor.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(now, now + 600, KeyEvent.ACTION_UP, keyCode, 0), KeyEvent.FLAG_CANCELED_LONG_PRESS));
		Program.run(200);
	}

	// the decoder chosen in a channel's menu (OK held) is kept for its URL and plays it next time
	@Test
	public void aDecoderChosenInTheChannelMenuPlaysThatChannel() throws Exception {
		String one = "http://127.0.0.1:1/one.ts";
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\n" + one + "\n");
		ChannelListPanel list = Program.field(MainActivity.osd, "channelPanel");
		if (((Carousel) Program.field(MainActivity.osd, "auxBar")).isVisible()) Program.press(activity, KeyEvent.KEYCODE_BACK);
		if (!list.isVisible()) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		longPress(activity, KeyEvent.KEYCODE_ENTER);
		MediaListMenu menu = Program.field(MainActivity.osd, "infoPopup");
		assertTrue(menu.isVisible());
		for (int i = 0; i < 12 && menu.getSelectedActionId() != 19; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(19, menu.getSelectedActionId());  // the decoder row
		for (int i = 0; i < 5; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);  // auto, native, hw, sw, hw_plus
		assertEquals("hw_plus", PlayedUrlStore.getEntry(one).decoder);

		Program.press(activity, KeyEvent.KEYCODE_BACK);
		okOnSelectedChannel(activity);
		assertTrue(Program.runUntil(() -> player(activity).getCurrentSource() != null, 5000));
		assertEquals("hw_plus", player(activity).getDecoderName());
		assertEquals("ExoPlayerWrapper", Program.field(player(activity), "decoder").getClass().getSimpleName());
	}

	// "Sleep timer" in the list's menu (OK held) starts a preset; 30 s before its end a warning shows, at the end playback stops
	@Test
	public void theSleepTimerFromTheListMenuWarnsThenStops() throws Exception {
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n", "pref_key_decoder", "sw");
		VideoPlayer player = playFirstChannel(activity);
		ChannelListPanel list = Program.field(MainActivity.osd, "channelPanel");
		if (!list.isVisible()) Program.press(activity, KeyEvent.KEYCODE_ENTER);
		longPress(activity, KeyEvent.KEYCODE_ENTER);
		MediaListMenu menu = Program.field(MainActivity.osd, "infoPopup");
		for (int i = 0; i < 20 && menu.getSelectedActionId() != 29; i++) Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		SleepTimerMenu timer = Program.field(MainActivity.osd, "dimmer");
		assertTrue(timer.isVisible());
		assertEquals("5 min", ((OverlayBadge) timer.getSelectedItem()).primaryTextValue);
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertNull(Program.field(MainActivity.osd, "dimmer"));

		assertEquals(System.currentTimeMillis() + 5 * 60000, (double) (long) Program.field(MainActivity.osd, "hideAt"), 2000);
		// the timer runs on the wall clock: its end is moved near instead of waiting 5 minutes
		Field hideAt = PlayerOverlayView.class.getDeclaredField("hideAt");
		hideAt.setAccessible(true);
		hideAt.setLong(MainActivity.osd, System.currentTimeMillis() + 20000);
		Program.run(100);
		SleepTimerMenu warning = Program.field(MainActivity.osd, "dimmer");
		assertTrue(warning.isVisible());
		assertEquals(1, warning.getItems().size());  // only "Cancel"
		assertTrue(player.isHardwareDecoding());
		hideAt.setLong(MainActivity.osd, System.currentTimeMillis());
		Program.run(100);
		assertFalse(player.isHardwareDecoding());
		assertNull(Program.field(MainActivity.osd, "dimmer"));
		assertTrue(list.isVisible());
	}

	/** The system player with an audio and a timed-text track; keeps the tracks it is told to select. */
	@Implements(MediaPlayer.class)
	public static class TracksShadow extends ShadowMediaPlayer {
		final List<Integer> selected = new ArrayList<>();

		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() {
			MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[2];
			for (int type = 0; type < 2; type++) {
				tracks[type] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class, ClassParameter.from(int.class,
						type == 0 ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT),
						ClassParameter.from(MediaFormat.class, new MediaFormat()));
			}
			return tracks;
		}

		@Implementation
		protected void selectTrack(int index) {
			selected.add(index);
		}
	}

	// the subtitles kept for a stream are selected again when the system player plays it
	@Test
	@Config(shadows = TracksShadow.class)
	public void theSystemPlayerRestoresTheSubtitlesKeptForTheStream() throws Exception {
		String one = "http://127.0.0.1:1/one.ts";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\n" + one + "\n");
		PlayedUrlStore.Entry kept = new PlayedUrlStore.Entry();
		kept.subtitles = 0;
		PlayedUrlStore.putEntry(one, kept);

		VideoPlayer player = playFirstChannel(activity);
		MediaPlayer system = Program.field(Program.field(player, "decoder"), "mediaPlayer");
		assertEquals(List.of(1), ((TracksShadow) Shadow.extract(system)).selected);  // the timed-text track
		assertEquals(0, player.getSubtitleIndex());
	}

	// a stream that breaks off while playing is opened again by itself (the player's event 11 to the overlay)
	@Test
	public void aStreamThatBreaksOffIsReopened() throws Exception {
		String one = "http://127.0.0.1:1/one.ts";
		ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(3600000, 100);
		breaking.scheduleErrorAtOffset(4000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> breaking);
		MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,One\n" + one + "\n");
		VideoPlayer player = playFirstChannel(activity);
		MediaPlayer system = Program.field(Program.field(player, "decoder"), "mediaPlayer");

		Program.run(5000);  // the error comes 4 s in
		assertEquals(one, player.getCurrentSource().name);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(system).getState());
		assertTrue(String.valueOf(player.getPosition()), player.getPosition() < 2000);  // playing from the start again
		assertEquals(3, overlayState());
	}

	private static ChannelItem channel(String url, String catchup, String template) {
		ChannelItem channel = new ChannelItem();
		channel.name = url;
		if (catchup != null) {
			channel.streamInfo = new CatchupUrlTemplate(catchup);
			channel.streamInfo.template = template;
		}
		return channel;
	}

	// the archive URL each catch-up scheme asks for, for 03:04-04:34 UTC on 2 Jan 2024
	@Test
	public void catchUpUrlsFollowEachScheme() {
		long begin = 1704164640000L;
		long end = begin + 90 * 60000L;

		ChannelItem template = channel("http://h/live.ts", "default", "http://h/arch/${start}/${(bu)yyyyMMdd-HHmm}/${(d)M}.ts");
		assertTrue(StreamUrlBuilder.startPlayback(template, 0, begin, end));
		assertEquals("http://h/arch/1704164640/20240102-0304/90.ts", template.userAgent);
		assertEquals(begin, template.addedAt);

		ChannelItem append = channel("http://h/live.ts", "append", "?utc=${start}");
		assertTrue(StreamUrlBuilder.startPlayback(append, 0, begin, end));
		assertEquals("http://h/live.ts?utc=1704164640", append.userAgent);

		ChannelItem xtream = channel("http://h:8080/live/user/pass/123.ts", "xc", null);
		assertTrue(StreamUrlBuilder.startPlayback(xtream, 0, begin, end));
		assertEquals("http://h:8080/streaming/timeshift.php?username=user&password=pass&stream=123"
				+ "&start=2024-01-02:03-04&duration=90", xtream.userAgent);
		assertEquals(end, xtream.lastPlayedAt);

		ChannelItem flussonic = channel("http://h/ch/index.m3u8?token=t", "flussonic", null);
		assertTrue(StreamUrlBuilder.startPlayback(flussonic, 0, begin, end));
		assertEquals("http://h/ch/index-1704164640-5400.m3u8?token=t", flussonic.userAgent);
		ChannelItem fs = channel("http://h/ch/video.m3u8?token=t", "fs", null);
		assertTrue(StreamUrlBuilder.startPlayback(fs, 0, begin, end));
		assertEquals("http://h/ch/timeshift_abs-1704164640.ts?token=t", fs.userAgent);

		// ez-ts: what is left of the channel's delay (30 min) for a start 10 min back, in seconds
		ChannelItem ez = channel("http://h/ez.m3u8", "ez-ts", "30");
		ez.streamInfo.validate();
		assertTrue(StreamUrlBuilder.startPlayback(ez, 0, System.currentTimeMillis() - 10 * 60000L, end));
		assertTrue(ez.userAgent, ez.userAgent.matches("http://h/ez\\.m3u8:timestamp=1(199|200)"));

		// no template: some providers are known by their host
		ChannelItem known = channel("http://tv.ottclub.ru/ch/1", null, null);
		assertTrue(StreamUrlBuilder.startPlayback(known, 0, begin, end));
		assertTrue(known.userAgent, known.userAgent.startsWith("http://tv.ottclub.ru/ch/1?utc=1704164640&lutc="));

		// nothing to build: no catch-up, a programme not begun yet, a malformed function, a function inside another
		assertFalse(StreamUrlBuilder.startPlayback(channel("http://h/live.ts", null, null), 0, begin, end));
		assertFalse(StreamUrlBuilder.startPlayback(template, 0, System.currentTimeMillis() + 60000, end));
		assertFalse(StreamUrlBuilder.startPlayback(channel("http://h/live.ts", "default", "http://h/${(x)HH}"), 0, begin, end));
		assertFalse(StreamUrlBuilder.startPlayback(channel("http://h/live.ts", "default", "http://h/${(b)x${(e)HH}}"), 0, begin, end));
	}
}
