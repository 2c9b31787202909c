/*
 * Accumulates a relative seek offset from repeated step presses, shows it as signed mm:ss text and
 * later applies it to a player. applyStep grows the step size while presses keep one direction and
 * clamps the total to one hour either way. seekPlayer turns the offset into either a restart of
 * the stream at a shifted absolute time or a percentage seek. consumeChanged reports each update
 * once.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;

import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.player.VideoPlayer;

import java.util.Locale;

public class SeekController extends ScrollingText {
	/**
	 * Indexed by stepIndex, which rises with each press in the same direction: 10 s three times,
	 * 30 s three times, 60 s three times, 5 min, then 10 min.
	 */
	public static final int[] STEP_SECONDS = {10, 10, 10, 30, 30, 30, 60, 60, 60, 5 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60};
	/**
	 * Read only for long steps, which first raise stepIndex to at least 6, so they run 2 min, 3
	 * min, 5 min, then 10 min.
	 */
	public static final int[] STEP_SECONDS_ALT = {0, 0, 0, 0, 00, 00, 2 * 60, 3 * 60, 5 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60};
	private ChannelItem mediaItem = null;
	/**
	 * Starts at -1 so the first press increments it to index 0.
	 */
	private int stepIndex = -1;
	private int offsetSeconds = 0;
	private int lastDirection = 0;

	public long lastChangeMillis = 0;
	private boolean changed = false;
	private boolean autoHide = false;

	private void resetState() {
		mediaItem = null;
		stepIndex = -1;
		offsetSeconds = 0;
		lastDirection = 0;
		lastChangeMillis = 0;
	}

	public void applyStep(ChannelItem mediaItem, int direction, boolean longStep) {
		if (direction != 1 && direction != 2) {
			return;
		}

		// A step for another channel, or with no channel after one was set, starts the offset
		// over.
		if (mediaItem != null && this.mediaItem != null && !this.mediaItem.isSameChannel(mediaItem)
		        || mediaItem == null && this.mediaItem != null) {
			resetState();
		}

		this.mediaItem = mediaItem;

		// Reversing direction keeps the step size: three forward presses give +30 at index 2, then
		// one back press subtracts 10 for +20.
		if (lastDirection == 0 || lastDirection == direction) {
			stepIndex++;
		}

		if (stepIndex > STEP_SECONDS.length - 1) {
			stepIndex = STEP_SECONDS.length - 1;
		}

		if (longStep && stepIndex < 6) {
			stepIndex = 6;
		}

		lastDirection = direction;

		if (direction == 1) {
			offsetSeconds += longStep ? STEP_SECONDS_ALT[stepIndex] : STEP_SECONDS[stepIndex];
		}
		else if (direction == 2) {
			offsetSeconds -= longStep ? STEP_SECONDS_ALT[stepIndex] : STEP_SECONDS[stepIndex];
		}

		// Clamped to ±3600 s, which shows as "+60:00"; -75 s shows as "-01:15", and zero has no
		// sign.
		if (offsetSeconds > 60 * 60) {
			offsetSeconds = 60 * 60;
		}
		else if (offsetSeconds < -60 * 60) {
			offsetSeconds = -60 * 60;
		}

		int min = Math.abs(offsetSeconds) / 60;
		int sec = Math.abs(offsetSeconds) % 60;

		String s = String.format(Locale.US, "%02d:%02d", min, sec);
		if (offsetSeconds > 0) {
			s = "+" + s;
		}
		else if (offsetSeconds < 0) {
			s = "-" + s;
		}

		setText(s, -1);

		changed = true;
		lastChangeMillis = System.currentTimeMillis();
	}

	public boolean seekPlayer(VideoPlayer player) {
		if (offsetSeconds == 0) {
			return false;
		}

		if (player != null && player.isHardwareDecoding()) {
			// Without a remembered item, the player's current source is adopted if its addedAt is
			// nonzero.
			if (mediaItem == null) {
				ChannelItem source = player.getCurrentSource();
				if (source != null && source.addedAt != 0) {
					mediaItem = source;
				}
			}

			if (mediaItem != null) {
				// Restart path: the target time is addedAt plus playback position plus the offset
				// in ms, computed as long. A failed start resets the builder state before the item
				// is handed to the player, and this path returns false.
				if (player.getSelectedAudio() == 1 && mediaItem.addedAt != 0
				        && mediaItem.isSameChannel(player.getCurrentSource())) {
					long mediaPos = player.getPosition();

					if (player.isFullyRendering()) {
						boolean ok = StreamUrlBuilder.startPlayback(mediaItem, 0, mediaItem.addedAt + mediaPos
						        + offsetSeconds * 1000l, mediaItem.lastPlayedAt);
						if (!ok) {
							StreamUrlBuilder.reset(mediaItem);
						}

						player.setMedia(mediaItem);
					}
				}
			}
			else {
				long duration = player.getDuration();
				long curPos = player.getPosition();

				// The target is a percentage: (position + offset ms) × 100 / duration. For example,
				// 60000 + 30000 over a duration of 60000 gives 150. A duration of zero is skipped
				// to avoid dividing by zero.
				if (duration != 0) {
					player.seekToPercent((float) ((curPos + offsetSeconds * 1000l) * 100.0 / duration), true);
					return true;
				}
			}
		}

		return false;
	}

	public boolean consumeChanged() {
		if (changed) {
			changed = false;
			return true;
		}

		return false;
	}

	/**
	 * With auto-hide the offset text is no longer drawn 2000 ms after the last step, the same
	 * hold time after which the overlay applies and drops the controller.
	 */
	public void setAutoHide(boolean enable) {
		autoHide = enable;
	}

	@Override
	public float draw(Canvas canvas, ClipShape clipShape) {
		// A lastChangeMillis of 0, meaning no step since the last reset, keeps the text drawn.
		if (autoHide && lastChangeMillis != 0 && System.currentTimeMillis() - lastChangeMillis > 2000) {
			return 0;
		}

		return super.draw(canvas, clipShape);
	}
}
