/*
 * Launches MainActivity the way the launcher would, with screen qualifiers, preferences, key
 * presses and run time taken from system properties. It stores the pref.* values, builds the
 * activity, and advances the main looper in 50 ms steps while sleeping the same real time. It then
 * dispatches each named key and prints the captured log, the view tree and a PNG of the decor
 * view.
 */
package com.valsano.perfectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the program as a user would, under Robolectric:
 * mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 *     [-Dpref.pref_key_x=value ...] [-Dkeys=DPAD_DOWN,DPAD_CENTER] [-Dseconds=5] [-Dpng=target/screen.png]
 *     [-Dqualifiers=w1280dp-h720dp-land-television]
 * "true"/"false" preference values are stored as booleans, others as strings.
 * Prints the log and the window's views, and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		// Qualifiers are set before the activity is built so its resources resolve against them;
		// the default is a landscape 1280x720 dp mdpi screen.
		RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w1280dp-h720dp-land-mdpi"));
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString(), value = e.getValue().toString();
			if (!key.startsWith("pref.")) continue;
			// substring(5) drops the "pref." prefix, so -Dpref.pref_key_theme=split stores
			// pref_key_theme; only the exact lowercase words true and false become booleans.
			if (value.equals("true") || value.equals("false")) editor.putBoolean(key.substring(5), Boolean.parseBoolean(value));
			else editor.putString(key.substring(5), value);
		}
		// commit writes synchronously, so the values are stored before the activity is built
		// below.
		editor.commit();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		run(500);
		for (String name : System.getProperty("keys", "").split(",")) {
			if (name.trim().isEmpty()) continue;
			// A name such as DPAD_DOWN becomes KEYCODE_DPAD_DOWN; an unknown name throws and ends
			// the test before anything is printed.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim());
			if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
			long now = SystemClock.uptimeMillis();
			View decor = activity.getWindow().getDecorView();
			// Only the down event's handled result is printed; the matching up event follows 50 ms
			// later in event time.
			System.out.println("key " + name.trim() + " -> " + decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)));
			decor.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
			run(300);
		}
		// seconds may be fractional: 2.5 gives 2500 ms.
		run((long) (Double.parseDouble(System.getProperty("seconds", "1")) * 1000));

		System.out.println("---- log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Log priorities start at 2, so type minus 2, clamped to 0-5, picks a letter; priority
			// 4 gives index 2, the letter I.
			System.out.println("VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
		}
		System.out.println("---- window" + (activity.isFinishing() ? " (activity finished)" : ""));
		View decor = activity.getWindow().getDecorView();
		print(decor, "");

		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		// Each side is at least 1 because a bitmap cannot be created with zero width or height, as
		// with a decor that was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- wrote " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Lets the main looper run for ms of its clock while background threads get the same real time. */
	private static void run(long ms) throws InterruptedException {
		// The step is fixed at 50 ms, so other lengths round up: run(120) idles three times, 150
		// ms in all; zero or a negative length does nothing.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void print(View v, String indent) {
		// Any visibility other than VISIBLE or INVISIBLE is printed as gone.
		System.out.println(indent + v.getClass().getName() + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
				+ (v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.INVISIBLE ? " invisible" : " gone")
				+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
