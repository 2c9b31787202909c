package com.valsano.perfectplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.osd.LetterIndexWindow;
import com.valsano.perfectplayer.osd.LogoPickerWindow;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.util.LogoFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Logo jobs: logos named by the playlist are fetched from 127.0.0.1 into the logos folder and drawn in the list. */
@RunWith(RobolectricTestRunner.class)
public class LogoJobsTest {
	private static final byte[] ALPHA = png(0xff0000, 8);
	private static final byte[] BRAVO = png(0x00ff00, 12);
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** A small real square PNG image of one colour. */
	private static byte[] png(int rgb, int side) {
		try {
			BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Right held down: the key, its repeat, the release. */
	private static void holdRight(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
		Program.run(200);
	}

	private static ChannelListPanel panel() {
		return Program.field(MainActivity.osd, "channelPanel");
	}

	private static File logos() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos");
	}

	// a full tvg-logo URL and a bare name under the header's url-logos are downloaded; a missing one leaves no file; the list row (details view) and the info bar draw the downloaded file
	@Test
	public void missingLogosAreDownloadedAndDrawn() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		files.put("logos/alpha.png", ALPHA);
		files.put("logos/bravo.png", BRAVO);
		server = Program.serve(files);
		String m3u = "#EXTM3U url-logos=\"" + Program.url(server, "logos/") + "\"\n"
				+ "#EXTINF:-1 tvg-logo=\"" + Program.url(server, "logos/alpha.png") + "\",Alpha\nhttp://127.0.0.1:1/a.ts\n"
				+ "#EXTINF:-1 tvg-logo=\"bravo\",Bravo\nhttp://127.0.0.1:1/b.ts\n"
				+ "#EXTINF:-1 tvg-logo=\"" + Program.url(server, "logos/none.png") + "\",Charlie\nhttp://127.0.0.1:1/c.ts\n";
		files.put("list.m3u", m3u.getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"),
				"pref_key_channels_list_view_mode", "details", "pref_key_decoder", "hw");
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 3, 20000));
		File alpha = new File(logos(), "alpha.png");
		File bravo = new File(logos(), "bravo.png");
		// the download thread writes each file as it comes in
		assertTrue(Program.runUntil(() -> alpha.length() == ALPHA.length && bravo.length() == BRAVO.length, 10000));
		assertArrayEquals(ALPHA, Files.readAllBytes(alpha.toPath()));
		assertFalse(new File(logos(), "none.png").exists());

		ChannelItem first = panel.getChannels().get(0);
		assertEquals("alpha.png", LogoFileUtils.findLogoFile(first));
		assertNull(LogoFileUtils.findLogoFile(panel.getChannels().get(2)));
		OverlayBadge row = (OverlayBadge) panel.getItems().get(0);
		BitmapSprite image = Program.field(row, "image");
		BitmapSprite.Source source = Program.field(image, "source");
		assertEquals(alpha.getAbsolutePath(), source.getPath());

		// playing it, the info bar shows the same logo
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		VideoPlayer player = Program.field(activity, "player");
		assertTrue(Program.runUntil(() -> player.getCurrentSource() != null, 3000));
		Object poster = Program.field(Program.field(MainActivity.osd, "infoPanel"), "poster");
		assertEquals(alpha.getAbsolutePath(), Program.field(poster, "path"));
	}

	// the next channel while the info bar's logo is still loading: the bar shows the new channel's logo
	@Test
	public void infoBarLogoFollowsAQuickChannelChange() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		files.put("alpha.png", ALPHA);
		files.put("bravo.png", BRAVO);
		server = Program.serve(files);
		files.put("list.m3u", ("#EXTM3U url-logos=\"" + Program.url(server, "") + "\"\n#EXTINF:-1 tvg-logo=\"alpha\",Alpha\nhttp://127.0.0.1:1/a.ts\n"
				+ "#EXTINF:-1 tvg-logo=\"bravo\",Bravo\nhttp://127.0.0.1:1/b.ts\n").getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"), "pref_key_decoder", "hw");
		File bravo = new File(logos(), "bravo.png");
		assertTrue(Program.runUntil(() -> bravo.length() == BRAVO.length && new File(logos(), "alpha.png").length() == ALPHA.length, 20000));
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		VideoPlayer player = Program.field(activity, "player");
		assertTrue(Program.runUntil(player::canSwitchChannel, 5000));
		Program.draw(activity); // Alpha's logo starts loading
		Program.press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
		BitmapSprite poster = Program.field(Program.field(MainActivity.osd, "infoPanel"), "poster");
		assertEquals(bravo.getAbsolutePath(), Program.field(poster, "path"));
		assertTrue(Program.runUntil(() -> {
			Program.draw(activity);
			return poster.getBitmap() != null;
		}, 5000));
		assertEquals(12, poster.getBitmap().getWidth());
	}

	// logos assign mode (Settings) puts a picker of the logos folder beside the list; OK gives the selected channel that logo (logosCustoms.xml)
	@Test
	public void customLogoIsAssignedFromThePicker() throws Exception {
		assertTrue(logos().mkdirs());
		Files.write(new File(logos(), "one.png").toPath(), ALPHA);
		Files.write(new File(logos(), "two.png").toPath(), BRAVO);
		String m3u = "#EXTM3U\n#EXTINF:-1,Alpha\nhttp://127.0.0.1:1/a.ts\n#EXTINF:-1,Bravo\nhttp://127.0.0.1:1/b.ts\n";
		server = Program.serve(Collections.singletonMap("list.m3u", m3u.getBytes(StandardCharsets.UTF_8)));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"), "pref_key_decoder", "hw");
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 2, 20000));
		ListJobsTest.changeInSettings(activity, "pref_key_logos_assign_mode", true);
		assertEquals(4, panel.getMode());
		ListJobsTest.menuAction(activity, 2);
		LogoPickerWindow picker = Program.field(panel, "searchView");
		assertEquals(2, picker.getItems().size());
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		String picked = picker.getSelectedLogo();
		assertTrue(picked, picked.equals("one.png") || picked.equals("two.png"));
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(picked, LogoFileUtils.findLogoFile(panel.getChannels().get(0)));
		assertTrue(ListJobsTest.file("logosCustoms.xml").contains(picked));
	}

	// with the playlist logo source off nothing is downloaded, and a file named after the channel in the logos folder is used
	@Test
	public void logosFolderServesWhenPlaylistLogosAreOff() throws Exception {
		assertTrue(logos().mkdirs());
		Files.write(new File(logos(), "Bravo.png").toPath(), BRAVO);
		Map<String, byte[]> files = new HashMap<>();
		files.put("logos/alpha.png", ALPHA);
		server = Program.serve(files);
		String m3u = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + Program.url(server, "logos/alpha.png") + "\",Alpha\nhttp://127.0.0.1:1/a.ts\n"
				+ "#EXTINF:-1,Bravo\nhttp://127.0.0.1:1/b.ts\n";
		files.put("list.m3u", m3u.getBytes(StandardCharsets.UTF_8));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"), "pref_key_logos_source_playlist", "false");
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 2 && !ListJobsTest.sync().hasPendingWork(), 20000));
		Program.run(1000);
		assertFalse(new File(logos(), "alpha.png").exists());
		assertNull(LogoFileUtils.findLogoFile(panel.getChannels().get(0)));
		assertEquals("Bravo.png", LogoFileUtils.findLogoFile(panel.getChannels().get(1)));
	}

	// a channel without a logo of its own, named like an entry of the bundled index (ws.dat), gets that file from the logos folder
	@Test
	public void indexNameFindsLogoInFolder() throws Exception {
		assertTrue(logos().mkdirs());
		Files.write(new File(logos(), "news_one.png").toPath(), ALPHA);
		String m3u = "#EXTM3U\n#EXTINF:-1,News One\nhttp://127.0.0.1:1/a.ts\n";
		server = Program.serve(Collections.singletonMap("list.m3u", m3u.getBytes(StandardCharsets.UTF_8)));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 1 && !ListJobsTest.sync().hasPendingWork(), 20000));
		assertEquals("news_one.png", LogoFileUtils.findLogoFile(panel.getChannels().get(0)));
	}

	// in logos assign mode the menu's "Logos folder" tick switches the picker to the bundled names, open at '0'; OK stores the pick in logosCustoms.xml
	@Test
	public void bundledNameIsAssignedFromTheIndex() throws Exception {
		assertTrue(logos().mkdirs());
		Files.write(new File(logos(), "world_news.png").toPath(), BRAVO);
		String m3u = "#EXTM3U\n#EXTINF:-1,Alpha\nhttp://127.0.0.1:1/a.ts\n";
		server = Program.serve(Collections.singletonMap("list.m3u", m3u.getBytes(StandardCharsets.UTF_8)));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"), "pref_key_decoder", "hw");
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() == 1, 20000));
		ListJobsTest.changeInSettings(activity, "pref_key_logos_assign_mode", true);
		assertEquals(4, panel.getMode());
		ListJobsTest.menuAction(activity, 18);
		assertEquals(3, panel.getMode());
		assertFalse(MainActivity.prefs.getBoolean("pref_key_local_logos_assign_mode", true));
		ListJobsTest.menuAction(activity, 2);
		LetterIndexWindow names = Program.field(panel, "numericView");
		// the picker opens at once at '0', whose one name OK assigns
		assertEquals("24_news", names.getSelectedName());
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(ListJobsTest.file("logosCustoms.xml").contains("logoName=\"24_news\""));
		// held Right steps the letters back from 0: z, y, x, w (weather_one, world_news)
		for (int i = 0; i < 4; i++) holdRight(activity);
		Program.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("world_news", names.getSelectedName());
		Program.press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals("world_news.png", LogoFileUtils.findLogoFile(panel.getChannels().get(0)));
		assertTrue(ListJobsTest.file("logosCustoms.xml").contains("logoName=\"world_news\""));
	}
}
