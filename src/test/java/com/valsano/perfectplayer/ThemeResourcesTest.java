/*
 * Checks that ThemeResources, set up from the default shared preferences, takes its style, info
 * bar position and colours from the stored theme settings. It also checks that icons, bitmaps and
 * raw assets are served from the theme's files. Each block rewrites the preferences and calls
 * ThemeResources.init again before asserting.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeResourcesTest {

	private static void init(String theme, String transparency, String infoBarPosition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// clear() wipes values left by the previous call; a null argument leaves its key absent so
		// the theme's default applies.
		SharedPreferences.Editor editor = prefs.edit().clear().putString("pref_key_theme", theme);
		if (transparency != null) editor.putString("pref_key_transparency", transparency);
		if (infoBarPosition != null) editor.putString("pref_key_info_bar_position", infoBarPosition);
		editor.commit();
		ThemeResources.init(RuntimeEnvironment.getApplication(), prefs);
	}

	@Test
	public void themePreferencesSetTheStyleAndStoredValuesWin() {
		init("split", null, null);
		assertTrue(ThemeResources.isSplitStyle());
		assertTrue(ThemeResources.isInfoBarOnTop());
		int splitDefaultBg = ThemeResources.windowBg;

		init("split", "5", "bottom");
		assertFalse(ThemeResources.isInfoBarOnTop());
		// The unsigned shift keeps the top byte, the alpha of an ARGB colour, as 0-255: 0xCC000000
		// >>> 24 is 204.
		assertTrue("a higher level is more transparent",
				(ThemeResources.windowBg >>> 24) < (splitDefaultBg >>> 24));

		init("graphite", null, "top");
		assertTrue(ThemeResources.isSplitStyle());
		assertTrue(ThemeResources.isInfoBarOnTop());

		init("modern", null, null);
		assertTrue(ThemeResources.isModernStyle());
		assertFalse(ThemeResources.isInfoBarOnTop());

		// An unknown theme name is expected to behave as classic.
		init("no-such-theme", null, null);
		assertFalse(ThemeResources.isNotClassic());
		assertNotEquals(ThemeResources.selectionBg, ThemeResources.rolloverBg);
	}

	@Test
	public void artComesFromTheThemeAssets() throws Exception {
		init("classic", null, null);
		assertNotNull(ThemeResources.getIcon(2300));
		assertNotNull(ThemeResources.loadBitmap("checkbox.png"));
		try (InputStream in = ThemeResources.openAsset(ThemeResources.themeUri("play.png"))) {
			// read returns -1 at end of stream, so this requires at least one byte.
			assertTrue(in.read() >= 0);
		}
		assertEquals(32, ThemeResources.getNumberIcon(7, 32).getHeight());
	}
}
