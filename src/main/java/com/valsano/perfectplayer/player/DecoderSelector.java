package com.valsano.perfectplayer.player;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;

/**
 * Manages available decoder selection and fallback on stream open failure.
 *
 */
public class DecoderSelector {

	/**
	 * Index 0 holds the native decoder value and index 1 the hw value, and this order is the
	 * fallback order. All state is static and shared.
	 */
	private static String[] decoderNames = new String[2];
	private static boolean[] decoderAvailable = new boolean[decoderNames.length];
	private static int selectedIndex = -1;
	private static ChannelItem selectedItem;
	private static String selectedUrl;
	private static String selectedLabel;
	private static int selectedFlags;
	private static int selectedLimit;

	static {
		decoderNames[0] = MainActivity.appContext.getString(R.string.array_decoder_value_native);
		decoderNames[1] = MainActivity.appContext.getString(R.string.array_decoder_value_hw);
		reset();
	}

	/**
	 * Picks next available decoder for the channel neede to be played.
	 * @param channel channel item
	 * @return decoder name if available, null if no more decoders can play this channel
	 */
	public static String selectForItem(ChannelItem channel) {
		if (channel == null) {
			return null;
		}
		// Asking again for the same channel moves on to the next decoder that is still available.
		// A different channel, or no decoder left, starts over with all decoders.
		if (!channel.isSameChannel(selectedItem) || !hasAvailable(false)) {
			reset();
		}
		selectedItem = channel;
		return selectNextAvailable();
	}

	/**
	 * Picks next available decoder for the stream with given parameters.
	 * @param url stream URL
	 * @param playerSpec value passed to the player when the stream is opened
	 * @param flags stream flags to pass to the player
	 * @param seekTo value passed to the player when the stream is opened
	 * @return decoder name if available, null if no more decoders can play this channel
	 */
	public static String selectForUrl(String url, String playerSpec, int flags, int seekTo) {
		if (url == null) {
			return null;
		}
		if (!url.equals(selectedUrl) || !hasAvailable(false)) {
			reset();
		}
		selectedUrl = url;
		selectedLabel = playerSpec;
		selectedFlags = flags;
		selectedLimit = seekTo;
		return selectNextAvailable();
	}

	/**
	 * Marks currently selected decoder as unavailable and clears the selection.
	 */
	public static void clearSelection() {
		// This is how a failed decoder is excluded, so the next selectFor call falls back to the
		// following one.
		if (selectedIndex >= 0 && selectedIndex < decoderAvailable.length) {
			decoderAvailable[selectedIndex] = false;
		}
		selectedIndex = -1;
	}

	/**
	 * Opens selected media for playing using flags and decoder initially selected for this media.
	 * @param player player to open media for
	 * @return true if media was open, false otherwise.
	 */
	public static boolean applyTo(VideoPlayer player) {
		if (player == null) {
			return false;
		}
		// A stored channel item takes precedence over a stored URL.
		if (selectedItem != null) {
			player.openMedia(selectedItem);
			return true;
		} else if (selectedUrl != null) {
			player.open(selectedUrl, selectedLabel, selectedFlags, selectedLimit);
			return true;
		}
		return false;
	}

	/**
	 * Passing true asks whether any decoder other than the current one is still left.
	 */
	public static boolean hasAvailable(boolean ignoredCurrentlySelected) {
		for (int i = 0; i < decoderAvailable.length; i++) {
			if (ignoredCurrentlySelected && i == selectedIndex) {
				continue;
			}
			if (decoderAvailable[i]) {
				return true;
			}
		}
		return false;
	}

	private static String selectNextAvailable() {
		selectedIndex = -1;
		for (int i = 0; i < decoderAvailable.length; i++) {
			if (decoderAvailable[i]) {
				// Decoder 0 is skipped and stays unavailable until reset() when the decoder reset
				// state reads 2 or 3.
				if (i == 0 && (VideoPlayer.readDecoderResetState() == 0x2
						|| VideoPlayer.readDecoderResetState() == 0x3)) {
					decoderAvailable[i] = false;
					continue;
				}
				selectedIndex = i;
				return decoderNames[i];
			}
		}
		return null;
	}

	public static boolean hasSelection() {
		return selectedIndex >= 0 && (selectedItem != null || selectedUrl != null);
	}

	public static void reset() {
		for (int i = 0; i < decoderAvailable.length; i++) {
			decoderAvailable[i] = true;
		}
		selectedIndex = -1;
		selectedItem = null;
		selectedUrl = null;
		selectedLabel = null;
		selectedFlags = 0;
		selectedLimit = 0;
	}

}
