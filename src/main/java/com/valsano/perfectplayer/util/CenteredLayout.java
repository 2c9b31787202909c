/*
 * Places each visible child at the center of either the whole layout or a region given by the
 * child, or spreads it across the layout's width. onMeasure sizes the layout to the largest child
 * extent plus margins and padding. onLayout then centers the children inside that measured size.
 * Both read CenteredLayoutParams, which checkLayoutParams requires and generateLayoutParams
 * supplies by wrapping other params, leaving region, margins and fillParent at zero or false.
 */
package com.valsano.perfectplayer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

/**
 * Lays out child views centered within this layout.
 */
@RemoteViews.RemoteView
public class CenteredLayout extends ViewGroup {

    private int layoutWidth;
    private int layoutHeight;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    public CenteredLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for any other params makes the framework convert them through
        // generateLayoutParams, so the casts in onLayout and onMeasure hold.
        return p instanceof CenteredLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CenteredLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        // These come from the last measure pass, and the centering below uses them rather than l,
        // t, r and b.
        layoutWidth = getMeasuredWidth();
        layoutHeight = getMeasuredHeight();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            CenteredLayoutParams lp = (CenteredLayoutParams) child.getLayoutParams();

            int childLeft = paddingLeft + lp.leftMargin;
            int childTop = paddingTop + lp.topMargin;

            // With a region set, the child is centered in that region using its declared width and
            // height, offset by its margins from the layout's top-left corner.
            if (lp.regionWidth > 0 && lp.regionHeight > 0) {
                childLeft += (int) ((lp.regionWidth - lp.width) / 2.0);
                childTop += (int) ((lp.regionHeight - lp.height) / 2.0);
            } else {
                // Otherwise the child is centered in the whole layout, using an explicit positive
                // size before the measured one. Example: a layout 1080 wide and a child measured
                // 400 wide with no margin give childLeft 340.
                if (lp.width > 0)
                    childLeft += (int) ((layoutWidth - lp.width) / 2.0);
                else
                    childLeft += (int) ((layoutWidth - child.getMeasuredWidth()) / 2.0);

                if (lp.height > 0)
                    childTop += (int) ((layoutHeight - lp.height) / 2.0);
                else
                    childTop += (int) ((layoutHeight - child.getMeasuredHeight()) / 2.0);
            }

            if (lp.fillParent) {
                if (lp.height > 0 && lp.width > 0) {
                    // With fillParent and a known size, the child keeps its aspect ratio at full
                    // layout width and the leftover height is split evenly. Example: 16x9 params
                    // in a 1080x1920 layout give fullHeight 607 and padding 656, so the child
                    // spans 656 to 1264.
                    int fullHeight = lp.height * layoutWidth / lp.width;
                    int padding = (layoutHeight - fullHeight) / 2;
                    int fullWidth = layoutWidth;

                    child.layout(0, padding, fullWidth, layoutHeight - padding);
                } else {
                    // Without both dimensions, the child is stretched over the whole layout.
                    child.layout(0, 0, layoutWidth, layoutHeight);
                }
            } else {
                // Children without fillParent keep their measured size, and only their position is
                // centered.
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();

        int maxWidth = 0;
        int maxHeight = 0;

        // Children are measured first because the extents below read their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CenteredLayoutParams lp = (CenteredLayoutParams) child.getLayoutParams();

                int childRight;
                int childBottom;

                // Only left and top margins count, matching the two margin fields in the params.
                childRight = lp.leftMargin + child.getMeasuredWidth();
                childBottom = lp.topMargin + child.getMeasuredHeight();

                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        maxWidth += paddingLeft + paddingRight;
        maxHeight += paddingTop + paddingBottom;

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // resolveSize lets an exact or at-most parent spec cap or replace the computed content
        // size.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    public static class CenteredLayoutParams extends ViewGroup.LayoutParams {

        public int regionWidth;
        public int regionHeight;
        public int leftMargin;
        public int topMargin;
        public boolean fillParent = false;

        public CenteredLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
