/*
 * Stores two playback entries, saves and reloads them, then checks what getPosition answers: the
 * half-watched film keeps its 120000 position, while the entry at 0.99 progress and a URL never
 * stored both give -1.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;

import com.valsano.perfectplayer.player.PlayedUrlStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The per-URL playback memory is a file in the app's files folder, through MainActivity's context. */
@RunWith(RobolectricTestRunner.class)
public class PlayedUrlStoreTest {
	@Test
	public void positionsSurviveSaveAndLoadAndNearlyWatchedStartsOver() {
		Robolectric.buildActivity(MainActivity.class).setup();
		PlayedUrlStore.Entry film = new PlayedUrlStore.Entry();
		film.position = 120000;
		film.progress = 0.5f;
		film.lastModified = System.currentTimeMillis();
		PlayedUrlStore.putEntry("http://example.org/film.mp4", film);
		PlayedUrlStore.Entry watched = new PlayedUrlStore.Entry();
		watched.position = 5000000;
		watched.progress = 0.99f;
		watched.lastModified = System.currentTimeMillis();
		PlayedUrlStore.putEntry("http://example.org/watched.mp4", watched);
		PlayedUrlStore.save();

		// Reloading right after the save makes the assertions see the entries as load reads them
		// back.
		PlayedUrlStore.load();
		assertEquals(120000, PlayedUrlStore.getPosition("http://example.org/film.mp4"));
		// A stored position of 5000000 is still not returned, because progress 0.99 counts as
		// nearly watched.
		assertEquals(-1, PlayedUrlStore.getPosition("http://example.org/watched.mp4"));
		assertEquals(-1, PlayedUrlStore.getPosition("http://example.org/never.mp4"));
	}
}
