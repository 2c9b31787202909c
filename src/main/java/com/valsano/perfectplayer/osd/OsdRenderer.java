/*
 * Draws the player's on-screen info bar onto a Canvas and manages when it is shown or hidden. Each
 * frame, draw() computes the fade alpha and paints the bar background, the timeline and the
 * poster. It then draws the icon rows, the state text, the EPG now/next lines and the media title,
 * leaving the header, footer, backdrop and row layout to subclass hooks. Visibility depends on
 * timeoutMs and shownAt, which applyState and showWithTimeout set. Content comes either from
 * setProgramEntry for a channel or from setMedia for a file, and setting one clears the other.
 * drawEpg separately shows a sliding description box and sets the entryState that drawEpgInfo
 * reads later.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ProgressBar2;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.drawing.SnowOverlay;
import com.valsano.perfectplayer.clock.TextMarqueeOverlay;
import com.valsano.perfectplayer.drawing.timeline.LabeledProgressBar;
import com.valsano.perfectplayer.drawing.timeline.TopProgressBar;
import com.valsano.perfectplayer.drawing.timeline.SeekBar;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the layout through the abstract hooks and the static geometry fields, while
 * this class owns the timing, the state text and the progress logic.
 */
public abstract class OsdRenderer {
    private static final String LOG_TAG = "l";
    /**
     * Bar height as a fraction of the canvas height, set by updateScale; draw adds the canvas
     * height times this value to the bar's starting y.
     */
    public static float scaleFactor;
    /**
     * Timeout in ms cached by getTimeoutMs; -1 forces the preference to be read again.
     */
    private static int cachedTimeoutMs = -1;
    /**
     * Divisor for the description box line height in drawEpg.
     */
    protected static int lineCount;
    /**
     * The geometry fields are static, so every instance shares them; SizeExpression values are
     * measured against the canvas at draw time.
     */
    protected static SizeExpression originX;
    protected static float originY;
    protected static SizeExpression widthExpr;
    protected static SizeExpression heightExpr;
    protected static float gap;
    protected static SizeExpression textInset;
    protected static SizeExpression mInset;
    protected static SizeExpression zExpr;
    protected static SizeExpression uExpr;
    protected static SizeExpression vExpr;
    protected static SizeExpression wExpr;
    protected static SizeExpression xExpr;
    protected static SizeExpression spacerExpr;
    protected static SizeExpression leftEdge;
    protected static SizeExpression leftInset;
    protected static SizeExpression rightInset;
    protected static SizeExpression logoX;
    protected static float logoY;
    protected static float levelBase;
    protected static float topOffset;
    protected static float bottomOffset;
    protected static float progressValue;
    protected static SizeExpression titleX;
    protected static float titleY;
    protected static float subtitleY;
    protected static float nextWidth;
    protected static float fadeInFactor;
    protected static float fadeOutFactor;
    protected static float availableHeight;
    protected static float textY;
    protected static float textHeight;
    protected static float rightLimit;
    protected static float xPadding;
    protected static float yPadding;
    protected static float wPadding;
    protected static float lPadding;
    protected static float sPadding;
    protected static float qPadding;
    protected static float tPadding;
    protected static float uPadding;
    protected static float vPadding;
    protected static float rPadding;
    protected static float kPadding;
    protected static float nPadding;
    protected static float oPadding;
    protected static float pPadding;
    protected static float topPadding;
    /**
     * Canvas height divided by width, refreshed at the start of each draw and multiplied with gap
     * for x positions.
     */
    protected float scale = 1f;
    private String playingText = null;
    private String pausedText = null;
    private String stoppedText = null;
    private String nextText = null;
    protected Bitmap logoBitmap = null;
    protected Bitmap defaultLogo = null;
    protected Bitmap logoLarge = null;
    protected Bitmap logoMedium = null;
    protected Bitmap logoSmall = null;
    protected Bitmap logoTiny = null;
    protected Bitmap recordIcon = null;
    protected Bitmap playIcon = null;
    private String stateText = null;
    private String lastStateText = null;
    /**
     * -1 means hidden, 0 means shown with no time limit, and a positive value means shown for that
     * many ms after shownAt; see isVisibleNow.
     */
    protected int timeoutMs = -1;
    /**
     * Time the bar was last shown; the fade-out and the timeout are measured from here.
     */
    private long shownAt = 0;
    /**
     * Start of the 250 ms fade-in, or 0 when no fade-in runs.
     */
    private long fadeStart = 0;
    private EpgProgramme lastEventInfo = null;
    private String lastProgramTitle = null;
    private String lastTitle = null;
    private ScrollingText stateView = null;
    protected PlaybackStateIcon stateIcon = null;
    private BitmapSprite trackRow = null;
    private BitmapSprite audioRow = null;
    private BitmapSprite subtitleRow = null;
    private BitmapSprite trackListRow = null;
    protected ScrollingText titleText = null;
    protected ScrollingText programTitle = null;
    protected ScrollingText nextProgramText = null;
    protected ProgressBar2 progressBar = null;
    protected ScrollingText subtitleText = null;
    private ScrollingText nextLabelText = null;
    protected ScaledRectPanel poster = null;
    private SnowOverlay frame = null;
    private Path clipPath = null;
    private RectF barRect = new RectF();
    private ChannelItem channel = null;
    private String mediaName = null;
    private int entryState = 0; // 0: no programme, 1: programme unchanged, 2: new programme
    private SimpleDateFormat timeFormatShort = null;
    protected SimpleDateFormat timeFormatLong = null;
    protected float fadeAlpha = 0f;
    /**
     * Running x offset of the icon rows within one draw; each row is drawn at the sum of the
     * widths returned before it.
     */
    private float offsetSum = 0f;
    /**
     * Value handed to progressBar.setRatio; setOffset sets it, and a non-negative frame rate from
     * the player overwrites it.
     */
    private float offset = 0;
    /**
     * Seek preview as a fraction 0..1 of the duration, or -1 when no seek is pending.
     */
    private float seekFraction = -1;
    private String elapsedText = null;
    private String remainingText = null;
    private VideoPlayer playback = null;
    /**
     * When true, isVisibleNow(true) reports the bar as hidden.
     */
    private boolean autoHide = true;
    protected int infoState = 0;
    /**
     * Time a media file without an icon was set; drawProgressBar grabs a video frame for the
     * poster once 3 s have passed, then sets this back to 0.
     */
    private long mediaShownAt = 0;
    /**
     * Opacity 0..1 applied to every element, computed by updateFadeAlpha.
     */
    protected float animAlpha = 1;
    private Paint paint = new Paint();

