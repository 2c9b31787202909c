package com.valsano.perfectplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import com.valsano.perfectplayer.drawing.BitmapSprite;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.ClockView;
import com.valsano.perfectplayer.osd.EpgInfoWindow;
import com.valsano.perfectplayer.osd.OptionsWindow;
import com.valsano.perfectplayer.osd.OsdRenderer;
import com.valsano.perfectplayer.osd.PluginListView;
import com.valsano.perfectplayer.osd.RemoteControlOverlay;
import com.valsano.perfectplayer.osd.SearchMenu;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.player.VideoPlayer;

/**
 * Full-screen overlay that holds the OSD layout. Most of its geometry lives in static fields
 * shared by every instance.
 */
@SuppressLint("ViewConstructor")
public class PlayerOverlayView extends View implements PlayerListener {

    /**
     * Scale per display mode. Only index displayMode is read.
     */
    public static final float[] sizeFactors = {1.0F, 1.1F, 1.2F, 1.3F};

    public static boolean isRightToLeft = false;
    public static int displayMode = 1;

    /**
     * Set to 1 / lines on each layout pass. cellHeight always equals it after initLayout.
     */
    public static float density;
    public static float cellHeight;

    private static float splashX;
    private static float splashY;
    private static float splashWidth;
    private static float splashHeight;

    private static float bottomBarX;
    private static float bottomBarY;
    private static float bottomBarWidth;
    private static float bottomBarHeight;

    private static SizeExpression sidePanelX;
    private static SizeExpression sidePanelY;
    private static float sidePanelHeight;
    private static SizeExpression sidePanelWidth;

    private static SizeExpression listMarginLeft;
    private static SizeExpression listMarginRight;
    private static float listMarginTop;
    private static float listMarginBottom;
    private static SizeExpression listWidth;
    private static SizeExpression listWideWidth;
    private static float listHeight;
    private static float listTallHeight;
    private static SizeExpression listNextX;
    private static SizeExpression listHalfNextX;
    private static SizeExpression listRestWidth;
    private static SizeExpression listWideRestWidth;

    private static SizeExpression popupWidth;
    private static float popupHeight;
    private static SizeExpression popupX;

    private static SizeExpression infoMarginLeft;
    private static float infoMarginTop;
    private static float infoMarginBottom;
    private static SizeExpression infoWidth;
    private static float infoHeight;
    private static float infoTallHeight;

    private static SizeExpression panelMarginLeft;
    private static SizeExpression panelMarginRight;
    private static float panelMarginTop;
    private static float panelMarginBottom;
    private static SizeExpression panelWidth;
    private static SizeExpression panelMediumWidth;
    private static SizeExpression panelWideWidth;
    private static float panelHeight;
    private static float panelTallHeight;
    private static SizeExpression panelNextX;
    private static SizeExpression panelMediumNextX;
    private static SizeExpression panelWideNextX;
    private static SizeExpression panelRestWidth;
    private static SizeExpression panelMediumRestWidth;
    private static SizeExpression panelWideRestWidth;

    private static float dialogX;
    private static float dialogY;
    private static float dialogSplitY;
    private static float dialogWidth;

    private static float highlightHeight;
    private static float highlightY;

    private static float messageX;
    private static float messageHeight;
    private static float messageWidth;

    private static float menuX;
    private static float menuY;
    private static float menuWidth;
    private static float menuHeight;

    private static float optionsX;
    private static float optionsY;
    private static float optionsWidth;
    private static float optionsHeight;

    private static float epgX;
    private static float epgY;
    private static float epgWidth;
    private static float epgHeight;

    private static float promptX;
    private static float promptY;
    private static float promptWidth;
    private static float promptHeight;

    private static float inputX;
    private static float inputHeight;
    private static float inputWidth;

    private static float confirmX;
    private static float confirmHeight;
    private static float confirmWidth;

    private static float questionX;
    private static float questionHeight;
    private static float questionWidth;

    private static float wideBoxX;
    private static float wideBoxHeight;
    private static float wideBoxWidth;

    private static float smallBoxX;
    private static float smallBoxY;
    private static float smallBoxWidth;
    private static float smallBoxHeight;

    private static float tallDialogX;
    private static float tallDialogY;
    private static float tallDialogWidth;
    private static float tallDialogHeight;

    private static float toastX;
    private static float toastY;
    private static float toastWidth;
    private static float toastHeight;

    private static float largeDialogX;
    private static float largeDialogY;
    private static float largeDialogWidth;
    private static float largeDialogHeight;

    public static float headerX;
    public static float headerY;
    public static float headerWidth;
    public static float headerHeight;

