/*
 * Serves a two-channel M3U playlist from a local HTTP server and starts the app with its URL as
 * the first playlist preference. It then waits until the overlay's channel panel lists both
 * channels and checks where each EXTINF line's parts land in ChannelItem.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.osd.ChannelListPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
	private HttpServer server;

	@After
	public void stop() {
		// A delay of 0 stops the server at once, and the null check covers a test that failed
		// before serve returned.
		if (server != null) server.stop(0);
	}

	@Test
	public void anM3uPlaylistFromTheNetFillsTheChannelList() throws Exception {
		String m3u = "#EXTM3U\n"
				+ "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",Channel One\nhttp://127.0.0.1:1/one.ts\n"
				+ "#EXTINF:-1 tvg-id=\"two\" group-title=\"Sport\",Channel Two\nhttp://127.0.0.1:1/two.ts\n";
		server = Program.serve(Collections.singletonMap("list.m3u", m3u.getBytes(StandardCharsets.UTF_8)));
		Program.start("pref_key_playlist_1", Program.url(server, "list.m3u"));
		ChannelListPanel panel = Program.field(MainActivity.osd, "channelPanel");

		// The playlist loads in the background, and getChannels may still be null before the first
		// list arrives; runUntil runs the main looper in 50 ms steps for up to 20 s.
		assertTrue(Program.runUntil(() -> panel.getChannels() != null && panel.getChannels().size() >= 2, 20000));
		ArrayList<ChannelItem> channels = panel.getChannels();
		assertEquals(2, channels.size());
		// the model keeps the display name in uniqueKey, the stream URL in name and the group in country
		assertEquals("Channel One", channels.get(0).uniqueKey);
		assertEquals("http://127.0.0.1:1/one.ts", channels.get(0).name);
		assertEquals("Sport", channels.get(1).country);
	}
}
