package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.model.ChannelItem;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** EPG jobs run through the started program. */
@RunWith(RobolectricTestRunner.class)
public class EpgJobsTest {
	private static final long MIN = 60000L, HOUR = 60 * MIN;
	/** Now, whole minutes: the times the guides below are written around. */
	private final long base = System.currentTimeMillis() / MIN * MIN;
	private HttpServer server;

	@org.junit.Before
	public void stopLeftovers() throws Exception {
		DataJobsTest.stopOtherPrograms();
	}

	@After
	public void stop() throws Exception {
		DataJobsTest.stopProgram();
		if (server != null) server.stop(0);
	}

	// ---- helpers ----

	/** An XMLTV time as a guide in the given zone ("+0200", "-0130") writes it. */
	static String xmltvTime(long utc, String zone) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(3)));
		return f.format(new Date(utc));
	}

	static String programme(String channel, long start, long stop, String zone, String title) {
		return "<programme start=\"" + xmltvTime(start, zone) + "\" stop=\"" + xmltvTime(stop, zone)
				+ "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>\n";
	}

	static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Serves name -> bytes and counts the requests per name. */
	static HttpServer serveCounting(Map<String, byte[]> files, Map<String, AtomicInteger> hits) throws Exception {
		return DataJobsTest.serveBy(exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			hits.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
			byte[] body = files.get(name);
			byte[] modified = files.get(name + ":Last-Modified");
			if (modified != null) exchange.getResponseHeaders().add("Last-Modified", new String(modified, StandardCharsets.US_ASCII));
			try {
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) exchange.getResponseBody().write(body);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
	}

	static ChannelItem byName(List<ChannelItem> channels, String name) {
		for (ChannelItem c : channels) if (name.equals(c.uniqueKey)) return c;
		throw new AssertionError("no channel " + name);
	}

	/** Waits until the published channel list carries programmes for the named channel. */
	static ChannelItem waitForGuide(String name) {
		assertTrue("no programmes for " + name, Program.runUntil(() -> {
			ArrayList<ChannelItem> list = DataJobsTest.panel().getChannels();
			if (list == null) return false;
			for (ChannelItem c : list)
				if (name.equals(c.uniqueKey) && c.epgSchedule != null && c.epgSchedule.programs != null
						&& !c.epgSchedule.programs.isEmpty()) return true;
			return false;
		}, 45000));
		return byName(DataJobsTest.panel().getChannels(), name);
	}

	// ---- tests ----

	// the playlist's url-tvg becomes an EPG source; its gzip XMLTV guide gives each channel its now/next
	@Test
	public void theGuideNamedByThePlaylistGivesChannelsTheirProgrammes() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		server = Program.serve(files);
		files.put("list.m3u", ("#EXTM3U url-tvg=\"" + Program.url(server, "guide.xml.gz") + "\"\n"
				+ "#EXTINF:-1 tvg-id=\"one\",Channel One\nhttp://127.0.0.1:1/1.ts\n"
				+ "#EXTINF:-1,Two Name\nhttp://127.0.0.1:1/2.ts\n"
				+ "#EXTINF:-1 tvg-id=\"nobody\",Nobody\nhttp://127.0.0.1:1/3.ts\n").getBytes(StandardCharsets.UTF_8));
		files.put("guide.xml.gz", gzip("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
				+ "<channel id=\"one\"><display-name>Channel One</display-name><icon src=\"http://127.0.0.1:1/one.png\"/></channel>\n"
				+ "<channel id=\"two\"><display-name>Two Name</display-name></channel>\n"
				+ "<programme start=\"" + xmltvTime(base - 30 * MIN, "+0200") + "\" stop=\"" + xmltvTime(base + 30 * MIN, "+0200")
				+ "\" channel=\"one\"><title>Morning</title><desc>About it</desc><category>News</category></programme>\n"
				+ programme("one", base + 30 * MIN, base + 90 * MIN, "+0000", "Noon")
				+ programme("one", base - 72 * HOUR, base - 71 * HOUR, "+0000", "Long ago")
				+ programme("two", base - 10 * MIN, base + 20 * MIN, "+0000", "Two Now")
				+ programme("ghost", base - 10 * MIN, base + 20 * MIN, "+0000", "Nobody's") + "</tv>\n"));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));

		ChannelItem one = waitForGuide("Channel One");
		assertEquals("1|1|" + Program.url(server, "guide.xml.gz") + "|xmltv",
				String.join("|", DataJobsTest.rows("epg.db", "SELECT num_pref, id_user, url, format FROM epg_source").get(0)));
		assertEquals(2, one.epgSchedule.programs.size()); // the one 72 h ago is outside the window
		EpgProgramme morning = one.epgSchedule.programs.get(0);
		assertEquals(base - 30 * MIN, morning.start); // "+0200" local time read back to UTC
		assertEquals("About it", morning.description);
		assertEquals("News", morning.category);
		assertEquals("http://127.0.0.1:1/one.png", one.epgSchedule.fileName);
		one.refreshAt(0);
		assertEquals("Morning", one.currentProgram.title);
		assertEquals("Noon", one.nextProgram.title);
		ChannelItem two = byName(DataJobsTest.panel().getChannels(), "Two Name"); // matched by display name
		assertEquals("Two Now", two.epgSchedule.programs.get(0).title);
		assertNull(byName(DataJobsTest.panel().getChannels(), "Nobody").epgSchedule);
		assertEquals(4, DataJobsTest.rows("epg.db", "SELECT id FROM epg_programme").size()); // the ghost channel's is dropped
	}

	// a guide on an FTP server without a login is fetched anonymously
	@Test
	public void aGuideOnAnFtpServerIsFetchedAnonymously() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
		dir.mkdirs();
		Files.write(new File(dir, "guide.xml.gz").toPath(), gzip("<tv><channel id=\"f\"><display-name>F</display-name></channel>"
				+ programme("f", base - HOUR, base + HOUR, "+0000", "From FTP") + "</tv>"));
		org.apache.ftpserver.FtpServer ftp = DataJobsTest.serveFtp(dir);
		try {
			server = Program.serve(java.util.Collections.singletonMap("list.m3u", ("#EXTM3U url-tvg=\"ftp://127.0.0.1:"
					+ DataJobsTest.ftpPort(ftp) + "/guide.xml.gz\"\n#EXTINF:-1 tvg-id=\"f\",F\nhttp://127.0.0.1:1/f.ts\n").getBytes(StandardCharsets.UTF_8)));
			Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
			assertEquals("From FTP", waitForGuide("F").epgSchedule.programs.get(0).title);
		} finally {
			DataJobsTest.stopProgram();
			ftp.stop();
		}
	}

	// with "EPG assign mode" on, the guide's channels are offered for matching and channels whose tvg-id the guide knows are marked
	@Test
	public void assignModeListsTheGuidesChannelsForMatching() throws Exception {
		String list = serveListWithGuide("#EXTINF:-1 tvg-id=\"k\",Known\nhttp://127.0.0.1:1/k.ts\n#EXTINF:-1 tvg-id=\"x\",Stranger\nhttp://127.0.0.1:1/x.ts\n",
				"<channel id=\"k\"><display-name>Known</display-name></channel>"
				+ "<channel id=\"o\"><display-name>Other One</display-name></channel>"
				+ programme("k", base - HOUR, base + HOUR, "+0000", "K show"));
		Program.start("pref_key_playlist_1", list, "pref_key_epgs_assign_mode", "true");
		assertEquals(2, DataJobsTest.panel().getMode()); // the list starts in the saved mode, with its assign panel
		assertNotNull(Program.field(DataJobsTest.panel(), "menuView"));

		assertTrue(Program.runUntil(() -> {
			ArrayList<com.valsano.perfectplayer.epg.ChannelMapping> m = com.valsano.perfectplayer.epg.EpgLoader.getMatchedChannels();
			return m != null && m.size() == 2;
		}, 30000));
		List<String> offered = new ArrayList<>();
		for (com.valsano.perfectplayer.epg.ChannelMapping m : com.valsano.perfectplayer.epg.EpgLoader.getMatchedChannels())
			offered.add(m.getTvgName() + "/" + m.getEpgId());
		assertEquals(java.util.Arrays.asList("KNOWN/1", "OTHER_ONE/1"), offered); // sorted by name, with the source's user id
		assertTrue(Program.runUntil(() -> byName(DataJobsTest.panel().getChannels(), "Known").enabled, 10000));
		assertTrue(!byName(DataJobsTest.panel().getChannels(), "Stranger").enabled);
	}

	// in EPG assign mode the channel menu's "EPG shift" item, moved right twice, stores +2 h for the channel; leaving the mode shows its programmes two hours later
	@Test
	public void theEpgShiftItemMovesAChannelsProgrammes() throws Exception {
		String list = serveListWithGuide("#EXTINF:-1 tvg-id=\"s\",Shifty\nhttp://127.0.0.1:1/s.ts\n",
				"<channel id=\"s\"><display-name>Shifty</display-name></channel>"
				+ programme("s", base - HOUR, base + HOUR, "+0000", "S show"));
		MainActivity activity = Program.start("pref_key_playlist_1", list);
		assertEquals(base - HOUR, waitForGuide("Shifty").epgSchedule.programs.get(0).start);
		toggleAssignMode(activity); // on

		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the channel list
		DataJobsTest.longPress(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // its menu
		DataJobsTest.moveToMenuAction(activity, 21); // "EPG shift"
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		String customs = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channelsCustoms.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(customs, customs.contains("epgShift=\"2\""));
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);

		toggleAssignMode(activity); // off
		assertTrue(Program.runUntil(() -> waitForGuide("Shifty").epgSchedule.programs.get(0).start == base + HOUR, 20000));
	}

	// in assign mode, OK on a guide channel chosen beside a playlist channel saves the mapping; out of the mode that channel shows the chosen guide's programmes
	@Test
	public void assigningAGuideChannelToAChannelIsSavedAndUsed() throws Exception {
		String list = serveListWithGuide("#EXTINF:-1,Mine\nhttp://127.0.0.1:1/m.ts\n",
				"<channel id=\"aaa\"><display-name>AAA</display-name></channel>"
				+ "<channel id=\"o\"><display-name>Other Name</display-name></channel>"
				+ programme("aaa", base - HOUR, base + HOUR, "+0000", "Wrong one")
				+ programme("o", base - HOUR, base + HOUR, "+0000", "By mapping"));
		MainActivity activity = Program.start("pref_key_playlist_1", list);
		assertTrue(Program.runUntil(() -> DataJobsTest.rows("epg.db", "SELECT id FROM epg_programme").size() == 2, 30000));
		toggleAssignMode(activity); // on

		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the channel list
		DataJobsTest.longPress(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		DataJobsTest.chooseMenuAction(activity, 2); // the side panel: the guide's channels
		com.valsano.perfectplayer.osd.TrackMenu guideChannels = Program.field(DataJobsTest.panel(), "menuView");
		for (int i = 0; i < 3 && (guideChannels.getSelectedMapping() == null || !"OTHER_NAME".equals(guideChannels.getSelectedMapping().getTvgName())); i++)
			Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("OTHER_NAME", guideChannels.getSelectedMapping().getTvgName());
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // assign it to "Mine"
		String customs = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "epgCustoms.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(customs, customs.contains("channelName=\"mine\"") && customs.contains("tvgName=\"OTHER_NAME\"") && customs.contains("epgIDUser=\"1\""));
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);

		toggleAssignMode(activity); // off
		assertEquals("By mapping", waitForGuide("Mine").epgSchedule.programs.get(0).title);
	}

	// the Info key over the open list shows the selected channel's programme in the info window, titled with it; Back closes it
	@Test
	public void theInfoKeyShowsTheSelectedProgrammesInfoWindow() throws Exception {
		String list = serveListWithGuide("#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n",
				"<channel id=\"a\"><display-name>A</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", "A now"));
		MainActivity activity = Program.start("pref_key_playlist_1", list,
				"pref_key_channels_window_additional_selected", "true");
		waitForGuide("A");

		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the channel list, with its programme panel
		Program.draw(activity); // the timeline picks its programme as it is drawn
		Program.press(activity, android.view.KeyEvent.KEYCODE_INFO);
		com.valsano.perfectplayer.osd.EpgInfoWindow info = Program.field(MainActivity.osd, "clockHolder");
		assertNotNull("no info window", info);
		assertTrue(info.isVisible());
		assertEquals("A now", ((com.valsano.perfectplayer.clock.OverlayBadge) Program.field(info, "background")).primaryTextValue);
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);
		assertFalse("Back leaves the info window open", info.isVisible());
	}

	/** Serves list.m3u, whose url-tvg is the guide.xml served beside it, with these entries, and guide.xml with guide inside its tv element. */
	private String serveListWithGuide(String entries, String guide) throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		server = Program.serve(files);
		files.put("list.m3u", ("#EXTM3U url-tvg=\"" + Program.url(server, "guide.xml") + "\"\n" + entries).getBytes(StandardCharsets.UTF_8));
		files.put("guide.xml", ("<tv>" + guide + "</tv>").getBytes(StandardCharsets.UTF_8));
		return Program.url(server, "list.m3u");
	}

	/** Settings: ticks or unticks "EPG assign mode", then Back to the player. */
	static void toggleAssignMode(MainActivity activity) throws Exception {
		android.preference.PreferenceFragment settings = DataJobsTest.openSettings();
		android.preference.Preference box = settings.findPreference("pref_key_epgs_assign_mode");
		java.lang.reflect.Method click = android.preference.Preference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(box);
		Program.run(200);
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		Program.run(1000);
		assertTrue(Program.runUntilIdle(sync, 20000));
	}

	// zone offsets with minutes (also negative), and plain (behind a 308 redirect), zip, xz and tar.gz guides
	@Test
	public void guidesInEveryPackingAndZoneGiveTheSameTimes() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		server = Program.serve(files);
		server.createContext("/moved.xml", exchange -> {
			exchange.getResponseHeaders().add("Location", "plain.xml");
			exchange.sendResponseHeaders(308, -1);
			exchange.close();
		});
		long start = base - 15 * MIN, stop = base + 45 * MIN;
		String[] zones = {"+0000", "-0130", "+0545", "-0030"};
		String[] names = {"plain.xml", "zipped.xml", "xz.xml", "packed.tar.gz"}; // a URL ending in .zip would be taken for JTV
		StringBuilder m3u = new StringBuilder("#EXTM3U url-tvg=\"");
		for (int i = 0; i < 4; i++) {
			String xml = "<tv><channel id=\"c" + i + "\"><display-name>C" + i + "</display-name></channel>"
					+ programme("c" + i, start, stop, zones[i], "Show " + i) + "</tv>";
			byte[] raw = xml.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			if (i == 0) packed.write(raw);
			if (i == 1) packed.write(zip(java.util.Collections.singletonMap("guide.xml", raw)));
			if (i == 2) try (OutputStream out = new XZCompressorOutputStream(packed)) {
				out.write(raw);
			}
			if (i == 3) try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(packed))) {
				TarArchiveEntry entry = new TarArchiveEntry("guide.xml");
				entry.setSize(raw.length);
				tar.putArchiveEntry(entry);
				tar.write(raw);
				tar.closeArchiveEntry();
			}
			files.put(names[i], packed.toByteArray());
			m3u.append(i > 0 ? "," : "").append(Program.url(server, i == 0 ? "moved.xml" : names[i]));
		}
		m3u.append("\"\n");
		for (int i = 0; i < 4; i++) m3u.append("#EXTINF:-1 tvg-id=\"c").append(i).append("\",C").append(i).append("\nhttp://127.0.0.1:1/").append(i).append(".ts\n");
		files.put("list.m3u", m3u.toString().getBytes(StandardCharsets.UTF_8));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));

		for (int i = 0; i < 4; i++) {
			EpgProgramme show = waitForGuide("C" + i).epgSchedule.programs.get(0);
			assertEquals(names[i] + " title", "Show " + i, show.title);
			assertEquals(names[i] + " in " + zones[i], start, show.start);
			assertEquals(names[i] + " in " + zones[i], stop, show.stop);
		}
	}

	// a JTV guide (zip of .ndx/.pdt pairs, local times, UTF-8 or CP1251 titles) gives the channel of the same name its programmes
	@Test
	public void aJtvGuideGivesTheChannelOfTheSameNameItsProgrammes() throws Exception {
		String longTitle = new String(new char[300]).replace('\0', 'x'); // a title longer than 255 bytes
		byte[] cyrillic = "Новости".getBytes(Charset.forName("windows-1251"));
		ByteArrayOutputStream pdt = new ByteArrayOutputStream();
		pdt.write("JTV 3.x TV Program Data\n\n\n".getBytes(StandardCharsets.US_ASCII));
		int[] offsets = new int[3];
		byte[][] titles = {longTitle.getBytes(StandardCharsets.UTF_8), cyrillic, "End".getBytes(StandardCharsets.UTF_8)};
		for (int i = 0; i < 3; i++) {
			offsets[i] = pdt.size();
			pdt.write(titles[i].length & 0xFF);
			pdt.write(titles[i].length >> 8);
			pdt.write(titles[i]);
		}
		long[] starts = {base - 20 * MIN, base + 40 * MIN, base + 100 * MIN};
		ByteArrayOutputStream ndx = new ByteArrayOutputStream();
		ndx.write(3);
		ndx.write(0);
		for (int i = 0; i < 3; i++) {
			long local = starts[i] + TimeZone.getDefault().getOffset(System.currentTimeMillis()); // JTV holds local time
			long filetime = local * 10000L + 116444736000000000L;
			ndx.write(0);
			ndx.write(0);
			for (int b = 0; b < 8; b++) ndx.write((int) (filetime >> (8 * b)) & 0xFF);
			ndx.write(offsets[i] & 0xFF);
			ndx.write(offsets[i] >> 8);
		}
		Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
		entries.put("My TV.ndx", ndx.toByteArray());
		entries.put("My TV.pdt", pdt.toByteArray());
		Map<String, byte[]> files = new HashMap<>();
		server = Program.serve(files);
		files.put("guide.zip", zip(entries));
		files.put("list.m3u", ("#EXTM3U url-tvg=\"" + Program.url(server, "guide.zip") + "\"\n"
				+ "#EXTINF:-1,My TV\nhttp://127.0.0.1:1/1.ts\n").getBytes(StandardCharsets.UTF_8));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));

		ChannelItem tv = waitForGuide("My TV");
		assertEquals("jtv", DataJobsTest.rows("epg.db", "SELECT format FROM epg_source").get(0)[0]); // ".zip" -> JTV
		ArrayList<EpgProgramme> programs = tv.epgSchedule.programs;
		assertEquals(2, programs.size()); // the last record only closes the one before it
		assertEquals(longTitle, programs.get(0).title);
		assertEquals(starts[0], programs.get(0).start);
		assertEquals(starts[1], programs.get(0).stop);
		assertEquals("Новости", programs.get(1).title);
		assertEquals(starts[2], programs.get(1).stop);
	}

	// "Update" fetches the playlists but not an "if no data" guide whose programmes last; Up on "Update" reloads the guide too
	@Test
	public void aGuideWithFreshDataIsOnlyFetchedAgainWhenForced() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
		server = serveCounting(files, hits);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		files.put("list.m3u", ("#EXTM3U url-tvg=\"" + url + "guide.xml\"\n#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n")
				.getBytes(StandardCharsets.UTF_8));
		files.put("guide.xml", ("<tv><channel id=\"a\"><display-name>A</display-name></channel>"
				+ programme("a", base - HOUR, base + 5 * HOUR, "+0000", "Long show") + "</tv>").getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Program.start("pref_key_playlist_1", url + "list.m3u");
		waitForGuide("A");
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		Program.run(1000);
		int lists = hits.get("list.m3u").get();
		assertEquals(1, hits.get("guide.xml").get());

		pressUpdate(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // "Update" on the playback bar: playlists again
		assertTrue(Program.runUntil(() -> hits.get("list.m3u").get() > lists && !sync.hasPendingWork(), 20000));
		assertEquals(1, hits.get("guide.xml").get());

		pressUpdate(activity, android.view.KeyEvent.KEYCODE_DPAD_UP); // Up on "Update": with the EPG
		assertTrue(Program.runUntil(() -> hits.get("guide.xml").get() == 2, 20000));
	}

	/** Opens the playback bar (Menu), steps right to its "Update" button (index 4) and presses the key on it. */
	static void pressUpdate(MainActivity activity, int keyCode) {
		Program.press(activity, android.view.KeyEvent.KEYCODE_MENU);
		com.valsano.perfectplayer.drawing.Carousel bar = Program.field(MainActivity.osd, "auxBar");
		assertTrue(bar.isVisible());
		for (int i = 0; i < 10 && bar.getSelectedIndex() != 4; i++) Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, bar.getSelectedIndex());
		Program.press(activity, keyCode);
	}

	// the guide is fetched again only when the server's Last-Modified is newer than the copy
	@Test
	public void anEachUpdateGuideIsFetchedWhenTheServerHasANewerOne() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		server = serveCounting(files, new ConcurrentHashMap<>());
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		files.put("list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n".getBytes(StandardCharsets.UTF_8));
		String[] version = {"First"};
		Runnable publish = () -> files.put("guide.xml", ("<tv><channel id=\"a\"><display-name>A</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", version[0]) + "</tv>").getBytes(StandardCharsets.UTF_8));
		publish.run();
		files.put("guide.xml:Last-Modified", "Sat, 01 Jan 2000 00:00:00 GMT".getBytes(StandardCharsets.US_ASCII));
		MainActivity activity = Program.start("pref_key_playlist_1", url + "list.m3u");
		android.preference.PreferenceFragment settings = DataJobsTest.openSettings();
		DataJobsTest.editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_epg_1"), d -> {
			DataJobsTest.setText(d, com.lotus.live.R.id.etEpgUrl, url + "guide.xml");
			((android.widget.Spinner) d.findViewById(com.lotus.live.R.id.sDownloadCase)).setSelection(1); // at each update
		});
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);
		assertEquals("First", waitForGuide("A").epgSchedule.programs.get(0).title);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");

		version[0] = "Second"; // same old Last-Modified
		publish.run();
		pressUpdate(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		Program.run(1000);
		assertTrue(Program.runUntilIdle(sync, 20000));
		assertEquals("First", waitForGuide("A").epgSchedule.programs.get(0).title);

		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		files.put("guide.xml:Last-Modified", http.format(new Date(System.currentTimeMillis() + HOUR)).getBytes(StandardCharsets.US_ASCII));
		pressUpdate(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(Program.runUntil(() -> "Second".equals(waitForGuide("A").epgSchedule.programs.get(0).title), 20000));
		assertEquals(1, waitForGuide("A").epgSchedule.programs.size()); // the new import replaced the old programme it overlaps
		assertEquals(1, DataJobsTest.rows("epg.db", "SELECT id FROM epg_programme").size());
	}

	// a saved custom EPG mapping wins over the name match; tvg-shift, the channel's EPG shift and the source's shift add up
	@Test
	public void customMappingAndShiftsDecideWhichProgrammesAChannelShows() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		dir.mkdirs();
		Files.write(new File(dir, "epgCustoms.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?>\n<EPGCustoms>\n"
				+ "<EPGCustom channelName=\"my channel\" tvgName=\"OTHER_NAME\" epgIDUser=\"1\">\n</EPGCustom>\n</EPGCustoms>")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "channelsCustoms.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?>\n<ChannelsCustoms>\n"
				+ "<ChannelCustom channelName=\"shifted\" epgShift=\"1\" />\n</ChannelsCustoms>").getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> files = new HashMap<>();
		server = Program.serve(files);
		files.put("list.m3u", ("#EXTM3U\n#EXTINF:-1,My Channel\nhttp://127.0.0.1:1/1.ts\n"
				+ "#EXTINF:-1 tvg-id=\"s\" tvg-shift=\"1\",Shifted\nhttp://127.0.0.1:1/2.ts\n").getBytes(StandardCharsets.UTF_8));
		files.put("guide.xml", ("<tv><channel id=\"mine\"><display-name>My Channel</display-name></channel>"
				+ "<channel id=\"other\"><display-name>Other Name</display-name></channel>"
				+ "<channel id=\"s\"><display-name>Shifted</display-name></channel>"
				+ programme("mine", base - HOUR, base + HOUR, "+0000", "By name")
				+ programme("other", base - HOUR, base + HOUR, "+0000", "By mapping")
				+ programme("s", base - 2 * HOUR, base - HOUR, "+0000", "Shifted show") + "</tv>").getBytes(StandardCharsets.UTF_8));
		// the EPG source as a device of an older version stored it: url;format;;shift hours
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"),
				"pref_key_epg_1", Program.url(server, "guide.xml") + ";xmltv;;2");

		assertEquals("By mapping", waitForGuide("My Channel").epgSchedule.programs.get(0).title);
		EpgProgramme shifted = waitForGuide("Shifted").epgSchedule.programs.get(0);
		assertEquals(base - 2 * HOUR + 4 * HOUR, shifted.start); // 1 (tvg-shift) + 1 (channel) + 2 (source) hours
		assertNotNull(shifted.title);
	}

	// an EPG source typed into the empty slot (daily, +1 h) is stored, its guide loaded shifted and not fetched again the same day; clearing the URL deletes it
	@Test
	public void epgSlotsAddAndDelete() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		server = Program.serve(files);
		files.put("list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n".getBytes(StandardCharsets.UTF_8));
		files.put("guide.xml", ("<tv><channel id=\"a\"><display-name>A</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", "Show") + "</tv>").getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
		android.preference.PreferenceFragment settings = DataJobsTest.openSettings();
		DataJobsTest.editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_epg_1"), d -> {
			DataJobsTest.setText(d, com.lotus.live.R.id.etEpgUrl, Program.url(server, "guide.xml"));
			((android.widget.Spinner) d.findViewById(com.lotus.live.R.id.sDownloadCase)).setSelection(2);
			((android.widget.Spinner) d.findViewById(com.lotus.live.R.id.sEPGShift)).setSelection(13);
		});
		assertNotNull(settings.findPreference("pref_key_epg_2"));
		assertEquals("1|1|" + Program.url(server, "guide.xml") + "|xmltv|once_a_day|1", DataJobsTest.joinRows(
				DataJobsTest.rows("epg.db", "SELECT num_pref, id_user, url, format, download_case, shift FROM epg_source")));

		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);
		assertEquals(base, waitForGuide("A").epgSchedule.programs.get(0).start); // one hour later than the guide says
		files.put("guide.xml", ("<tv><channel id=\"a\"><display-name>A</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", "Changed") + "</tv>").getBytes(StandardCharsets.UTF_8));
		pressUpdate(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		Program.run(1000);
		assertTrue(Program.runUntilIdle(sync, 20000));
		assertEquals("Show", waitForGuide("A").epgSchedule.programs.get(0).title); // "daily": already fetched today

		settings = DataJobsTest.openSettings();
		DataJobsTest.editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_epg_1"),
				d -> DataJobsTest.setText(d, com.lotus.live.R.id.etEpgUrl, ""));
		assertEquals(0, DataJobsTest.rows("epg.db", "SELECT id FROM epg_source").size());
		assertEquals(0, DataJobsTest.rows("epg.db", "SELECT id FROM epg_programme").size());
		assertNull(settings.findPreference("pref_key_epg_2"));
	}

	// a reminder set on a coming programme (as the channel menu's "Notify" sets it) opens the watch dialog when it starts; "Watch" (OK) switches to that channel
	@Test
	public void aReminderOffersToWatchTheProgrammeWhenItStarts() throws Exception {
		long soon = (System.currentTimeMillis() / 1000 + 8) * 1000;
		String list = serveListWithGuide("#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n#EXTINF:-1 tvg-id=\"b\",B\nhttp://127.0.0.1:1/b.ts\n",
				"<channel id=\"a\"><display-name>A</display-name></channel><channel id=\"b\"><display-name>B</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", "On A")
				+ programme("b", base - HOUR, soon, "+0000", "Before")
				+ programme("b", soon, soon + HOUR, "+0000", "Big match"));
		MainActivity activity = Program.start("pref_key_playlist_1", list);
		ChannelItem b = waitForGuide("B");
		EpgProgramme match = b.epgSchedule.programs.get(1);
		assertEquals("Big match", match.title);
		assertTrue(match.start > System.currentTimeMillis()); // only a coming programme can be chosen
		com.valsano.perfectplayer.epg.ReminderScheduler.toggleReminder(match, b, false); // what the menu's "Notify" item does

		assertTrue(Program.runUntil(() -> Program.field(MainActivity.osd, "watchDialog") != null, 20000));
		Program.run(6000); // the user takes a few seconds to answer
		assertNotNull(Program.field(MainActivity.osd, "watchDialog"));
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // "Watch" is the first choice
		assertNull(Program.field(MainActivity.osd, "watchDialog"));
		ChannelItem playing = Program.field(MainActivity.osd, "currentChannel"); // what the overlay has sent to the player
		assertEquals("http://127.0.0.1:1/b.ts", playing.name);
		assertTrue(DataJobsTest.rows("general.db", "SELECT id FROM epg_programme_notification").isEmpty());
	}

	// in the details view the selected channel's programmes are listed around the current one, with its description and reminder marks
	@Test
	public void theDetailsViewListsTheSelectedChannelsProgrammes() throws Exception {
		String list = serveListWithGuide("#EXTINF:-1 tvg-id=\"a\",A\nhttp://127.0.0.1:1/a.ts\n#EXTINF:-1 tvg-id=\"b\",B\nhttp://127.0.0.1:1/b.ts\n",
				"<channel id=\"a\"><display-name>A</display-name></channel><channel id=\"b\"><display-name>B</display-name></channel>"
				+ programme("a", base - HOUR, base + HOUR, "+0000", "A now")
				+ programme("b", base - 3 * HOUR, base - 2 * HOUR, "+0000", "B long before")
				+ programme("b", base - 2 * HOUR, base - HOUR, "+0000", "B before")
				+ "<programme start=\"" + xmltvTime(base - HOUR, "+0000") + "\" stop=\"" + xmltvTime(base + HOUR, "+0000")
				+ "\" channel=\"b\"><title>B now</title><desc>The story</desc><category>Film</category></programme>"
				+ programme("b", base + HOUR, base + 2 * HOUR, "+0000", "B next"));
		MainActivity activity = Program.start("pref_key_playlist_1", list,
				"pref_key_channels_list_view_mode", "details");
		ChannelItem b = waitForGuide("B");
		waitForGuide("A");
		com.valsano.perfectplayer.epg.ReminderScheduler.toggleReminder(b.epgSchedule.programs.get(3), b, false); // "B next"

		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the channel list
		DataJobsTest.longPress(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // its menu
		DataJobsTest.chooseMenuAction(activity, 2); // the information panel
		assertTrue(DataJobsTest.panel().isAdditionalVisible());
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_DOWN); // select B
		assertEquals("B", DataJobsTest.panel().getSelectedChannel().uniqueKey);
		Program.draw(activity);
		com.valsano.perfectplayer.drawing.Carousel details = Program.field(DataJobsTest.panel(), "detailsView");
		List<String> rows = new ArrayList<>();
		String description = null;
		for (Object item : details.getItems()) {
			if (item instanceof com.valsano.perfectplayer.clock.LabelledSpriteView) {
				com.valsano.perfectplayer.clock.LabelledSpriteView row = (com.valsano.perfectplayer.clock.LabelledSpriteView) item;
				rows.add(row.bottomText + (row.bitmaps != null && !row.bitmaps.isEmpty() ? " (reminder)" : ""));
			} else if (item instanceof com.valsano.perfectplayer.clock.TextMarqueeOverlay) {
				description = Program.field(item, "text");
			}
		}
		assertEquals(java.util.Arrays.asList("B before", "B now", "B next (reminder)"), rows); // from one before the current one
		assertTrue(description, description.contains("Film") && description.contains("The story"));
	}
}
