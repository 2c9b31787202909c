/*
 * Draws a scrollable, fading list of Panel items with an optional header, scroll bar, shadow and
 * rounded clip, and turns touch input read from TouchTracker into selection, activation,
 * long-press and swipe results. Position and size are kept as fractions of the canvas and
 * converted to pixels on every draw call. Callers set items and bounds, call show to start the
 * display timer, then call draw repeatedly; draw advances the fade and the snap-to-selection
 * scroll by wall-clock time and returns an int array for the caller to interpret. Selection
 * changes from setSelectedIndex, selectNext, selectPrevious and paging are reported to the
 * CarouselListener.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.clock.SelectableGroup;

import java.util.ArrayList;

public class Carousel {
	
	protected float relX;
	protected float relY;
	protected float relWidth;
	protected float relHeight;
	/**
	 * Width of the scroll-bar strip as a fraction of canvas width; when the bar shows, items and a
	 * pinned header shrink by this amount on the bar side.
	 */
	public float edgeWidth = 0.012999999f;
	
	/**
	 * Mode 1 turns on stacked item layout, scroll clamping with snap-to-selection, and the scroll
	 * bar inside draw; other modes leave item placement to the items or to onLayout.
	 */
	private int mode = 1;
	/**
	 * Extra height added below relHeight for the background, clip rect and shadow, but not for the
	 * item area.
	 */
	protected float topOffset = 0.0f;
	private int backgroundColor = 0;
	protected float headerHeight = 0.0f;
	protected float basePadding = PlayerOverlayView.density;
	protected float itemSize = PlayerOverlayView.cellHeight;
	protected float[] itemTransform = ThemeResources.getDefaultMargins();
	protected float[] itemInsets = ThemeResources.getDefaultMargins();
	private int itemStyle = 0;
	private int itemLayer = 0;
	private int itemHoverColor = 0;
	protected Panel header = null;
	protected ArrayList<Panel> items = null;

	
	/**
	 * Scroll distance in the same relative units as relY; updateScroll and scrollBy keep it
	 * between 0 and the stack height minus the visible item height.
	 */
	private float scrollOffset = 0.0f;
	private float lastScrollOffset = 0.0f;
	/**
	 * -1 means no selection; the value is not range-checked, so readers go through
	 * getSelectedItem.
	 */
	private int selectedIndex = -1;

	
	protected RectF bounds = new RectF();
	private RectF clipRect = new RectF();
	private RectF headerRect = new RectF();
	private RectF itemsRect = new RectF();
	
	private Path clipPath = null;
	private boolean[] roundedCorners = null;
	private ClipShape clipCache = null;
	private boolean headerPinned = false;
	protected boolean mirrored = false;
	protected boolean vertical = false;
	private ScrubBar scroller = null;
	/**
	 * Set by selection, bounds and show changes; while it is set, updateScroll keeps easing the
	 * selected item into view, and it is cleared once the item already fits.
	 */
	private boolean needsRecalc = true;
	private boolean scrollBarEnabled = false;
	private boolean itemsFocusable = false;
	/**
	 * timeStamp and duration drive isVisible and the fade-out: duration 0 means no timeout, -1
	 * means hidden, and a positive value is milliseconds since timeStamp.
	 */
	private long timeStamp = 0;
	private int duration = 0;
	private long lastInteractionTime = 0;
	private long lastTapTime = 0;
	protected PlayerOverlayView owner = null;
	private boolean shadowEnabled = false;
	private FrameBorder shadow = null;
	private boolean backgroundVisible = true;
	
	protected float animFactor = 1.0f;
	/**
	 * Zero disables the fade-in, so animFactor starts at full opacity.
	 */
	private long animStartTime = 0;
	private boolean active = false;
	private boolean snapToItem = true;
	private boolean layoutEnabled = true;
	/**
	 * pendingIndex holds the index an item reported as 100 plus index during the last draw;
	 * previousIndex keeps the prior non-negative value for handleClick's SelectableGroup
	 * double-tap check.
	 */
	private int pendingIndex = -1;
	private int previousIndex = -1;
	
	private CarouselListener listener = null;
	private Paint paint = new Paint();
	
	
	public Carousel (PlayerOverlayView pOwner, float x, float y, float width, float height, int color, int itemTheme, int layer)
	{
		// Mode 1 is the default scrolling list.
		init(pOwner, 1, x, y, width, height, color, itemTheme, layer);
	}
	
	public Carousel (PlayerOverlayView pOwner, int pMode, float x, float y, float width, float height, int color, int itemTheme, int layer)
	{
		init(pOwner, pMode, x, y, width, height, color, itemTheme, layer);
	}
	
	
	private void init (PlayerOverlayView pOwner, int pMode, float x, float y, float width, float height, int color, int itemTheme, int layer)
	{
		this.owner = pOwner;
		this.mode = pMode;
		this.relX = x;
		this.relY = y;
		this.relWidth = width;
		this.relHeight = height;
		this.backgroundColor = color;
		this.itemStyle = itemTheme;
		this.itemLayer = layer;
		
		// Split-style themes use a thinner scroll-bar edge and round all four corners.
		if (ThemeResources.isSplitStyle())
		{
			edgeWidth = 0.006f;
			setAllCornersRounded(true);
		}
	}
	
	
	private void updateAnimation ()
	{
		if (!active)
			return;
		
		// Fade-in: animFactor grows linearly from 0 to 1 over the 250 ms after show started a
		// hidden carousel, e.g. 100 ms in gives 0.4.
		long now = System.currentTimeMillis();
		
		if (animStartTime != 0)
		{
			animFactor = (float)(now - animStartTime) / 250.0f;
			if (animFactor < 0)
				animFactor = 0;
			else if (animFactor > 1.0f)
				animFactor = 1.0f;
		}
		else
		{
			animFactor = 1.0f;
		}
		
		// The fade-out is skipped while still fading in and when there is no timeout.
		if (animFactor != 1.0f || duration <= 0 || timeStamp == 0)
			return;
		
		// Fade out during the last 250 ms of the display duration
		if (now - timeStamp > duration - 250)
		{
			// Example: duration 3000 with 2900 ms elapsed gives -(2900-3000)/250 = 0.4, reaching 0
			// at 3000 ms.
			animFactor = -(float)(now - timeStamp - duration) / 250.0f;
			if (animFactor < 0)
				animFactor = 0;
			else if (animFactor > 1.0f)
				animFactor = 1.0f;
		}
	}
	
	
	private void updateScroll ()
	{
		// Largest offset is the stack height minus the visible height below the header; e.g. 10
		// items of 0.1 in a 0.5 tall box with no header gives 0.5, and a stack that fits gives 0.
		float maxOffset = itemSize * items.size() - (relHeight - headerHeight);
		
		if (maxOffset < 0)
			maxOffset = 0;
		
		if (scrollOffset > maxOffset)
			scrollOffset = maxOffset;
		
		if (scrollOffset < 0)
			scrollOffset = 0;
		
		if (!snapToItem || !needsRecalc || selectedIndex < 0)
			return;
		
		// Top and bottom of the selected item after scrolling, compared with the visible band from
		// relY + headerHeight to relY + relHeight.
		float relItemY = relY + headerHeight + selectedIndex * itemSize;
		float relItemY2 = relY + headerHeight + (selectedIndex + 1) * itemSize;
		float realItemY = relItemY - scrollOffset;
		float realItemY2 = relItemY2 - scrollOffset;
		
		long now = System.currentTimeMillis();
		
		if (lastInteractionTime == 0)
			lastInteractionTime = now;
		
		// Easing factor grows from 0 to 1 over 400 ms after the last selection change, so each
		// frame closes only that fraction of the remaining gap.
		float scrollAmount = (float)(now - lastInteractionTime) / 400.0f;
		
		if (scrollAmount > 1.0f)
			scrollAmount = 1.0f;
		
		if (realItemY < relY + headerHeight)
			scrollOffset = scrollOffset - (relY + headerHeight - realItemY) * scrollAmount;
		
		if (realItemY2 > relY + relHeight)
			scrollOffset = scrollOffset + (realItemY2 - (relY + relHeight)) * scrollAmount;
		
		// This check uses positions from before this frame's move, so needsRecalc stays set, and
		// easing continues next frame, until the item was already inside the band within a small
		// tolerance.
		if (realItemY < relY + headerHeight && Math.abs(realItemY - (relY + headerHeight)) >= 0.00002f || realItemY2 > relY + relHeight && Math.abs(realItemY2 - (relY + relHeight)) >= 0.00002f)
			return;
			
		needsRecalc = false;
	}
	
	
	private void resetScroll ()
	{
		scrollOffset = 0.0f;
		needsRecalc = true;
	}
	
	
	public void notifySelectionChanged ()
	{
		// Lets callers resend the current selection without changing it.
		if (listener == null)
			return;
		
		listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}
	
	
	void scrollBy (float pAmount)
	{
		// Clamps the same way as updateScroll but leaves needsRecalc alone, so a pending snap may
		// pull the list back toward the selection.
		scrollOffset += pAmount;
		
		float maxOffset = itemSize * items.size() - (relHeight - headerHeight);
		
		if (maxOffset < 0)
			maxOffset = 0;
		
		if (scrollOffset > maxOffset)
			scrollOffset = maxOffset;
		
		if (scrollOffset < 0)
			scrollOffset = 0;
	}
	
	
	public void setItemMetrics (float pPadding, float pSize, float[] pTransform)
	{
		basePadding = pPadding;
		itemSize = pSize;
		// pTransform becomes the item insets that the next setItems applies; itemTransform, used
		// for the header, is unchanged.
		itemInsets = pTransform;
	}
	
	
	void scrollByItems (int count)
	{
		// Example: count -2 with itemSize 0.1 scrolls up by 0.2 before clamping.
		scrollBy(count * itemSize);
	}
	
	
	/**
	 * headerHeight is the header strip's height. Items start below it, and null removes the strip.
	 */
	public void setHeader (Panel pHeader)
	{
		header = pHeader;
		
		if (pHeader == null)
		{
			headerHeight = 0.0f;
			return;
		}
		
		// The header strip is one density unit tall, placed at the top of the carousel with
		// itemTransform as its insets.
		headerHeight = PlayerOverlayView.density;
		header.setBounds(relX, relY, relWidth, headerHeight);
		header.setInsets(itemTransform);
		header.applySettings();
	}
	
	
	public void setListener (CarouselListener pListener)
	{
		listener = pListener;
	}
	
	
	public void setItems (ArrayList<Panel> pItems)
	{
		// Old item and header resources are released before the list reference is replaced.
		resetScroll();
		
		recycleItems();
		items = pItems;
		
		if (pItems == null || pItems.size() == 0)
		{
			// Selection resets to the first item or to -1, and the listener is told either way
			// before the items below are styled.
			setSelectedIndex(-1);
			return;
		}
		
		setSelectedIndex(0);
		
		for (Panel panel : pItems)
		{
			if (panel.fillColor == 0)
				panel.fillColor = 0;
			
			// Items without an alternate fill take the carousel's itemStyle, and every item gets
			// the carousel's insets, flags and colors.
			if (panel.altFillColor == 0)
				panel.altFillColor = itemStyle;
			
			panel.setInsets(itemInsets);
			panel.setLocked(mirrored);
			panel.setFlat(vertical);
			panel.setGlowColor(itemLayer);
			panel.setHoverColor(itemHoverColor);
			panel.setAnimated(itemsFocusable);
			panel.applySettings();
		}
		
		// With automatic layout off, the subclass hook positions the new items.
		if (!layoutEnabled)
			onLayout();
	}
	
	
	public void setActive (boolean pActive)
	{
		active = pActive;
	}
	
	
	public void setItemInsets (float[] pInsets)
	{
		itemInsets = pInsets;
	}
	
	
	public void setRoundedCorners (boolean[] pCorners)
	{
		roundedCorners = pCorners;
		// draw reads one flag per corner in Path radii order; clearing clipCache makes the next
		// draw rebuild the clip.
		clipCache = null;
	}
	
	
	public boolean setBounds (float x, float y, float width, float height)
	{
		// Returns true only when a value changed; then the cached clip is dropped, header and
		// shadow follow, and snap scrolling runs again.
		if (relX != x || relWidth != width || relY != y || relHeight != height)
		{
			relX = x;
			relWidth = width;
			relY = y;
			relHeight = height;
			clipCache = null;
			
			if (header != null)
				header.setBounds(x, y, width, headerHeight);
			
			if (shadowEnabled && shadow != null)
				shadow.setBounds(x, y, width, topOffset + height);
			
			needsRecalc = true;
			
			if (!layoutEnabled)
				onLayout();
			
			return true;
		}
		
		return false;
	}
	
	
	// Returns {hit item, header result, pending index, touch result, swipe direction}, or null when hidden
	public int[] draw (Canvas c)
	{
		// Hidden carousels paint nothing and return null, so callers must check before reading the
		// result.
		if (!isVisible())
			return null;
		
		paint.setAntiAlias(true);
		
		if (shadowEnabled && backgroundColor != 0)
		{
			shadow.setAlpha(animFactor);
			shadow.draw(c);
		}
		
		// Relative bounds become pixels here; vertical and mirrored switch the x and width scale
		// to canvas height, and topOffset extends only the bottom edge.
		float cx1 = (vertical ? c.getHeight() : c.getWidth()) * relX;
		float cx2 = (mirrored ? c.getHeight() : c.getWidth()) * relWidth + cx1;
		float cy1 = c.getHeight() * relY;
		float cy2 = c.getHeight() * (topOffset + relHeight) + cy1;
		bounds.set(cx1, cy1, cx2, cy2);
		
		int activateResult = 0;
		
		if (roundedCorners != null)
		{
			c.save();
			
			if (clipPath == null)
				clipPath = new Path();
			else
				clipPath.reset();
			
			// Each rounded corner gets a sixth of a cell height in pixels; radii holds an x,y pair
			// per corner, so roundedCorners can have at most four entries.
			float cornerRadius = PlayerOverlayView.cellHeight * c.getHeight() / 6.0f;
			float[] radii = new float[8];
			
			for (int itr = 0; itr < roundedCorners.length; ++itr)
			{
				radii[itr * 2] = roundedCorners[itr] ? cornerRadius : 0;
				radii[itr * 2 + 1] = radii[itr * 2];
			}
			
			clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
			
			// The clip shape is built once and reused until a bounds, top-offset or corner change
			// clears clipCache.
			if (clipCache == null)
				clipCache = new ClipShape(clipPath);
			
			clipCache.clip(c);
		}
		
		// A pointer over the carousel is marked consumed; a release inside counts as activation,
		// and with no release yet, a press held over 600 ms that has barely moved fires
		// onLongPress on each draw while that holds.
		if (bounds.contains(TouchTracker.getPointerX(), TouchTracker.getPointerY()))
		{
			TouchTracker.setConsumed(true);
			
			if (bounds.contains(TouchTracker.getReleaseX(), TouchTracker.getReleaseY()))
				activateResult = 1;
			else if (listener != null && TouchTracker.getReleaseX() == -1.0f && TouchTracker.getReleaseY() == -1.0f && TouchTracker.getPrimaryTime() < System.currentTimeMillis() - 600
					&& Math.abs(TouchTracker.getPointerX() - TouchTracker.getPrimaryX()) <= PlayerOverlayView.getDragThreshold()
					&& Math.abs(TouchTracker.getPointerY() - TouchTracker.getPrimaryY()) <= PlayerOverlayView.getDragThreshold()
					&& TouchTracker.getHorizontalTravel() <= PlayerOverlayView.getDragThreshold()
					&& TouchTracker.getVerticalTravel() <= PlayerOverlayView.getDragThreshold())
				listener.onLongPress();
		}
		
		// Animation updates after hit testing but before painting, so every layer of this frame
		// uses one animFactor.
		updateAnimation();
		
		boolean drawHeaderEdge = false;
		
		if (backgroundColor != 0 && backgroundVisible)
		{
			ShapeUtil.applyColorAlpha(backgroundColor, animFactor, paint);
			paint.setStyle(Paint.Style.FILL);
			
			if (!ThemeResources.fillWindowUnderTitle)
			{
				clipRect.set(bounds.left, bounds.top + headerHeight * c.getHeight(), bounds.right, bounds.bottom);
				c.drawRect(clipRect, paint);
				drawHeaderEdge = headerPinned;
			}
			else
			{
				c.drawRect(bounds, paint);
			}
		}
		
		boolean scrollBarShown = false;
		
		// The scroll bar runs only in mode 1 and reports whether it was drawn, which decides
		// header and item widths below.
		if (mode == 1 && scrollBarEnabled)
		{
			scroller.setBounds(relX, relY, relWidth, relHeight);
			scroller.setAlpha(animFactor);
			scrollBarShown = scroller.update(this, c, items, headerHeight, itemSize);
		}
		
		// With a pinned header and a visible bar, the edgeWidth strip beside the header on the bar
		// side, left for right-to-left layouts, is filled with the background paint set above.
		if (scrollBarShown && drawHeaderEdge)
		{
			if (PlayerOverlayView.isRightToLeft)
			{
				clipRect.set(bounds.left, bounds.top, bounds.left + edgeWidth * c.getWidth(), bounds.top + headerHeight * c.getHeight());
			}
			else
			{
				clipRect.set(bounds.left + bounds.width() - edgeWidth * c.getWidth(), bounds.top, bounds.right, bounds.top + headerHeight * c.getHeight());
			}
			
			c.drawRect(clipRect, paint);
		}
		
		if (roundedCorners != null)
		{
			// Matches the save made only when corners are rounded; header and items clip through
			// ClipShape instead.
			c.restore();
		}
		
		float hx1 = (vertical ? c.getHeight() : c.getWidth()) * relX;
		float hx2 = (mirrored ? c.getHeight() : c.getWidth()) * relWidth + hx1;
		int headerActivateResult = 0;
		
		if (header != null)
		{
			float hy1 = c.getHeight() * relY;
			float hy2 = c.getHeight() * headerHeight + hy1;
			headerRect.set(hx1, hy1, hx2, hy2);
			header.setAlpha(animFactor);
			
			// A pinned header gives up edgeWidth on the bar side so it leaves the bar uncovered.
			if (headerPinned)
			{
				if (PlayerOverlayView.isRightToLeft)
				{
					header.setBounds(relX + (scrollBarShown ? edgeWidth : 0), relY, relWidth - (scrollBarShown ? edgeWidth : 0), headerHeight);
				}
				else
				{
					header.setBounds(relX, relY, relWidth - (scrollBarShown ? edgeWidth : 0), headerHeight);
				}
			}
			
			headerActivateResult = header.draw(c, new ClipShape(clipCache, headerRect));
		}
		
		// The index pending from the previous draw becomes previousIndex before items report a new
		// one.
		if (pendingIndex >= 0)
			previousIndex = pendingIndex;
		
		pendingIndex = -1;
		
		int selectResult = -1;
		
		if (items != null)
		{
			if (mode == 1)
				updateScroll();
			
			float cy1a = c.getHeight() * relY + c.getHeight() * headerHeight;
			float cy2a = c.getHeight() * relHeight + cy1a - c.getHeight() * headerHeight;
			itemsRect.set(hx1, cy1a, hx2, cy2a);
			
			// Items are drawn last to first when the bar shows and the offset shrank since the
			// last draw, that is, while scrolling up.
			boolean reverse = scrollBarShown && !(scrollOffset - lastScrollOffset >= 0);
			
			lastScrollOffset = scrollOffset;
			
			ClipShape itemClipPreview = new ClipShape(clipCache, itemsRect);
			// Preview band: the visible area inset by half a cell at top and bottom, shifted by
			// scrollOffset into unscrolled item coordinates; an item wholly inside it gets the
			// clip flag.
			float previewBegin = PlayerOverlayView.cellHeight / 2 + relY + scrollOffset;
			float previewEnd = relY + topOffset + relHeight - PlayerOverlayView.cellHeight / 2 + scrollOffset;
			
			int beginIndex = reverse ? items.size() - 1 : 0;
			int shift = reverse ? -1 : 1;
			
			for (int i = beginIndex; reverse ? i >= 0 : i < items.size(); i += shift)
			{
				if (i == selectedIndex)
					items.get(i).setPressed(true);
				else
					items.get(i).setPressed(false);
				
				items.get(i).setYOffset(scrollOffset);
				
				boolean inPreview = false;
				
				if (mode == 1 && layoutEnabled)
				{
					// Items stack below the header at i times itemSize, with scrolling applied
					// through setYOffset; e.g. relY 0.1, header 0.05 and itemSize 0.1 put item 2
					// at 0.35.
					float cy1b = relY + headerHeight + i * itemSize;
					float cy2b = cy1b + itemSize;
					
					if (!scrollBarShown)
					{
						items.get(i).setBounds(relX, cy1b, relWidth, itemSize);
					}
					else if (PlayerOverlayView.isRightToLeft)
					{
						items.get(i).setBounds(relX + edgeWidth, cy1b, relWidth - edgeWidth, itemSize);
					}
					else
					{
						items.get(i).setBounds(relX, cy1b, relWidth - edgeWidth, itemSize);
					}
					
					if (cy1b >= previewBegin && cy2b <= previewEnd)
						inPreview = true;
					else
						inPreview = false;
				}
				
				items.get(i).setAlpha(animFactor);
				itemClipPreview.setClipFlag(inPreview);
				int result = items.get(i).draw(c, itemClipPreview);
				
				// Any positive result marks item i as hit, the last one winning; results of 100 or
				// more carry an index, e.g. 103 sets pendingIndex to 3.
				if (result > 0)
					selectResult = i;
				
				if (result >= 100)
				{
					result -= 100;
					pendingIndex = result;
				}
			}
		}
		
		boolean downInside = bounds.contains(TouchTracker.getPrimaryX(), TouchTracker.getPrimaryY());
		boolean touchInside = bounds.contains(TouchTracker.getPointerX(), TouchTracker.getPointerY());
		
		// Wheel input scrolls whole items only when the bar shows and the press began inside;
		// zeroing the delta consumes it.
		if (scrollBarShown && TouchTracker.getWheelDelta() != 0 && downInside)
		{
			scrollByItems(Math.round(TouchTracker.getWheelDelta()));
			TouchTracker.setWheelDelta(0);
			
			if (scroller != null)
				scroller.reset();
		}
		
		int gestureResult;
		
		// A swipe needs press and pointer inside, vertical travel within one item height and a
		// release, then horizontal travel over 30% of the width; e.g. 500 px wide needs over 150
		// px, and press 100, release 300 gives diffX -200, result 1.
		if (downInside && touchInside && TouchTracker.getVerticalTravel() <= c.getHeight() * itemSize && TouchTracker.getReleaseX() != -1.0f && TouchTracker.getReleaseY() != -1.0f)
		{
			float diffX = TouchTracker.getPrimaryX() - TouchTracker.getReleaseX();
			
			if (Math.abs(diffX) > c.getWidth() * relWidth * 0.3f)
			{
				if (scroller != null)
					scroller.reset();
				
				gestureResult = diffX < 0 ? 1 : 2;
			}
			else
			{
				gestureResult = 0;
			}
		}
		else
		{
			gestureResult = 0;
		}
		
		// Hidden carousels already returned, so only active displays of 1 to 250 ms get this
		// neutral result.
		if (active && duration != 0 && duration <= 250)
		{
			return new int[] {
				-1, 0, -1, 0, 0
			};
		}
		
		// A detected swipe suppresses both the hit item and the pending index.
		return new int[] {
			gestureResult != 0 ? -1 : selectResult, headerActivateResult, gestureResult == 0 ? pendingIndex : -1, activateResult, gestureResult
		};
	}
	
	
	public void setAnimFactor (float pFactor)
	{
		animFactor = pFactor;
	}
	
	
	public void setLayoutEnabled (boolean enable)
	{
		layoutEnabled = enable;
	}
	
	
	public void setItemTransform (float[] pTransform)
	{
		itemTransform = pTransform;
	}
	
	
	// Selects the item and returns true when it was tapped twice within 800 ms
	public boolean handleClick (int index)
	{
		boolean doubleClick = false;
		
		// Double-tap candidate: the tapped index is already the selection.
		if (index >= 0 && index == getSelectedIndex())
			doubleClick = true;
		
		CarouselListener savedListener = null;
		
		// For a SelectableGroup the pending index must also repeat across draws, and the listener
		// is detached so this selection raises no event.
		if (getSelectedItem() instanceof SelectableGroup)
		{
			doubleClick = doubleClick && pendingIndex >= 0 && pendingIndex == previousIndex;
			savedListener = getListener();
			setListener(null);
		}
		
		if (!setSelectedIndex(index))
			return false;
		
		if (savedListener != null)
			setListener(savedListener);
		
		long now = System.currentTimeMillis();
		
		// Example: taps at 1000 and 1500 ms give 500 < 800, a double tap; lastTapTime then resets
		// to 0 so a third tap starts a new pair.
		if (doubleClick)
			doubleClick = now - lastTapTime < 800;
		
		if (doubleClick)
			lastTapTime = 0;
		else
			lastTapTime = now;
		
		return doubleClick;
	}
	
	
	public float[] getBounds ()
	{
		return new float[] {
			relX, relY, relWidth, relHeight
		};
	}
	
	
	public ClipShape getClipShape ()
	{
		return clipCache;
	}
	
	
	public void setItemSize (float pItemSize)
	{
		itemSize = pItemSize;
	}
	
	
	public void refreshTimeout (int pDuration)
	{
		// A hidden carousel is shown with duration 0, which isVisible treats as no timeout, and
		// its fade-in starts.
		show(isVisible() ? pDuration : 0);
	}
	
	
	/**
	 * Restarts the display timer with pDuration while visible, e.g. on user activity; a hidden
	 * carousel stays hidden.
	 */
	public void setIdleTimeout (int pDuration)
	{
		if (isVisible())
			show(pDuration);
	}
	
	
	public void setSnapToItem (boolean value)
	{
		snapToItem = value;
	}
	
	
	public ArrayList<Panel> getItems ()
	{
		return items;
	}
	
	
	public void setScrollOffset (float pOffset)
	{
		// Not clamped here; the next mode-1 draw clamps it in updateScroll.
		scrollOffset = pOffset;
	}
	
	
	public void setItemHoverColor (int color)
	{
		itemHoverColor = color;
	}
	
	
	public void setBackgroundVisible (boolean enable)
	{
		backgroundVisible = enable;
	}
	
	
	public CarouselListener getListener ()
	{
		return listener;
	}
	
	
	public void setTopOffset (float pTopOffset)
	{
		topOffset = pTopOffset;
		clipCache = null;
	}
	
	
	public void setVertical (boolean value)
	{
		vertical = value;
	}
	
	
	public boolean setSelectedIndex (int index)
	{
		// Restarts the 400 ms snap easing and re-arms needsRecalc; the index is not checked and
		// the result is always true.
		lastInteractionTime = System.currentTimeMillis();
		selectedIndex = index;
		needsRecalc = true;
		
		if (listener != null)
			listener.onSelectionChanged(getSelectedItem(), selectedIndex);
		
		return true;
	}
	
	
	public float getScrollOffset ()
	{
		return scrollOffset;
	}
	
	
	public void show (int value)
	{
		long now = System.currentTimeMillis();
		
		// Fade-in starts only when a hidden carousel is shown with a non-negative value; -1 hides
		// it and clears the fade-in start.
		if (!isVisible() && value >= 0)
		{
			animStartTime = now;
		}
		else if (value == -1)
		{
			animStartTime = 0;
		}
		
		duration = value;
		timeStamp = now;
		needsRecalc = true;
	}
	
	
	public void setAllCornersRounded (boolean value)
	{
		if (value)
			roundedCorners = new boolean[] {
				true, true, true, true
			};
		else
			roundedCorners = null;
		
		clipCache = null;
	}
	
	
	public Panel getSelectedItem ()
	{
		// Null for no list, -1, or an index past the end.
		if (items == null || selectedIndex < 0 || selectedIndex >= items.size())
			return null;
		
		return items.get(selectedIndex);
	}
	
	
	public void setShadowEnabled (boolean enable)
	{
		shadowEnabled = enable;
		
		// The shadow is created once with the current bounds; setBounds moves it while it is
		// enabled.
		if (enable && shadow == null)
			shadow = new FrameBorder(relX, relY, relWidth, topOffset + relHeight);
	}
	
	
	public int getSelectedIndex ()
	{
		return selectedIndex;
	}
	
	
	public void setScrollBarEnabled (boolean enable)
	{
		scrollBarEnabled = enable;
		
		// Created once on first enable; draw updates its bounds on every call.
		if (enable && scroller == null)
			scroller = new ScrubBar(1, relX, relY, relWidth, relHeight);
	}
	
	
	public void setItemsFocusable (boolean value)
	{
		itemsFocusable = value;
	}
	
	
	public boolean isVisible ()
	{
		long now = System.currentTimeMillis();
		
		// 0 shows with no timeout, -1 hides, and a positive value shows until that many ms after
		// show.
		return duration == 0 || duration != -1 && now - timeStamp <= duration;
	}
	
	
	public void recycleItems ()
	{
		// Releases header and item resources but keeps the references; null entries are skipped.
		if (header != null)
			header.releaseResources();
		
		if (items == null)
			return;
		
		for (int i = 0; i < items.size(); ++i)
		{
			Panel panel = items.get(i);
			
			if (panel == null)
				continue;
			
			panel.releaseResources();
		}
	}
	
	
	public void setHeaderPinned (boolean pPinned)
	{
		headerPinned = pPinned;
	}
	
	
	// Called after items or bounds change while automatic layout is off; does nothing by default
	public void onLayout ()
	{}
	
	
	public void setMirrored (boolean value)
	{
		mirrored = value;
	}
	
	
	public void pageDown ()
	{
		if (items == null || items.size() == 0)
			return;
		
		if (getSelectedIndex() < 0)
			return;
		
		needsRecalc = true;
		
		// Step is how many items fit below the header, rounded; e.g. height 0.5, header 0.05,
		// itemSize 0.1 gives round(4.5) = 5, so index 2 moves to 7, clamped to the last item.
		int stepIndex = getSelectedIndex() + Math.round((relHeight - headerHeight) / itemSize);
		
		if (stepIndex < 0)
		{
			stepIndex = 0;
		}
		else if (stepIndex > items.size() - 1)
		{
			stepIndex = items.size() - 1;
		}
		
		setSelectedIndex(stepIndex);
	}
	
	
	public void pageUp ()
	{
		if (items == null || items.size() == 0)
			return;
		
		if (getSelectedIndex() < 0)
			return;
		
		needsRecalc = true;
		
		// Same step backwards, stopping at 0 rather than wrapping.
		int stepIndex = getSelectedIndex() - Math.round((relHeight - headerHeight) / itemSize);
		
		if (stepIndex < 0)
		{
			stepIndex = 0;
		}
		
		setSelectedIndex(stepIndex);
	}
	
	
	public void selectNext ()
	{
		lastInteractionTime = System.currentTimeMillis();
		needsRecalc = true;
		
		// A missing or empty list clears the selection and reports null.
		if (items == null || items.size() == 0)
		{
			selectedIndex = -1;
			
			if (listener != null)
				listener.onSelectionChanged(null, selectedIndex);
			
			return;
		}
		
		selectedIndex++;
		
		// Wraps from the last item back to 0.
		if (selectedIndex >= items.size())
			selectedIndex = 0;
		
		if (listener != null)
			listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}
	
	
	public void selectPrevious ()
	{
		lastInteractionTime = System.currentTimeMillis();
		needsRecalc = true;
		
		if (items == null || items.size() == 0)
		{
			selectedIndex = -1;
			
			if (listener != null)
				listener.onSelectionChanged(null, selectedIndex);
			
			return;
		}
		
		selectedIndex--;
		
		// Wraps from 0 to the last item.
		if (selectedIndex < 0)
			selectedIndex = items.size() - 1;
		
		if (listener != null)
			listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}
}
