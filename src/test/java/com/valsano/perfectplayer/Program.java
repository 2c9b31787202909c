package com.valsano.perfectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: serves files on this machine, starts the program as a user does, presses keys, lets it run. */
final class Program {
	private Program() {
	}

	/** Serves name -> content on 127.0.0.1 (a free port); the base URL is url(server, ""). */
	static HttpServer serve(Map<String, byte[]> files) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Answers path with body only once release is counted down (at most 20 s on): a playlist that is still loading. */
	static void serveWhenReleased(HttpServer server, String path, CountDownLatch release, String body) {
		server.createContext(path, exchange -> {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	static String url(HttpServer server, String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Preferences as the device holds them ("true"/"false" as booleans), then the launcher start. The daily
	 * update check asks this machine (a closed port) unless the test pointed it elsewhere.
	 */
	static MainActivity start(String... keyValues) {
		if (UpdateChecker.versionInfoUrl.startsWith("https://updates.example/")) {
			UpdateChecker.versionInfoUrl = "http://127.0.0.1:1/ppaLastVer.info";
		}
		stopSyncThreads();
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			String value = keyValues[i + 1];
			if (value.equals("true") || value.equals("false")) editor.putBoolean(keyValues[i], Boolean.parseBoolean(value));
			else editor.putString(keyValues[i], value);
		}
		editor.commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Stops the sync threads that programs of earlier tests left running: a new sync thread waits for the
	 * last one to end, and they share its databases. The stop flag is shared too, and the first sync thread
	 * that sees it ends, so it is raised again until none is left, then lowered.
	 */
	static void stopSyncThreads() {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			PlaylistSyncThread alive = null;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof PlaylistSyncThread && t.isAlive()) alive = (PlaylistSyncThread) t;
			}
			if (alive == null) {
				// a stop raised for a thread that then ended another way stays up and would hold the next one
				try {
					Field flag = PlaylistSyncThread.class.getDeclaredField("stopRequested");
					flag.setAccessible(true);
					flag.setBoolean(null, false);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
			alive.stop(false);
			try {
				alive.join(1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper for ms of its clock while background threads get the same real time. */
	static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the program until the condition holds, at most timeoutMs; returns whether it held. */
	static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		for (long t = 0; t < timeoutMs; t += 50) {
			if (condition.getAsBoolean()) return true;
			run(50);
		}
		return condition.getAsBoolean();
	}

	/** Runs the program until the sync thread has no work and still has none once the main thread ran what it posted (a request made during a pass is posted at its end). */
	static boolean runUntilIdle(PlaylistSyncThread sync, long timeoutMs) {
		return runUntil(() -> {
			if (sync.hasPendingWork()) return false;
			run(100);
			return !sync.hasPendingWork();
		}, timeoutMs);
	}

	/** A key press on the window, as the remote sends it, then a short run. */
	static void press(MainActivity activity, int keyCode) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		decor.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0));
		run(200);
	}

	/** Draws the window once, as the screen does (the overlay lays out and handles touches while drawing). */
	static void draw(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
	}

	/** Reads a private field, for checking state the program keeps to itself. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			for (; c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			throw new IllegalArgumentException(name);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
