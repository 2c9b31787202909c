/*
 * Builds the player's renderer list around a video renderer that estimates the stream's frame rate
 * from the presentation timestamps of the frames it handles. The overridden a(...) creates a
 * FrameRateVideoRenderer and keeps a reference to it, and getFrameRate reads that renderer's
 * estimate. The inner renderer sorts each frame interval into one of eight frame-rate classes.
 * estimateFrameRate picks the class with the most samples and freezes that answer, after which
 * sampling stops. Callers poll getFrameRate: -1 means not yet known, and 0 means too few usable
 * samples were collected to decide.
 */
package com.valsano.perfectplayer.playback;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import c.b.a.a.b1.o;
import c.b.a.a.e1.g;
import c.b.a.a.p0;
import c.b.a.a.v;

import com.google.android.exoplayer2.video.m;
import com.google.android.exoplayer2.video.s;

import java.util.ArrayList;

public class FrameRateRenderersFactory extends v {

    private FrameRateVideoRenderer videoRenderer = null;

    public FrameRateRenderersFactory(Context context) {
        super(context);
        a(1);
    }

    @Override
    protected void a(Context context, int extensionRendererMode, g mediaCodecSelector, o<c.b.a.a.b1.s> drmSessionManager, boolean playClearSamplesWithoutKeys, boolean enableDecoderFallback, Handler eventHandler, s eventListener, long allowedVideoJoiningTimeMs, ArrayList<p0> out) {
        // This override adds only the FrameRateVideoRenderer to out and does not call the
        // superclass version. Each call replaces the stored reference, so getFrameRate reports on
        // the most recently built renderer.
        out.add(videoRenderer = new FrameRateVideoRenderer(context, g.a, allowedVideoJoiningTimeMs, false, eventHandler, eventListener, 50));
    }

    /**
     * Returns -1 until a renderer exists. Calling it also advances the renderer's warm-up count
     * while samples are scarce, so polling itself moves the estimate toward a final answer.
     */
    public float getFrameRate() {
        if (videoRenderer != null) {
            return videoRenderer.estimateFrameRate();
        } else {
            return -1;
        }
    }

    private class FrameRateVideoRenderer extends m {

        /**
         * Starts at 0, so the first interval is measured from zero and is normally outside the 15
         * to 45 ms window and ignored.
         */
        private long lastFrameTimeUs = 0;
        /**
         * -1 while undecided; once set to 0 or more the value is final and sampling stops.
         */
        private float estimatedFrameRate = -1;
        /**
         * Counts estimateFrameRate calls made with fewer than five samples; the fourth such call
         * gives up.
         */
        private int warmupCount = 0;
        //count of frame intervals per frame rate class (indices 1..8, see estimateFrameRate)
        private int[] frameRateBuckets = new int[9];

        public FrameRateVideoRenderer(Context context, g mediaCodecSelector, long allowedJoiningTimeMs, boolean playClearSamplesWithoutKeys, Handler eventHandler, s eventListener, int maxDroppedFramesToNotify) {
            super(context, mediaCodecSelector, allowedJoiningTimeMs, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFramesToNotify);

            for (int i = 0; i < frameRateBuckets.length; ++i) {
                frameRateBuckets[i] = 0;
            }
        }

        public float estimateFrameRate() {
            // A decided value, including 0, is returned unchanged on every later call.
            if (estimatedFrameRate >= 0)
                return estimatedFrameRate;

            int maxFrameRateBucket = -1;
            int maxFrameRateBucketCount = 0;
            int totalSamples = 0;
            // Ties keep the lower index, because only a strictly larger count replaces the leader.
            for (int i = 0; i < frameRateBuckets.length; ++i) {
                if (frameRateBuckets[i] > maxFrameRateBucketCount)
                {
                    maxFrameRateBucketCount = frameRateBuckets[i];
                    maxFrameRateBucket = i;
                }
                totalSamples += frameRateBuckets[i];
            }

            // With fewer than 5 samples, the first three calls return -1 and the fourth fixes the
            // result at 0. For example, a stream whose intervals all fall outside 15 to 45 ms ends
            // at 0.
            if(totalSamples < 5)
            {
                if (warmupCount < 3)
                {
                    ++warmupCount;
                }
                else
                {
                    estimatedFrameRate = 0;
                    return 0;
                }
                return -1;
            }

            // maxFrameRateBucket is at least 1 here, because bucket 0 is never incremented and at
            // least five samples exist. Bucket 7 reaches the default case and yields 59.94, even
            // for measured rates above 62 fps.
            switch (maxFrameRateBucket) {
                case 1:
                    estimatedFrameRate = 23.976f;
                    break;
                case 2:
                    estimatedFrameRate = 24;
                    break;
                case 3:
                    estimatedFrameRate = 25;
                    break;
                case 4:
                    estimatedFrameRate = 29.97f;
                    break;
                case 5:
                    estimatedFrameRate = 30;
                    break;
                case 6:
                    estimatedFrameRate = 50;
                    break;
                default:
                    estimatedFrameRate = 59.94f;
                    break;
                case 8:
                    estimatedFrameRate = 60;
                    break;
            }
            return estimatedFrameRate;
        }

        @Override
        @TargetApi(21)
        protected void a(MediaCodec codec, int index, long presentationTimeUs, long positionUs) {
            // The superclass call runs first on every frame; the sampling below only reads
            // presentationTimeUs and stops once an estimate is fixed.
            super.a(codec, index, presentationTimeUs, positionUs);

            if (estimatedFrameRate >= 0)
            {
                return;
            }

            // A repeated presentation time is skipped without updating lastFrameTimeUs, so only
            // distinct timestamps form intervals.
            if (lastFrameTimeUs != presentationTimeUs) {
                long frameTimeDelta = presentationTimeUs - lastFrameTimeUs;
                //only intervals between 15 and 45 ms are counted
                if (frameTimeDelta >= 15000 && frameTimeDelta <= 45000) {
                    // 1000000 divided by the interval in microseconds gives frames per second. For
                    // example, 41708 us gives about 23.976 (bucket 1), 40000 us gives 25 (bucket
                    // 3), 16683 us gives about 59.94 (bucket 7) and 16667 us gives about 59.999
                    // (bucket 8).
                    float frameRate = 1000000f / frameTimeDelta;
                    if (frameRate < 23.995f) {
                        frameRateBuckets[1]++;
                    } else if (frameRate < 24.25f) {
                        frameRateBuckets[2]++;
                    } else if (frameRate < 27) {
                        frameRateBuckets[3]++;
                    } else if (frameRate < 29.995f) {
                        frameRateBuckets[4]++;
                    } else if (frameRate < 35) {
                        frameRateBuckets[5]++;
                    } else if (frameRate < 56.5) {
                        frameRateBuckets[6]++;
                    } else if (frameRate < 59.995f || frameRate > 62) {
                        frameRateBuckets[7]++;
                    } else {
                        frameRateBuckets[8]++;
                    }
                }

                // lastFrameTimeUs advances even for intervals outside the window, so a single long
                // gap discards just one interval.
                lastFrameTimeUs = presentationTimeUs;
            }
        }
    }
}
