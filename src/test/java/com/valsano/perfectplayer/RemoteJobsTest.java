package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.remote.StandbyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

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
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tallanex.CipherStreams;
import app.tallanex.PprServer;

/** Remote jobs J57-J59: the remote-control server, the standby service and boot start, the update check. */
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
	private Socket client;

	@After
	public void stop() throws Exception {
		if (client != null) client.close();
		PprServer.stop();
		if (server != null) server.stop(0);
		UpdateChecker.versionInfoUrl = "http://updates.example/files/ppaLastVer.info";
	}

	/** Starts the program on the two-channel playlist served here, with these preferences. */
	private MainActivity start(String... prefs) throws Exception {
		server = Program.serve(files);
		files.put("list.m3u", M3U.getBytes(StandardCharsets.UTF_8));
		String[] keyValues = new String[prefs.length + 2];
		keyValues[0] = "pref_key_playlist_1";
		keyValues[1] = Program.url(server, "list.m3u");
		System.arraycopy(prefs, 0, keyValues, 2, prefs.length);
		return Program.start(keyValues);
	}

	// J58, J57: the remote preference starts the standby service; a client on this machine finds the program, gets the overlay's channels, plays one, presses a button
	@Test
	public void theRemoteFindsTheProgramListsItsChannelsAndPlaysOne() throws Exception {
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			PprServer.port = tcp.getLocalPort();
			PprServer.discoveryPort = udp.getLocalPort();
		}
		// the system creates the service the program starts and binds
		ServiceController<StandbyService> service = Robolectric.buildService(StandbyService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StandbyService.class), service.get().onBind(null));
		MainActivity activity = start("pref_key_enable_perfect_remote", "true");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
		assertTrue(Program.runUntil(() -> !MainActivity.osd.getRemoteListener().isLoading(), 20000));

		String uuid = discover();
		assertEquals(app.getSharedPreferences("com.valsano.ppremote.server_data", Context.MODE_PRIVATE).getString("UUID", null), uuid);

		StringBuffer replies = connect(uuid);
		send("{\"ppr_playlist_req\":{\"checksum\":0}}");
		JSONObject list = reply(replies, "ppr_playlist_resp");
		JSONArray items = list.getJSONArray("playlist");
		assertEquals(2, items.length());
		JSONObject two = items.getJSONObject(1);
		assertEquals("Channel Two", two.getString("title"));
		assertEquals("Sport", two.getString("grp_name"));
		assertEquals(TWO, two.getString("url_hash"));

		VideoPlayer player = Program.field(activity, "player");
		send("{\"ppr_play_req\":{\"item_id\":" + two.getInt("id") + ",\"checksum\":" + list.getInt("checksum") + "}}");
		boolean ok = Program.runUntil(() -> player.getCurrentSource() != null && TWO.equals(player.getCurrentSource().name), 5000);
		com.valsano.perfectplayer.osd.ChannelListPanel p = Program.field(MainActivity.osd, "channelPanel");
		assertTrue("DBG sel=" + p.getSelectedChannel() + " busy=" + MainActivity.osd.checkBusy(false) + " src=" + player.getCurrentSource() + " replies=" + replies, ok);
		send("{\"ppr_btn_click_req\":{\"btn_code\":\"volume_mute\"}}");
		assertTrue(Program.runUntil(player::isMuted, 5000));
	}

	// J58: the notification's "Turn off" turns the remote off; the boot broadcast opens the program only when autostart is set
	@Test
	public void turnOffStopsTheRemoteAndBootStartsOnlyWhenAsked() throws Exception {
		ServiceController<StandbyService> service = Robolectric.buildService(StandbyService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StandbyService.class), service.get().onBind(null));
		MainActivity activity = start("pref_key_enable_perfect_remote", "true");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(activity.getString(com.lotus.live.R.string.text_turn_off), notification.actions[0].title.toString());

		notification.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.prefs.getBoolean("pref_key_enable_perfect_remote", true));
		assertEquals(StandbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());
		MainActivity.prefs.edit().putBoolean("pref_key_autostart_at_bootup", true).commit();
		new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), boot.getComponent().getClassName());
	}

	// J59: the day's first sync asks the version URL; a version newer than this one, out for 3 days, is offered and opens its download
	@Test
	public void aNewerVersionIsOfferedAndOpensItsDownload() throws Exception {
		server = Program.serve(files);
		files.put("ppaLastVer.info", versionInfo(59300, 4));
		UpdateChecker.versionInfoUrl = Program.url(server, "ppaLastVer.info");
		MainActivity activity = start();
		assertTrue(Program.runUntil(() -> MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0) == 59300, 20000));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Perfect Player 9.9"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:1/pp.apk", download.getDataString());
	}

	// J59: no offer for this version or older, for a release younger than 3 days, or twice within a week
	@Test
	public void theUpdateIsOfferedOnlyWhenNewerOldEnoughAndNotJustNotified() throws Exception {
		server = Program.serve(files);
		UpdateChecker.versionInfoUrl = Program.url(server, "ppaLastVer.info");
		start("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis()));

		files.put("ppaLastVer.info", versionInfo(59200, 10));
		UpdateChecker.checkForUpdate();
		files.put("ppaLastVer.info", versionInfo(59300, 1));
		UpdateChecker.checkForUpdate();
		assertEquals(0, MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0));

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
		return ("VersionCode=" + code + "\nVersionDate=" + date + "\nVersionName=9.9\nVersionURL=http://127.0.0.1:1/pp.apk\n")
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

	private OutputStream out;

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

	private void send(String request) throws Exception {
		out.write(request.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The session is one JSON object, its replies its members: waits for the named one. */
	private static JSONObject reply(StringBuffer replies, String name) {
		JSONObject[] found = new JSONObject[1];
		assertTrue(replies.toString(), Program.runUntil(() -> {
			try {
				found[0] = new JSONObject(replies + "}").getJSONObject(name);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}, 10000));
		return found[0];
	}
}