    public static float titleX;
    public static float titleY;
    public static float titleWidth;
    public static float titleHeight;

    private static float centerSquareX;
    private static float centerSquareY;
    private static float centerSquareWidth;
    private static float centerSquareHeight;

    private static float statusX;
    private static float statusY;
    private static float statusWidth;
    private static float statusHeight;

    public static float stripX;
    public static float stripY;
    public static float stripWidth;
    public static float stripHeight;

    private SearchMenu channelList;
    private BitmapSprite backgroundLayer;
    private ClockView clockView;
    private OptionsWindow infoMenu;
    private PluginListView listPanel;
    private RemoteControlOverlay channelMenu;
    private DraggableWidget draggableButton;
    private VideoPlayer player;

    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    private long lastEventTime;
    private int overlayAlpha;

    /**
     * Recomputes every overlay rectangle as a fraction of the view, where 1.0 is the full width or
     * height. It reads the static displayMode and isRightToLeft fields and the current theme, so
     * call it again after any of these change. The player field must already be set, because
     * computeOffsets passes the popup geometry to it.
     */
    private void initLayout() {
        // If getLinesQnt() returns 0, float division gives Infinity rather than an exception, and
        // every cell-based value below turns infinite. For example, 10 lines gives 0.1 per row.
        density = 1.0F / getLinesQnt();
        cellHeight = density;
        OsdRenderer.updateScale();

        float splashSize = ThemeResources.splashSize;
        if (splashSize > 0.0F) {
            splashWidth = splashSize;
            splashHeight = splashSize;
            // A positive splashSize gives a centered square. For example, 0.5 places it at x = y =
            // 0.25.
            splashY = splashX = (1.0F - splashHeight) / 2.0F;
        } else {
            splashX = 0.3F;
            splashY = 0.2F;
            splashWidth = 0.4F;
            splashHeight = 0.6F;
        }

        bottomBarWidth = 1.0F;
        if (ThemeResources.isModernStyle()) {
            bottomBarHeight = 0.05625F;
        } else {
            float infoBarSize;
            if (ThemeResources.isSplitStyle()) {
                // Example with a row height of 0.1: the inset is 0.028, and the bar is 0.028 +
                // (0.35 - 0.028) * 0.21 - 0.005 ≈ 0.0906.
                float inset = 3.5F * cellHeight * 0.08F;
                infoBarSize = inset + (cellHeight * 3.5F - inset) * 0.21F - 0.005F;
            } else {
                // displayMode indexes sizeFactors here, so it must stay between 0 and 3 or this
                // line throws. Mode 1 gives 1.1 * 0.0535 = 0.05885.
                infoBarSize = sizeFactors[displayMode] * 0.0535F;
            }
            bottomBarHeight = infoBarSize;
        }

        bottomBarX = 0.0F;
        bottomBarY = 1.0F - bottomBarHeight;

        if (ThemeResources.isModernStyle()) {
            // The offset is 0.005 larger than the panel width (0.3525 against 0.3475 for a 0.05625
            // bar), which leaves a small gap at the right edge.
            sidePanelX = new SizeExpression(new SizeExpression(1.0F, 2), -(bottomBarHeight * 6.0F + 0.015F));
            sidePanelY = new SizeExpression(0.005F);
            sidePanelHeight = 0.85375F;
            sidePanelWidth = new SizeExpression(bottomBarHeight * 6.0F + 0.01F);
        } else if (ThemeResources.isSplitStyle()) {
            sidePanelX = new SizeExpression(new SizeExpression(0.55F, 2));
            sidePanelY = new SizeExpression(0.15F, 2);
            sidePanelY.add(new SizeExpression(cellHeight / 2.0F + 0.01F));
            // When the info bar is on top, the panel takes only half a row. Otherwise it fills the
            // height left after the OSD scale and half a row.
            sidePanelHeight = ThemeResources.isInfoBarOnTop() ? cellHeight / 2.0F + 0.005F : 1.0F - (OsdRenderer.scaleFactor + cellHeight / 2.0F - 0.005F);
            sidePanelWidth = new SizeExpression(bottomBarHeight * 6.0F + 0.01F);
        } else {
            sidePanelX = new SizeExpression(0.6F, 2);
            sidePanelY = new SizeExpression(0.1F, 2);
            sidePanelHeight = 0.79F - (bottomBarHeight - 0.04F);
            sidePanelWidth = new SizeExpression(0.3F, 2);
        }

        if (ThemeResources.isSplitStyle()) {
            float defaultTopVal;
            if (ThemeResources.isInfoBarOnTop()) {
                // Without the full version, the top margin reserves five rows instead of one. With
                // 0.1 rows that is 0.25 instead of 0.05.
                listMarginTop = (MainActivity.fullVersionUnlocked ? cellHeight : cellHeight * 5.0F) / 2.0F;
                defaultTopVal = cellHeight * 4.5F;
            } else {
                listMarginTop = cellHeight / 2.0F;
                defaultTopVal = listMarginTop;
            }
            listMarginBottom = defaultTopVal;

            // The width grows by one percent per display mode. Mode 1 gives (1 + 30) / 100 = 0.31.
            listWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            listMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            // Both margins point to the same SizeExpression. add and subtract act on the receiver
            // in place, so changing one margin changes the other.
            listMarginRight = listMarginLeft;
            listWideWidth = new SizeExpression(1.0F);
            listWideWidth.subtract(new SizeExpression(cellHeight, 3));
            // popupWidth and listWidth are the same SizeExpression. In the left-to-right branch
            // popupX is also the same object as listMarginLeft.
            popupWidth = listWidth;
            popupHeight = cellHeight * 4.0F;
            // In right-to-left layouts the popup is pinned to the right edge: 1 minus its width
            // minus the margin.
            if (isRightToLeft) {
                popupX = new SizeExpression(1.0F);
                popupX.subtract(popupWidth);
                popupX.subtract(listMarginLeft);
            } else {
                popupX = listMarginLeft;
            }
            listRestWidth = new SizeExpression(1.0F);
            listRestWidth.subtract(listWidth);
            listRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            listWideRestWidth = new SizeExpression(1.0F);
            listWideRestWidth.subtract(listWidth);
            listWideRestWidth.subtract(new SizeExpression(cellHeight, 3));
            listNextX = new SizeExpression(cellHeight, 3);
            listNextX.add(listWidth);
            listHalfNextX = new SizeExpression(cellHeight / 2.0F, 3);
            listHalfNextX.add(listWidth);
            infoMarginTop = listMarginTop;
            infoMarginBottom = listMarginBottom;
            infoWidth = new SizeExpression(0.35F);
            infoMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            panelMarginLeft = new SizeExpression(cellHeight / 2.0F, 3);
            panelMarginRight = panelMarginLeft;
            panelMarginTop = listMarginTop;
            panelMarginBottom = listMarginBottom;
            panelWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            panelMediumWidth = new SizeExpression(0.6F);
            panelWideWidth = new SizeExpression(1.0F);
            panelWideWidth.subtract(new SizeExpression(cellHeight, 3));
            panelRestWidth = new SizeExpression(1.0F);
            panelRestWidth.subtract(panelWidth);
            panelRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelMediumRestWidth = new SizeExpression(1.0F);
            panelMediumRestWidth.subtract(panelMediumWidth);
            panelMediumRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelWideRestWidth = new SizeExpression(1.0F);
            panelWideRestWidth.subtract(panelWideWidth);
            panelWideRestWidth.subtract(new SizeExpression(cellHeight * 3.0F / 2.0F, 3));
            panelNextX = new SizeExpression(cellHeight, 3);
            panelNextX.add(panelWidth);
            panelMediumNextX = new SizeExpression(cellHeight, 3);
            panelMediumNextX.add(panelMediumWidth);
            panelWideNextX = new SizeExpression(cellHeight, 3);
            panelWideNextX.add(panelWideWidth);
        } else {
            listMarginTop = 0.0F;
            listMarginBottom = listMarginTop;
            listWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            listMarginLeft = new SizeExpression(0.0F);
            listMarginRight = new SizeExpression(0.0F);
            listWideWidth = new SizeExpression(1.0F);
            popupWidth = listWidth;
            popupHeight = cellHeight * 4.0F;
            if (isRightToLeft) {
                popupX = new SizeExpression(1.0F);
                popupX.subtract(popupWidth);
            } else {
                popupX = new SizeExpression(0.0F);
            }
            listRestWidth = new SizeExpression(1.0F);
            listRestWidth.subtract(listWidth);
            listWideRestWidth = new SizeExpression(1.0F);
            listWideRestWidth.subtract(listWidth);
            // These fields alias listWidth rather than copy it, so any in-place change to one
            // shows up in all three.
            listNextX = listWidth;
            listHalfNextX = listNextX;
            infoMarginTop = 0.0F;
            infoMarginBottom = infoMarginTop;
            infoWidth = new SizeExpression(0.35F);
            infoMarginLeft = new SizeExpression(0.0F);
            panelMarginLeft = new SizeExpression(0.0F);
            panelMarginRight = panelMarginLeft;
            panelMarginTop = 0.0F;
            panelMarginBottom = panelMarginTop;
            panelWidth = new SizeExpression((displayMode * 1.0F + 30.0F) / 100.0F);
            panelMediumWidth = new SizeExpression(0.6F);
            panelWideWidth = new SizeExpression(1.0F);
            panelRestWidth = new SizeExpression(1.0F);
            panelRestWidth.subtract(panelWidth);
            panelMediumRestWidth = new SizeExpression(1.0F);
            panelMediumRestWidth.subtract(panelMediumWidth);
            panelWideRestWidth = new SizeExpression(1.0F);
            panelWideRestWidth.subtract(panelWideWidth);
            panelNextX = panelWidth;
            panelMediumNextX = panelMediumWidth;
            panelWideNextX = panelWideWidth;
        }

        // Must run after the list and popup fields are assigned, because it reads listMarginTop
        // and passes popupWidth, popupHeight and popupX to the player.
        computeOffsets();
        // Split style widens dialogs by five percent. Mode 1 gives (2 + 32) / 100 = 0.34, centered
        // at x = 0.33.
        float dialogBase = ThemeResources.isSplitStyle() ? 37.0F : 32.0F;
        dialogWidth = (displayMode * 2.0F + dialogBase) / 100.0F;
        dialogX = (1.0F - dialogWidth) / 2.0F;
        // (2 - displayMode) is integer arithmetic before the float divide. Mode 1 gives 2 rows
        // down, mode 2 gives 1.5 rows, and mode 3 gives 1 row, because the adjustment turns
        // negative.
        dialogY = 1.5F * cellHeight + (2 - displayMode) / 2.0F * cellHeight;
        dialogSplitY = ThemeResources.isSplitStyle() ? cellHeight * 5.0F : dialogY;

        highlightHeight = 1.4F * cellHeight;
        // The highlight is 1.4 rows tall and starts 0.2 rows above the second row, so it is
        // centered on that row. With 0.1 rows, highlightY is 0.08.
        highlightY = density - (highlightHeight - cellHeight) / 2.0F;
        if (ThemeResources.isInfoBarOnTop()) {
            // Mirrors the highlight vertically so it stays next to an info bar shown at the top.
            highlightY = 1.0F - highlightY - highlightHeight;
        }
        messageX = 0.31F;
        messageHeight = cellHeight * 3.0F;
        messageWidth = 0.38F;
        int mode = displayMode;
        menuWidth = (mode * 2.0F + 38.0F) / 100.0F;
        menuX = (1.0F - menuWidth) / 2.0F;
        // Modes 3 and above shift one extra step. Mode 2 gives (5 - 2) / 2 = 1.5 rows, and mode 3
        // gives (5 - 4) / 2 = 0.5 rows.
        menuY = cellHeight * 2.0F + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        menuHeight = cellHeight * 5.0F + density;
        epgWidth = (mode * 2.0F + 38.0F) / 100.0F;
        epgX = (1.0F - epgWidth) / 2.0F;
        epgY = (2 - mode) / 2.0F * cellHeight + cellHeight;
        epgHeight = density + cellHeight * 4.0F + EpgInfoWindow.extraHeight;
        optionsWidth = (mode * 2.0F + 38.0F) / 100.0F;
        optionsX = (1.0F - menuWidth) / 2.0F;
        optionsY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        optionsHeight = cellHeight * 6.0F + density;
        promptWidth = (mode * 2.0F + 35.0F) / 100.0F;
        promptX = (1.0F - promptWidth) / 2.0F;
        promptHeight = density + 5.0F * cellHeight;
        promptY = (1.0F - promptHeight) / 2.0F;
        inputWidth = (mode * 2.0F + 35.0F) / 100.0F;
        inputX = (1.0F - inputWidth) / 2.0F;
        inputHeight = cellHeight * 3.0F;
        confirmWidth = (mode * 2.0F + 35.0F) / 100.0F;
        confirmX = (1.0F - confirmWidth) / 2.0F;
        confirmHeight = cellHeight * 3.0F;
        questionWidth = (mode * 2.0F + 35.0F) / 100.0F;
        questionX = (1.0F - inputWidth) / 2.0F;
        questionHeight = ThemeResources.isSplitStyle() ? cellHeight * 4.5F : cellHeight * 3.0F;
        wideBoxWidth = (mode * 2.0F + 54.0F) / 100.0F;
        wideBoxX = (1.0F - wideBoxWidth) / 2.0F;
        wideBoxHeight = 3.0F * cellHeight;
        smallBoxWidth = (mode * 2.0F + 26.0F) / 100.0F;
        smallBoxX = (1.0F - smallBoxWidth) / 2.0F;
        smallBoxY = cellHeight * 4.0F + (2 - mode) / 2.0F * cellHeight;
        smallBoxHeight = density + 4.0F * cellHeight;
        tallDialogWidth = (mode * 2.0F + 35.0F) / 100.0F;
        tallDialogX = (1.0F - tallDialogWidth) / 2.0F;
        tallDialogY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        tallDialogHeight = cellHeight * 6.0F + density;
        toastWidth = (mode * 2.0F + 35.0F) / 100.0F;
        toastX = (1.0F - toastWidth) / 2.0F;
        toastHeight = density + cellHeight;
        toastY = (1.0F - toastHeight) / 2.0F;
        largeDialogWidth = (mode * 2.0F + 80.0F) / 100.0F;
        largeDialogX = (1.0F - largeDialogWidth) / 2.0F;
        largeDialogY = cellHeight + (5 - (mode >= 3 ? mode + 1 : mode)) / 2.0F * cellHeight;
        largeDialogHeight = density + cellHeight * 6.0F;
        if (isRightToLeft) {
            headerX = 0.0F;
        } else {
            headerX = 0.7F;
        }
        headerWidth = 0.3F;
        headerHeight = density + cellHeight;
        headerY = ThemeResources.isInfoBarOnTop() ? 1.0F - headerHeight : 0.0F;
        titleX = 0.05F;
        titleY = cellHeight / 2.0F;
        titleWidth = 0.25F;
        titleHeight = cellHeight;
        centerSquareX = 0.465F;
        centerSquareY = 0.465F;
        centerSquareWidth = 0.07F;
        centerSquareHeight = 0.07F;
        statusWidth = 0.4F;
        statusX = (1.0F - statusWidth) / 2.0F;
        statusHeight = cellHeight;
        statusY = 0.35F - statusHeight / 2.0F;
        stripX = 0.0F;
        // The strip is 1/1.2 of a row tall and centered within the first or last row, depending on
        // where the info bar sits.
        stripHeight = cellHeight / 1.2F;
        if (ThemeResources.isInfoBarOnTop()) {
            stripY = (cellHeight - stripHeight) / 2.0F;
        } else {
            stripY = 1.0F - stripHeight - (cellHeight - stripHeight) / 2.0F;
        }
        stripWidth = 1.0F;
    }

