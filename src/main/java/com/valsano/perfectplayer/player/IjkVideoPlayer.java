/*
 * Drives an IjkMediaPlayer as a PlayerEngine: openChannel takes a URL or a ChannelItem, runs
 * initPlayer (which builds the player through setSilent when none exists), sets the data source
 * and calls prepareAsync. The player's callbacks, all implemented here, continue the flow:
 * onPrepared collects audio and subtitle tracks, restores saved per-URL settings from
 * PlayedUrlStore, lays out the video and starts playback, and onInfo, onSeekComplete and
 * onBufferingUpdate report through notifyListener. The shared flags started, loading, paused and
 * enabled gate most public calls. Most player exceptions are routed to switchChannel with code 10.
 * Video width and height from onVideoSizeChanged feed layoutVideo, which sizes the SurfaceView and
 * its fixed buffer.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.playback.StyledCueParser;
import com.valsano.perfectplayer.util.CenteredLayout;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Registers itself as every listener it implements on each new player in setSilent, so all
 * callbacks arrive on this one instance and share its fields.
 */
class IjkVideoPlayer extends PlayerEngine implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
	IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener,
	IMediaPlayer.OnVideoSizeChangedListener {
	private static final String TAG = "g";
	/**
	 * 15 MiB (15 × 1024 × 1024 bytes). BUFFER_SIZES doubles it three times, giving 15, 30, 60 and
	 * 120 MiB.
	 */
	private static final int BASE_BUFFER_SIZE = 15728640;
	private static final int SKIP_LOOP_FILTER_ALL = 48;
	private static final int BUFFER_SIZES[] = { BASE_BUFFER_SIZE, 2 * BASE_BUFFER_SIZE, 2 * 2 * BASE_BUFFER_SIZE, 2 * 2 * 2 * BASE_BUFFER_SIZE };
	/**
	 * Buffer limit given to the current player; getFrameRate divides the cached bytes by it, so it
	 * must stay above zero for that figure to be computed.
	 */
	private int maxBufferSize = 0;
	private IjkMediaPlayer player = null;
	/**
	 * True while setSilent swaps or rebuilds the player, so attachSurface doesn't hand a surface
	 * to a player mid-reset.
	 */
	private boolean releasing = false;
	/**
	 * Set by onPrepared around restoring tracks, so selectAudioTrack and setAspectMode skip their
	 * re-seek during startup.
	 */
	private boolean suppressSeek = false;
	private Rational aspectRatio = null;
	private StyledCueParser subtitleFormatter = null;
	/**
	 * Set by the codec selector when it returns a codec name for the current stream; isPlaying
	 * returns it.
	 */
	private boolean hardwareDecoding = false;
	/**
	 * Requested setting only; setSilent turns it into the mediacodec-avc and mediacodec-hevc
	 * options on the next player build or reset.
	 */
	private boolean hardwareDecode = false;

	public IjkVideoPlayer(VideoPlayer host) {
		super(host);
	}

	/**
	 * Reads the fps stored in the ijk stream metadata of the selected video track, or -1 when
	 * there is no track or no metadata. onPrepared passes it to matchRefreshRate.
	 */
	private float getFrameRate2() {
		float result = -1;

		ITrackInfo trackInfo = getSelectedTrackInfo();

		if (trackInfo != null) {
			IMediaFormat mediaFormat = trackInfo.getFormat();

			if (mediaFormat instanceof IjkMediaFormat) {
				IjkMediaMeta.IjkStreamMeta streamMeta = ((IjkMediaFormat) mediaFormat).mMediaFormat;

				if (streamMeta != null) {
					result = streamMeta.getFps();
				}
			}
		}

		return result;
	}

	/**
	 * Maps the selected video track number to its entry in getTrackInfo. It returns null before
	 * the stream is prepared, for a negative or out-of-range index, or when the query throws.
	 */
	private ITrackInfo getSelectedTrackInfo() {
		ITrackInfo result = null;

		if (started && !loading && player != null) {
			try {
				int trackIndex = player.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);

				if (trackIndex >= 0) {
					IjkTrackInfo[] trackInfos = player.getTrackInfo();

					if (trackInfos != null && trackIndex < trackInfos.length) {
						result = trackInfos[trackIndex];
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}

		return result;
	}

	/**
	 * Returns false, leaving the caller to stop, while isSwitchLocked holds. A missing player is
	 * built by setSilent(true) before switchChannel runs.
	 */
	private boolean initPlayer() {
		boolean result = false;

		if (!isSwitchLocked()) {
			if (player == null) {
				setSilent(true);
			}

			switchChannel(0, false, false);
			result = true;
		}

		return result;
	}

	/**
	 * Starts asynchronous preparation; onPrepared continues once the stream is ready. Any failure
	 * here is passed to switchChannel with the third argument true.
	 */
	private boolean prepare() {
		boolean result = false;

		try {
			player.prepareAsync();
			result = true;
		} catch (IllegalStateException e1) {
			switchChannel(10, true, true);
		} catch (Exception e) {
			switchChannel(10, true, true);
		}

		return result;
	}

	/**
	 * The channel's shortName is preferred, and the stored preference is used only when that is
	 * null. An empty result sets no user-agent option.
	 */
	private void applyUserAgent() {
		try {
			String userAgent = null;
			
			if (currentChannel != null) {
				userAgent = currentChannel.shortName;
			}
			
			if (userAgent == null) {
				userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);
			}
			
			if (!TextUtils.isEmpty(userAgent)) {
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", userAgent);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	@Override
	public void release() {
		reconnect(false);
		Log.d(TAG, "Player releasing");

		if (player != null) {
			try {
				player.setDisplay(null);
				player.reset();
				player.release();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}

			player = null;
		}

		Log.d(TAG, "Player released");
	}

	public void setVolumeBoost(float value) {
		if (player == null) {
			return;
		}

		try {
			float volume = value;
			
			// values above 1 are stretched to a stronger boost
			if (value > 1f) {
				// Values above 1 are doubled past 1: 1.5 gives (0.5 × 2) + 1 = 2, and 2 gives 3.
				volume = (value - 1f) * 2f + 1f;
			}

			player.setVolumeBoost(volume);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	@Override
	public void selectAudioTrack(int index) {
		// index is a position in audioIndexes, not a raw player track number; getState reports the
		// current position in the same terms, so reselecting the active track returns early.
		if (index != sourceIndex && audioIndexes.size() > index) {
			try {
				int position = getState();

				if (position < 0 || index == position) {
					return;
				}

				// For a local file with a known duration, seeks to the current position after the
				// switch. paused stays true until onSeekComplete clears it.
				if (!suppressSeek && primaryUrl != null && new File(primaryUrl).isFile() && player.getDuration() > 0) {
					paused = true;
					player.seekTo(player.getCurrentPosition());
				}

				player.selectTrack(audioIndexes.get(index));

				if (host != null) {
					host.applySystemVolume(false);
				}
			} catch (Exception e) {
				// sourceIndex is only updated when the switch succeeds.
				switchChannel(10, true, true);
				return;
			}

			sourceIndex = index;
		}
	}

	@Override
	public void layoutVideo(int aspectRatio, int scaleMode, int availableWidth, int availableHeight, int offsetX, int offsetY) {
		this.aspectRatioIndex = aspectRatio;
		this.zoomIndex = scaleMode;

		if (surfaceView != null && surfaceHolder != null && availableWidth > 0 && availableHeight > 0) {
			aspectRatio = readPrefIndex(aspectRatio, VideoPlayer.aspectRatioNames, "pref_key_default_aspect_ratio");
			scaleMode = readPrefIndex(scaleMode, VideoPlayer.scaleModeNames, "pref_key_default_zoom_mode");
			int adjustedWidth = availableWidth;
			int adjustedHeight = availableHeight;
			// Scale mode 2 skips the aspect math and fills the whole available area.
			boolean modeFit = scaleMode == 2;
			// lostFrames and skippedFrames hold the video width and height from
			// onVideoSizeChanged; both stay 0 until the first size arrives.
			boolean hasStream = getLostFrames() > 0 && getSkippedFrames() > 0;

			if (!modeFit && hasStream) {
				int[] maybeRatio = new int[2];

				if (aspectRatio == 0) {
					maybeRatio[0] = 0;
					maybeRatio[1] = 0;
				} else {
					// A non-zero index reads the name one slot further on and parses it as "w:h".
					// For example, "16:9" gives 16 and 9.
					String[] parts = VideoPlayer.aspectRatioNames[aspectRatio + 1].split(":");
					maybeRatio[0] = Integer.parseInt(parts[0]);
					maybeRatio[1] = Integer.parseInt(parts[1]);
				}

				double mappedHeight;

				if (maybeRatio[0] == 0) {
					float pixelRatio = 0f;

					try {
						if (player != null) {
							int sampleNum = player.getVideoSarNum();
							int sampleDen = player.getVideoSarDen();

							if (sampleDen > 0 && sampleNum > 0) {
								// Display aspect is the frame aspect times the sample aspect. For
								// 720×576 with sample aspect 16:15: 1.25 × 16/15 ≈ 1.333, so the
								// mapped value is 576 × 1.333 = 768.
								pixelRatio = (float) getLostFrames() / getSkippedFrames() * sampleNum / sampleDen;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
						pixelRatio = 0f;
					}

					if (pixelRatio > 0f) {
						mappedHeight = getSkippedFrames() * pixelRatio;
					} else {
						mappedHeight = (double) getLostFrames();
					}
				} else {
					// The mapped value is the width the video height implies at the chosen ratio.
					// At 16:9 with height 1080 it is 1920.
					mappedHeight = (int) ((double) getSkippedFrames() * (double) maybeRatio[0] / (double) maybeRatio[1]);
				}

				// height that keeps the mapped aspect at the full available width
				adjustedHeight = (int) ((double) getSkippedFrames() * ((double) availableWidth / mappedHeight));

				// The frame overflows vertically, so it is fitted to the height instead unless
				// scale mode 1 is set. With 1920 mapped, height 1080 and an available 1280×600,
				// the height would be 720, so the width becomes 1920 × 600/1080 = 1066 and the
				// height 600.
				if (adjustedHeight > availableHeight && scaleMode != 1) {
					adjustedWidth = (int) (mappedHeight * ((double) availableHeight / (double) getSkippedFrames()));
					adjustedHeight = availableHeight;
				}
			}

			if (host != null && host.isSecondary()) {
				// computePipRect returns x, y, width and height in that order, replacing the
				// offsets and size for a secondary host.
				int[] pipRect = computePipRect(adjustedWidth, adjustedHeight, availableWidth, availableHeight);
				offsetX = pipRect[0];
				offsetY = pipRect[1];
				adjustedWidth = pipRect[2];
				adjustedHeight = pipRect[3];
			}

			if (Build.VERSION.SDK_INT >= 21) {
				// android.util.Rational exists only from API 21; getAspectRatio returns this
				// stored value.
				this.aspectRatio = new Rational(adjustedWidth, adjustedHeight);
			}

			ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
			params.width = adjustedWidth;
			params.height = adjustedHeight;

			if (params instanceof CenteredLayout.CenteredLayoutParams) {
				((CenteredLayout.CenteredLayoutParams) params).leftMargin = offsetX;
				((CenteredLayout.CenteredLayoutParams) params).topMargin = offsetY;
				((CenteredLayout.CenteredLayoutParams) params).regionWidth = host != null && host.isSecondary() ? adjustedWidth : availableWidth;
				((CenteredLayout.CenteredLayoutParams) params).regionHeight = host != null && host.isSecondary() ? adjustedHeight : availableHeight;
				((CenteredLayout.CenteredLayoutParams) params).fillParent = host != null && host.isRatioLocked();
			}

			surfaceView.setLayoutParams(params);

			// The surface buffer matches the decoded frame size when known, so scaling to the view
			// size happens in the view rather than in the decoder output.
			if (getLostFrames() > 0 && getSkippedFrames() > 0) {
				surfaceHolder.setFixedSize(getLostFrames(), getSkippedFrames());
			} else {
				surfaceHolder.setFixedSize(adjustedWidth, adjustedHeight);
			}
		}
	}

	@Override
	public void attachSurface(SurfaceView v) {
		surfaceView = v;
		surfaceHolder = v == null ? null : v.getHolder();

		try {
			// A surface arriving while releasing is set is stored but not attached; setSilent
			// attaches the stored holder itself when it finishes.
			if (player != null && !releasing) {
				player.setDisplay(surfaceHolder);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		reapplyScale();
	}

	@Override
	public void openChannel(String url, String url2, int sourceType, int retries) {
		// The instance fields are assigned after initPlayer because setSilent, which initPlayer
		// runs when no player exists, clears them.
		pendingChannel = null;

		if (!initPlayer()) {
			return;
		}

		this.primaryUrl = url;
		this.secondaryUrl = url2;
		this.currentChannel = null;
		this.retries = retries;
		this.sourceType = sourceType;
		loading = true;
		started = true;
		lastChangeTime = System.currentTimeMillis();
		applyUserAgent();
		notifyListener(1, null);

		try {
			player.setDataSource(url);
		} catch (IOException e1) {
			// An IOException from setDataSource reaches switchChannel with false as the third
			// argument, while any other exception passes true.
			switchChannel(10, true, false);
			return;
		} catch (Exception e) {
			switchChannel(10, true, true);
			return;
		}

		prepare();
	}

	@Override
	protected void setSilent(boolean forceRelease) {
		int currentDecoderResetState;

		releasing = true;
		surfaceHolder = null;
		currentDecoderResetState = VideoPlayer.readDecoderResetState();

		if (player != null && !forceRelease && currentDecoderResetState != 3) {
			Log.d(TAG, "Player resetting");
			// State 3 is stored before the reset and the earlier value is restored after it, so a
			// stored 3 at the next call sends that call to the full release path.
			VideoPlayer.saveDecoderResetState(3, true);

			try {
				if (started) {
					player.stop();
				}

				attachSurface(null);
				player.setDisplay(null);
				player.reset();
				MainActivity.instance.resetSurface();
				player.setDisplay(surfaceHolder);
			} catch (Exception e) {
				VideoPlayer.saveDecoderResetState(currentDecoderResetState, false);
				Log.e(TAG, "Exception", e);
				releasing = false;
				switchChannel(10, true, true);
				return;
			}

			VideoPlayer.saveDecoderResetState(currentDecoderResetState, false);
			Log.d(TAG, "Player reset finished");
		} else {
			if (player != null) {
				Log.d(TAG, "Player releasing");
				// State 4 is stored for the duration of the release and then restored, as in the
				// reset path.
				VideoPlayer.saveDecoderResetState(4, true);

				try {
					if (started) {
						player.stop();
					}

					attachSurface(null);
					player.setDisplay(null);
					player.reset();
					player.release();
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}

				VideoPlayer.saveDecoderResetState(currentDecoderResetState, false);
				Log.d(TAG, "Player release finished");
			}
			
			MainActivity.instance.resetSurface();
			player = new IjkMediaPlayer();

			player.setOnPreparedListener(this);
			player.setOnInfoListener(this);
			player.setOnErrorListener(this);
			player.setOnCompletionListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnBufferingUpdateListener(this);

			// Subtitle text is only delivered to primary hosts.
			if (host == null || !host.isSecondary()) {
				player.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
					@Override
					public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
						// Timed text is dropped while crop or ratio lock is on, so no subtitle
						// update is sent in those modes.
						if (host != null && (host.isCropEnabled() || host.isRatioLocked())) {
							return;
						}

						String result = null;
						String t;

						if (text != null && !TextUtils.isEmpty(t = text.getText())) {
							result = t.replaceAll("\\{\\\\[ibu]1\\}", "<i>").replaceAll("\\{\\\\[ibu]0\\}", "</i>").replaceAll("\\{.*?\\}", "");
						}

						if (TextUtils.isEmpty(result)) {
							notifyListener(9, null);
						} else {
							// The parser is created on the first cue and reused for every later
							// one.
							if (subtitleFormatter == null) {
								subtitleFormatter = new StyledCueParser();
							}

							notifyListener(9, subtitleFormatter.parse(result));
						}
					}
				});
			}

			player.setOnVideoSizeChangedListener(this);
			player.setOnMediaCodecSelectListener(new IjkMediaPlayer.DefaultMediaCodecSelector() {
				@Override
				public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
					String result = super.onMediaCodecSelect(mp, mimeType, profile, level);
					// The default selector's result decides the flag: a returned codec name means
					// hardware decoding, and null means none was chosen.
					hardwareDecoding = result != null;
					return result;
				}
			});
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDisplay(surfaceHolder);
			player.setScreenOnWhilePlaying(true);
		}

		// These options are set on both the reset and the rebuilt player, so a hardwareDecode
		// change takes effect on either path.
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", hardwareDecode ? 1l : 0l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", hardwareDecode ? 1l : 0l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 12l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0l);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", SKIP_LOOP_FILTER_ALL);

		if (host != null && host.isSecondary()) {
			// A secondary host gets the "an" option, so its stream plays without audio.
			player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1l);
		}

		// getBufferIndex receives the table length, and its result indexes BUFFER_SIZES directly;
		// the chosen size is kept so getFrameRate can express cached bytes as a share of it.
		int bufferIndex = getBufferIndex(BUFFER_SIZES.length);
		maxBufferSize = BUFFER_SIZES[bufferIndex];
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", maxBufferSize);

		if (host != null) {
			host.applySystemVolume(false);
		}

		// Clears every per-stream field, so callers that reuse the engine (openChannel) must
		// assign their own values afterwards.
		loading = false;
		started = false;
		enabled = false;
		paused = false;
		audioNames.clear();
		audioIndexes.clear();
		subtitleNames.clear();
		sourceIndex = -1;
		super.setOffset(0);
		videoNames.clear();
		videoIndexes.clear();
		programIndex = -1;
		currentChannel = null;
		primaryUrl = null;
		secondaryUrl = null;
		retries = 0;
		// Zero width and height make layoutVideo ignore the video aspect until onVideoSizeChanged
		// reports a size.
		lostFrames = 0;
		skippedFrames = 0;
		deintIndex = 0;
		aspectRatioIndex = 0;
		zoomIndex = 0;
		releasing = false;
		hardwareDecoding = false;
	}

	@Override
	public Rational getAspectRatio() {
		Rational ar = null;

		// Returns null before preparation finishes, even if an earlier layout stored a ratio.
		if (started && !loading) {
			ar = aspectRatio;
		}

		return ar;
	}

	@Override
	public void seekToPercent(float percent, boolean absolute) {
		if (!started || loading || paused) {
			return;
		}

		// paused marks a seek in flight: a second seek is refused until onSeekComplete clears it,
		// and it is reset on each early exit before the seek is issued.
		paused = true;
		long position;

		try {
			long duration = player.getDuration();

			if (duration <= 0l) {
				paused = false;
				return;
			}

			// percent is a share of the duration, taken relative to the current position
			// unless absolute is set. With a 600000 ms duration, 10 moves forward 60000 ms.
			// The target is then clamped to 0..duration-1.
			if (!absolute) {
				position = (long) (player.getCurrentPosition() + percent * duration / 100f);
			} else {
				position = (int) (percent * duration / 100f);
			}

			// Overshooting the end is clamped to the last millisecond, and a negative target is
			// clamped to 0 just before the seek.
			if (position >= duration) {
				position = duration - 1;
			}
		} catch (Exception e) {
			paused = false;
			switchChannel(10, true, true);
			return;
		}

		try {
			if (position < 0) {
				position = 0;
			}

			player.seekTo((int) position);
			notifyListener(8, null);
		} catch (Exception e2) {
			switchChannel(10, true, true);
		}
	}

	@Override
	public void setAspectMode(int mode) {
		if (mode < 0) {
			int existingIndex = programIndex;

			// With no remembered choice, the player is asked which timed-text track is active;
			// otherwise the remembered position is mapped back to its track number.
			if (existingIndex < 0) {
				try {
					existingIndex = player.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
				} catch (Exception e) {
					existingIndex = -1;
				}
			} else {
				existingIndex = existingIndex < videoIndexes.size() ? videoIndexes.get(programIndex) : -1;
			}

			if (existingIndex >= 0) {
				try {
					player.deselectTrack(existingIndex);
				} catch (Exception e1) {
					switchChannel(10, true, true);
					return;
				}
			}

			programIndex = -1;
			// Notifies with 9 and null, the same call the timed-text listener makes for an empty
			// cue.
			notifyListener(9, null);
		} else if (videoIndexes.size() > mode) {
			int index = videoIndexes.get(mode);

			try {
				player.selectTrack(index);

				// Same local-file re-seek as in selectAudioTrack, skipped while suppressSeek is
				// set.
				if (!suppressSeek && primaryUrl != null && new File(primaryUrl).isFile() && player.getDuration() > 0) {
					paused = true;
					player.seekTo(player.getCurrentPosition());
				}
			} catch (Exception e1) {
				switchChannel(10, true, true);
				return;
			}

			programIndex = mode;
		}
	}

	@Override
	public void setMute(boolean value) {
		if (!started || loading) {
			return;
		}

		int msg;
		Object param;

		// Resumes only when this engine paused playback (enabled) and value is true; every other
		// combination pauses, so value false always pauses.
		if (enabled && value) {
			try {
				player.start();
			} catch (Exception e) {
				switchChannel(10, true, true);
				return;
			}

			enabled = false;
			msg = 3;
			param = "PLAY_AFTER_PAUSE";
		} else {
			try {
				player.pause();
			} catch (Exception e) {
				switchChannel(10, true, true);
				return;
			}

			enabled = true;
			msg = 4;
			param = null;
		}

		notifyListener(msg, param);
	}

	@Override
	protected int setOffset(int difference) {
		// The base class returns the resulting offset in steps, and the player receives 50 per
		// step: a result of 3 sends 150 to setAudioShift.
		int result = super.setOffset(difference);

		if (player != null) {
			difference = result * 50;

			try {
				player.setAudioShift(difference);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}

		return result;
	}

	@Override
	protected void applyPlaybackRate(float value, boolean mute) {
		if (player != null) {
			float volume;

			if (mute) {
				volume = 0f;
			} else {
				// Maps value on a logarithmic curve: 0 gives 0, 0.9 gives 1 − log 10 / log 100 =
				// 0.5, and 0.99 gives 1. At 1, log 0 is negative infinity, so the result is
				// clamped to 1.
				volume = 1f - (float) (Math.log(100f - value * 100f) / Math.log(100));
			}

			if (volume < 0f) {
				volume = 0f;
			} else if (volume > 1f) {
				volume = 1f;
			}

			try {
				player.setVolume(volume, volume);
			} catch (Exception e) {
				switchChannel(10, true, true);
			}
		}
	}

	@Override
	public void openChannel(ChannelItem channel) {
		// A pending channel different from the one requested is dropped, even when the request is
		// null.
		if (pendingChannel != null && !pendingChannel.isSameChannel(channel)) {
			pendingChannel = null;
		}

		if (channel == null) {
			return;
		}

		if (!initPlayer()) {
			return;
		}

		currentChannel = channel;
		primaryUrl = null;
		secondaryUrl = null;
		retries = 0;
		sourceType = 1;
		loading = true;
		started = true;
		lastChangeTime = System.currentTimeMillis();
		applyUserAgent();
		notifyListener(1, channelSet ? "RECONNECTING_CHANNEL" : null);

		if (channel.tvgLogo != null) {
			PrefetchLauncher.startPrefetch(channel);
		}

		try {
			int protocol = 0;

			if (currentChannel.name != null) {
				protocol = currentChannel.name.toLowerCase().trim().indexOf("udp://@") == 0 ? 1 : currentChannel.name.toLowerCase().trim()
					.indexOf("rtsp://") == 0 ? 2 : 0;
			}

			if (protocol == 1) {
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2097152l);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000l);
			} else if (protocol == 2) {
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 500000l);
			}
			
			// The channel's userAgent field, when set, is used as the data source; otherwise
			// resolveUrl supplies it.
			player.setDataSource(currentChannel.userAgent == null ? resolveUrl(channel) : channel.userAgent);
		} catch (IOException e) {
			switchChannel(10, true, false);
			return;
		} catch (Exception e) {
			switchChannel(10, true, true);
			return;
		}

		prepare();
	}

	@Override
	public void setDeinterlace(int value) {
		deintIndex = value;
		// deintIndex keeps the requested value, while the value resolved by readPrefIndex decides
		// whether deinterlacing is on.
		value = readPrefIndex(value, VideoPlayer.onOffValues, "pref_key_default_deint_mode");

		try {
			if (player != null) {
				player.setDeint(value == 1);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	public void setHardwareDecode(boolean value) {
		// Not applied to the running player; see hardwareDecode.
		hardwareDecode = value;
	}

	@Override
	public float getFrameRate() {
		// Computed only when isBuffering is false, which here means getDuration gave no positive
		// duration. The result is cached audio and video bytes as a percent of maxBufferSize,
		// clamped to 0..100: 7864320 cached of 15728640 gives 50.
		float result = -1;

		if (!isBuffering() && maxBufferSize > 0) {
			try {
				result = (float) ((player.getVideoCachedBytes() + player.getAudioCachedBytes()) / (double) maxBufferSize * 100);
			} catch (Exception e) {
				return -1;
			}

			if (result < 0) {
				result = 0;
			} else if (result > 100) {
				result = 100;
			}
		}

		return result;
	}

	@Override
	public Bitmap captureFrame() {
		// Frame capture isn't available from this engine; callers always get null.
		return null;
	}

	@Override
	public long getPosition() {
		// Returns 0 before preparation; getDuration returns -1 in the same case.
		long value = 0;

		if (started && !loading) {
			try {
				value = player.getCurrentPosition();
			} catch (Exception e) {
				switchChannel(10, true, true);
			}
		}

		return value;
	}

	@Override
	public long getDuration() {
		long duration = -1;

		if (started && !loading) {
			try {
				duration = player.getDuration();
			} catch (Exception e) {
				switchChannel(10, true, true);
			}
		}

		return duration;
	}

	@Override
	public int getState() {
		int result = -1;

		if (player == null) {
			return result;
		}

		try {
			int trackIndex = player.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
			
			if (audioIndexes != null) {
				for (int i = 0; i < audioIndexes.size(); i++) {
					if (audioIndexes.get(i) == trackIndex) {
						result = i;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		return result;
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		notifyListener(7, percent);
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		switchChannel(5, false, false);
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		// Only MEDIA_ERROR_SERVER_DIED passes true as the third argument to switchChannel.
		// Returning true marks every error as handled.
		switch (what) {
		default:
			switchChannel(10, true, false);
			break;
		case IMediaPlayer.MEDIA_ERROR_SERVER_DIED:
			switchChannel(10, true, true);
			break;
		}

		return true;
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		int msg;
		Object param = null;

		switch (what) {
		// Rendering start and buffering end both report 8 while a seek is pending, 4 with
		// PAUSE_AFTER_BUFFERING when this engine had paused, and 3 otherwise.
		case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
		case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (paused) {
				msg = 8;
			} else if (enabled) {
				msg = 4;
				param = "PAUSE_AFTER_BUFFERING";
				break;
			} else {
				msg = 3;
			}
			break;
		case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:
			msg = 6;
			break;
		// All other info codes send nothing.
		default:
			return true;
		}

		notifyListener(msg, param);
		return true;
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// loading is cleared first because getSelectedTrackInfo, used below through getFrameRate2,
		// returns nothing while it is set.
		loading = false;
		ITrackInfo[] trackInfos = mp.getTrackInfo();
		int index = -1;

		if (trackInfos != null) {
			int trackIndex = -1;

			for (ITrackInfo trackInfo : trackInfos) {
				trackIndex++;

				// Track numbers are positions in getTrackInfo, stored so selectTrack can use them
				// later. Audio tracks also add their getInfoInline text to subtitleNames.
				switch (trackInfo.getTrackType()) {
				case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
				case ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
					videoNames.add(trackInfo.getLanguage());
					videoIndexes.add(trackIndex);
					break;
				case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
					audioNames.add(trackInfo.getLanguage());
					audioIndexes.add(trackIndex);
					subtitleNames.add(trackInfo.getInfoInline());
					break;
				}
			}
		}

		// Saved settings are keyed by the channel's media URL for source type 1, and by
		// secondaryUrl otherwise.
		PlayedUrlStore.Entry entry = PlayedUrlStore.getEntry(sourceType == 1 ? VideoPlayer.getMediaUrl(currentChannel)
			: secondaryUrl);
		int audioIndex = -1;
		int position = 0;

		if (entry != null) {
			String mediaValue = entry.deintMode;

			if (mediaValue != null) {
				// Matching starts at index 1, so a saved value can never restore the first name in
				// any of these tables.
				for (int i = 1; i < VideoPlayer.onOffValues.length; i++) {
					if (mediaValue.equalsIgnoreCase(VideoPlayer.onOffValues[i])) {
						deintIndex = i;
						break;
					}
				}
			}

			mediaValue = entry.aspectRatio;

			if (mediaValue != null) {
				for (int i = 1; i < VideoPlayer.aspectRatioNames.length; i++) {
					if (mediaValue.equalsIgnoreCase(VideoPlayer.aspectRatioNames[i])) {
						aspectRatioIndex = i;
						break;
					}
				}
			}

			mediaValue = entry.zoom;

			if (mediaValue != null) {
				for (int i = 1; i < VideoPlayer.scaleModeNames.length; i++) {
					if (mediaValue.equalsIgnoreCase(VideoPlayer.scaleModeNames[i])) {
						zoomIndex = i;
						break;
					}
				}
			}

			audioIndex = entry.audioTrack;
			position = entry.audioShift;
			index = entry.subtitles;
		}

		// Deinterlacing is only applied here when the resolved setting is on.
		if (readPrefIndex(deintIndex, VideoPlayer.onOffValues, "pref_key_default_deint_mode") == 1) {
			setDeinterlace(deintIndex);
		}

		if (host != null && host.isSecondary()) {
			setAspectMode(-1);
		} else {
			// Restore order: audio track, audio offset, subtitles cleared, then the saved subtitle
			// chosen. suppressSeek blocks the local-file re-seek while the stream hasn't started.
			if (audioIndex >= 0) {
				suppressSeek = true;
				selectAudioTrack(audioIndex);
				suppressSeek = false;
			}

			if (position != 0) {
				setOffset(position);
			}

			setAspectMode(-1);

			if (index >= 0) {
				suppressSeek = true;
				setAspectMode(index);
				suppressSeek = false;
			}
		}

		resize(aspectRatioIndex, zoomIndex);

		try {
			mp.start();
		} catch (Exception e) {
			switchChannel(10, true, true);
			return;
		}

		if (host != null) {
			host.applySystemVolume(false);
		}

		notifyListener(2, channelSet ? "RECONNECTING_CHANNEL" : null);

		if ((host == null || !host.isSecondary())
			&& MainActivity.prefs.getBoolean("pref_key_afr", false)) {
			matchRefreshRate(getFrameRate2(), true);
		}

		try {
			if (retries > 0) {
				// A positive retries value is used as a start position: the seek sets paused, and
				// onSeekComplete clears it.
				mp.seekTo(retries);
				paused = true;
				notifyListener(8, null);
			}
		} catch (Exception e) {
			switchChannel(10, true, true);
			return;
		}

		currentUrl = null;
		// Records the channel that reached playback as the pending one.
		pendingChannel = currentChannel;
		lastPressTime = System.currentTimeMillis();
	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		// Clears the in-flight seek marker set by seekToPercent, selectAudioTrack, setAspectMode
		// or onPrepared. It then reports 4 with PAUSE_AFTER_SEEKING if this engine had paused,
		// else 3 with PLAY_AFTER_SEEKING.
		paused = false;

		if (started) {
			int msg;
			String param;

			if (enabled) {
				msg = 4;
				param = "PAUSE_AFTER_SEEKING";
			} else {
				msg = 3;
				param = "PLAY_AFTER_SEEKING";
			}

			notifyListener(msg, param);
		}
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNumerator, int sarDenominator) {
		Log.i(TAG, "Detected video size " + width + " x " + height);
		// The sample-aspect arguments aren't stored; layoutVideo reads them from the player
		// instead.
		lostFrames = width;
		skippedFrames = height;
		resize(aspectRatioIndex, zoomIndex);
	}

	@Override
	protected String getDecoderName() {
		ITrackInfo trackInfo = getSelectedTrackInfo();
		String result = null;

		if (trackInfo != null) {
			result = trackInfo.getInfoInline();
		}

		return result;
	}

	@Override
	public boolean isPlaying() {
		// Returns the hardwareDecoding flag, not the playback state.
		return hardwareDecoding;
	}

	@Override
	public boolean isBuffering() {
		// True whenever a positive duration is known.
		return getDuration() > 0;
	}
}
