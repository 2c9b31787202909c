/*
 * Robolectric tests that start MainActivity and check what its start leaves behind: the static
 * shared fields, the theme taken from preferences, the open database and the layout of the screen.
 * Other tests cover the refused licence and purchase, Back with a fragment on the back stack or
 * after a VIEW intent, and reminder rows in the database. Most tests start through the helper,
 * which writes the theme preference before the activity is built.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.ProgrammeReminder;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.CenteredLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Uses commit() rather than apply() so the theme is stored synchronously before setup() drives
	 * the activity through create, start and resume.
	 */
	private static ActivityController<MainActivity> start(String theme) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_theme", theme).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void startSetsUpSharedStateThemeAndScreen() {
		MainActivity activity = start("split").get();

		assertSame(activity, MainActivity.instance);
		assertTrue(MainActivity.isInitialized);
		assertEquals("split", MainActivity.prefs.getString("pref_key_theme", null));
		assertTrue(ThemeResources.isSplitStyle());
		// The start opens the database; the reminder test below relies on the same open
		// connection.
		assertTrue(MainActivity.database.database.isOpen());

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content's first child is expected to be a CenteredLayout holding the video
		// SurfaceView at index 0 and the preview SurfaceView at index 1.
		CenteredLayout layout = (CenteredLayout) content.getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof SurfaceView);
		SurfaceView preview = (SurfaceView) layout.getChildAt(1);
		// The preview stays invisible until onPlaybackStarted is called.
		assertEquals(View.INVISIBLE, preview.getVisibility());
		activity.onPlaybackStarted();
		assertEquals(View.VISIBLE, preview.getVisibility());
	}

	@Test
	public void licenceAndPurchaseStayRefused() {
		MainActivity activity = start("classic").get();
		// Both calls run on the started activity, yet the flag remains false afterwards.
		activity.checkLicenseOnStart();
		activity.purchaseFullVersion();
		assertFalse(MainActivity.fullVersionUnlocked);
	}

	@Test
	public void backPopsTheSettingsFragmentThenLeaves() {
		MainActivity activity = start("classic").get();
		// A plain Fragment is pushed onto the back stack in place of the settings screen, so Back
		// has one entry to pop.
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
				.addToBackStack(null).commit();
		// Runs the commit synchronously, so the stack holds exactly one entry before Back is
		// pressed.
		activity.getFragmentManager().executePendingTransactions();

		activity.onBackKey();
		activity.getFragmentManager().executePendingTransactions();
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		assertFalse(activity.isFinishing());

		// nothing open: Back opens the playback bar, then closes it, and stays
		activity.onBackKey();
		activity.onBackKey();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backLeavesWhenAnotherAppOpenedAStream() {
		// The address only has to form a VIEW intent; building the activity with it makes the
		// stream come from another app.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/live.ts"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		activity.onBackKey();
		assertTrue(activity.isFinishing());
	}

	/** Programme reminders live in the general database that the start opens. */
	@Test
	public void remindersAreKeptInTheGeneralDatabase() {
		start("classic");
		long now = System.currentTimeMillis();
		EpgProgramme news = new EpgProgramme();
		news.title = "News";
		// Started a second ago and ending in a minute, so at `now` the programme is already due.
		news.start = now - 1000;
		news.stop = now + 60000;
		ChannelItem channel = new ChannelItem();
		channel.uniqueKey = "One";
		channel.name = "http://example.org/one";

		// The third argument false sets the reminder and true clears it, as the checks after each
		// call show.
		ReminderScheduler.toggleReminder(news, channel, false);
		assertTrue(ReminderScheduler.isReminderSet(news, channel));
		// Counts rows directly in the table to confirm the reminder is stored in the general
		// database.
		assertEquals(1, MainActivity.database.database.rawQuery("SELECT id FROM epg_programme_notification", null).getCount());

		ReminderScheduler.toggleReminder(news, channel, true);
		assertFalse(ReminderScheduler.isReminderSet(news, channel));
		assertEquals(0, MainActivity.database.database.rawQuery("SELECT id FROM epg_programme_notification", null).getCount());

		// a programme that started and still runs is due once, then gone from the table
		ReminderScheduler.toggleReminder(news, channel, false);
		// Returns the due reminder and deletes its row, so the second call finds nothing and
		// yields null.
		ProgrammeReminder due = ReminderScheduler.takeDueReminder(now);
		assertEquals("News", due.title);
		assertNull(ReminderScheduler.takeDueReminder(now));
		assertEquals(0, MainActivity.database.database.rawQuery("SELECT id FROM epg_programme_notification", null).getCount());
	}
}
