package com.valsano.perfectplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.osd.ChannelListPanel;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.remote.StandbyService;
import com.valsano.perfectplayer.util.LogoFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tallanex.CipherStreams;
import app.tallanex.PprServer;

/** Remote jobs: the remote-control server, the standby service and boot start, the update check. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
	private static final String ONE = "http://127.0.0.1:1/one.ts";
	private static final String TWO = "http://127.0.0.1:1/two.ts";
	private static final String M3U = "#EXTM3U\n"
			+ "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",Channel One\n" + ONE + "\n"
			+ "#EXTINF:-1 tvg-id=\"two\" group-title=\"Sport\",Channel Two\n" + TWO + "\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, byte[]> files = new HashMap<>();
	private HttpServer server;
	private ServiceController<StandbyService> service;
	/** The remote's session: its socket, its encrypting output, the requests sent so far. */
	private Socket client;
	private OutputStream out;
	private int requests;

	@Before
	public void stopLeftovers() throws Exception {
		DataJobsTest.stopOtherPrograms();
	}

	@After
	public void stop() throws Exception {
		if (client != null) client.close();
		PprServer.stop();
		DataJobsTest.stopProgram();
		if (server != null) server.stop(0);
		UpdateChecker.versionInfoUrl = "https://updates.example/files/ppaLastVer.info";
	}

	/** Starts the program on the playlist served here (the two channels unless the test gives another), with these preferences. */
	private MainActivity start(String... prefs) throws Exception {
		if (server == null) server = Program.serve(files);
		files.putIfAbsent("list.m3u", M3U.getBytes(StandardCharsets.UTF_8));
		String[] keyValues = new String[prefs.length + 2];
		keyValues[0] = "pref_key_playlist_1";
		keyValues[1] = Program.url(server, "list.m3u");
		System.arraycopy(prefs, 0, keyValues, 2, prefs.length);
		return Program.start(keyValues);
	}

	/** The program with the remote on, on ports the OS picks: the system starts and binds the standby service as the program asks. */
	private MainActivity startRemote(String... prefs) throws Exception {
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			PprServer.port = tcp.getLocalPort();
			PprServer.discoveryPort = udp.getLocalPort();
		}
		service = Robolectric.buildService(StandbyService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StandbyService.class), service.get().onBind(null));
		String[] keyValues = Arrays.copyOf(prefs, prefs.length + 2);
		keyValues[prefs.length] = "pref_key_enable_perfect_remote";
		keyValues[prefs.length + 1] = "true";
		MainActivity activity = start(keyValues);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
		assertTrue(Program.runUntil(() -> !MainActivity.osd.getRemoteListener().isLoading(), 20000));
		return activity;
	}

	// the remote preference starts the standby service; a client on this machine finds the program, gets the overlay's channels, plays one, presses a button
	@Test
	public void theRemoteFindsTheProgramListsItsChannelsAndPlaysOne() throws Exception {
		// the ijkplayer stand-in takes any URL
		MainActivity activity = startRemote("pref_key_decoder", "hw");

		String uuid = discover();
		assertEquals(app.getSharedPreferences("com.valsano.ppremote.server_data", Context.MODE_PRIVATE).getString("UUID", null), uuid);

		StringBuffer replies = connect(uuid);
		send("\"ppr_playlist_req\":{\"checksum\":0}");
		JSONObject list = reply(replies, "ppr_playlist_resp", 1);
		JSONArray items = list.getJSONArray("playlist");
		assertEquals(2, items.length());
		JSONObject two = items.getJSONObject(1);
		assertEquals("Channel Two", two.getString("title"));
		assertEquals("Sport", two.getString("grp_name"));
		assertEquals(TWO, two.getString("url_hash"));

		VideoPlayer player = Program.field(activity, "player");
		send("\"ppr_play_req\":{\"item_id\":" + two.getInt("id") + ",\"checksum\":" + list.getInt("checksum") + "}");
		assertTrue(Program.runUntil(() -> player.getCurrentSource() != null && TWO.equals(player.getCurrentSource().name), 5000));
		send("\"ppr_btn_click_req\":{\"btn_code\":\"volume_mute\"}");
		assertTrue(Program.runUntil(player::isMuted, 5000));
	}

	// a stray datagram does not stop discovery; the list goes only to a remote whose copy is stale, a play from a stale list gets the new list instead, a PIN hides the URLs, icons come from the logos folder only, favourites as marked
	@Test
	public void theRemoteGetsOnlyWhatIsNewAndNoFileOutsideTheLogos() throws Exception {
		MainActivity activity = startRemote("pref_key_pin", "1234");
		byte[] logo = {1, 2, 3};
		Files.write(new File(LogoFileUtils.getLogosDir(), "Channel One.png").toPath(), logo);
		Files.write(new File(activity.getFilesDir(), "secret.txt").toPath(), logo);
		// another program's longer datagram on the discovery port first
		try (DatagramSocket other = new DatagramSocket()) {
			byte[] noise = "DISCOVER_PPSERVER_REQUEST_OF_SOME_OTHER_PROTOCOL".getBytes(StandardCharsets.UTF_8);
			other.send(new DatagramPacket(noise, noise.length, InetAddress.getByName("127.0.0.1"), PprServer.discoveryPort));
		}
		StringBuffer replies = connect(discover());

		send("\"ppr_playlist_req\":{\"checksum\":0}");
		JSONObject list = reply(replies, "ppr_playlist_resp", 1);
		JSONObject one = list.getJSONArray("playlist").getJSONObject(0);
		assertEquals("_" + ONE, one.getString("url_hash"));
		send("\"ppr_playlist_req\":{\"checksum\":" + list.getInt("checksum") + "}");
		send("\"ppr_icon_req\":{\"item_id\":0,\"icon_id\":\"" + one.getString("icon_id") + "\"}");
		assertArrayEquals(logo, Base64.getMimeDecoder().decode(reply(replies, "ppr_icon_resp", 1).getString("icon_data")));
		assertEquals(1, count(replies, "ppr_playlist_resp"));
		send("\"ppr_icon_req\":{\"item_id\":0,\"icon_id\":\"../secret.txt\"}");
		assertFalse(reply(replies, "ppr_icon_resp", 2).has("icon_data"));

		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");
		ChannelCustoms.setFavorite(panel.getChannels().get(1), true);
		send("\"ppr_favorites_req\":{\"checksum\":0}");
		JSONArray favorites = reply(replies, "ppr_favorites_resp", 1).getJSONArray("favorites");
		assertEquals(1, favorites.length());
		// the customs store keys channels by their lower-cased name
		assertTrue("Channel Two".equalsIgnoreCase(favorites.getJSONObject(0).getString("title")));

		send("\"ppr_play_req\":{\"item_id\":0,\"checksum\":" + (list.getInt("checksum") + 1) + "}");
		reply(replies, "ppr_playlist_resp", 2);
		assertNull(((VideoPlayer) Program.field(activity, "player")).getCurrentSource());
	}

	// the remote asks the guide of a channel (next programmes, or past ones for catch-up) and plays a past programme from the archive; the protocol counts seconds
	@Test
	public void theRemoteGetsTheGuideAndPlaysAPastProgramme() throws Exception {
		long now = System.currentTimeMillis() / 60000 * 60000, min = 60000;
		server = Program.serve(files);
		files.put("guide.xml.gz", EpgJobsTest.gzip("<tv><channel id=\"one\"><display-name>One</display-name></channel>"
				+ EpgJobsTest.programme("one", now - 90 * min, now - 30 * min, "+0000", "Earlier")
				+ EpgJobsTest.programme("one", now - 30 * min, now + 30 * min, "+0000", "Now")
				+ EpgJobsTest.programme("one", now + 30 * min, now + 90 * min, "+0000", "Later") + "</tv>"));
		String m3u = "#EXTM3U url-tvg=\"" + Program.url(server, "guide.xml.gz") + "\"\n"
				+ "#EXTINF:-1 tvg-id=\"one\" catchup=\"default\" catchup-source=\"http://127.0.0.1:1/arch?start=${start}\",One\n" + ONE + "\n";
		files.put("list.m3u", m3u.getBytes(StandardCharsets.UTF_8));
		MainActivity activity = startRemote("pref_key_decoder", "hw");
		EpgJobsTest.waitForGuide("One");
		StringBuffer replies = connect(discover());

		send("\"ppr_epg_req\":{\"item_id\":0,\"depth\":2,\"time_now\":" + now / 1000 + "}");
		JSONArray next = reply(replies, "ppr_epg_resp", 1).getJSONArray("epg");
		assertEquals(2, next.length());
		assertEquals("Now", next.getJSONObject(0).getString("title"));
		assertEquals((now + 30 * min) / 1000, next.getJSONObject(0).getLong("stop"));
		assertEquals("Later", next.getJSONObject(1).getString("title"));
		send("\"ppr_epg_req\":{\"item_id\":0,\"depth\":-2,\"time_now\":" + now / 1000 + "}");
		JSONObject earlier = reply(replies, "ppr_epg_resp", 2).getJSONArray("epg").getJSONObject(1);
		assertEquals("Earlier", earlier.getString("title"));

		send("\"ppr_playlist_req\":{\"checksum\":0}");
		int checksum = reply(replies, "ppr_playlist_resp", 1).getInt("checksum");
		send("\"ppr_play_req\":{\"item_id\":0,\"start\":" + earlier.getLong("start") + ",\"stop\":" + earlier.getLong("stop")
				+ ",\"play_pos\":" + earlier.getLong("start") + ",\"checksum\":" + checksum + "}");
		VideoPlayer player = Program.field(activity, "player");
		assertTrue(Program.runUntil(() -> player.getCurrentSource() != null, 5000));
		assertEquals("http://127.0.0.1:1/arch?start=" + (now - 90 * min) / 1000, player.getCurrentSource().userAgent);
	}

	// after a visit to the settings, the notification's "Turn off" switches the remote off and lets go of the service; boot opens the program only when autostart is set
	@Test
	public void turnOffStopsTheRemoteAndBootStartsOnlyWhenAsked() throws Exception {
		MainActivity activity = startRemote();
		// the settings screen closes with the remote still on
		MainActivity.osd.setMode(true, false);
		Program.run(100);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(activity.getString(com.lotus.live.R.string.text_turn_off), notification.actions[0].title.toString());

		notification.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.prefs.getBoolean("pref_key_enable_perfect_remote", true));
		assertEquals(StandbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());
		MainActivity.prefs.edit().putBoolean("pref_key_autostart_at_bootup", true).commit();
		new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), boot.getComponent().getClassName());
	}

	// once the program is left, a button on the remote opens it again
	@Test
	public void theRemoteOpensTheProgramOnceItIsLeft() throws Exception {
		MainActivity activity = startRemote();
		activity.finish();
		new Instrumentation().callActivityOnDestroy(activity);
		connect(discover());
		send("\"ppr_btn_click_req\":{\"btn_code\":\"ok\"}");
		assertTrue(Program.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// the day's first sync asks the version URL; a version newer than this one, out for 3 days, is offered and opens its download
	@Test
	public void aNewerVersionIsOfferedAndOpensItsDownload() throws Exception {
		server = Program.serve(files);
		files.put("ppaLastVer.info", versionInfo(59300, 4));
		UpdateChecker.versionInfoUrl = Program.url(server, "ppaLastVer.info");
		MainActivity activity = start();
		assertTrue(Program.runUntil(() -> MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0) == 59300, 20000));

		// the offer shows 30 s later
		assertTrue(Program.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		}, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Perfect Player 9.9"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://127.0.0.1:1/pp.apk", download.getDataString());

		// a download that is not on https is not opened
		files.put("ppaLastVer.info", new String(versionInfo(59400, 4), StandardCharsets.UTF_8).replace("https:", "http:").getBytes(StandardCharsets.UTF_8));
		UpdateChecker.checkForUpdate();
		assertTrue(Program.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			return ShadowAlertDialog.getLatestAlertDialog() != dialog;
		}, 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// no offer for this version or older, for a release younger than 3 days, for info whose transfer broke off, or twice within a week; a 303 to the info is followed
	@Test
	public void theUpdateIsOfferedOnlyWhenNewerOldEnoughAndNotJustNotified() throws Exception {
		server = Program.serve(files);
		UpdateChecker.versionInfoUrl = Program.url(server, "ppaLastVer.info");
		start("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis()));

		files.put("ppaLastVer.info", versionInfo(59200, 10));
		UpdateChecker.checkForUpdate();
		files.put("ppaLastVer.info", versionInfo(59300, 1));
		UpdateChecker.checkForUpdate();
		server.createContext("/cut.info", exchange -> {
			byte[] info = versionInfo(59300, 4);
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(info, 0, info.length - 4);
			exchange.getResponseBody().flush();
			throw new IllegalStateException("connection lost");
		});
		UpdateChecker.versionInfoUrl = Program.url(server, "cut.info");
		UpdateChecker.checkForUpdate();
		assertEquals(0, MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0));

		server.createContext("/moved.info", exchange -> {
			exchange.getResponseHeaders().add("Location", "ppaLastVer.info");
			exchange.sendResponseHeaders(303, -1);
			exchange.close();
		});
		UpdateChecker.versionInfoUrl = Program.url(server, "moved.info");
		files.put("ppaLastVer.info", versionInfo(59300, 4));
		UpdateChecker.checkForUpdate();
		assertEquals(59300, MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0));
		long notified = MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0);
		Program.run(20);
		UpdateChecker.checkForUpdate();
		assertEquals(notified, MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0));
	}

	private static byte[] versionInfo(int code, int daysOld) {
		String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(System.currentTimeMillis() - daysOld * 86400000L);
		return ("VersionCode=" + code + "\nVersionDate=" + date + "\nVersionName=9.9\nVersionURL=https://127.0.0.1:1/pp.apk\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** The client's discovery broadcast, sent to this machine; returns the UUID the reply carries. */
	private static String discover() throws Exception {
		byte[] request = "DISCOVER_PPSERVER_REQUEST".getBytes(StandardCharsets.UTF_8);
		InetAddress here = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket socket = new DatagramSocket(0, here)) {
			socket.setSoTimeout(500);
			for (int i = 0; i < 20; i++) {
				socket.send(new DatagramPacket(request, request.length, here, PprServer.discoveryPort));
				DatagramPacket packet = new DatagramPacket(new byte[256], 256);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				Matcher m = Pattern.compile("^DISCOVER_PPSERVER_RESPONSE:NAME=\".*\";UUID=\"([^\"]+)\";VER=\"4\";$").matcher(reply);
				assertTrue(reply, m.matches());
				return m.group(1);
			}
		}
		throw new AssertionError("no discovery reply");
	}

	/** Opens the session as the client does; the decrypted replies collect in the returned buffer. */
	private StringBuffer connect(String uuid) throws Exception {
		client = new Socket("127.0.0.1", PprServer.port);
		out = CipherStreams.encryptStream(client.getOutputStream(), uuid);
		InputStream in = CipherStreams.decryptStream(client.getInputStream(), uuid);
		StringBuffer replies = new StringBuffer();
		Thread reader = new Thread(() -> {
			char[] buffer = new char[4096];
			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				for (int n; (n = r.read(buffer)) > 0; ) replies.append(buffer, 0, n);
			} catch (Exception e) {
				// the session ends with the test
			}
		});
		reader.setDaemon(true);
		reader.start();
		return replies;
	}

	/** Like the replies, the client's requests are the members of one JSON object that the session keeps open. */
	private void send(String member) throws Exception {
		out.write(((requests++ == 0 ? "{" : ",") + member).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static int count(CharSequence replies, String name) {
		return replies.toString().split("\"" + name + "\":", -1).length - 1;
	}

	/** The session is one JSON object, its replies its members: waits for the n-th reply of that name and returns it. */
	private static JSONObject reply(StringBuffer replies, String name, int n) {
		JSONObject[] found = new JSONObject[1];
		assertTrue(replies.toString(), Program.runUntil(() -> {
			String text = replies.toString();
			try {
				// a name given twice keeps its last value
				found[0] = new JSONObject(text + "}").getJSONObject(name);
				return count(text, name) == n;
			} catch (JSONException e) {
				return false;
			}
		}, 10000));
		return found[0];
	}
}