    /**
     * -1 means the description box is off, 0 means sliding in and 250 means sliding out;
     * toggleVisible sets it and clearOverlay resets it.
     */
    private int fadeDirection = -1;
    /**
     * Start time of the current slide of the description box.
     */
    private long fadeStartTime = 0;
    /**
     * Description window created in drawEpg and recycled by clearOverlay.
     */
    private Carousel messageBox = null;

    public OsdRenderer(VideoPlayer playback) {
        this.playback = playback;
        playingText = MainActivity.appContext.getString(R.string.osd_infobar_playing);
        stoppedText = MainActivity.appContext.getString(R.string.osd_infobar_stopped);
        pausedText = MainActivity.appContext.getString(R.string.osd_infobar_paused);
        nextText = MainActivity.appContext.getString(R.string.osd_infobar_next);
        // The 12-hour formats use Locale.US patterns with lowercase am/pm symbols, so 14:05
        // formats as 02:05 pm.
        if (PlayerOverlayView.is24HourClock) {
            timeFormatShort = new SimpleDateFormat("HH:mm", Locale.US);
            timeFormatLong = new SimpleDateFormat("HH:mm:ss", Locale.US);
        } else {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"am", "pm"});

            timeFormatShort = new SimpleDateFormat("hh:mm a", Locale.US);
            timeFormatShort.setDateFormatSymbols(symbols);
            timeFormatLong = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            timeFormatLong.setDateFormatSymbols(symbols);
        }
        // The poster starts empty; setProgramEntry or setMedia fills it.
        poster = new ScaledRectPanel(0, 0, 0, 0);
        // Clears the cached timeout so the next getTimeoutMs call reads the current preference.
        resetTimeout();
        // Starts with the same value setAutoHide(true) would give.
        autoHide = !MainActivity.fullVersionUnlocked;
    }

    /**
     * Adds a row only when the player reports at least two track names; returns the width the row
     * used so draw can advance offsetSum, or 0.
     */
    private float drawTrackList(Canvas canvas) {
        ArrayList<String> trackDescs = playback.getTrackNames();
        if (trackDescs != null && trackDescs.size() >= 2) {
            subtitleRow = layoutRow(canvas, subtitleRow, recordIcon, false);
            return drawRow(canvas, subtitleRow, offsetSum);
        } else {
            return 0;
        }
    }

    /**
     * Draws the state line: the channel key for a channel, or a playing, paused or stopped word
     * for a media file.
     */
    private void drawInfoBar(Canvas canvas) {
        if (stateText == null) return;

        // For media, the word follows the player on every frame: stoppedText when not hardware
        // decoding, pausedText when stalled, and playingText otherwise.
        if (mediaName != null) {
            if (!playback.isHardwareDecoding()) {
                if (!stoppedText.equals(stateText)) stateText = stoppedText;
            } else if (playback.isStalled()) {
                if (!pausedText.equals(stateText)) stateText = pausedText;
            } else {
                if (!playingText.equals(stateText)) stateText = playingText;
            }
        }

        // The ScrollingText is rebuilt only when the text changes, so an unchanged text keeps the
        // same view object across frames.
        if (!stateText.equals(lastStateText)) {
            lastStateText = stateText;
            stateView = new ScrollingText(lastStateText, ThemeResources.infoBarChannel, true);
            if (PlayerOverlayView.isRightToLeft) {
                stateView.setAlignment(2);
            }
        }

        // Width of the poster, used to shift the text clear of it.
        float textXOffset = 0;
        if (poster != null) {
            textXOffset = poster.getSize(canvas)[0];
        }

        // In right-to-left layouts the box is mirrored from rightLimit, and no poster offset is
        // applied.
        if (PlayerOverlayView.isRightToLeft) {
            //noinspection SuspiciousNameCombination
            stateView.setBounds(1 - rightLimit, textY, rightLimit - textInset.measure(canvas) - gap * scale, textHeight);
        } else {
            stateView.setBounds(textInset.measure(canvas), textY, rightLimit - textInset.measure(canvas), textHeight);
            stateView.setOffsets(textXOffset, 0, -textXOffset, 0);    // Exclude the picture
        }
        stateView.setAlpha(animAlpha);
        stateView.draw(canvas);
    }

    /**
     * Picks the logo by the value getPlayState returns: 1200 and above gives large, 900 and above
     * medium, 650 and above small, anything lower tiny. Large, medium and small fall back to
     * defaultLogo when unset. A value of 0 draws nothing and takes no width. Example: 1000 selects
     * logoMedium.
     */
    private float drawChannelLogo(Canvas canvas) {
        int height = playback.getPlayState();
        if (height == 0) return 0;

        Bitmap bitmap;
        BitmapSprite previous = audioRow;
        if (height >= 1200) {
            bitmap = logoLarge != null ? logoLarge : defaultLogo;
        } else if (height >= 900) {
            bitmap = logoMedium != null ? logoMedium : defaultLogo;
        } else if (height >= 650) {
            bitmap = logoSmall != null ? logoSmall : defaultLogo;
        } else {
            bitmap = logoTiny;
        }

        audioRow = layoutRow(canvas, previous, bitmap, true);
        return drawRow(canvas, audioRow, offsetSum);
    }

    /**
     * Draws the current programme title, a Next label and the next programme title. It runs only
     * for a channel with a current programme, and only after drawEpg has set entryState to a
     * non-zero value.
     */
    private void drawEpgInfo(Canvas canvas) {
        if (entryState == 0 || mediaName != null || channel == null || channel.currentProgram == null) return;
        String programName = channel.currentProgram.title;
        if (programName == null) return;
        // The three texts are rebuilt together when the current title changes, so the next
        // programme text is refreshed only then.
        if (programTitle == null || !programName.equals(lastProgramTitle)) {
            lastProgramTitle = channel.currentProgram.title;
            programTitle = new ScrollingText(lastProgramTitle, ThemeResources.infoBarEpgNow);
            programTitle.setScrolling(true, 4000, 3000);
            if (PlayerOverlayView.isRightToLeft) {
                programTitle.setAlignment(2);
            }

            nextLabelText = new ScrollingText(nextText + ": ", ThemeResources.infoBarEpgNextWord);
            if (PlayerOverlayView.isRightToLeft) {
                nextLabelText.setAlignment(2);
            }
            if (channel.nextProgram != null) {
                nextProgramText = new ScrollingText(channel.nextProgram.title, ThemeResources.infoBarEpgNext);
                nextProgramText.setScrolling(true, 4000, 3000);
                if (PlayerOverlayView.isRightToLeft) {
                    nextProgramText.setAlignment(2);
                }
            } else {
                nextProgramText = null;
            }
        }

        float posterOffset = 0;
        if (poster != null) {
            posterOffset = poster.getSize(canvas)[0];
        }

        // drawBackdrop runs before the title is drawn, so the text paints over it.
        drawBackdrop(canvas, posterOffset);
        programTitle.setAlpha(animAlpha);
        programTitle.draw(canvas);

        if (PlayerOverlayView.isRightToLeft) {
            nextLabelText.setBounds(1 - (titleX.measure(canvas) + nextWidth) - gap * scale, titleY, nextWidth, subtitleY);
        } else {
            nextLabelText.setBounds(titleX.measure(canvas), titleY, nextWidth, subtitleY);
            nextLabelText.setOffsets(posterOffset, 0, 0, 0);
        }
        nextLabelText.setAlpha(animAlpha);
        // The x value returned here becomes the startWidth argument of drawTitle, which places the
        // next programme text.
        float nextX = nextLabelText.draw(canvas);

        if (nextProgramText != null) {
            drawTitle(canvas, posterOffset, offsetSum, nextX);
            nextProgramText.setAlpha(animAlpha);
            nextProgramText.draw(canvas);
        }
    }

    /**
     * Draws the media file name; does nothing for channels.
     */
    private void drawMessage(Canvas canvas) {
        if (mediaName == null) return;
        // Rebuilt only when the name differs from the one last shown.
        if (titleText == null || lastTitle == null || !lastTitle.equals(mediaName)) {
            titleText = new ScrollingText(mediaName, ThemeResources.infoBarFilename);
            titleText.setScrolling(true, 4000, 3000);
            if (PlayerOverlayView.isRightToLeft) {
                titleText.setAlignment(2);
            }
            lastTitle = mediaName;
        }

        float posterOffset = 0;
        if (poster != null) {
            posterOffset = poster.getSize(canvas)[0];
        }

        drawTitleAt(canvas, posterOffset);
        titleText.setAlpha(animAlpha);
        titleText.draw(canvas);
    }

    /**
     * Adds the logoBitmap row only while the player is playing; returns its width or 0.
     */
    private float drawStatusIcon(Canvas canvas) {
        if (!playback.isPlaying()) return 0;

        trackRow = layoutRow(canvas, trackRow, logoBitmap, false);
        return drawRow(canvas, trackRow, offsetSum);
    }

    /**
     * Fades in over 250 ms from fadeStart. Once fully opaque and with a positive timeout, it fades
     * out linearly over the last 250 ms before shownAt + timeoutMs, so a timeout of 0 never fades.
     */
    private void updateFadeAlpha() {
        animAlpha = 1;
        long now = System.currentTimeMillis();
        if (fadeStart != 0) {
            animAlpha = (now - fadeStart) / 250f;
            if (animAlpha < 0) animAlpha = 0;
            else if (animAlpha > 1) animAlpha = 1;
        } else {
            animAlpha = 1F;
        }

        if (animAlpha == 1F && timeoutMs > 0 && shownAt != 0 && now - shownAt > timeoutMs - 250) {
            // Example: timeoutMs 4000 with 3900 ms since shownAt gives -(3900 - 4000) / 250 = 0.4.
            animAlpha = -(float) (now - shownAt - timeoutMs) / 250f;
            if (animAlpha < 0) animAlpha = 0;
            else if (animAlpha > 1) animAlpha = 1;
        }
    }

    /**
     * Places and draws the poster. For a media file set without an icon, it tries once, 3 s after
     * setMedia, to capture a video frame scaled so its longer side equals the poster size.
     */
    private void drawProgressBar(Canvas canvas) {
        if (mediaShownAt != 0 && mediaName != null && System.currentTimeMillis() > mediaShownAt + 3000) {
            int size = Math.round(poster.getSize(canvas.getHeight())[0]);
            try {
                Bitmap original = playback.captureFrame();
                if (original != null) {
                    int width = original.getWidth();
                    int height = original.getHeight();
                    int w, h;
                    // Example: a 1920x1080 frame with size 200 gives w 200 and h 1080 * 200 / 1920
                    // = 112 (integer division).
                    if (width > height) {
                        w = size;
                        h = height * size / width;
                    } else {
                        h = size;
                        w = width * size / height;
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(original, w, h, true);
                    poster.setImage(bitmap);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception", ex);
            }
            // Cleared even when the capture throws or returns null, so the capture is tried once
            // per setMedia.
            mediaShownAt = 0;
        }

        // In right-to-left layouts the x is mirrored and shifted by one gap.
        if (PlayerOverlayView.isRightToLeft) {
            poster.setFactors(1 - logoX.measure(canvas) - gap * scale, logoY, gap, gap);
        } else {
            poster.setFactors(logoX.measure(canvas), logoY, gap, gap);
        }
        poster.setOpacity(animAlpha);
        poster.draw(canvas);
    }

    //----------------------------------------------------------------------------------------------
    public static int getTimeoutMs() {
        // Reads the info bar timeout preference in seconds and caches it in ms. Only 2, 4 and 6
        // are kept; any other value, an unparsable one, or MainActivity.fullVersionUnlocked being
        // false gives 8000. Example: "6" gives 6000 and "10" gives 8000.
        if (cachedTimeoutMs > 0) return cachedTimeoutMs;

        if (MainActivity.fullVersionUnlocked) {
            int timeout;
            try {
                timeout = Integer.parseInt(
                        MainActivity.prefs.getString("pref_key_info_bar_timeout",
                                MainActivity.instance.getString(R.string.array_info_bar_timeout_value_8)));
            } catch (NumberFormatException ignored) {
                timeout = 8;
            }
            if (timeout == 2 || timeout == 4 || timeout == 6) {
                cachedTimeoutMs = timeout * 1000;
            } else {
                cachedTimeoutMs = 8000;
            }
        } else {
            cachedTimeoutMs = 8000;
        }
        return cachedTimeoutMs;
    }

    //----------------------------------------------------------------------------------------------
    public static int getAutoHideDelay() {
        // Half the timeout, clamped to 2000..4000 ms: 8000 gives 4000, 6000 gives 3000, and 4000
        // gives 2000.
        int autoHide = getTimeoutMs() / 2;
        if (autoHide > 4000) autoHide = 4000;
        else if (autoHide < 2000) autoHide = 2000;
        return autoHide;
    }

    //----------------------------------------------------------------------------------------------
    public static void updateScale() {
        // Modern and default styles use a fixed fraction of the canvas height, while split style
        // derives it from the cell height.
        if (ThemeResources.isModernStyle()) {
            scaleFactor = 0.21f;
        } else if (ThemeResources.isSplitStyle()) {
            scaleFactor = PlayerOverlayView.cellHeight * 7 / 2;    // 3.5 cells
        } else {
            scaleFactor = 0.25f;
        }
    }

    public static void resetTimeout() {
        // The next getTimeoutMs call re-reads the preference.
        cachedTimeoutMs = -1;
    }

    //----------------------------------------------------------------------------------------------
    private int updateProgramState() {
        // Refreshes the channel's programme data and returns 0 when there is no current programme,
        // 2 when it differs from the last one seen, and 1 when it is the same. Start and end
        // labels are formatted only on a change, and a time of 0 gives an empty label.
        int didUpdate = 0;

        if (channel != null) {
            // For a channel with addedAt set and hardware decoding, the programme is looked up at
            // addedAt plus the playback position.
            if (channel.addedAt != 0 && playback.isHardwareDecoding()) {
                channel.refreshAt(channel.addedAt + playback.getPosition());
            } else {
                channel.refresh();
            }
        }

        if (channel != null && channel.currentProgram != null) {
            if (!channel.currentProgram.equals(lastEventInfo)) {
                elapsedText = channel.currentStart == 0 ? "" : timeFormatShort.format(channel.currentStart);
                remainingText = channel.currentEnd == 0 ? "" : timeFormatShort.format(channel.currentEnd);
                lastEventInfo = channel.currentProgram;
                didUpdate = 2;
            } else {
                didUpdate = 1;
            }
        } else {
            elapsedText = null;
            remainingText = null;
            lastEventInfo = null;
        }
        return didUpdate;
    }

    //----------------------------------------------------------------------------------------------
    public void toggleVisible() {
        // While the bar is visible, toggles the description box between sliding in (0) and sliding
        // out (250), with off (-1) moving to sliding in. When the bar is hidden it removes the box
        // at once.
        if (isVisibleNow(true)) {
            if (fadeDirection != 0) {
                fadeDirection = 0;
            } else {
                fadeDirection = 250;
            }
            fadeStartTime = System.currentTimeMillis();
        } else {
            clearOverlay();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void setOffset(float offset) {
        // Stored for progressBar.setRatio; drawTimeline overwrites it whenever the player reports
        // a frame rate of 0 or more.
        this.offset = offset;
    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    public void showWithTimeout(int timeout) {
        // The fade-in restarts only if the bar is hidden, and hiding with -1 while visible drops
        // any running fade-in. shownAt is reset on every call, so the timeout counts from here.
        long now = System.currentTimeMillis();
        if (!isVisibleNow(false)) {
            fadeStart = now;
        } else if (timeout == -1) {
            fadeStart = 0;
        }
        shownAt = now;
        timeoutMs = timeout;
    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    public void applyState(int state, int flags) {
        infoState = state;
        int timeout;
        // States 0 and 2 use the auto-hide delay and 1 and 4 stay shown. State 3 uses the full
        // timeout, or 2000 ms for a channel without programInfo. Any other state hides the bar
        // with -1.
        switch (state) {
            case 0:
                // Flag bit 1 keeps the bar shown without a timeout
                if ((flags & 1) == 0) {
                    timeout = getAutoHideDelay();
                } else {
                    timeout = 0;
                }
                break;
            case 1:
                timeout = 0;
                break;
            case 2:
                timeout = getAutoHideDelay();
                break;
            case 3:
                if (channel != null && channel.programInfo == null) {
                    timeout = 2000;
                } else {
                    timeout = getTimeoutMs();
                }
                break;
            case 4:
                timeout = 0;
                break;
            default:
                timeout = -1;
                break;
        }
        // Flag bit 2 leaves the current visibility untouched
        if ((flags & 2) == 0) {
            showWithTimeout(timeout);
        }
        if (stateIcon != null) {
            // The state icon only learns whether the bar is hidden (-1) or shown (0), not the actual
            // timeout.
            stateIcon.setState(state, timeout == -1 ? -1 : 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void draw(Canvas canvas) {
        // A hidden bar also drops the description box.
        if (!isVisibleNow(true)) {
            if (messageBox != null) clearOverlay();
            return;
        }
        // Height-to-width ratio of this canvas, used to scale gaps on the x axis.
        scale = canvas.getHeight() / (float) canvas.getWidth();
        paint.setAntiAlias(true);
        updateFadeAlpha();

        // Bar background
        paint.setStyle(Paint.Style.FILL);
        ShapeUtil.applyColorAlpha(ThemeResources.infoBarBg, animAlpha, paint);

        // The bar spans from originX across widthExpr of the width, and from originY of the height
        // down by scaleFactor of the height. Example: a 1920x1080 canvas with originY 0.7 and
        // scaleFactor 0.25 gives y from 756 to 1026.
        float xstart = canvas.getWidth() * originX.measure(canvas);
        float ybottom = canvas.getHeight() * originY;
        float xend = xstart + canvas.getWidth() * widthExpr.measure(canvas);
        float ytop = ybottom + canvas.getHeight() * scaleFactor;
        barRect.set(xstart, ybottom, xend, ytop);

        // Split style clips the background, the timeline and the poster to a rounded rectangle.
        // The matching restore comes after drawProgressBar, so the header and rows are not
        // clipped.
        if (ThemeResources.isSplitStyle()) {
            canvas.save();
            if (clipPath == null) {
                clipPath = new Path();
            } else {
                clipPath.reset();
            }
            // The corner radius is a sixth of one cell's height in pixels.
            float radius = PlayerOverlayView.cellHeight * canvas.getHeight() / 6;
            clipPath.addRoundRect(barRect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        canvas.drawRect(barRect, paint);
        if (frame != null) {
            frame.draw(canvas, animAlpha);
        }

        // A touch inside the bar is marked consumed through TouchTracker.
        boolean isInside = barRect.contains(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY());
        if (isInside) {
            TouchTracker.setConsumed(true);
        }

        // In right-to-left layouts the timeline starts at leftEdge; otherwise it starts one gap
        // after leftInset and ends at rightInset.
        if (PlayerOverlayView.isRightToLeft) {
            float xFrom = leftEdge.measure(canvas);
            drawTimeline(canvas, xFrom, topOffset, rightInset.measure(canvas) - leftInset.measure(canvas) - gap * scale, bottomOffset, false, animAlpha);
        } else {
            float timelineX = leftInset.measure(canvas) + gap * scale;
            drawTimeline(canvas, timelineX, topOffset, rightInset.measure(canvas) - timelineX, bottomOffset, false, animAlpha);
        }
        drawProgressBar(canvas);
        if (ThemeResources.isSplitStyle()) {
            canvas.restore();
        }

        drawHeader(canvas);

        // Rows are drawn in this order, each at the running offsetSum and adding its returned
        // width, so reordering these calls moves the rows.
        offsetSum = 0;
        offsetSum += drawStatusIcon(canvas);
        offsetSum += drawChannelLogo(canvas);
        offsetSum += drawTrackList(canvas);
        offsetSum += drawAudioList(canvas);

        drawInfoBar(canvas);
        drawFooter(canvas);
        drawEpgInfo(canvas);
        drawMessage(canvas);
    }

    //----------------------------------------------------------------------------------------------
    protected abstract void drawTitleAt(Canvas canvas, float posterOffset);

    //----------------------------------------------------------------------------------------------
    protected abstract void drawBackdrop(Canvas canvas, float offset);

    //----------------------------------------------------------------------------------------------
    public void drawTimeline(Canvas canvas, float screenLeft, float ytop, float xDelta, float ybottom, boolean expose, float animAlpha) {
        // Nothing is drawn without a channel or a file, or for a file while not hardware decoding.
        if (mediaName == null && channel == null) return;
        if (mediaName != null && !playback.isHardwareDecoding()) return;

        // The bar type is chosen by theme style on first use and then kept.
        if (progressBar == null) {
            if (ThemeResources.isModernStyle()) {
                progressBar = new TopProgressBar();
            } else if (ThemeResources.isSplitStyle()) {
                progressBar = new LabeledProgressBar();
            } else {
                progressBar = new SeekBar();
            }
        }
        progressBar.setBounds(screenLeft, ytop, xDelta, ybottom);

        progressBar.setProgress(progressValue);
        boolean enableLabels = false;
        // Media time labels are used for a file, when there is no programme information, or when
        // no start label exists, but only while the player is rendering. Because of short-circuit
        // evaluation, updateProgramState runs here only when no file is set and expose is true.
        if (mediaName != null || (expose && updateProgramState() == 0) || elapsedText == null) {
            if (playback.isRendering()) {
                enableLabels = true;
            }
        }

        float frameRate = playback.getFrameRate();
        if (frameRate >= 0) offset = frameRate;
        progressBar.setRatio(offset, channel != null && elapsedText != null);

        if (enableLabels) {
            // A pending seek shows a preview on a 0..1000 scale, so seekFraction 0.25 sets the
            // position to 250.
            if (seekFraction >= 0) {
                progressBar.setTimeRange(0, 1000, Math.round(seekFraction * 1000));
            } else {
                updateTimeLabels();
                progressBar.setTimeRange(0, playback.getDuration(), playback.getPosition());
            }
        } else if (channel != null) {
            progressBar.setTitle(elapsedText);
            progressBar.setSubtitle(remainingText);
            long leftTime = channel.currentStart;
            long rightTime = channel.currentEnd;
            // An unknown end (0) becomes -1 when the frame rate reads -2, and otherwise stays 0.
            if (rightTime == 0) rightTime = frameRate == -2 ? -1 : 0;
            long progressTime;
            if (channel.addedAt != 0 && playback.isHardwareDecoding()) {
                progressTime = channel.addedAt + playback.getPosition();
            } else {
                progressTime = -1;
            }
            progressBar.setTimeRange(leftTime, rightTime, progressTime);
        } else {
            progressBar.setTitle((String) null);
            progressBar.setSubtitle(null);
            progressBar.setTimeRange(0, frameRate == -2 ? -1 : 0, -1);
        }
        // Channels with addedAt set get the shifted timeline colour; everything else passes 0.
        progressBar.setColor(channel != null && channel.addedAt != 0 ? ThemeResources.timelineLineShiftedFg : 0);
        progressBar.setOpacity(animAlpha);
        float seekPercent = progressBar.render(canvas);

        // A positive value from render is a requested position. Media files seek to it,
        // while time-shifted channels take it as a percentage of the programme.
        if (seekPercent > 0) {
            if (enableLabels) {
                playback.seekToPercent(seekPercent, true);
            } else if (channel != null && channel.addedAt != 0 && channel.currentStart != 0 && channel.currentEnd > channel.currentStart && playback.isHardwareDecoding() && playback.getSelectedAudio() == 1 && channel.isSameChannel(playback.getCurrentSource()) && playback.isFullyRendering()) {
                // Example: start 1,000,000 ms, end 4,600,000 ms and 25 gives 1,000,000 + 3,600,000
                // * 25 / 100 = 1,900,000.
                long seekTime = channel.currentStart + Math.round((channel.currentEnd - channel.currentStart) * seekPercent / 100);
                // If starting the stream fails the channel is reset; setMedia is called either
                // way.
                if (!StreamUrlBuilder.startPlayback(channel, 0, seekTime, channel.lastPlayedAt)) {
                    StreamUrlBuilder.reset(channel);
                }
                playback.setMedia(channel);
            }
        }
    }

    /**
     * Formats the duration (subtitle slot) and the position (title slot) as HH:MM:SS from
     * milliseconds, turning negatives into 0. Example: 3,725,000 ms is 3725 s, which gives 1 h, 2
     * min and 5 s, shown as "01:02:05". Hours are not wrapped, so 100 h prints as 100.
     */
    private void updateTimeLabels() {
        long offset = playback.getDuration() / 1000;
        if (offset < 0) offset = 0;
        long hours = offset / 3600;
        offset -= hours * 3600;
        long minutes = offset / 60;
        long seconds = offset - minutes * 60;
        String left = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        // The duration goes in the subtitle slot and the position in the title slot.
        if (progressBar != null) progressBar.setSubtitle(left);

        offset = playback.getPosition() / 1000;
        if (offset < 0) offset = 0;
        hours = offset / 3600;
        offset -= hours * 3600;
        minutes = offset / 60;
        seconds = offset - minutes * 60;
        String right = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        if (progressBar != null) progressBar.setTitle(right);
    }

    /**
     * Shows the programme's category and description in a sliding box while toggleVisible has it
     * on. It resets entryState on every call and sets it from updateProgramState only when expose
     * is true and a channel without a file is shown; drawEpgInfo reads it later in draw.
     */
    public void drawEpg(Canvas canvas, boolean expose) {
        entryState = 0;
        if (expose && mediaName == null && channel != null) {
            entryState = updateProgramState();
            if (entryState == 0) return;

            // The box needs the slide state on (fadeDirection 0 or 250) and at least a category or
            // a description.
            if (fadeDirection >= 0 && (channel.currentProgram.category != null || channel.currentProgram.description != null)) {
                // A new programme (2) discards the old box so it is rebuilt with the new text.
                if (entryState == 2 && messageBox != null) {
                    messageBox.recycleItems();
                    messageBox = null;
                }

                if (messageBox == null) {
                    messageBox = new Carousel(null, 0, 0, 0, 0, ThemeResources.windowBg, 0, 0);
                    messageBox.setItemSize(availableHeight);
                    if (ThemeResources.isSplitStyle()) {
                        if (PlayerOverlayView.isRightToLeft) {
                            messageBox.setRoundedCorners(new boolean[]{false, true, true, false});
                        } else {
                            messageBox.setRoundedCorners(new boolean[]{true, false, false, true});
                        }
                    }

                    TextMarqueeOverlay description = new TextMarqueeOverlay();
                    description.alignment = 0;
                    description.textColor = ThemeResources.windowItem;
                    description.scrollDelay = 20000;
                    description.scrollPeriod = 5000;
                    // The line height divides availableHeight, less insets 0 and 2 and a 0.02
                    // margin, over lineCount lines.
                    description.lineHeightRatio = (availableHeight - (description.getInsets()[0] + description.getInsets()[2] + 0.02f)) / lineCount;
                    String programInfo = null;
                    // Each label is wrapped in braces, and right-to-left text also brackets it in
                    // U+202B and U+202C embedding marks. The category comes first, then the
                    // description on a new line.
                    if (PlayerOverlayView.isRightToLeft) {
                        if (channel.currentProgram.category != null) {
                            programInfo = "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202C" + channel.currentProgram.category;
                        }
                        if (channel.currentProgram.description != null) {
                            programInfo = (programInfo != null ? programInfo + "\n" : "") + "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202C" + channel.currentProgram.description;
                        }
                    } else {
                        if (channel.currentProgram.category != null) {
                            programInfo = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + channel.currentProgram.category;
                        }
                        if (channel.currentProgram.description != null) {
                            programInfo = (programInfo != null ? programInfo + "\n" : "") + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + channel.currentProgram.description;
                        }

                    }
                    description.text = programInfo;

                    ArrayList<Panel> messages = new ArrayList<Panel>(1);
                    messages.add(description);
                    messageBox.setItems(messages);
                    messageBox.setSelectedIndex(0);
                }

                // Here alpha holds the box's x position. At full bar opacity it follows the slide
                // timer: sliding in moves left-to-right layouts from 1 to fadeInFactor and
                // right-to-left layouts from -fadeOutFactor to 0. Sliding out reverses this and
                // clears the box once complete. Example: fadeInFactor 0.6 halfway in gives 1 - 0.5
                // * 0.4 = 0.8.
                boolean clear = false;
                float alpha;
                if (animAlpha == 1) {
                    alpha = (System.currentTimeMillis() - fadeStartTime) / 250f;
                    if (alpha < 0) alpha = 0;
                    else if (alpha > 1) alpha = 1;
                    if (fadeDirection == 0) {
                        if (!PlayerOverlayView.isRightToLeft) {
                            alpha = 1 - (alpha * (1 - fadeInFactor));
                        } else {
                            alpha = -fadeOutFactor * (1 - alpha);
                        }
                    } else {
                        if (alpha >= 1) {
                            clear = true;
                        } else {
                            if (PlayerOverlayView.isRightToLeft) {
                                alpha = alpha * -fadeOutFactor;
                            } else {
                                alpha = (1 - alpha);
                                alpha = (1 - (alpha * (1 - fadeInFactor)));
                            }
                        }
                    }
                } else {
                    // While the bar itself fades, the box position follows animAlpha instead of
                    // the slide timer.
                    if (!PlayerOverlayView.isRightToLeft) {
                        alpha = 1 - (animAlpha * (1 - fadeInFactor));
                    } else {
                        alpha = -fadeOutFactor * (1 - animAlpha);
                    }
                }

                if (!clear) {
                    // fadeOutFactor also serves as the box width.
                    messageBox.setBounds(alpha, levelBase, fadeOutFactor, availableHeight);
                    messageBox.draw(canvas);
                } else {
                    clearOverlay();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public void setProgramEntry(ChannelItem channel) {
        // Shows a channel by clearing any file, the seek preview and the description box, then
        // setting the state text and poster labels from the channel's key and logo file. Passing
        // null only clears.
        this.channel = channel;
        offset = 0;
        seekFraction = -1;
        clearOverlay();
        if (channel != null) {
            setMedia(null, null);
            stateText = channel.uniqueKey;
            String logoDir = LogoFileUtils.getLogosDir();
            String logoName = LogoFileUtils.findLogoFile(channel);
            if (logoName != null && logoDir != null && logoDir.length() > 0) {
                // The logo path is the logos directory plus the file name; without either, the
                // poster gets only the key.
                poster.setLabels(logoDir + File.separator + logoName, stateText);
            } else {
                poster.setLabels(null, stateText);
            }
            mediaShownAt = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    public void setMedia(String mediaName, Bitmap icon) {
        // Shows a media file, and passing null only clears. Setting a file clears the channel, so
        // the two never coexist.
        offset = 0;
        seekFraction = -1;

        this.mediaName = mediaName;
        clearOverlay();
        if (this.mediaName != null) {
            setProgramEntry(null);
            // Keeps only the part after the last / or \: "/sdcard/a.mkv" becomes "a.mkv", while a
            // name ending in a separator is kept whole.
            int slash1 = Math.max(this.mediaName.lastIndexOf('/'), this.mediaName.lastIndexOf('\\'));
            if (slash1 != -1 && slash1 < this.mediaName.length() - 1) {
                this.mediaName = this.mediaName.substring(slash1 + 1);
            }
            stateText = playingText;

            // Without an icon, drawProgressBar captures a frame after 3 s.
            mediaShownAt = icon == null ? System.currentTimeMillis() : 0;

            poster.updateLetter((String) null);
            if (icon != null) {
                poster.setImage(icon);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public void selectNextEntry(ArrayList<ChannelItem> playList) {
        // Replaces the current channel with the matching entry of the new list, but only for a
        // channel with programInfo and addedAt 0; setProgramEntry also clears the seek preview and
        // the box.
        if (channel != null && channel.programInfo != null && channel.addedAt == 0 && playList != null) {
            for (int i = 0; i < playList.size(); i++) {
                if (channel.isSameChannel(playList.get(i))) {
                    setProgramEntry(playList.get(i));
                    break;
                }
            }
        }
    }

    public boolean isVisibleNow(boolean ignoreAutoHide) {
        // With ignoreAutoHide true and autoHide set, the bar counts as hidden whatever the timing.
        if (ignoreAutoHide && autoHide) return false;
        long now = System.currentTimeMillis();
        // Example: with timeoutMs 4000, a bar shown 3500 ms ago is visible and one shown 4500 ms
        // ago is hidden.
        return timeoutMs != -1 && (timeoutMs == 0 || (now - shownAt < timeoutMs));
    }

    public void refreshTimeout() {
        // When visible, a 250 ms timeout starts the fade-out at once, since updateFadeAlpha fades
        // over the last 250 ms; when hidden, the bar is shown with no limit.
        showWithTimeout(isVisibleNow(false) ? 250 : 0);
    }

    public void seekBy(float seekOffset) {
        if (mediaName == null) return;
        // Returns without starting a seek when the duration is not positive. The fraction is
        // always clamped to 0..1.
        if (seekFraction < 0) {
            long duration = playback.getDuration();
            if (duration <= 0) return;
            // Example: position 30,000 of 120,000 ms gives 0.25, and a seekOffset of 0.1 then
            // gives 0.35. Later calls add to the stored fraction without re-reading the position.
            seekFraction = playback.getPosition() / (float) duration;
        }
        seekFraction += seekOffset;
        if (seekFraction > 1) {
            seekFraction = 1;
        } else if (seekFraction < 0) {
            seekFraction = 0;
        }
    }

    /**
     * Subclass hook that builds or updates an icon row for the given bitmap and returns the row to
     * keep.
     */
    protected abstract BitmapSprite layoutRow(Canvas canvas, BitmapSprite row, Bitmap icon, boolean optionalProgress);

    /**
     * Subclass hook that draws a row at the running x offset and returns the amount draw adds to
     * offsetSum.
     */
    protected abstract float drawRow(Canvas canvas, BitmapSprite row, float offset);

    protected abstract void drawHeader(Canvas canvas);

    /**
     * Called by drawEpgInfo with the poster width, offsetSum and the x returned by the Next label.
     */
    protected abstract void drawTitle(Canvas canvas, float posterOffset, float startX, float startWidth);

    protected abstract void drawFooter(Canvas canvas);

    public void setAutoHide(boolean autoHide) {
        // Auto-hide can only be on while MainActivity.fullVersionUnlocked is false.
        this.autoHide = !MainActivity.fullVersionUnlocked && autoHide;
    }

    public void initBackground() {
        // Created once; later calls keep the existing overlay.
        if (frame == null) {
            frame = new SnowOverlay(originX, originY, widthExpr, scaleFactor);
        }
    }

    /**
     * Adds the playIcon row when the player reports at least one subtitle name; returns its width
     * or 0.
     */
    private float drawAudioList(Canvas canvas) {
        ArrayList<String> audioDescs = playback.getSubtitleNames();
        if (audioDescs != null && audioDescs.size() >= 1) {
            trackListRow = layoutRow(canvas, trackListRow, playIcon, false);
            return drawRow(canvas, trackListRow, offsetSum);
        } else {
            return 0;
        }
    }

    public float getAlpha() {
        return animAlpha;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    public float getSeekFraction() {
        return seekFraction;
    }

    public int getState() {
        return infoState;
    }

    /**
     * Setting fadeDirection to -1 keeps drawEpg from showing the box until toggleVisible turns it
     * on again.
     */
    public void clearOverlay() {
        if (messageBox != null) {
            messageBox.recycleItems();
            messageBox = null;
        }
        fadeDirection = -1;
        fadeStartTime = 0;
    }

    public void resetSeek() {
        // Drops the seek preview so the timeline shows the real position again.
        seekFraction = -1;
    }

}
