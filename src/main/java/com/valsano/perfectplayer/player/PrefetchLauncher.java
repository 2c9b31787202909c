/*
 * Downloads channel logos on background threads, one per call, chained through a static tail
 * reference so each download waits for the previous one. A channel without a logo URL joins no
 * chain, and its thread exits at once.
 */
package com.valsano.perfectplayer.player;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.LogoFileUtils;

/**
 * Channel logo prefetching.
 *
 */
public class PrefetchLauncher {

	public static void startPrefetch(ChannelItem channel) {
		new PrefetchThread(channel).start();
	}

	/**
	 * Downloads the channel logo, first waiting for the previously started
	 * download to finish.
	 *
	 */
	private static class PrefetchThread extends Thread {

		private static final String logTag = PrefetchLauncher.class.getSimpleName();
		/**
		 * Holds the last started thread that has a URL; it is guarded by the class lock and
		 * cleared by that thread when it finishes, unless a newer one has replaced it.
		 */
		private static Thread tailThread = null;

		private String url = null;
		private Thread previousThread = null;

		public PrefetchThread(ChannelItem channel) {
			if (channel != null && !TextUtils.isEmpty(channel.tvgLogo)) {
				url = channel.tvgLogo;
				synchronized (PrefetchThread.class) {
					previousThread = tailThread;
					tailThread = this;
				}
			}
		}

		@Override
		public void run() {
			if (TextUtils.isEmpty(url)) {
				return;
			}
			if (previousThread != null && previousThread.isAlive()) {
				try {
					// Waits at most 10 seconds, so a stuck download delays the next one by no more
					// than that.
					previousThread.join(10000);
				} catch (InterruptedException e) {
					Log.w(logTag, e.getMessage());
				}
			}
			previousThread = null;
			LogoFileUtils.downloadFile(null, url, 4000, 4000, 0);
			synchronized (PrefetchThread.class) {
				if (tailThread == this) {
					tailThread = null;
				}
			}
		}

	};

}
