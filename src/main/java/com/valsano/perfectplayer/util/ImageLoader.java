/*
 * Loads images into BitmapSprite callbacks, either from theme assets, local files or URLs.
 * startLoad first tries a shared LruCache keyed by URL string or placeholder character. On a miss
 * it starts one AsyncTask per sprite and cancels any earlier task for that sprite. The task
 * decodes off the UI thread with decodeBitmap, which downsamples to the requested bounds. In
 * onPostExecute it may pad wide images to a square or draw a letter tile when decoding failed,
 * then delivers the bitmap and updates the cache. Theme paths skip the task and decode
 * synchronously.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

	private static final String TAG = "a";

	/**
	 * One pending task per sprite; the entry is removed in onPostExecute, in cancelLoad, or
	 * overwritten in startLoad.
	 */
	private static HashMap<BitmapSprite, ImageLoadTask> pendingTasks = new HashMap<BitmapSprite, ImageLoadTask>();
	/**
	 * Created lazily by the first caching request in startLoad.
	 */
	private static LruCache<String, Bitmap> memoryCache = null;

	private static class ImageLoadTask extends AsyncTask<Integer, Void, Bitmap> {

		private URL url = null;
		private BitmapSprite callback = null;
		private Character key = null;
		private boolean cacheResult;
		private boolean squareFill;
		private boolean useSampling = true;
		private boolean placeholderUsed = false;
		private boolean fromCache = false;
		/**
		 * Set on decode failure to the larger requested dimension; a value of 0 suppresses the
		 * placeholder.
		 */
		private int placeholderSize = 0;

		public ImageLoadTask(URL url, BitmapSprite callback, boolean cacheResult, boolean squareFill, Character key) {
			this.url = url;
			this.callback = callback;
			this.cacheResult = cacheResult;
			this.squareFill = squareFill;
			this.key = key;
			if (callback != null) {
				// The sprite's keep-aspect-ratio flag becomes forceScale in decodeBitmap.
				useSampling = callback.keepsAspectRatio();
			}
		}

		/**
		 * Reuses a cached tile for this character when caching is on. Otherwise it draws one: a
		 * size of 100 gives a text size of 80, and the square side is 1.2 times the resulting font
		 * height, rounded, with the character centred both ways.
		 */
		private Bitmap drawPlaceholder() {
			if (key == null || placeholderSize <= 0) {
				return null;
			}
			placeholderUsed = true;
			if (cacheResult) {
				if (memoryCache != null) {
					Bitmap b = memoryCache.get(key.toString());
					if (b != null) {
						fromCache = true;
						return b;
					}
				}
			}

			if (placeholderSize <= 0) {
				placeholderSize = 144;
			}
			placeholderSize = 80 * placeholderSize / 100;
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(ThemeResources.windowItem);
			p.setTextSize(placeholderSize);
			Paint.FontMetrics fm = p.getFontMetrics();
			float fontHeight = fm.bottom - fm.top;
			placeholderSize = Math.round(1.2f * fontHeight);
			Bitmap pb = Bitmap.createBitmap(placeholderSize, placeholderSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(pb);
			canvas.drawColor(ThemeResources.logoBg);
			canvas.drawText(key.toString(), (placeholderSize - p.measureText(key.toString())) / 2, (placeholderSize - fontHeight) / 2 - fm.ascent * fontHeight
				/ (fm.descent - fm.ascent), p);
			return pb;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			if (isCancelled()) {
				return null;
			}
			// Width then height, in the order startLoad passes them.
			int width = params[0];
			int height = params[1];
			Bitmap result = decodeBitmap(url, null, width, height, useSampling);
			if (result == null && key != null) {
				placeholderSize = Math.max(width, height);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (isCancelled()) {
				return;
			}

			// A 200x100 image with matching corners becomes 200x200, with the original drawn at y
			// 50 over the corner color.
			if (squareFill && result != null && result.getWidth() > result.getHeight()) {
				// Pad a wide image to a square if its four corners share one opaque color
				int c = result.getPixel(0, 0);
				if (c != Color.TRANSPARENT && result.getPixel(result.getWidth() - 1, 0) == c && result.getPixel(0, result.getHeight() - 1) == c
					&& result.getPixel(result.getWidth() - 1, result.getHeight() - 1) == c) {
					Bitmap squared = Bitmap.createBitmap(result.getWidth(), result.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(squared);
					canvas.drawColor(c);
					Paint p = new Paint();
					p.setAntiAlias(true);
					canvas.drawBitmap(result, 0, (result.getWidth() - result.getHeight()) / 2, p);
					result.recycle();
					result = squared;
				}
			} else if (result == null) {
				result = drawPlaceholder();
			}

			callback.setBitmapAnimated(result);

			if (cacheResult) {
				// Placeholder tiles are cached under the character, never the URL, and any URL
				// entry is dropped so a later call retries the decode; fromCache avoids putting a
				// tile that came from the cache.
				if (url == null || placeholderUsed) {
					if (key != null && placeholderUsed && !fromCache && result != null) {
						memoryCache.put(key.toString(), result);
					}
					if (url != null) {
						memoryCache.remove(url.toString());
					}
				} else if (result != null) {
					memoryCache.put(url.toString(), result);
				} else {
					memoryCache.remove(url.toString());
				}
			}

			pendingTasks.remove(callback);
		}
	}

	public static void cancelLoad(BitmapSprite callback) {
		if (callback == null) {
			return;
		}
		ImageLoadTask pending = (ImageLoadTask) pendingTasks.get(callback);
		if (pending != null) {
			pending.cancel(true);
			pendingTasks.remove(callback);
		}
	}

	/**
	 * Theme paths decode on the calling thread with forced scaling and return true only when a
	 * bitmap was delivered. Other paths become file URLs; a malformed path leaves the URL null, so
	 * only a placeholder can result.
	 */
	public static boolean loadFromPath(String localPath, BitmapSprite callback, int maxWidth, int maxHeight, boolean cacheResult, Character placeholder) {
		URL url = null;
		if (localPath != null) {
			if (localPath.startsWith("theme://")) {
				Bitmap b = decodeBitmap(null, localPath, maxWidth, maxHeight, true);
				if (b != null && callback != null) {
					callback.setBitmap(b);
					return true;
				}
				return false;
			}
			try {
				url = new File(localPath).toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}
		return startLoad(url, callback, maxWidth, maxHeight, cacheResult, true, placeholder);
	}

	public static boolean loadFromUrl(URL url, BitmapSprite callback, int maxWidth, int maxHeight, boolean cacheResult) {
		return startLoad(url, callback, maxWidth, maxHeight, cacheResult, false, null);
	}

	/**
	 * Returns true only when a cached bitmap was delivered immediately; false means there was no
	 * callback or a task was started.
	 */
	private static boolean startLoad(URL url, BitmapSprite callback, int maxWidth, int maxHeight, boolean cacheResult, boolean squareFill, Character placeholder) {

		if (callback == null) {
			return false;
		}
		if (pendingTasks.containsKey(callback)) {
			ImageLoadTask pending = (ImageLoadTask) pendingTasks.get(callback);
			pending.cancel(true);
		}

		if (cacheResult) {
			if (memoryCache == null) {
				// Maximum heap size in kilobytes; a tenth of it is given to the cache
				final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
				memoryCache = new LruCache<String, Bitmap>(memClass / 10) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// The cache size will be measured in kilobytes rather than number of items.
						return bitmap.getByteCount() / 1024;
					}
				};
			}
			if (url != null || placeholder != null) {
				// The URL takes precedence as the key; the character is used only for loads
				// without a URL.
				Bitmap b = memoryCache.get(url != null ? url.toString() : placeholder.toString());
				if (b != null) {
					callback.setBitmap(b);
					return true;
				}
			}
		}

		ImageLoadTask task = new ImageLoadTask(url, callback, cacheResult, squareFill, placeholder);
		pendingTasks.put(callback, task);
		task.execute(Integer.valueOf(maxWidth), Integer.valueOf(maxHeight));
		return false;
	}

	/**
	 * Returns null when both sources are null, a stream cannot be opened, or the bounds pass reads
	 * no size. The first decode reads only dimensions.
	 */
	private static Bitmap decodeBitmap(URL url, String localPath, int width, int height, boolean forceScale) {
		if (url == null && localPath == null) {
			return null;
		}

		if (width > 0 && height > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			try {
				decodeAndClose(url != null ? url.openStream() : ThemeResources.openAsset(localPath), opts);
			} catch (IOException e) {
				Log.w(TAG, "Can't get image stream: " + url);
				return null;
			}

			final int rawHeight = opts.outHeight;
			final int rawWidth = opts.outWidth;

			if (rawWidth < 1 || rawHeight < 1) {
				Log.w(TAG, "Can't get image data: " + url);
				return null;
			}

			// Images that already fit are decoded at full size and never enlarged.
			if (width >= rawWidth && height >= rawHeight) {
				width = rawWidth;
				height = rawHeight;
			} else if (localPath != null || PlayerOverlayView.isNvidiaDevice) {
				// Theme assets and this device flag are scaled with createScaledBitmap
				// instead of inSampleSize.
				if (forceScale) {
					// A 1000x800 image asked to fit 200x200 gives ratios 5 and 4, so it scales by
					// 5 to 200x160.
					float ratioX = rawWidth / (float) width;
					float ratioY = rawHeight / (float) height;
					float ratio = Math.max(ratioX, ratioY);
					width = Math.round(rawWidth / ratio);
					height = Math.round(rawHeight / ratio);
				}
				try {
					return Bitmap.createScaledBitmap(decodeAndClose(url != null ? url.openStream() : ThemeResources.openAsset(localPath), null),
						width, height, true);
				} catch (Exception e) {
					Log.w(TAG, "Can't load image: " + url);
				}
				return null;
			} else if (rawHeight > height || rawWidth > width) {
				int inSampleSize = 1;
				final int halfHeight = rawHeight / 2;
				final int halfWidth = rawWidth / 2;
				// Double inSampleSize (a power of 2) while the halved image still exceeds the
				// requested size: in either dimension when forceScale is set, else in both.
				while (true) {
					// A 1000x800 image for 200x200 reaches 4 (250x200) with forceScale, but stops
					// at 2 (500x400) without it, since 400 > 200 fails at the second step.
					boolean condition = forceScale ? ((halfHeight / inSampleSize > height) || (halfWidth / inSampleSize > width))
						: ((halfHeight / inSampleSize > height) && (halfWidth / inSampleSize > width));
					if (!condition) {
						break;
					}
					inSampleSize *= 2;
				}
				opts.inSampleSize = inSampleSize;
			}

			opts.inJustDecodeBounds = false;
			try {
				return decodeAndClose(url != null ? url.openStream() : ThemeResources.openAsset(localPath), opts);
			} catch (IOException e) {
				Log.w(TAG, "Can't load image: " + url);
			}
			return null;

		} else {
			// A nonpositive requested dimension means a full-size decode.
			try {
				return decodeAndClose(url != null ? url.openStream() : ThemeResources.openAsset(localPath), null);
			} catch (IOException e) {
				Log.w(TAG, "Can't load image: " + url);
			}
			return null;
		}
	}

	/**
	 * Closes the stream even if decoding throws; errors on close are ignored.
	 */
	private static Bitmap decodeAndClose(InputStream in, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}

	/**
	 * Set by markCacheDirty, so that several marks lead to a single eviction at the next
	 * flushIfDirty.
	 */
	private static boolean cacheDirty = false;

	public static void markCacheDirty() {
		cacheDirty = true;
	}

	public static void flushIfDirty() {
		if (cacheDirty) {
			clearMemoryCache();
			cacheDirty = false;
		}
	}
}
