/*
 * Draws an eight-piece border of themed corner and edge bitmaps around a rectangle given in canvas
 * fractions. The constructor loads the bitmaps into static fields shared by all instances, and
 * layoutPieces builds one sprite per piece; setBounds rebuilds the sprites. draw lays each sprite
 * out against the canvas and then overrides its position from the integer bounds of the piece
 * drawn before it, going clockwise from the top-left corner and finishing with the left edge. This
 * keeps edges flush with corners. Because of that chaining, the order of the steps in draw must be
 * kept.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;

public class FrameBorder
{
    private BitmapSprite topLeftPiece = null;
    private BitmapSprite topPiece = null;
    private BitmapSprite topRightPiece = null;
    private BitmapSprite rightPiece = null;
    private BitmapSprite bottomRightPiece = null;
    private BitmapSprite bottomPiece = null;
    private BitmapSprite bottomLeftPiece = null;
    private BitmapSprite leftPiece = null;
    private float originX;
    private float originY;
    private float width;
    private float height;
    /**
     * Scratch rectangle reused by toRect, so each returned rectangle is valid only until the next
     * toRect call.
     */
    private RectF tmpRect = new RectF();
    private float alpha = 1f;

    /**
     * Static, so constructing any FrameBorder reloads the bitmaps for every instance.
     */
    private static Bitmap topLeftBitmap;
    private static Bitmap topBitmap;
    private static Bitmap topRightBitmap;
    private static Bitmap rightBitmap;
    private static Bitmap bottomRightBitmap;
    private static Bitmap bottomBitmap;
    private static Bitmap bottomLeftBitmap;
    private static Bitmap leftBitmap;

    public FrameBorder(float originX, float originY, float width, float height)
    {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;

        loadBitmaps();
        layoutPieces();
    }

    /**
     * Reads bounds as x, y, width and height, and converts them to left, top, right and bottom.
     */
    private RectF toRect(int[] bounds)
    {
        tmpRect.set(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
        return tmpRect;
    }

    private void loadBitmaps()
    {
        topLeftBitmap = ThemeResources.getIcon(1200);
        topBitmap = ThemeResources.getIcon(1201);
        topRightBitmap = ThemeResources.getIcon(1202);
        rightBitmap = ThemeResources.getIcon(1203);
        bottomRightBitmap = ThemeResources.getIcon(1204);
        bottomBitmap = ThemeResources.getIcon(1205);
        bottomLeftBitmap = ThemeResources.getIcon(1206);
        leftBitmap = ThemeResources.getIcon(1207);
    }

    private void layoutPieces()
    {
        // Corners are given a fixed extent of 0.011, while edges span the full width or height of
        // the frame.
        topLeftPiece = new BitmapSprite(originX, originY, 0.011f, 0.011f, false);
        topLeftPiece.setBitmap(topLeftBitmap);

        topPiece = new BitmapSprite(originX, originY, width, 0.011f, false);
        topPiece.setVertical(false);
        topPiece.setBitmap(topBitmap);

        topRightPiece = new BitmapSprite(originX + width, originY, 0.011f, 0.011f, false);
        topRightPiece.setBitmap(topRightBitmap);

        rightPiece = new BitmapSprite(originX + width, originY, 0.011f, height, false);
        rightPiece.setVertical(true);
        rightPiece.setBitmap(rightBitmap);

        bottomRightPiece = new BitmapSprite(originX + width, originY + height, 0.011f, 0.011f, false);
        bottomRightPiece.setBitmap(bottomRightBitmap);

        bottomPiece = new BitmapSprite(originX, originY + height, width, 0.011f, false);
        bottomPiece.setVertical(false);
        bottomPiece.setBitmap(bottomBitmap);

        bottomLeftPiece = new BitmapSprite(originX, originY + height, 0.011f, 0.011f, false);
        bottomLeftPiece.setBitmap(bottomLeftBitmap);

        leftPiece = new BitmapSprite(originX, originY, 0.011f, height, false);
        leftPiece.setVertical(true);
        leftPiece.setBitmap(leftBitmap);
    }

    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    /**
     * Replaces all eight sprites with new ones at the new position; the bitmaps are not reloaded.
     */
    public void setBounds(float originX, float originY, float width, float height)
    {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;

        layoutPieces();
    }

    public void draw(Canvas canvas)
    {
        topLeftPiece.layout(canvas);
        int[] topLeftBounds = topLeftPiece.getBoundsArray();
        // Shifts the corner left and up by its own size minus one, so it sits outside the origin
        // and overlaps it by one pixel. A 10 px corner at x 100 ends up at x 91.
        topLeftBounds[0] -= topLeftBounds[2] - 1;
        topLeftBounds[1] -= topLeftBounds[3] - 1;
        // Every piece is drawn at 60 percent of the current alpha as opacity.
        topLeftPiece.setOpacity(0.6f * alpha);
        topLeftPiece.drawClipped(canvas, null, toRect(topLeftBounds));

        topPiece.layout(canvas);
        int[] topBounds = topPiece.getBoundsArray();
        // The top edge starts where the top-left corner ends, at its row, and is shortened by 2
        // px.
        topBounds[0] = topLeftBounds[0] + topLeftBounds[2];
        topBounds[1] = topLeftBounds[1];
        topBounds[2] -= 2;
        topPiece.setOpacity(0.6f * alpha);
        topPiece.drawClipped(canvas, null, toRect(topBounds));

        topRightPiece.layout(canvas);
        int[] topRightBounds = topRightPiece.getBoundsArray();
        // The top-right corner follows on from the end of the top edge, so its x depends on the
        // shortened width above.
        topRightBounds[0] = topBounds[0] + topBounds[2];
        topRightBounds[1] = topBounds[1];
        topRightPiece.setOpacity(0.6f * alpha);
        topRightPiece.drawClipped(canvas, null, toRect(topRightBounds));

        rightPiece.layout(canvas);
        int[] rightBounds = rightPiece.getBoundsArray();
        // The right edge hangs below the top-right corner and is shortened by 2 px in height.
        rightBounds[0] = topRightBounds[0];
        rightBounds[1] = topRightBounds[1] + topRightBounds[3];
        rightBounds[3] -= 2;
        rightPiece.setOpacity(0.6f * alpha);
        rightPiece.drawClipped(canvas, null, toRect(rightBounds));

        bottomRightPiece.layout(canvas);
        int[] bottomRightBounds = bottomRightPiece.getBoundsArray();
        // The bottom-right corner sits directly below the end of the right edge.
        bottomRightBounds[0] = rightBounds[0];
        bottomRightBounds[1] = rightBounds[1] + rightBounds[3];
        bottomRightPiece.setOpacity(0.6f * alpha);
        bottomRightPiece.drawClipped(canvas, null, toRect(bottomRightBounds));

        bottomPiece.layout(canvas);
        int[] bottomBounds = bottomPiece.getBoundsArray();
        // The bottom edge reuses the top edge's x and the bottom-right corner's y; its width is
        // shortened by 2 px, as at the top.
        bottomBounds[0] = topBounds[0];
        bottomBounds[1] = bottomRightBounds[1];
        bottomBounds[2] -= 2;
        bottomPiece.setOpacity(0.6f * alpha);
        bottomPiece.drawClipped(canvas, null, toRect(bottomBounds));

        bottomLeftPiece.layout(canvas);
        int[] bottomLeftBounds = bottomLeftPiece.getBoundsArray();
        // Positioned by the top-left corner's width, not its own, so that it lines up with the
        // left column.
        bottomLeftBounds[0] = bottomBounds[0] - topLeftBounds[2];
        bottomLeftBounds[1] = bottomBounds[1];
        bottomLeftPiece.setOpacity(0.6f * alpha);
        bottomLeftPiece.drawClipped(canvas, null, toRect(bottomLeftBounds));

        leftPiece.layout(canvas);
        int[] leftBounds = leftPiece.getBoundsArray();
        // The left edge starts under the top-left corner and is shortened by 2 px, as on the
        // right.
        leftBounds[0] = topLeftBounds[0];
        leftBounds[1] = topLeftBounds[1] + topLeftBounds[3];
        leftBounds[3] -= 2;
        leftPiece.setOpacity(0.6f * alpha);
        leftPiece.drawClipped(canvas, null, toRect(leftBounds));
    }
}
