/*
 * Animates snowflakes falling inside a rectangle of the canvas. Flakes keep their own position in
 * 0–1 coordinates within the area, along with their speeds, opacity, size and remaining drift
 * time, and they move according to elapsed wall-clock time each time draw runs. A flake that
 * passes the bottom respawns, and one whose drift time runs out picks a new sideways drift. draw
 * clips to the area, fades the whole overlay in over its first four seconds, and dims flakes as
 * they fall lower. isSeasonal tells callers whether the overlay should be shown.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class SnowOverlay
{
    /**
     * Five rotated copies of the theme snowflake; each flake picks one by index.
     */
    private Bitmap[] flakeBitmaps = new Bitmap[5];
    private RectF dstRect = new RectF();
    private RectF clipRect = new RectF();
    /**
     * 0 means the fade-in has not started, a positive value is when it started, and -1 means it
     * has finished.
     */
    private long startTime = 0;
    private Flake[] flakes = new Flake[40];
    private Random random = new Random();
    private Paint paint = new Paint();
    private SizeExpression left;
    private float top;
    private SizeExpression width;
    private float height;

    private class Flake
    {
        float x = -1;
        float y = -1;
        float fallSpeed = 0;
        float driftSpeed = 0;
        int life = 0;
        float alpha = 1;
        float size = 1;
        int bitmapIndex = 0;
        long lastTime = 0;

        public Flake()
        {
            reset(false, true);
        }

        private void reset(boolean retainPosition, boolean showLowerPositions)
        {
            // Drift lies between 4e-6 and 4e-5 units per ms and is scaled by the flake's current
            // alpha, which is still 1 for a new flake. Life of 100–2999 ms is divided by how many
            // times faster than the minimum the flake drifts, so drift 2e-5 with life 1000 gives
            // 200, and the result is clamped to at least 100.
            driftSpeed = random.nextFloat() * 3.5999998e-5f + 4.0e-6f;
            driftSpeed *= alpha;
            life = random.nextInt(2900) + 100;

            if (driftSpeed != 0)
                life /= (driftSpeed / 4.0e-6f);

            if (life < 100)
                life = 100;

            if (random.nextBoolean())
                driftSpeed = -driftSpeed;

            // Keeping the position re-rolls only the drift and its direction, so the flake changes
            // sideways course in mid-fall.
            if (retainPosition)
                return;

            // Falling 1 unit takes between 2.5 and 25 s. Faster flakes are more opaque and larger:
            // a speedRatio of 0.5 gives alpha 0.675 and size 0.875.
            fallSpeed = random.nextFloat() * 3.6e-4f + 4.0e-5f;
            float speedRatio = (fallSpeed - 4.0e-5f) / 3.6e-4f;
            alpha = 0.35f + speedRatio * 0.65f;

            if (alpha > 1)
                alpha = 1;

            size = speedRatio * 0.25f + 0.75f;

            if (size > 1)
                size = 1;

            x = random.nextFloat();
            // Flakes made by the constructor are spread over the whole height, while ordinary
            // respawns start at the top.
            y = showLowerPositions ? random.nextFloat() : 0.0f;
            bitmapIndex = random.nextInt(5);
        }

        void update()
        {
            long currentTime = System.currentTimeMillis();

            // The first update only records the time, so a flake does not jump on its first frame.
            if (lastTime == 0)
            {
                lastTime = currentTime;
                return;
            }

            long dt = currentTime - lastTime;

            x += driftSpeed * dt;
            y += fallSpeed * dt;

            // A gap of more than 1 s between frames respawns the flake at a random height instead
            // of the top.
            if (y > 1)
                reset(false, (currentTime - lastTime > 1000));
            else if (dt > life)
                reset(true, false);
            else
                life -= dt;

            lastTime = currentTime;
        }
    }

    public SnowOverlay(SizeExpression left, float top, SizeExpression width, float height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        for (int i = 0; i < flakes.length; i++)
            flakes[i] = new Flake();

        Bitmap snowflakeBitmap = ThemeResources.getSnowflakeBitmap();

        if (snowflakeBitmap != null)
        {
            Matrix matrix = new Matrix();

            for (int i = 0; i < flakeBitmaps.length; i++)
            {
                matrix.reset();
                matrix.postRotate(random.nextInt(360));
                flakeBitmaps[i] = Bitmap.createBitmap(snowflakeBitmap, 0, 0, snowflakeBitmap.getWidth(),
                    snowflakeBitmap.getHeight(), matrix, true);
            }
        }
    }

    /**
     * True only inside the month-and-day window and year bound it checks, and only when the theme
     * provides a snowflake bitmap.
     */
    public static boolean isSeasonal()
    {
        Calendar calendar = GregorianCalendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        return (currentYear >= 2016 &&
            ((currentMonth == Calendar.DECEMBER && currentDay >= 25) || (currentMonth == Calendar.JANUARY &&
                currentDay <= 7))) && ThemeResources.getSnowflakeBitmap() != null;
    }

    public void draw(Canvas canvas, float opacity)
    {
        if (flakeBitmaps.length < 5)
            return;

        // The save and restore keep the clip applied below from affecting later drawing on the
        // canvas.
        canvas.save();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Flakes are 2.5% of the canvas height, scaled by each flake's size.
        final float FLAKE_SIZE = 0.025f * canvas.getHeight();

        if (startTime == 0)
            startTime = System.currentTimeMillis(); /* start fading in */

        // The fade-in is linear over 4000 ms, so at 1000 ms the opacity is multiplied by 0.25.
        if (startTime > 0)
        {
            long currentTime = System.currentTimeMillis();
            long animStep = currentTime - startTime;

            if (animStep > 4000)
                startTime = -1; /* finished fading in */
            else
                opacity *= (float) animStep / 4000f; /* fade in */
        }

        // left and width measure as fractions of canvas width, while top and height are plain
        // fractions of canvas height.
        float x1 = canvas.getWidth() * left.measure(canvas);
        float y1 = canvas.getHeight() * top;
        float x2 = x1 + canvas.getWidth() * width.measure(canvas);
        float y2 = y1 + canvas.getHeight() * height;

        clipRect.set(x1, y1, x2, y2);
        canvas.clipRect(clipRect);

        for (Flake flake : flakes)
        {
            flake.update();

            // Flakes that drift outside the area keep updating but stay hidden until they fall
            // past the bottom and respawn.
            if (flake.x < 0 || flake.x > 1 || flake.y < 0 || flake.y > 1)
                continue;

            // Dims a flake as it falls: it is fully visible down to y 0.35, and y 0.8 gives 0.55.
            float updatedAlpha = 1 - flake.y + 0.35f;

            if (updatedAlpha > 1)
                updatedAlpha = 1;

            x1 = canvas.getWidth() * (left.measure(canvas) + flake.x * width.measure(canvas));
            y1 = canvas.getHeight() * (top + flake.y * height);

            paint.setAlpha(Math.round(flake.alpha * opacity * updatedAlpha * 255));

            float size = FLAKE_SIZE * flake.size;
            dstRect.set(x1, y1, x1 + size, y1 + size);
            canvas.drawBitmap(flakeBitmaps[flake.bitmapIndex], null, dstRect, paint);
        }

        canvas.restore();
    }
}
