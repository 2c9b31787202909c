/*
 * Shows an image loaded from a URL in the part of the badge below its icon row. setUrl creates a
 * single BitmapSprite on first use, with padding mirrored for right-to-left and result caching on.
 * It then passes the sprite a new URL only when the string changes. draw places the sprite each
 * frame below relativeHeight, which applySettings ties to the cell height.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.ClipShape;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlImageLabel extends OverlayBadge {
    private BitmapSprite imageLayer = null;
    private String currentUrl = null;

    @Override
    public int draw(Canvas canvas, ClipShape clipShape) {
        final int mask = super.draw(canvas, clipShape);
        if(mask == -1) return mask;

        if(imageLayer != null) {
            // The image starts relativeHeight below the badge top (less insets[2]) and takes the
            // remaining height minus 0.01.
            imageLayer.setFactors(
                    xFactor,
                    yFactor + relativeHeight - insets[2] - yOffset,
                    widthFactor,
                    heightFactor - relativeHeight - 0.01f);
            imageLayer.setOpacity(alpha);
            imageLayer.draw(canvas, clipShape);
        }
        return mask;
    }

    public void setUrl(String urlString) {
        if(imageLayer == null) {
            // Padding is fixed here on first use, so the right-to-left setting at that moment
            // decides it.
            imageLayer = new BitmapSprite(true);

            if(PlayerOverlayView.isRightToLeft){
                imageLayer.setPadding(ThemeResources.scaleMargins(1, 1, 1, 0));
            } else {
                imageLayer.setPadding(ThemeResources.scaleMargins(1, 0, 1, 1));
            }
            imageLayer.setVertical(false);
            imageLayer.setGravity(1);
            imageLayer.setCacheResult(true);

        }
        // Repeating the current string returns early, so the sprite is not reset.
        if(currentUrl != null && currentUrl.equals(urlString)) return;
        currentUrl = urlString;
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {}
        imageLayer.setUrl(url);
    }

    @Override
    public void applySettings() {
        super.applySettings();
        // relativeHeight equals iconSize, 97.5% of the cell height, which sets where draw starts
        // the image.
        iconSize = PlayerOverlayView.cellHeight * 0.975f;
        relativeHeight = iconSize;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if(imageLayer != null) {
            // The sprite and currentUrl are kept, so a later setUrl with the same string still
            // returns early.
            imageLayer.reload();
        }
    }
}