    /**
     * Sets the list, info and panel heights, then sends the popup rectangle to the player. It
     * depends on fields set earlier in initLayout, so it cannot run alone before the first layout.
     */
    private void computeOffsets() {
        float popupY;
        if (ThemeResources.isSplitStyle()) {
            listHeight = 1.0F - cellHeight * 5.0F;
            listTallHeight = 1.0F - (MainActivity.fullVersionUnlocked ? cellHeight : cellHeight * 3.0F);
            // Without the full version and with the info bar at the bottom, the popup is raised
            // two extra rows.
            popupY = 1.0F - cellHeight / 2.0F - (!ThemeResources.isInfoBarOnTop() && !MainActivity.fullVersionUnlocked ? cellHeight * 2.0F : 0.0F);
            infoHeight = listHeight;
            infoTallHeight = listTallHeight;
            panelHeight = listHeight;
            panelTallHeight = listTallHeight;
        } else {
            // Rows that fit below the top line and above the OSD area; an exact fit drops the last row
            double rows = (1.0 - density - OsdRenderer.scaleFactor) / cellHeight;
            // Example: density 0.1 with a scale factor of 0.15 gives 7.5 rows, so 7 whole rows and
            // a list height of 0.1 + 0.7 = 0.8.
            int rowCount = (int) rows;
            boolean wholeRows = Math.abs(rows - rowCount) < 0.01;
            listHeight = density + cellHeight * rowCount - (wholeRows ? cellHeight : 0.0F);
            // Without the full version, the tall variants leave two rows free.
            listTallHeight = MainActivity.fullVersionUnlocked ? 1.0F : 1.0F - cellHeight * 2.0F;
            popupY = listMarginTop + listTallHeight;
            infoHeight = density + cellHeight * rowCount - (wholeRows ? cellHeight : 0.0F);
            infoTallHeight = MainActivity.fullVersionUnlocked ? 1.0F : 1.0F - cellHeight * 2.0F;
            panelHeight = density + rowCount * cellHeight - (wholeRows ? cellHeight : 0.0F);
            panelTallHeight = !MainActivity.fullVersionUnlocked ? 1.0F - cellHeight * 2.0F : 1.0F;
        }
        // The player receives new geometry on every layout pass, not only when the values change.
        player.setAspect(popupWidth, popupHeight, popupX, popupY, ThemeResources.getHorizontalMargin() / 2.0F);
    }
}
