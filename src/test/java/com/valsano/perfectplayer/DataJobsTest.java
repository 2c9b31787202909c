package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Playlist and channel-data jobs run through the started program. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	private HttpServer server;

	@org.junit.Before
	public void stopLeftovers() throws Exception {
		stopOtherPrograms();
	}

	/**
	 * A sync thread some earlier test left running would share the static databases with this one: stop it first
	 * (one still waiting for an older one to stop can take up to its 60 s wait to see the request).
	 */
	static void stopOtherPrograms() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PlaylistSyncThread && t.isAlive()) {
				((PlaylistSyncThread) t).stop(false);
				t.join(70000);
			}
		}
	}

	@After
	public void stop() throws Exception {
		stopProgram();
		if (server != null) server.stop(0);
	}

	// ---- helpers ----

	/** Stops the running program's sync thread and waits until it has closed its databases. */
	static void stopProgram() throws InterruptedException {
		Program.stopSyncThreads();
	}

	/** A server whose answer is computed from "path?query"; answers null give 404. */
	static HttpServer serveBy(Function<com.sun.net.httpserver.HttpExchange, String> answer) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", exchange -> {
			String body = answer.apply(exchange);
			if (exchange.getResponseCode() == -1) {
				byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
				if (bytes != null) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				}
			}
			exchange.close();
		});
		s.start();
		return s;
	}

	/** An FTP server on 127.0.0.1 (a free port) serving dir to "anonymous" and to user "u" with password "p". */
	static org.apache.ftpserver.FtpServer serveFtp(File dir) throws Exception {
		org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
		org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		org.apache.ftpserver.DataConnectionConfigurationFactory data = new org.apache.ftpserver.DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		org.apache.ftpserver.ftplet.UserManager users = new org.apache.ftpserver.usermanager.PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] {"anonymous", "u"}) {
			org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
			user.setName(name);
			if (name.equals("u")) user.setPassword("p");
			user.setHomeDirectory(dir.getAbsolutePath());
			users.save(user);
		}
		factory.setUserManager(users);
		org.apache.ftpserver.FtpServer ftp = factory.createServer();
		ftp.start();
		return ftp;
	}

	static int ftpPort(org.apache.ftpserver.FtpServer ftp) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
	}

	static ChannelListPanel panel() {
		return Program.field(MainActivity.osd, "channelPanel");
	}

	static ArrayList<ChannelItem> waitForChannels(int count) {
		ChannelListPanel panel = panel();
		assertTrue("channel list never reached " + count, Program.runUntil(
				() -> panel.getChannels() != null && panel.getChannels().size() >= count, 20000));
		return panel.getChannels();
	}

	static List<String[]> rows(String database, String sql) {
		File path = RuntimeEnvironment.getApplication().getDatabasePath(database);
		List<String[]> result = new ArrayList<>();
		if (!path.exists()) return result; // the program has not created it yet
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
				result.add(row);
			}
		}
		return result;
	}

	/** Opens the settings screen as the menu does, once the sync thread is idle (else the slots are read-only). */
	static android.preference.PreferenceFragment openSettings() {
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));
		assertTrue(MainActivity.osd.openSettings(false, false));
		Program.run(300);
		return Program.field(MainActivity.osd, "settings");
	}

	/** Opens a slot's dialog (a click on it), lets edit fill its fields, then confirms with OK. */
	static void editSlot(android.preference.DialogPreference slot, java.util.function.Consumer<android.app.Dialog> edit) throws Exception {
		java.lang.reflect.Method click = android.preference.DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(slot);
		android.app.AlertDialog dialog = (android.app.AlertDialog) slot.getDialog();
		edit.accept(dialog);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Program.run(300);
	}

	static void setText(android.app.Dialog dialog, int id, String text) {
		((android.widget.EditText) dialog.findViewById(id)).setText(text);
	}

	// ---- tests ----

	// an M3U playlist read from a path on the device, with the parsing rules of its tags (headers, logos, shifts, groups, options, catch-up)
	@Test
	public void aLocalM3uFileIsParsedWithItsTagRules() throws Exception {
		File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.m3u");
		Files.write(list.toPath(), ("#EXTM3U url-logos=\"http://127.0.0.1:1/logos\" tvg-shift=2\n"
				+ "#EXTINF:-1 tvg-id=\"n1\" tvg-name=\"News One\" tvg-logo=\"news\" group-title=\"News\" tvg-shift=-3,[COLOR red]News[/COLOR] One\n"
				+ "http://127.0.0.1:1/news.ts|user-agent=\"My Agent 1.0\" x-forwarded-for=10.0.0.1\n"
				+ "#EXTGRP:Music\n"
				+ "#EXTINF:-1 radio=\"true\" tvg-logo=\"http://127.0.0.1:1/img/radio.jpg\",Radio Two\n"
				+ "rtmp://127.0.0.1:1/radio\n"
				+ "#EXTINF:-1 tvg-id=\"gone\",\n"
				+ "http://127.0.0.1:1/no-name.ts\n"
				+ "#EXTCTRL:http://127.0.0.1:1/pre\n"
				+ "#EXTINF:-1 catchup=\"default\" catchup-source=\"http://127.0.0.1:1/arc?t=${start}\" catchup-days=\"30\",Third Channel\n"
				+ "udp://@239.0.0.1:1234\n").getBytes(StandardCharsets.UTF_8));
		Program.start("pref_key_playlist_1", list.getAbsolutePath());

		ArrayList<ChannelItem> channels = waitForChannels(3);
		assertEquals(3, channels.size()); // the entry with an empty name is dropped
		ChannelItem news = channels.get(0);
		assertEquals("News One", news.uniqueKey); // colour tags stripped
		assertEquals("http://127.0.0.1:1/news.ts", news.name); // options after '|' cut off
		assertEquals("My Agent 1.0", news.shortName);
		assertEquals("10.0.0.1", news.streamUrl);
		assertEquals("n1", news.logoUrl);
		assertEquals("NEWS_ONE", news.groupTitle);
		assertEquals("news.png", news.language);
		assertEquals("http://127.0.0.1:1/logos/news.png", news.tvgId); // bare logo name joined to url-logos
		assertEquals(-3, news.channelNumber); // own tvg-shift wins over the header's
		assertEquals("News", news.country);
		ChannelItem radio = channels.get(1);
		assertTrue(radio.favorite); // radio="true"
		assertEquals("Music", radio.country); // #EXTGRP
		assertEquals(2, radio.channelNumber); // header tvg-shift
		assertEquals("http://127.0.0.1:1/img/radio.jpg", radio.tvgId);
		assertEquals("radio.jpg", radio.language);
		ChannelItem third = channels.get(2);
		assertEquals("udp://@239.0.0.1:1234", third.name);
		assertEquals("http://127.0.0.1:1/pre", third.tvgLogo); // #EXTCTRL
		assertEquals("Third Channel.png", third.language);
		assertEquals(30 * 24 * 3600 * 1000L, third.streamInfo.delayMillis); // catch-up days, 30 of them
		assertEquals("http://127.0.0.1:1/arc?t=${start}", third.streamInfo.template);
	}

	// redirects (302, 307) are followed, user:pass@ becomes Basic auth, |user-agent= is sent and cut from the URL
	@Test
	public void anHttpPlaylistFollowsRedirectsWithAuthAndUserAgent() throws Exception {
		Map<String, String> seen = new ConcurrentHashMap<>();
		server = serveBy(exchange -> {
			String path = exchange.getRequestURI().getPath();
			seen.put(path, exchange.getRequestHeaders().getFirst("Authorization") + " | "
					+ exchange.getRequestHeaders().getFirst("User-Agent"));
			if (path.equals("/old.m3u") || path.equals("/moved.m3u")) {
				exchange.getResponseHeaders().add("Location", path.equals("/old.m3u") ? "moved.m3u" : "new/list.m3u");
				try {
					exchange.sendResponseHeaders(path.equals("/old.m3u") ? 302 : 307, -1);
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
			return path.equals("/new/list.m3u") ? "#EXTM3U\n#EXTINF:-1,Moved\nhttp://127.0.0.1:1/m.ts\n" : null;
		});
		String base = "http://user:secret@127.0.0.1:" + server.getAddress().getPort();
		Program.start("pref_key_playlist_1", base + "/old.m3u|user-agent=TestAgent");

		ArrayList<ChannelItem> channels = waitForChannels(1);
		assertEquals("Moved", channels.get(0).uniqueKey);
		String auth = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(auth + " | TestAgent", seen.get("/old.m3u"));
		assertEquals(auth + " | TestAgent", seen.get("/moved.m3u"));
		assertEquals(auth + " | TestAgent", seen.get("/new/list.m3u"));
	}

	// an ftp://user:pass@ playlist is fetched with that login
	@Test
	public void anFtpPlaylistIsFetchedWithItsLogin() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
		new File(dir, "lists").mkdirs();
		Files.write(new File(dir, "lists/tv.m3u").toPath(),
				"#EXTM3U\n#EXTINF:-1,Over FTP\nhttp://127.0.0.1:1/f.ts\n".getBytes(StandardCharsets.UTF_8));
		org.apache.ftpserver.FtpServer ftp = serveFtp(dir);
		try {
			Program.start("pref_key_playlist_1", "ftp://u:p@127.0.0.1:" + ftpPort(ftp) + "/lists/tv.m3u");
			assertEquals("Over FTP", waitForChannels(1).get(0).uniqueKey);
		} finally {
			stopProgram();
			ftp.stop();
		}
	}

	// a playlist marked VOD ("url;m3u;name;1") goes to the video library with its descriptions, not to the channel list
	@Test
	public void aVodPlaylistFillsTheVideoLibrary() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		files.put("tv.m3u", "#EXTM3U\n#EXTINF:-1,Live One\nhttp://127.0.0.1:1/l.ts\n".getBytes(StandardCharsets.UTF_8));
		files.put("films.m3u", ("#EXTM3U\n#EXTINF:-1 description=\"A long film\" group-title=\"Drama\",The Film\nhttp://127.0.0.1:1/film.mp4\n")
				.getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		Program.start("pref_key_playlist_1", Program.url(server, "tv.m3u"), "pref_key_playlist_2", Program.url(server, "films.m3u") + ";m3u;Films;1");

		assertTrue(Program.runUntil(() -> {
			Object vod = Program.field(MainActivity.osd, "gestureState");
			List<ChannelItem> items = vod == null ? null : Program.field(vod, "items");
			return items != null && !items.isEmpty();
		}, 20000));
		List<ChannelItem> films = Program.field(Program.field(MainActivity.osd, "gestureState"), "items");
		assertEquals("The Film", films.get(0).uniqueKey);
		assertEquals("A long film", films.get(0).tvgName); // description=
		assertEquals("Drama", films.get(0).country);
		assertEquals(Collections.singletonList("Live One"), names(panel().getChannels()));
	}

	static List<String> names(List<ChannelItem> channels) {
		List<String> names = new ArrayList<>();
		for (ChannelItem c : channels) names.add(c.uniqueKey);
		return names;
	}

	// a legacy preference "url;xspf;name;vod" (and an EPG one) moves into the tables; the XSPF list is parsed
	@Test
	public void aLegacyXspfPreferenceIsMigratedAndParsed() throws Exception {
		String xspf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<playlist xmlns=\"http://xspf.org/ns/0/\" xmlns:vlc=\"http://www.videolan.org/vlc/playlist/ns/0/\" version=\"1\">"
				+ "<title>Mine</title><trackList>"
				+ "<track><location>http://127.0.0.1:1/a.ts</location><title>Alpha TV</title>"
				+ "<image>http://127.0.0.1:1/img/alpha.png</image><psfile>alpha.id</psfile><shift>120</shift>"
				+ "<extension application=\"http://www.videolan.org/vlc/playlist/0\"><vlc:id>0</vlc:id></extension></track>"
				+ "<track><location>http://127.0.0.1:1/b.ts</location><title>Beta TV</title>"
				+ "<extension application=\"http://www.videolan.org/vlc/playlist/0\"><vlc:id>1</vlc:id></extension></track>"
				+ "<track><location>http://127.0.0.1:1/c.ts</location>"
				+ "<extension application=\"http://www.videolan.org/vlc/playlist/0\"><vlc:id>2</vlc:id></extension></track>"
				+ "</trackList><shift>180</shift>"
				+ "<extension application=\"http://www.videolan.org/vlc/playlist/0\">"
				+ "<vlc:node title=\"Films\"><vlc:item tid=\"1\"/></vlc:node><vlc:item tid=\"0\"/><vlc:item tid=\"2\"/>"
				+ "</extension></playlist>";
		server = Program.serve(Collections.singletonMap("list.xspf", xspf.getBytes(StandardCharsets.UTF_8)));
		Program.start("pref_key_playlist_1", Program.url(server, "list.xspf") + ";xspf;My TV;0",
				"pref_key_playlist_checked_1", "false",
				"pref_key_epg_1", "http://127.0.0.1:1/guide.zip;jtv;x;3");

		ArrayList<ChannelItem> channels = waitForChannels(3);
		assertEquals(3, channels.size());
		ChannelItem alpha = null, beta = null, untitled = null;
		for (ChannelItem c : channels) {
			if ("Alpha TV".equals(c.uniqueKey)) alpha = c;
			else if ("Beta TV".equals(c.uniqueKey)) beta = c;
			else untitled = c;
		}
		assertEquals("Films", beta.country); // group from the vlc:node holding its vlc:item
		assertEquals(3, beta.channelNumber); // playlist-wide shift, seconds / 60
		assertNull(alpha.country); // its vlc:item is outside any node
		assertEquals(2, alpha.channelNumber); // own shift
		assertEquals("http://127.0.0.1:1/img/alpha.png", alpha.tvgId);
		assertEquals("alpha.png", alpha.language);
		assertEquals("alpha.id", alpha.logoUrl);
		assertEquals("http://127.0.0.1:1/c.ts", untitled.name);

		List<String[]> playlists = rows("playlist.db", "SELECT num_pref, url, format, name, vod, checked FROM playlist");
		assertEquals(1, playlists.size());
		assertEquals("1|" + Program.url(server, "list.xspf") + "|xspf|My TV|0|0", String.join("|", playlists.get(0)));
		List<String[]> sources = rows("epg.db", "SELECT num_pref, id_user, url, format, shift FROM epg_source");
		assertEquals("1|1|http://127.0.0.1:1/guide.zip|jtv|3", String.join("|", sources.get(0)));
		assertFalse(MainActivity.prefs.contains("pref_key_playlist_1"));
		assertFalse(MainActivity.prefs.contains("pref_key_playlist_checked_1"));
		assertFalse(MainActivity.prefs.contains("pref_key_epg_1"));
	}

	// an Xtream Codes URL is fetched as three API answers; channels sorted by num, its xmltv.php becomes the EPG source
	@Test
	public void anXtreamCodesAccountGivesItsLiveChannels() throws Exception {
		server = serveBy(exchange -> {
			String query = exchange.getRequestURI().getQuery();
			if (!exchange.getRequestURI().getPath().equals("/player_api.php") || !query.startsWith("username=u&password=p")) return null;
			if (query.endsWith("action=get_live_categories"))
				return "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Kids\"}]";
			if (query.endsWith("action=get_live_streams"))
				return "[{\"num\":2,\"name\":\"Kid Zone\",\"stream_id\":\"22\",\"stream_icon\":\"http://127.0.0.1:1/i/kid.png\","
						+ "\"epg_channel_id\":\"kid.id\",\"category_id\":\"2\"},"
						+ "{\"num\":1,\"name\":\"World News\",\"stream_id\":\"11\",\"epg_channel_id\":\"news.id\","
						+ "\"category_id\":\"1\",\"tv_archive\":1,\"tv_archive_duration\":30}]";
			return "{\"user_info\":{\"allowed_output_formats\":[\"ts\",\"m3u8\"]}}";
		});
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Program.start("pref_key_playlist_1", base + "/get.php?username=u&password=p&output=hls;xc;XC");

		ArrayList<ChannelItem> channels = waitForChannels(2);
		ChannelItem news = channels.get(0);
		assertEquals("World News", news.uniqueKey);
		assertEquals(base + "/live/u/p/11.m3u8", news.name); // output=hls -> m3u8, allowed by the account
		assertEquals("News", news.country);
		assertEquals("news.id", news.logoUrl);
		assertEquals(3, news.streamInfo.format); // tv_archive=1 -> "xc" catch-up
		assertEquals(30 * 24 * 3600 * 1000L, news.streamInfo.delayMillis); // 30 days of archive
		ChannelItem kids = channels.get(1);
		assertEquals("Kids", kids.country);
		assertEquals("kid.png", kids.language);
		assertNull(kids.streamInfo);
		assertTrue(Program.runUntil(() -> rows("epg.db", "SELECT url FROM epg_source").size() > 0, 10000));
		assertEquals(base + "/xmltv.php?username=u&password=p", rows("epg.db", "SELECT url FROM epg_source").get(0)[0]);
	}

	// channels are saved to playlist.db; the next start shows the saved list, with its programmes, before the playlist is downloaded again
	@Test
	public void theNextStartShowsTheSavedChannelsFirst() throws Exception {
		boolean[] slow = {false};
		long now = System.currentTimeMillis() / 60000 * 60000;
		String[] body = {null};
		server = serveBy(exchange -> {
			if (slow[0]) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (exchange.getRequestURI().getPath().equals("/guide.xml"))
				return "<tv><channel id=\"two\"><display-name>Old Two</display-name></channel>"
						+ EpgJobsTest.programme("two", now - 3600000, now + 3600000, "+0000", "Two on air") + "</tv>";
			return body[0];
		});
		body[0] = "#EXTM3U url-tvg=\"" + Program.url(server, "guide.xml") + "\"\n#EXTINF:-1 tvg-rec=\"3\",Old One\nhttp://127.0.0.1:1/1.ts\n"
				+ "#EXTINF:-1 tvg-id=\"two\" catchup=\"default\" catchup-source=\"http://127.0.0.1:1/a?s=${start}\" catchup-days=\"30\" group-title=\"G\",Old Two\nhttp://127.0.0.1:1/2.ts\n";
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
		waitForChannels(2);
		assertTrue(Program.runUntil(() -> rows("playlist.db", "SELECT name FROM channel WHERE epg_found=1").size() == 1, 20000));
		List<String[]> saved = rows("playlist.db", "SELECT name, url, group_title, catchup_type, epg_found FROM channel ORDER BY num");
		assertEquals("Old One|http://127.0.0.1:1/1.ts|null|unknown|0", String.join("|", saved.get(0)));
		assertEquals("Old Two|http://127.0.0.1:1/2.ts|G|default|1", String.join("|", saved.get(1)));
		stopProgram();

		slow[0] = true;
		body[0] = "#EXTM3U\n#EXTINF:-1,New One\nhttp://127.0.0.1:1/n.ts\n";
		Program.start();
		ChannelListPanel panel = panel();
		assertTrue(Program.runUntil(() -> panel.getChannels() != null, 10000));
		ArrayList<ChannelItem> first = panel.getChannels();
		assertEquals("Old One", first.get(0).uniqueKey);
		assertEquals(2, first.size());
		assertEquals("G", first.get(1).country);
		assertEquals("http://127.0.0.1:1/a?s=${start}", first.get(1).streamInfo.template);
		assertEquals(30 * 24 * 3600 * 1000L, first.get(1).streamInfo.delayMillis);
		assertNotNull("tvg-rec catch-up lost in the cache", first.get(0).streamInfo);
		assertEquals(1000, first.get(0).streamInfo.format);
		assertEquals("Two on air", first.get(1).epgSchedule.programs.get(0).title); // programmes from epg.db at once
		assertTrue(Program.runUntil(() -> "New One".equals(panel.getChannels().get(0).uniqueKey), 20000));
	}

	// a download that breaks off midway keeps the last playlist: the list is not cut to what arrived
	@Test
	public void aBrokenDownloadKeepsTheLastPlaylist() throws Exception {
		String whole = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/1.ts\n#EXTINF:-1,Two\nhttp://127.0.0.1:1/2.ts\n";
		int[] broken = {-1};
		server = serveBy(exchange -> {
			if (broken[0] < 0) return whole;
			try {   // the first channel, then the connection drops
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(whole.substring(0, whole.indexOf("#EXTINF:-1,Two")).getBytes(StandardCharsets.UTF_8));
				exchange.getResponseBody().flush();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			broken[0]++;
			throw new IllegalStateException("connection dropped");
		});
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
		waitForChannels(2);
		stopProgram();

		broken[0] = 0;
		Program.start();
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntil(() -> broken[0] > 0 && !sync.hasPendingWork(), 20000));
		Program.run(500);
		assertEquals(2, panel().getChannels().size());
	}

	// a playlist typed into the empty slot is stored, gets the list loaded; clearing a slot's URL deletes it and moves the next one up
	@Test
	public void playlistSlotsAddAndDelete() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		files.put("a.m3u", "#EXTM3U\n#EXTINF:-1,From A\nhttp://127.0.0.1:1/a.ts\n".getBytes(StandardCharsets.UTF_8));
		files.put("b.m3u", "#EXTM3U\n#EXTINF:-1,From B\nhttp://127.0.0.1:1/b.ts\n".getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		MainActivity activity = Program.start();
		android.preference.PreferenceFragment settings = openSettings();
		assertNull(settings.findPreference("pref_key_playlist_2")); // only the empty slot
		editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_playlist_1"), d -> {
			setText(d, com.lotus.live.R.id.etPlaylistUrl, Program.url(server, "a.m3u"));
			setText(d, com.lotus.live.R.id.etName, "Mine");
		});
		editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_playlist_2"),
				d -> setText(d, com.lotus.live.R.id.etPlaylistUrl, Program.url(server, "b.m3u")));
		assertNotNull(settings.findPreference("pref_key_playlist_3")); // a new empty slot after each one filled
		assertEquals("1|" + Program.url(server, "a.m3u") + "|m3u|Mine,2|" + Program.url(server, "b.m3u") + "|m3u|null",
				joinRows(rows("playlist.db", "SELECT num_pref, url, format, name FROM playlist ORDER BY num_pref")));

		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK); // leave settings: the sync reloads
		ArrayList<ChannelItem> channels = waitForChannels(2);
		assertEquals("From A", channels.get(0).uniqueKey);
		assertEquals("From B", channels.get(1).uniqueKey);

		settings = openSettings();
		editSlot((android.preference.DialogPreference) settings.findPreference("pref_key_playlist_1"),
				d -> setText(d, com.lotus.live.R.id.etPlaylistUrl, ""));
		assertTrue(Program.runUntil(() -> rows("playlist.db", "SELECT id FROM playlist").size() == 1, 5000));
		assertEquals("1|" + Program.url(server, "b.m3u"), joinRows(rows("playlist.db", "SELECT num_pref, url FROM playlist")));
		assertNull(settings.findPreference("pref_key_playlist_3"));
		Program.press(activity, android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(Program.runUntil(() -> panel().getChannels().size() == 1 && "From B".equals(panel().getChannels().get(0).uniqueKey), 20000));
	}

	static String joinRows(List<String[]> rows) {
		StringBuilder b = new StringBuilder();
		for (String[] row : rows) b.append(b.length() > 0 ? "," : "").append(String.join("|", row));
		return b.toString();
	}

	/** Names of the channels the list shows now. */
	static List<String> shownChannels() {
		List<String> names = new ArrayList<>();
		List<?> items = panel().getItems();
		if (items != null) for (Object item : items) {
			if (item instanceof com.valsano.perfectplayer.clock.OverlayBadge) {
				ChannelItem c = ((com.valsano.perfectplayer.clock.OverlayBadge) item).mediaItem;
				if (c != null && !c.hidden) names.add(c.uniqueKey);
			}
		}
		return names;
	}

	/** A key held down on the remote: down, the repeat that marks the long press, up. */
	static void longPress(MainActivity activity, int keyCode) {
		android.view.View decor = activity.getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, keyCode, 0));
		decor.dispatchKeyEvent(new android.view.KeyEvent(t, t + 500, android.view.KeyEvent.ACTION_DOWN, keyCode, 1, 0,
				android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0, android.view.KeyEvent.FLAG_LONG_PRESS));
		decor.dispatchKeyEvent(new android.view.KeyEvent(t, t + 600, android.view.KeyEvent.ACTION_UP, keyCode, 0));
		Program.run(200);
	}

	/** In the open channel menu, moves down to the item of the given action and presses OK on it. */
	static void chooseMenuAction(MainActivity activity, int actionId) {
		moveToMenuAction(activity, actionId);
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** In the open channel menu, moves down to the item of the given action. */
	static void moveToMenuAction(MainActivity activity, int actionId) {
		com.valsano.perfectplayer.osd.MediaListMenu menu = Program.field(MainActivity.osd, "infoPopup");
		assertNotNull("the channel menu is not open", menu);
		for (int i = 0; i < 20 && !(menu.getSelectedItem() instanceof com.valsano.perfectplayer.clock.OverlayBadge
				&& ((com.valsano.perfectplayer.clock.OverlayBadge) menu.getSelectedItem()).actionId == actionId); i++)
			Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(actionId, ((com.valsano.perfectplayer.clock.OverlayBadge) menu.getSelectedItem()).actionId);
	}

	// with two playlists, the channel menu's "Select playlists" window unticks one; the list then shows only the other's channels
	@Test
	public void selectingPlaylistsFiltersTheChannelList() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		files.put("a.m3u", "#EXTM3U\n#EXTINF:-1,From A\nhttp://127.0.0.1:1/a.ts\n".getBytes(StandardCharsets.UTF_8));
		files.put("b.m3u", "#EXTM3U\n#EXTINF:-1,From B\nhttp://127.0.0.1:1/b.ts\n".getBytes(StandardCharsets.UTF_8));
		server = Program.serve(files);
		MainActivity activity = Program.start("pref_key_playlist_1", Program.url(server, "a.m3u") + ";m3u;A",
				"pref_key_playlist_2", Program.url(server, "b.m3u") + ";m3u;B");
		waitForChannels(2);
		PlaylistSyncThread sync = Program.field(MainActivity.osd, "busyDialog");
		assertTrue(Program.runUntilIdle(sync, 20000));
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // the channel list
		longPress(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // its menu
		chooseMenuAction(activity, 7); // "Select playlists"
		assertNotNull(Program.field(MainActivity.osd, "playlistsWindow"));
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_UP); // from OK up to B
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // untick B
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
		Program.press(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER); // OK
		assertNull(Program.field(MainActivity.osd, "playlistsWindow"));
		assertEquals("1|A|1,2|B|0", joinRows(rows("playlist.db", "SELECT num_pref, name, checked FROM playlist ORDER BY num_pref")));
		assertTrue(Program.runUntil(() -> shownChannels().equals(Collections.singletonList("From A")), 5000));
	}
}
